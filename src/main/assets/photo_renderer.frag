// The bound panorama tile, sampled at the coordinates the vertex shader worked out.
precision mediump float;
uniform sampler2D uPanoTex;
varying vec2 vTexCoord;

void main() {
	gl_FragColor = texture2D(uPanoTex, vTexCoord);
}
