/*
 * Forwards accelerometer, pressure and optional gyroscope readings to an InertialListener. start
 * registers the sensors once and reports whether any of them is delivering. setGyroscopeMode can
 * add or drop the gyroscope afterwards while the other sensors keep running. stop unregisters
 * every sensor and drops the listener.
 */
package com.ralnono.lbs.location.scan;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class MotionController implements SensorEventListener {

	private boolean gyroRequested;
	private boolean gyroRegistered;
	
	private volatile boolean active;
	
	private SensorManager sensorManager;
	
	private InertialListener listener;
	
	private boolean accelRegistered;
	
	private boolean pressureRegistered;
	
	public MotionController() {
		this.listener = null;
		this.sensorManager = null;
		this.gyroRequested = false;

		this.active = false;
		this.gyroRegistered = false;
		this.accelRegistered = false;
		this.pressureRegistered = false;
	}
	
	/**
	 * @param withGyroscope If TRUE, the gyroscope is needed
	 */
	public boolean start(Context context, InertialListener listener, boolean withGyroscope) {
		this.listener = listener;
		
		// The listener is replaced even when already active, but sensors are registered only on
		// the first start after a stop.
		if (!this.active) {
			this.sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
			Sensor sensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	        this.accelRegistered = this.sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
	        sensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
	        this.pressureRegistered = this.sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
	        // Active when the accelerometer or the pressure sensor registered; the gyroscope, when
	        // requested, can make it active on its own.
	        this.active = this.accelRegistered || this.pressureRegistered;
	        
	        this.gyroRequested = withGyroscope;
	        if (withGyroscope) {
		        sensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		        this.gyroRegistered = this.sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		        this.active = this.active || this.gyroRegistered;
	        }
		}
		return this.active;
	}
	
	public void stop() {
		this.listener = null;
		this.gyroRequested = false;
		if (this.active) {
			this.sensorManager.unregisterListener(this);
			this.gyroRegistered = false;
	        this.active = false;
		}
	}
	
	public boolean isActive() {
		return this.active;
	}
    
	/**
	 * Depends on the sensorManager set by start. Unregistering here removes only the gyroscope and
	 * leaves the accelerometer and pressure sensor registered.
	 */
	public void setGyroscopeMode(int mode) {
		//Mode 2 enables the gyroscope, any other mode disables it
		if (mode == 2) {
			this.gyroRequested = true;
			if (!this.gyroRegistered) {
				Sensor sensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		        this.gyroRegistered = this.sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		        this.active = this.active || this.gyroRegistered;
	        }
		} else {
			this.gyroRequested = false;
			if (this.gyroRegistered) {
				this.sensorManager.unregisterListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE));
				this.gyroRegistered = false;
			}
		}
	}

	public boolean isGyroscopeRequested() {
		return this.gyroRequested;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	@Override
	public void onSensorChanged(SensorEvent se) {
		float[] values;
		switch (se.sensor.getType()) {
		case Sensor.TYPE_ACCELEROMETER:
			// Copies into a new array so the listener keeps a stable value, since the system may
			// reuse the event's values array.
			values = new float[3];
			values[0] = se.values[0];
			values[1] = se.values[1];
			values[2] = se.values[2];
			if (this.listener != null) {
				this.listener.onAccelerometer(values, se.accuracy);
			}
			break;
		case Sensor.TYPE_GYROSCOPE:
			values = new float[3];
			values[0] = se.values[0];
			values[1] = se.values[1];
			values[2] = se.values[2];
            if (this.listener != null) {
            	this.listener.onGyroscope(values, se.accuracy);
            }
            break;
		case Sensor.TYPE_PRESSURE:
            if (this.listener != null) {
            	// Sends only values[0], the single reading the pressure sensor reports.
            	this.listener.onPressure(se.values[0], se.accuracy);
            }
			break;
		}
	}

}
