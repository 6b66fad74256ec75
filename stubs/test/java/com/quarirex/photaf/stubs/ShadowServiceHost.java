package com.quarirex.photaf.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the system's service host under Robolectric, which answers bindService with a null
 * binder unless a test registered one. Binding one of the app's services without a registered
 * binder creates the service, as the system would, and hands its onBind binder to the connection.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowServiceHost extends ShadowContextImpl {

	@Implementation
	@Override
	protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
		ComponentName component = intent.getComponent();
		ShadowInstrumentation instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
		Object registered = ReflectionHelpers.callInstanceMethod(ShadowInstrumentation.class, instrumentation,
				"getServiceConnectionDataWrapper", ClassParameter.from(Intent.class, intent));
		if (component != null && ReflectionHelpers.getField(registered, "binderForBindService") == null) {
			try {
				Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
				Service service = Robolectric.buildService(type, intent).create().get();
				shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException(e);
			}
		}
		return super.bindService(intent, connection, flags);
	}
}
