// Full-screen quad. uUVParameters holds the tile's U scale (visible width over tile width), V
// scale (panorama height over tile height) and the U offset of the view's left edge in the tile.
attribute vec4 aPos;
uniform vec3 uUVParameters;
varying vec2 vTexCoord;

void main() {
	gl_Position = aPos;
	vTexCoord = vec2(uUVParameters.z + (aPos.x * 0.5 + 0.5) * uUVParameters.x,
			(0.5 - aPos.y * 0.5) * uUVParameters.y);
}
