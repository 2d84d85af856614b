/*
 * Turns Android sensor events into heading updates for an OrientationListener. start prefers the
 * rotation-vector sensor together with the magnetometer. Without a rotation vector it falls back
 * to accelerometer plus magnetometer, low-pass filtering both before building a rotation matrix.
 * onSensorChanged picks the path from the flags set in start, adds the screen rotation to the
 * azimuth, and also forwards raw magnetometer readings. stop drops the listener and unregisters
 * every sensor.
 */
package com.ralnono.lbs.location.scan;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Manager to handle the compass
 */
public class CompassScanner implements SensorEventListener {

	//Compass management
	protected SensorManager sensorManager;
	/**
	 * Starts at HIGH so that the first report below HIGH from any sensor triggers onUnreliable.
	 */
	protected int lastAccuracy = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
	/**
	 * A 3x3 matrix reused by both paths, overwritten on each event.
	 */
	protected float[] rotationMatrix = new float[9];
	protected OrientationListener listener = null;
	protected volatile boolean active = false;
	private boolean hasRotationVector = false;
	private boolean hasMagnetometer = false;
	private boolean hasAccelerometer = false;
	/**
	 * The last heading sent on the fallback path; it changes only when the new azimuth differs by
	 * more than 1.75 degrees.
	 */
	protected float smoothedHeading = 0f;
	
	private Context context;
	
	public boolean start(Context context, OrientationListener listener) {
		this.context = context;
        this.listener = listener;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        
        
        Sensor rotVectSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // registerListener returns false when the sensor is missing, so these flags record which
        // sensors will deliver events.
        hasRotationVector = sensorManager.registerListener(this, rotVectSensor, SensorManager.SENSOR_DELAY_GAME);
        Sensor magSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        hasMagnetometer = sensorManager.registerListener(this, magSensor, SensorManager.SENSOR_DELAY_GAME);
        
        // The accelerometer is needed only for the fallback path; if it also fails to register,
        // all sensors are unregistered and start reports false.
        if (!hasRotationVector && hasMagnetometer) {
	        Sensor accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	        hasAccelerometer = sensorManager.registerListener(this, accelSensor, SensorManager.SENSOR_DELAY_GAME);
        
	        if (!hasAccelerometer) {
	        	sensorManager.unregisterListener(this);
	        } 
        }
        // The scanner is usable when the magnetometer is present together with either the rotation
        // vector or the accelerometer.
        active = (hasAccelerometer && hasMagnetometer) || (hasRotationVector && hasMagnetometer);
        return active;
	}
	
	public void stop() {
		listener = null;
        if (active || hasRotationVector) {
        	active = false;
        	hasRotationVector = false;
        	hasMagnetometer = false;
        	hasAccelerometer = false;
        	sensorManager.unregisterListener(this);
        }
	}
	
	/**
	 * Called when the accuracy of a sensor has changed.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Fires only on a drop from HIGH. Further low reports stay silent until some sensor
		// reports HIGH again, because lastAccuracy is shared by all sensors.
		if (this.listener != null && this.lastAccuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH && accuracy != SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
			this.listener.onUnreliable();
		}
		this.lastAccuracy = accuracy;
	}

	public void onSensorChanged(SensorEvent event) {
		if (hasRotationVector) {
			if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
				float[] orientation = new float[3];
			
	            // Only the first three rotation-vector components are copied, so any optional
	            // scalar element is left out.
	            float[] rotVector = new float[3];
				rotVector[0] = event.values[0];
	            rotVector[1] = event.values[1];
	            rotVector[2] = event.values[2];
	            SensorManager.getRotationMatrixFromVector(rotationMatrix, rotVector);
	            SensorManager.getOrientation(rotationMatrix, orientation);
			
	            // The azimuth in degrees is shifted by the screen rotation. For example, -90
	            // degrees from the sensor with the display at ROTATION_90 gives 0, which is also
	            // written back into orientation[0] in radians.
	            float azimuth = (float) Math.toDegrees(orientation[0])+getDisplayRotation();
	            orientation[0] = (float) Math.toRadians(azimuth);
			
	            if (this.listener != null) {
	            	this.listener.onOrientation(azimuth, orientation, event.accuracy);
	            }
			} else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD && listener != null) {
				listener.onMagneticField(event.values.clone(), event.accuracy);
			}
		} else if (hasAccelerometer) {
			switch (event.sensor.getType()) {
			case Sensor.TYPE_ACCELEROMETER:
				accelValues = lowPassFilter(event.values.clone(), accelValues);
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				magValues = lowPassFilter(event.values.clone(), magValues);
				if (listener != null) {
					listener.onMagneticField(event.values.clone(), event.accuracy);
				}
				break;
			default:
				return;
			}
			// getRotationMatrix returns false when the gravity and field readings cannot give a
			// matrix, for example near free fall, and no heading is sent for that event.
			if (SensorManager.getRotationMatrix(rotationMatrix, null, accelValues, magValues)) {
				float[] orientation = new float[3];
				SensorManager.getOrientation(rotationMatrix, orientation);
				float azimuth = (float) Math.toDegrees(orientation[0])+getDisplayRotation();
	            // Acts as a dead band: with smoothedHeading at 10, an azimuth of 11 leaves it at
	            // 10, while 12 moves it to 12. On this path orientation[0] keeps the sensor
	            // azimuth without the screen rotation.
	            if(Math.abs(smoothedHeading - azimuth)%360f > 1.75f) {
	            	smoothedHeading = azimuth;
	            }
				
				if (this.listener != null) {
	            	this.listener.onOrientation(smoothedHeading, orientation, event.accuracy);
	            }
			}
		}
	}

	/**
	 * Filter state for the fallback path, updated in place by lowPassFilter.
	 */
	private float[] accelValues = new float[3], magValues = new float[3];
	
	/**
	 * Compute the display rotation for manual rotation of the azimuth
	 * @return the display rotation, in degrees
	 */
	private int getDisplayRotation() {
		// Looked up on every event from the context given to start, so a change of screen rotation
		// takes effect at once.
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		int tmpRot = wm.getDefaultDisplay().getRotation();
		int rotation = 0;
		switch (tmpRot) {
		case Surface.ROTATION_0:
			rotation = 0;
			break;
		case Surface.ROTATION_90:
			rotation = 90;
			break;
		case Surface.ROTATION_180:
			rotation = 180;
			break;
		case Surface.ROTATION_270:
			rotation = 270;
			break;
		default: break;
		}
		return rotation;
	}

	//A simple static 15% filter 
	protected float[] lowPassFilter(float[] newValues, float[] oldValues) {
		if (oldValues == null) {
			return newValues;
		}
		
		final float alpha = 0.15f;
		for (int i = 0; i < newValues.length; ++i) {
			oldValues[i] += alpha * (newValues[i] - oldValues[i]);
		}
		return oldValues;
	}
}
