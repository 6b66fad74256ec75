package com.quarirex.photaf.ui.viewer.rendering.opengl2;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;

import com.quarirex.photaf.utils.Debug;

/**
 * Cuts a panorama bitmap into PanoTileTextures. Tiles are power-of-two textures of the full
 * panorama height. Each tile starts where the span of the one before it ends and reaches one view
 * width further, so the view drawn from any yaw inside a tile's span fits in that tile. The last
 * tile wraps round to the panorama's left edge.
 */
public class PanoTileTextureFactory
{
	/**
	 * Largest texture side used for a tile.
	 */
	public static final int MAX_TILE_SIZE = 2048;

	public static class Result
	{
		public PanoTileTexture[] tiles = new PanoTileTexture[0];
		/** right is the tile width, bottom the tile height */
		public Rect tileSize = new Rect();
		/** U scale (view width over tile width) and V scale (panorama height over tile height) */
		public float[] ratios = { 1, 1 };
		public boolean success = false;
	}

	/**
	 * Power-of-two sample size for decoding a width x height panorama shown at aspectRatio
	 * (view width over height): the decoded height fits a tile, one view width fits half a tile,
	 * and the decoded bitmap takes at most a quarter of the heap (an eighth below
	 * heapThresholdMb).
	 */
	public static int computeDownsamplingRate(int width, int height, float aspectRatio, int heapThresholdMb)
	{
		if (aspectRatio <= 0)
		{
			aspectRatio = 1;
		}
		long heap = Runtime.getRuntime().maxMemory();
		long budget = heap / ((heap < heapThresholdMb * 1024L * 1024L) ? 8 : 4);
		int rate = 1;
		while ((height / rate > MAX_TILE_SIZE) || (height / rate * aspectRatio > MAX_TILE_SIZE / 2)
				|| ((long) (width / rate) * (height / rate) * 4 > budget))
		{
			rate *= 2;
		}
		return rate;
	}

	/**
	 * Runs on the GL thread: each tile is painted, given its angular span and uploaded. With
	 * keepBitmaps the tiles keep their bitmaps so they can be uploaded again from a cache. A null
	 * panorama gives null.
	 */
	public static Result createTiles(Bitmap panorama, float aspectRatio, boolean keepBitmaps)
	{
		if (panorama == null)
		{
			return null;
		}
		if (aspectRatio <= 0)
		{
			aspectRatio = 1;
		}
		Result result = new Result();
		int width = panorama.getWidth();
		int height = panorama.getHeight();
		int viewWidth = Math.max(1, Math.min(width, Math.round(height * aspectRatio)));
		int tileWidth = Math.min(MAX_TILE_SIZE, nextPowerOfTwo(width + viewWidth));
		int tileHeight = nextPowerOfTwo(height);
		// Pixels of the panorama each tile's span covers
		int step = tileWidth - viewWidth;
		result.tileSize = new Rect(0, 0, tileWidth, tileHeight);
		result.ratios = new float[] { (float) viewWidth / tileWidth, (float) height / tileHeight };
		if (step <= 0 || tileHeight > MAX_TILE_SIZE)
		{
			Debug.e("Panorama " + width + "x" + height + " does not fit in tiles");
			return result;
		}

		int numTiles = (width + step - 1) / step;
		PanoTileTexture[] tiles = new PanoTileTexture[numTiles];
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		try
		{
			for (int i = 0; i < numTiles; i++)
			{
				PanoTileTexture tile = new PanoTileTexture(tileWidth, tileHeight);
				int source = i * step;
				int painted = 0;
				while (painted < tileWidth)
				{
					int part = Math.min(tileWidth - painted, width - source);
					tile.paintPanorama(panorama, new Rect(source, 0, source + part, height),
							new Rect(painted, 0, painted + part, height), paint);
					painted += part;
					source = 0;
				}
				float right = (i == numTiles - 1) ? 360f : 360f * (i + 1) * step / width;
				tile.setAngularSpan(360f * i * step / width, right);
				tile.loadTextures();
				if (!keepBitmaps)
				{
					tile.purgeBitmap();
				}
				tiles[i] = tile;
			}
			result.tiles = tiles;
			result.success = true;
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
		}
		return result;
	}

	private static int nextPowerOfTwo(int n)
	{
		int powerOfTwo = 1;
		while (powerOfTwo < n)
		{
			powerOfTwo *= 2;
		}
		return powerOfTwo;
	}
}
