/*
 * Callbacks from CompassScanner carrying the heading with its orientation angles, raw magnetometer
 * readings and accuracy drops.
 */
package com.ralnono.lbs.location.scan;

public interface OrientationListener {
	/**
	 * Receive a orientation from the Bearing provider
	 * @param orientation left handed rotation value array in radians from a rotation matrix [0]: Rz [1]: Rx [2]: Ry (where Rz is the azimuth)
	 */
	void onOrientation(float bearing, float[] orientation, int accuracy);
	
	void onUnreliable();

	void onMagneticField(float[] values, int accuracy);
}
