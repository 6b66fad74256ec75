/*
 * Remaps a three-component angle or XYZ vector for screen rotations 0 to 3 using per-rotation
 * tables. Each entry says which of the first two inputs feeds outputs 0 and 1, and with which
 * sign; the third component is copied unchanged. The screen and world tables differ only in their
 * signs.
 */
package com.quarirex.photaf.utils;

public class AxisSwap {

	public float negateX, negateY;

	public int xSrc, ySrc;


	public AxisSwap(float negateX, float negateY, int xSrc, int ySrc) {

		this.negateX = negateX;
		this.negateY = negateY;
		this.xSrc = xSrc;
		this.ySrc = ySrc;

	}

	static AxisSwap[] axisSwapScreen;

	static {
		axisSwapScreen = new AxisSwap[4];
		axisSwapScreen[0] = new AxisSwap(+1, -1, 0, 1);
		// Rotation 1 swaps both axes and negates them: input {a, b, c} becomes {-b, -a, c}.
		axisSwapScreen[1] = new AxisSwap(-1, -1, 1, 0);
		axisSwapScreen[2] = new AxisSwap(-1, +1, 0, 1);
		axisSwapScreen[3] = new AxisSwap(+1, +1, 1, 0);
	}

	static void canonicalToScreen(int screenRotation, float[] canAzimuthPitchRollXYZ, float[] outScreenAzimuthPitchRollXYZ) {
		// Any rotation outside 0..3 throws ArrayIndexOutOfBoundsException.
		AxisSwap as = axisSwapScreen[screenRotation];
		outScreenAzimuthPitchRollXYZ[0] = as.negateX * canAzimuthPitchRollXYZ[as.xSrc];
		outScreenAzimuthPitchRollXYZ[1] = as.negateY * canAzimuthPitchRollXYZ[as.ySrc];
		outScreenAzimuthPitchRollXYZ[2] = canAzimuthPitchRollXYZ[2];
	}

	static AxisSwap[] axisSwapWorld;

	static {
		axisSwapWorld = new AxisSwap[4];
		// Unlike the screen table, rotation 0 here is the identity.
		axisSwapWorld[0] = new AxisSwap(+1, +1, 0, 1);
		axisSwapWorld[1] = new AxisSwap(-1, +1, 1, 0);
		axisSwapWorld[2] = new AxisSwap(-1, -1, 0, 1);
		axisSwapWorld[3] = new AxisSwap(+1, -1, 1, 0);
	}

	public static void canonicalToWorld(int screenRotation, float[] canAzimuthPitchRollXYZ, float[] outWorldAzimuthPitchRollXYZ) {
		AxisSwap as = axisSwapWorld[screenRotation];
		outWorldAzimuthPitchRollXYZ[0] = as.negateX * canAzimuthPitchRollXYZ[as.xSrc];
		outWorldAzimuthPitchRollXYZ[1] = as.negateY * canAzimuthPitchRollXYZ[as.ySrc];
		outWorldAzimuthPitchRollXYZ[2] = canAzimuthPitchRollXYZ[2];
	}
}
