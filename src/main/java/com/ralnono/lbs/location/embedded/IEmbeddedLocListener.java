package com.ralnono.lbs.location.embedded;

/**
 * Interface for all data given by the embedded library
 */
public interface IEmbeddedLocListener
{
    /**
     * Calls this function when a new location is determined by embedded lib
     * @param location	Location to be to send
     */
    void onLocationReceived(EmbeddedLocation location);    
    
    /**
     * Called when location is lost
     * @param location	Location
     */
    void onLocationLost(EmbeddedLocation location);
    
    /**
     * Called when GPS is enabled or disabled
     * @param state True for enabled, False otherwise
     */
    void onGpsStatusChange(boolean state);
    
    /**
     * Calls when the azimuth has been changed
     * @param azimuth	Value of new azimuth
     */
    void onAzimuthChanged(float azimuth);

    /**
     * Called when the compass accuracy is too low
     */
    void onCompassAccuracyTooLow();
    
    /**
     * Called when an access point is missing
     */
    void onAPMissingV2(final EmbeddedLocation location, final String bleUUIDList, final String bleMissingAPList, final String bleDetectedAPList, final int bleOkNb);

    /**
     * Method called when it has been detected whether the user is on site
     * @param onSite	True if the user is on site, False otherwise
     */
    void isUserOnSite(boolean onSite);

    /**
     * Method called when detecting the need of BLE activation
     */
    void onBleActivationRequired();
    
    /**
     * Method called when detecting the need of WIFI activation
     */
    void onWifiActivationRequired();

}
