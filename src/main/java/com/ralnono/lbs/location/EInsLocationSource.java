package com.ralnono.lbs.location;

/**
 * Location source type
 */
public enum EInsLocationSource
{
    /** Unknown source */
    UNKNOWN,

    /** GPS location */
    GPS,
    
    /** WiFi location */
    WIFI,
    
    /** BT location */
    BLE,
    
    /** Fake location */
    FAKE,

    /**
     * Motion location
     */
    MOTION;

    /**
     * 	Get the corresponding value
     * 	@param aValue int
     * 	@return corresponding value, UNKNOWN if not found
     */
    public static EInsLocationSource getFromValue(int aValue)
    {
        switch (aValue)
        {
            case 0:
                return WIFI;
            case 1:
                return BLE;
            case 2:
                return GPS;
            case 3:
                return MOTION;
            case 4:
                return FAKE;
            default:
                return UNKNOWN;
        }
    }
}
