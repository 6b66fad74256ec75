package com.quarirex.photaf.stubs;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.IntBuffer;

/**
 * Stand-in for the GL device's OpenGL ES 2 calls under Robolectric, beside ShadowGLSurfaceViewDevice.
 * Robolectric's GLES20 shadow answers shader and program status and names textures for
 * glGenTextures(int, int[], int); the IntBuffer form is a native that does nothing and leaves the
 * name 0, which is no texture. This one names textures for that form too, and counts draw calls
 * with the GL10 device's.
 */
@Implements(GLES20.class)
public class ShadowGLES20Device extends ShadowGLES20 {

	@Implementation
	protected static void glGenTextures(int n, IntBuffer textures) {
		int[] names = new int[n];
		glGenTextures(n, names, 0);
		for (int i = 0; i < n; i++)
			textures.put(textures.position() + i, names[i]);
	}

	@Implementation
	protected static void glDrawArrays(int mode, int first, int count) {
		ShadowGLSurfaceViewDevice.sDrawCalls.incrementAndGet();
	}
}
