package com.ralnono.lbs.location;

/**
 * List of the different location modules
 */
public enum ELocationModule {
    LOCATION,
    ITINERARY,
    MEETME,
    GEOFENCING
}
