package com.quarirex.photaf.ui.viewer.rendering.opengl;

/**
 * Where one tile lies in a TextureAtlas: offset and scale as fractions of the whole texture, and
 * the tile-local u and v limits that keep filtering inside the tile.
 */
public class TextureCoords {
	public double xOffset;
	public double yOffset;
	public double xScale;
	public double yScale;
	public double minU;
	public double maxU;
	public double minV;
	public double maxV;
}
