/*
 * Holds one tile of a panorama: a bitmap filled in left-to-right painting passes, and a GLES20
 * texture uploaded from it. The tile records the angular range it covers, so callers can choose it
 * by viewing angle. m_ContentSize tracks the painted region: each pass must start where the last
 * one ended and share its bottom edge, and the tile counts as painted once a pass reaches the
 * right edge. purgeBitmap resets that progress, while unloadTextures drops only the GL texture.
 * loadTextures must run before bindTexture. With DEBUG_GL set, each GL call is followed by an
 * error check that throws.
 */
package com.quarirex.photaf.ui.viewer.rendering.opengl2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.quarirex.photaf.utils.Debug;

import java.nio.IntBuffer;

public class PanoTileTexture
{
	private static final String TAG = "PanoTileTexture";

	/**
	 * glGenTextures never returns 0, so 0 marks that no texture is held.
	 */
	protected static final int GLES_NOT_A_TEXTURE_ID = 0;
	
	private static final boolean DEBUG_GL = true;

	// Size of this texture and the area painted into it so far
    protected Rect m_TextureSize = null; // the defined size of the bitmap. Should not change once created
    protected Rect m_ContentSize = null; // the area that has been painted so far
    
    protected int m_TextureId = GLES_NOT_A_TEXTURE_ID;
    protected Bitmap m_TexturesBitmap = null;
    
    protected float m_LeftAngle = 0;
    protected float m_RightAngle = 0;
    
    private boolean m_Painted = false;
    		
    public PanoTileTexture(int width, int height)
    {
        m_TextureSize = new Rect(0, 0, width, height);
        // An empty area with bottom -1 means nothing is painted yet, so the first pass may use any
        // bottom edge.
        m_ContentSize = new Rect(0,0,0,-1);
    }
    
    public void setAngularSpan(float left, float right)
    {
        m_LeftAngle = left;
        m_RightAngle = right;
    }
    
    public float getLeftAngle() { return m_LeftAngle; }
    
    public boolean isWithinAngularSpan(float x)
    {
    	// -30 becomes 330 and 400 becomes 40 before the span test.
    	while (x < 0)
        {
        	x += 360;
        }
    	while (x > 360)
    	{
    		x -= 360;
    	}
        // The span is half-open, so an angle equal to m_RightAngle falls outside this tile.
        return ( (x >= m_LeftAngle) && (x < m_RightAngle) );
    }
	
	public Rect getContentRect()
	{
		// These return copies, so callers cannot change the tile's rects through them.
		return new Rect(m_ContentSize);
	}
	
	public Rect getTextureRect()
	{
		return new Rect(m_TextureSize);
	}
	
	public boolean hasBeenPainted()
	{
		return m_Painted;
	}
	
	/**
	 * On a 512-wide tile, passes into x 0..200 and then 200..512, both with bottom 256, fill the
	 * tile, and the second one sets m_Painted; a second pass starting at 210 would throw instead.
	 */
	public void paintPanorama(Bitmap source, Rect inSource, Rect inDest, Paint paint) throws IllegalStateException
	{
		System.gc();
		
		// Once a pass has been made, the bottom edge is fixed; only the bottom is compared, not
		// the top.
		if (m_ContentSize.bottom != -1)
		{
			if (inDest.bottom != m_ContentSize.bottom)
			{
				throw new IllegalStateException("Misalignment in painting passes on a tile");
			}
		}

		// The first pass must start at x 0, and each later pass must start at the current right
		// edge.
		if (inDest.left != m_ContentSize.right)
		{
			throw new IllegalStateException("Gap between painting passes on a tile");
		}

		Canvas canvas = new Canvas(getTexturesBitmap());
		canvas.drawBitmap(source, inSource, inDest, paint);
		
		m_ContentSize.right = inDest.right;
		m_ContentSize.bottom = inDest.bottom;
		
		// The tile counts as painted only when a pass ends exactly at the texture's right edge.
		if (inDest.right == m_TextureSize.right)
		{
			m_Painted = true;
		}
		
		System.gc();
	}
	
