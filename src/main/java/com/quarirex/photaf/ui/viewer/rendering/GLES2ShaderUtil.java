/*
 * Loads a shader source from assets as UTF-8, ending every line with a newline, and turns any read
 * failure into a RuntimeException naming the asset.
 */
package com.quarirex.photaf.ui.viewer.rendering;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads GLSL sources kept in the app's assets.
 */
public class GLES2ShaderUtil {

	public static String readShaderSource(Context context, String assetName) {
		StringBuilder source = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(assetName), "UTF-8"));
			String line = reader.readLine();
			while (line != null) {
				// readLine drops line ends; re-adding them keeps GLSL lines and preprocessor
				// directives apart.
				source.append(line).append('\n');
				line = reader.readLine();
			}
			reader.close();
		} catch (IOException e) {
			throw new RuntimeException("ERROR: Could not read shader " + assetName, e);
		}
		return source.toString();
	}
}
