package com.ralnono.lbs.location.timed;

import com.ralnono.lbs.common.RalnonoError;

/**
 * Delivering location and/or error(s) about a timed request
 */
public interface TimedLocationListener {
	
	/**
	 * Method called when a location has been delivered for the request
	 * @param request the associated request
	 */
	public void onLocation(TimedLocationRequest request);

	/**
	 * Method called when an error has been delivered for the request
	 * @param request the request that failed
	 * @param error the error
	 */
    public void onError(TimedLocationRequest request, RalnonoError error);
    
}
