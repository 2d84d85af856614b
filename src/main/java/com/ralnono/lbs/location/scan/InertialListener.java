/*
 * Receives accelerometer, gyroscope and pressure readings from MotionController.
 */
package com.ralnono.lbs.location.scan;

public interface InertialListener {
	void onAccelerometer(float[] values, int accuracy);

	void onGyroscope(float[] values, int accuracy);

	void onPressure(float pressure, int accuracy);
}
