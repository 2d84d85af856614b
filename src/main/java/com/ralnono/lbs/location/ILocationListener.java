package com.ralnono.lbs.location;

import com.ralnono.lbs.common.RalnonoError;

/**
 * Ralnono listener used to receive location events
 * 
 * 
 */
public interface ILocationListener {

    /**
     * Get when the location has been initialized or not
     *
     * @param result : true when the location has been correctly initialized, false otherwise.
     * @param insError : An error indicating what's going wrong during the location initialization.
     */
    void onLocationInitDone(boolean result, RalnonoError insError);

	/**
	 * Get notified when user's location has been updated
	 * @param aLoc Last received location
	 */
	void onLocationReceived(InsLocation aLoc);
	
	/**
	 * Get notified when user's azimuth has been updated
	 * @param aAzimuth Last received azimuth in degree (from 0 to 360, 0 being magnetic north
	 */
	void onAzimuthReceived(float aAzimuth);
	
	/**
	 * Get notified the compass quality is too low to display camera orientation
	 */
	void onCompassAccuracyTooLow();

	/**
	 * Get notified when GPS has not been activated for an outdoor location request
	 */
    void onNeedToActivateGPS();

    /**
     * Get notified when the user's location has been lost
     * @param aLastKnownLocation Last known location that use to be the user's location
     */
	void onLocationLost(InsLocation aLastKnownLocation);

    /**
     * Get notified when Beacons are enabled but no Beacon has been detected
     * Only for indoor modes
     */
    void noRegisteredBeaconDetected();

    /**
     * Get notified when wifi is disabled and indoor positionning may be inaccurate
     */
    void onWifiActivationRequired();

    /**
     * Get notified when bluetooth is disabled and indoor positionning may be inaccurate
     */
    void onBleActivationRequired();
}
