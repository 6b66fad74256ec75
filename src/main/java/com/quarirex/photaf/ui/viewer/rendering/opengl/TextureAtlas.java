/*
 * Packs up to numberOfTextures images of one fixed size into a grid inside a single power-of-two
 * bitmap, and mirrors that bitmap into one GL10 texture. The bitmap is created on first use.
 * loadTextures creates the texture and uploads the whole bitmap. The updateTexture overloads draw
 * one cell into the bitmap and upload only that region, so loadTextures must run before them to
 * give them a texture to bind. getTextureCoords turns a cell index into normalized offsets and
 * scales within the big texture.
 */
package com.quarirex.photaf.ui.viewer.rendering.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.opengl.GLUtils;

import com.quarirex.photaf.utils.Debug;

import javax.microedition.khronos.opengles.GL10;

public class TextureAtlas {
	
    /**
     * Atlas size after the grid is rounded up to powers of two; the bitmap and the GL texture both
     * use it.
     */
    private int m_BigWidth = 0; 
    private int m_BigHeight = 0;
    /**
     * Size of one cell; every bitmap passed to updateTexture must match it exactly.
     */
    private int m_Width = 0;
    private int m_Height = 0;
    private int m_NumberOfTextures = 0;
    /**
     * Cells per row and per column of the grid.
     */
    private int m_Size = 0;
	
    /**
     * -1 means no GL texture is held.
     */
    private int m_TextureId = -1;
    private Bitmap m_TexturesBitmap = null;
        		
    public TextureAtlas(int width, int height, int numberOfTextures)
    {
    	m_NumberOfTextures = numberOfTextures;
    	m_Width = width;
    	m_Height = height;
    	// The grid is the smallest square that fits every texture: 5 textures give ceil(sqrt(5)) =
    	// 3, a 3x3 grid, and 100x60 cells then need 300x180, rounded up to 512x256.
    	m_Size = (int) Math.ceil(Math.sqrt(numberOfTextures));
        m_BigWidth = nextPowerOfTwo(m_Width * m_Size);
        m_BigHeight = nextPowerOfTwo(m_Height * m_Size);
    }
    
	private Bitmap getTexturesBitmap()
	{
		if (m_TexturesBitmap == null)
		{
			m_TexturesBitmap = Bitmap.createBitmap(m_BigWidth, m_BigHeight, Bitmap.Config.ARGB_8888);
		}
		return m_TexturesBitmap;
	}
	
	public void purgeBitmap() {
		if (m_TexturesBitmap != null)
		{
			Debug.d("purgeBitmap..");
			// The GL texture is left as it is; the next getBitmap or upload creates a new blank
			// bitmap, so cells drawn earlier are gone from it.
			m_TexturesBitmap.recycle();
			m_TexturesBitmap = null;	
		}
	}
	
	public void loadTextures(GL10 gl) {
        
        // Unload any loaded textures
        final int[] textureHandle = new int[1];
    	// Deleting the previous texture first means repeated loads do not leave an old texture
    	// allocated.
    	if (m_TextureId != -1)
    	{
            textureHandle[0] = m_TextureId;
            gl.glDeleteTextures(1, textureHandle, 0);
            m_TextureId = -1;
    	}
                
        // Create texture.
        gl.glGenTextures(1, textureHandle, 0);
        m_TextureId = textureHandle[0];
        gl.glBindTexture(GL10.GL_TEXTURE_2D, m_TextureId); // Bind to the texture in OpenGL.

        // Set filtering.
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);

        // Set wrapping mode.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

        // Uploads the whole atlas, including cells already drawn into the bitmap, so they come
        // back after a reload.
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, getTexturesBitmap(), 0);
	}	
	
	public void bindTexture(GL10 gl)
	{
		gl.glBindTexture(GL10.GL_TEXTURE_2D, m_TextureId);
	}
	
	public Bitmap getBitmap()
	{
		return getTexturesBitmap();
	}
	
	public void updateTexture(GL10 gl) 
	{
        bindTexture(gl);

        // Overwrites the existing texture from the origin without reallocating it, which relies on
        // loadTextures having created it at the same size.
        GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, getTexturesBitmap());
	}
	
	public boolean updateTexture(GL10 gl, Bitmap bitmap, int textureId) 
	{
		// Rejects ids past the last cell and bitmaps that are not exactly one cell in size.
		if ((textureId >= m_NumberOfTextures) || (bitmap.getWidth() != m_Width) || bitmap.getHeight() != m_Height)
		{
			return false;
		}
		
		// Cells are laid out row by row: with m_Size 3, id 5 gives row 1, column 2, so the offsets
		// are (2 * width, 1 * height).
		int i = textureId / m_Size;
		int j = textureId - (i * m_Size);
		int xOffset = j * m_Width;
		int yOffset = i * m_Height;
				
        bindTexture(gl);

		// Keep the atlas bitmap in sync with the uploaded texture
		Canvas canvas = new Canvas(getTexturesBitmap());
		canvas.drawBitmap(bitmap, xOffset, yOffset, null);
				
        GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, xOffset, yOffset, bitmap);

        return true;
	}
	
	public boolean updateTexture(GL10 gl, Context context, int resourceId, int textureId) 
	{
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
		
		boolean success = updateTexture(gl, bitmap, textureId);
		
		// The decoded bitmap is recycled whether or not the update was accepted.
		bitmap.recycle();
		
		return success;
	}

	public TextureCoords getTextureCoords(int textureId)
	{
		if (textureId < m_NumberOfTextures)
		{
			int i = textureId / m_Size;
			int j = textureId - (i * m_Size);
			int xOffset = j * m_Width;
			int yOffset = i * m_Height;
			
			TextureCoords texCoords = new TextureCoords();
			texCoords.xOffset = (double)xOffset / m_BigWidth;
			texCoords.yOffset = (double)yOffset / m_BigHeight;
			texCoords.xScale = (double)m_Width / m_BigWidth;
			texCoords.yScale = (double)m_Height / m_BigHeight;
			// Half a texel inset on each side: a 100-pixel cell gives minU 0.005 and maxU 0.995,
			// which keeps linear filtering from blending in the neighbouring cell.
			texCoords.minU = 1.0 / (2 * m_Width);
			texCoords.maxU = 1.0 - texCoords.minU;
			texCoords.minV = 1.0 / (2 * m_Height);
			texCoords.maxV = 1.0 - texCoords.minV;

			return texCoords;
		}
		else
		{
			// Ids past the last cell give null, so callers must check.
			return null;
		}
	}

	public void unloadTextures(GL10 gl) 
	{		
		// Unload any loaded textures
        final int[] textureHandle = new int[1];
        // Only the GL texture is deleted; the bitmap stays, so loadTextures can rebuild the
        // texture from it.
        if (m_TextureId != -1)
        {
            textureHandle[0] = m_TextureId;
            gl.glDeleteTextures(1, textureHandle, 0);
            m_TextureId = -1;
        }
	}
	
	// Smallest power of two that is not less than n
	private static int nextPowerOfTwo(int n)
	{
		int bigPowerOfTwo = 1;
		
		// For 300 this doubles through 1, 2, ..., 256 and stops at 512; zero or a negative n
		// returns 1.
		while (bigPowerOfTwo < n)
		{
			bigPowerOfTwo *= 2;
		}
		
		return bigPowerOfTwo;
	}
}
