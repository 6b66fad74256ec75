package com.quarirex.photaf.stubs;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the GL device's EGL under Robolectric, beside ShadowGLSurfaceViewDevice.
 * Robolectric's EGL14 shadow fakes displays, configs and window surfaces, but makes contexts for
 * OpenGL ES 2 and 3 only. The live wallpaper's GL thread (GLWallpaperService) asks EGL14 for an
 * ES 1 context, as its renderer draws with GL10; this one makes that context too, its handle being
 * the client version as Robolectric's are. GLES10's calls reach natives that do nothing here.
 */
@Implements(EGL14.class)
public class ShadowEGL14Device extends ShadowEGL14 {

	@Implementation
	protected static EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext,
			int[] attribList, int offset) {
		for (int i = offset; i + 1 < attribList.length && attribList[i] != EGL14.EGL_NONE; i += 2)
			if (attribList[i] == EGL14.EGL_CONTEXT_CLIENT_VERSION && attribList[i + 1] == 1)
				return ReflectionHelpers.callConstructor(EGLContext.class, ClassParameter.from(long.class, 1L));
		return ShadowEGL14.eglCreateContext(display, config, shareContext, attribList, offset);
	}
}
