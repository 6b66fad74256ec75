/*
 * Stands in for the third-party GLWallpaperService glue the live wallpaper was built on: a
 * WallpaperService whose GLEngine runs a GLSurfaceView.Renderer on its own GL thread against the
 * engine's surface. Written from PhotoWallpaper's calls. The GL thread makes an OpenGL ES 1
 * context on the SurfaceHolder's surface with EGL14 and hands the renderer a GL10 that reaches
 * that context through GLES10.
 */
package com.quarirex.photaf.ui.livewallpaper;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES10;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.quarirex.photaf.utils.Debug;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public abstract class GLWallpaperService extends WallpaperService
{
	public class GLEngine extends WallpaperService.Engine
	{
		public static final int RENDERMODE_WHEN_DIRTY = 0;
		public static final int RENDERMODE_CONTINUOUSLY = 1;

		private GLThread mGLThread;

		/** Starts the GL thread that calls the renderer from now on. */
		public void setRenderer(GLSurfaceView.Renderer renderer)
		{
			mGLThread = new GLThread(renderer);
			mGLThread.start();
		}

		public void setRenderMode(int renderMode)
		{
			synchronized (mGLThread)
			{
				mGLThread.mRenderMode = renderMode;
				mGLThread.notifyAll();
			}
		}

		public void requestRender()
		{
			synchronized (mGLThread)
			{
				mGLThread.mRequestRender = true;
				mGLThread.notifyAll();
			}
		}

		/** Runs r on the GL thread, after what was queued before it. */
		public void queueEvent(Runnable r)
		{
			synchronized (mGLThread)
			{
				mGLThread.mEvents.add(r);
				mGLThread.notifyAll();
			}
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder)
		{
			super.onSurfaceCreated(holder);
			synchronized (mGLThread)
			{
				mGLThread.mHolder = holder;
				mGLThread.mEglFailed = false;
				mGLThread.notifyAll();
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			super.onSurfaceChanged(holder, format, width, height);
			synchronized (mGLThread)
			{
				mGLThread.mWidth = width;
				mGLThread.mHeight = height;
				mGLThread.mSizeChanged = true;
				mGLThread.mRequestRender = true;
				mGLThread.notifyAll();
			}
		}

		/** Returns once the GL thread has let go of the surface, which is invalid afterwards. */
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder)
		{
			synchronized (mGLThread)
			{
				mGLThread.mHolder = null;
				mGLThread.notifyAll();
				while (mGLThread.mGl != null && mGLThread.isAlive())
				{
					try
					{
						mGLThread.wait();
					}
					catch (InterruptedException e)
					{
						Thread.currentThread().interrupt();
						break;
					}
				}
			}
			super.onSurfaceDestroyed(holder);
		}

		/** Drawing stops while hidden and starts again with a new frame when shown. */
		@Override
		public void onVisibilityChanged(boolean visible)
		{
			super.onVisibilityChanged(visible);
			synchronized (mGLThread)
			{
				mGLThread.mVisible = visible;
				mGLThread.mRequestRender |= visible;
				mGLThread.notifyAll();
			}
		}

		/** Ends the GL thread; events still queued are dropped. */
		@Override
		public void onDestroy()
		{
			super.onDestroy();
			synchronized (mGLThread)
			{
				mGLThread.mExit = true;
				mGLThread.notifyAll();
			}
			try
			{
				mGLThread.join();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Calls the renderer as GLSurfaceView's thread does: onSurfaceCreated when a context is made
	 * on a new surface, onSurfaceChanged when the size is new, then queued events in order, and
	 * onDrawFrame while visible, on request or continuously.
	 */
	static class GLThread extends Thread
	{
		private final GLSurfaceView.Renderer mRenderer;
		final ArrayList<Runnable> mEvents = new ArrayList<Runnable>();
		SurfaceHolder mHolder;
		int mWidth;
		int mHeight;
		int mRenderMode = GLEngine.RENDERMODE_CONTINUOUSLY;
		boolean mSizeChanged;
		boolean mRequestRender = true;
		boolean mVisible;
		boolean mExit;
		boolean mEglFailed;
		GL10 mGl;
		private EGLDisplay mEglDisplay;
		private EGLContext mEglContext;
		private EGLSurface mEglSurface;

		GLThread(GLSurfaceView.Renderer renderer)
		{
			super("GLWallpaperThread");
			setDaemon(true);
			mRenderer = renderer;
		}

		@Override
		public void run()
		{
			try
			{
				guardedRun();
			}
			catch (InterruptedException e)
			{
				Debug.d("GL thread interrupted");
			}
			finally
			{
				synchronized (this)
				{
					destroyEgl();
					notifyAll();
				}
			}
		}

		private void guardedRun() throws InterruptedException
		{
			while (true)
			{
				boolean created = false;
				boolean changed = false;
				boolean draw = false;
				Runnable event = null;
				int width;
				int height;
				synchronized (this)
				{
					while (true)
					{
						if (mExit)
						{
							return;
						}
						if (mGl != null && mHolder == null)
						{
							destroyEgl();
							notifyAll();
						}
						if (mGl == null && mHolder != null && !mEglFailed)
						{
							// One try per surface: a surface EGL refuses is not asked again.
							if (!createEgl())
							{
								mEglFailed = true;
								continue;
							}
							created = true;
							mSizeChanged = true;
							mRequestRender = true;
							break;
						}
						if (mGl != null && mSizeChanged && mWidth > 0 && mHeight > 0)
						{
							mSizeChanged = false;
							changed = true;
							break;
						}
						if (!mEvents.isEmpty())
						{
							event = mEvents.remove(0);
							break;
						}
						if (mGl != null && mVisible && (mRequestRender || mRenderMode == GLEngine.RENDERMODE_CONTINUOUSLY))
						{
							mRequestRender = false;
							draw = true;
							break;
						}
						wait();
					}
					width = mWidth;
					height = mHeight;
				}

				if (created)
				{
					// EGL14 has no javax EGLConfig to pass; the renderers do not read it.
					mRenderer.onSurfaceCreated(mGl, null);
				}
				else if (changed)
				{
					mRenderer.onSurfaceChanged(mGl, width, height);
				}
				else if (event != null)
				{
					event.run();
				}
				else if (draw)
				{
					mRenderer.onDrawFrame(mGl);
					EGL14.eglSwapBuffers(mEglDisplay, mEglSurface);
				}
			}
		}

		private boolean createEgl()
		{
			mEglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
			int[] version = new int[2];
			if (mEglDisplay == null || !EGL14.eglInitialize(mEglDisplay, version, 0, version, 1))
			{
				return eglFailed("eglInitialize");
			}
			int[] configAttribs = { EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
					EGL14.EGL_DEPTH_SIZE, 16, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES_BIT, EGL14.EGL_NONE };
			EGLConfig[] configs = new EGLConfig[1];
			int[] numConfigs = new int[1];
			if (!EGL14.eglChooseConfig(mEglDisplay, configAttribs, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] == 0)
			{
				return eglFailed("eglChooseConfig");
			}
			mEglContext = EGL14.eglCreateContext(mEglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
					new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 1, EGL14.EGL_NONE }, 0);
			if (mEglContext == null || mEglContext.equals(EGL14.EGL_NO_CONTEXT))
			{
				mEglContext = null;
				return eglFailed("eglCreateContext");
			}
			mEglSurface = EGL14.eglCreateWindowSurface(mEglDisplay, configs[0], mHolder.getSurface(),
					new int[] { EGL14.EGL_NONE }, 0);
			if (mEglSurface == null || mEglSurface.equals(EGL14.EGL_NO_SURFACE)
					|| !EGL14.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext))
			{
				mEglSurface = null;
				return eglFailed("eglCreateWindowSurface / eglMakeCurrent");
			}
			mGl = newGL10();
			return true;
		}

		private boolean eglFailed(String call)
		{
			Debug.e(call + " failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
			destroyEgl();
			return false;
		}

		/** The context goes with the surface; a new surface gets onSurfaceCreated again. */
		private void destroyEgl()
		{
			if (mEglDisplay != null)
			{
				EGL14.eglMakeCurrent(mEglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
				if (mEglSurface != null)
				{
					EGL14.eglDestroySurface(mEglDisplay, mEglSurface);
				}
				if (mEglContext != null)
				{
					EGL14.eglDestroyContext(mEglDisplay, mEglContext);
				}
				EGL14.eglTerminate(mEglDisplay);
			}
			mEglDisplay = null;
			mEglContext = null;
			mEglSurface = null;
			mGl = null;
		}

		/** GL10 over the static GLES10 binding, which draws into the context current on this thread. */
		private static GL10 newGL10()
		{
			return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
					new InvocationHandler()
					{
						@Override
						public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
						{
							if (method.getDeclaringClass() == Object.class)
							{
								return method.invoke(this, args);
							}
							try
							{
								return GLES10.class.getMethod(method.getName(), method.getParameterTypes()).invoke(null, args);
							}
							catch (InvocationTargetException e)
							{
								throw e.getCause();
							}
						}
					});
		}
	}
}