	protected Bitmap getTexturesBitmap()
	{
		if (m_TexturesBitmap == null)
		{
			m_TexturesBitmap = Bitmap.createBitmap(m_TextureSize.right, m_TextureSize.bottom, Bitmap.Config.ARGB_8888);
		}
		return m_TexturesBitmap;
	}

	public Bitmap getBitmap()
	{
		return getTexturesBitmap();
	}
	
	public void purgeBitmap()
	{
		if (m_TexturesBitmap != null)
		{
			Debug.d("purgeBitmap..");
			m_TexturesBitmap.recycle();
			m_TexturesBitmap = null;	
		}
		// Clears the painted flag and area, so the tile must be painted again from the left edge.
		m_ContentSize.set(0, 0, 0, -1);
		m_Painted = false;
	}
	
	public void loadTextures() 
	{        
        // Unload any loaded texture
    	IntBuffer textureHandle = IntBuffer.allocate(2);
    	// Deleting the previous texture first means repeated loads do not leave an old texture
    	// allocated.
    	if (m_TextureId != GLES_NOT_A_TEXTURE_ID)
    	{
    		textureHandle.put(0, m_TextureId);
    		GLES20.glDeleteTextures(1, textureHandle);
    		if (DEBUG_GL) { checkGlError("glDeleteTextures"); }
    		m_TextureId = GLES_NOT_A_TEXTURE_ID;
    	}
                
        // Create texture.
    	GLES20.glGenTextures(1, textureHandle);
    	if (DEBUG_GL) { checkGlError("glGenTextures"); }
        
        m_TextureId = textureHandle.get(0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_TextureId); // Bind to the texture in OpenGL.
        if (DEBUG_GL) { checkGlError("glBindTexture"); }

        // Set filtering.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        if (DEBUG_GL) { checkGlError("glTexParameteri GL_TEXTURE_MAG_FILTER"); }
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        if (DEBUG_GL) { checkGlError("glTexParameteri GL_TEXTURE_MIN_FILTER"); }

        // Set wrapping mode.
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
        if (DEBUG_GL) { checkGlError("glTexParameteri GL_TEXTURE_WRAP_S"); }
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        if (DEBUG_GL) { checkGlError("glTexParameteri GL_TEXTURE_WRAP_T"); }

        // Uploads the bitmap as it is now; in this class, painting done later reaches GL only
        // through another loadTextures call.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, getTexturesBitmap(), 0);
        if (DEBUG_GL) { checkGlError("GLUtils.texImage2D"); }
	}	
    
	public void bindTexture() throws RuntimeException
	{
		// Binding before loadTextures, or after unloadTextures, throws rather than binding texture
		// 0.
		if (m_TextureId == GLES_NOT_A_TEXTURE_ID) { throw new RuntimeException("Binding null GLES texture"); }
		
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_TextureId);
		if (DEBUG_GL) { checkGlError("glBindTexture"); }
	}

	// Delete the GL texture, but retain the bitmap
	public void unloadTextures() 
	{		
		// Unload any loaded textures
    	IntBuffer textureHandle = IntBuffer.allocate(2);
        if (m_TextureId != GLES_NOT_A_TEXTURE_ID)
        {
            textureHandle.put(0, m_TextureId);
            GLES20.glDeleteTextures(1, textureHandle);
            if (DEBUG_GL) { checkGlError("glDeleteTextures"); }
            m_TextureId = GLES_NOT_A_TEXTURE_ID;
        }
	}
	
    protected void checkGlError(String op) throws RuntimeException {
        int error;
        // The loop throws on the first error it reads, so any further queued GL errors stay
        // pending until the next check.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            final String errorMessage = "GLES error at " + op + ":\t" + error;
            Log.e(TAG, errorMessage);
            throw new RuntimeException(errorMessage);
        }
    }
}
