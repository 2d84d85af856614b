package com.ralnono.lbs.location.timed;

import com.ralnono.lbs.common.RalnonoError;
import com.ralnono.lbs.location.InsLocation;

import java.util.Timer;

/**
 * Information about a timed location request
 */
public class TimedLocationRequest {
	
	/**
	 * The location listener<br>
	 * It will be called when a new location has been parsed 
	 * or if an error has been encountered
	 */
	private TimedLocationListener listener;
	
	/**
	 * The timer running the request 
	 */
	private Timer timer;
	
	/**
	 * The location parsed from the server (can be <b>null</b>)
	 */
	private InsLocation location;
	
	/**
	 * Constructor
	 * @param location_listener the listener the result must be sent to
	 */
	public TimedLocationRequest(TimedLocationListener location_listener) {
		super();
		this.listener = location_listener;
		this.location = null;
		this.timer = new Timer();
	}

	/**
	 * Notify listener that a new location is available
	 * @param location the location to forward
	 */
	public void deliverLocation(InsLocation location) {
		this.location = location;
		this.listener.onLocation(this);
	}
	
	/**
	 * Notify listener that an error occurred
	 * @param error the error to forward
	 */
	public void deliverError(RalnonoError error) {
		this.listener.onError(this, error);
	}

	/**
	 * Get location
	 * @return the delivered location (can be <b>null</b>)
	 */
	public InsLocation getLocation() {
		return this.location;
	}

	/**
	 * Get timer 
	 * @return the timer
	 */
	public Timer getTimer() {
		return this.timer;
	}
    
}
