package com.quarirex.photaf.stubs;

import android.opengl.GLSurfaceView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowGLSurfaceView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the GL device under Robolectric, where GLSurfaceView never calls its renderer (there
 * is no EGL). It runs the renderer on a thread of its own as GLSurfaceView's GL thread would: once
 * the view is attached, surface created, surface changed with the view's size, then frames
 * (continuously, or on requestRender) and queued events; a pause loses the surface, so a resume
 * creates it again. GL10 calls reach a device that draws nothing and answers like an empty GPU.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceViewDevice extends ShadowGLSurfaceView {

	private static final ArrayList<GLThread> sThreads = new ArrayList<GLThread>();

	/** Texture names handed out by glGenTextures, and the largest texture the device takes. */
	private static int sNextTexture = 1;
	public static final int MAX_TEXTURE_SIZE = 2048;
	/** Draw calls (glDrawArrays, glDrawElements) the device has taken, GLES20's too. */
	public static final AtomicInteger sDrawCalls = new AtomicInteger();

	/** A GL10 that draws nothing: glGenTextures and glGetIntegerv answer, everything else returns 0. */
	public static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> {
				if (method.getName().equals("glGenTextures")) {
					int[] names = (int[]) args[1];
					for (int i = 0; i < (Integer) args[0]; i++)
						names[(Integer) args[2] + i] = sNextTexture++;
				} else if (method.getName().equals("glGetIntegerv") && (Integer) args[0] == GL10.GL_MAX_TEXTURE_SIZE) {
					((int[]) args[1])[(Integer) args[2]] = MAX_TEXTURE_SIZE;
				} else if (method.getName().startsWith("glDraw")) {
					sDrawCalls.incrementAndGet();
				}
				Class<?> type = method.getReturnType();
				if (type == boolean.class)
					return false;
				if (type == int.class)
					return 0;
				return null;
			});

	@RealObject
	private GLSurfaceView mView;

	private GLThread mThread;
	private int mRenderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer) {
		mThread = new GLThread(renderer);
		synchronized (sThreads) {
			sThreads.add(mThread);
		}
		mThread.start();
	}

	@Implementation
	protected void setRenderMode(int renderMode) {
		mRenderMode = renderMode;
	}

	@Implementation
	protected int getRenderMode() {
		return mRenderMode;
	}

	@Implementation
	protected void requestRender() {
		if (mThread != null)
			mThread.mRenderRequested = true;
	}

	@Implementation
	protected void queueEvent(Runnable r) {
		if (mThread != null)
			mThread.mEvents.add(r);
	}

	@Implementation
	@Override
	protected void onPause() {
		if (mThread != null)
			mThread.mPaused = true;
	}

	@Implementation
	@Override
	protected void onResume() {
		if (mThread != null)
			mThread.mPaused = false;
	}

	/** True once the renderer has been told its surface exists. */
	public boolean hasSurface() {
		return mThread != null && mThread.mHasSurface;
	}

	/** Frames drawn so far. */
	public int getFrameCount() {
		return mThread == null ? 0 : mThread.mFrames;
	}

	@Resetter
	public static void reset() {
		synchronized (sThreads) {
			for (GLThread thread : sThreads)
				thread.mExit = true;
			sThreads.clear();
		}
		ShadowGLSurfaceView.reset();
	}

	private class GLThread extends Thread {
		final GLSurfaceView.Renderer mRenderer;
		final ConcurrentLinkedQueue<Runnable> mEvents = new ConcurrentLinkedQueue<Runnable>();
		volatile boolean mExit;
		volatile boolean mPaused;
		volatile boolean mRenderRequested = true;
		volatile boolean mHasSurface;
		volatile int mFrames;
		/** A new test has a new application; custom shadows' resetters are not run, so the thread checks. */
		private final Object mApplication = RuntimeEnvironment.application;
		private boolean mWasAttached;
		private int mWidth = -1, mHeight = -1;

		GLThread(GLSurfaceView.Renderer renderer) {
			super("GLThread (device stand-in)");
			setDaemon(true);
			mRenderer = renderer;
		}

		@Override
		public void run() {
			try {
				while (!mExit && RuntimeEnvironment.application == mApplication) {
					boolean attached = mView.isAttachedToWindow();
					if (mWasAttached && !attached)
						break;
					mWasAttached |= attached;
					if (!attached || mPaused) {
						mHasSurface = false;
						Thread.sleep(10);
						continue;
					}
					if (!mHasSurface) {
						mRenderer.onSurfaceCreated(GL, null);
						mHasSurface = true;
						mWidth = -1;
					}
					int width = Math.max(1, mView.getWidth()), height = Math.max(1, mView.getHeight());
					if (width != mWidth || height != mHeight) {
						mWidth = width;
						mHeight = height;
						mRenderer.onSurfaceChanged(GL, width, height);
						mRenderRequested = true;
					}
					Runnable event;
					while ((event = mEvents.poll()) != null)
						event.run();
					if (mRenderRequested || mRenderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
						mRenderRequested = false;
						mRenderer.onDrawFrame(GL);
						mFrames++;
					}
					Thread.sleep(16);
				}
			} catch (InterruptedException e) {
				// the view is gone
			}
		}
	}
}
