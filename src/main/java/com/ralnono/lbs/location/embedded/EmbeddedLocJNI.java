package com.ralnono.lbs.location.embedded;

/**
 * Interface between Java and the native location algorithm
 */
public class EmbeddedLocJNI {

    static {
        System.loadLibrary("embedloc");
    }

    public static native String getVersion();
    
    /**
     * Initialize native library
     * @param timestamp timestamp of system start
     * @param provider listener to receive native calls
     * @param data_location data directory path
     * @param debug debug mode flag
     * @param phone_model terminal id of the phone
     * @param techno_availability available location technos
     * @param scan_mode scan mode
     * @param motion_type motion type
     * @param log_location log directory path
     * @return -1 if init failed, the session id otherwise
     */
    public static native int init(long timestamp, IEmbeddedLocListener provider,
                                  String data_location, boolean debug, int phone_model, boolean [] techno_availability,
                                  int scan_mode, int motion_type, String log_location);

    public static native void stop();

    /**
     * Change localisation configuration
     * @param timestamp timestamp of system start
     * @param techno_availability available location technos
     * @param motion_type motion type
     */
    public static native int changeLocConfig(long timestamp, boolean [] techno_availability,
                                      int motion_type);

    /**
     * Get the list of techno in priority order
     * @param localisationDir localisation data directory
     * @param phoneOs phone operating system
     * @param phoneBrand phone manufacturer
     * @param phoneModel phone model
     * @param osVersion OS version
     * @return The list of techno in priority order
     */
    public static native int[] getLocationTechnoPriorities(final String localisationDir, final String phoneOs,
                                                           final String phoneBrand, final String phoneModel, int osVersion);
    /**
     * Tell native localisation to change default Map
     * @param map_id identifier of the selected map
     * @param is_outdoor set to true when user is outdoor
     */
    public static native void setDefaultMap(final int map_id, final boolean is_outdoor);

    /**
     * Feed native localisation with RSSI
     * @param timestamp timestamp of system start
     * @param samplesNumber number of samples
     * @param sourceType source type (0 for Wifi, 1 for Ble)
     * @param ids sample identifiers
     * @param freqs sample frequencies
     * @param time sample timestamps
     * @param rssi sample levels
     */
    public static native void setRssi(final long timestamp, final int samplesNumber, final int sourceType, final Object[] ids,
                                      final int[] freqs, final long[] time, final int[] rssi);

    /**
     * Feed native localisation with GPS infos
     * @param timestamp timestamp of system start
     * @param data location data
     * @param svNumber number of satellites
     * @param azimuths satellite azimuths
     * @param elevations satellite elevations
     * @param svids satellite values
     * @param snr satellite values
     */
    public static native void setGps(final long timestamp, final double[] data, final int svNumber, final double[] azimuths,
    		final double[] elevations, final int[] svids, final int[] snr);

    /**
     * Feed native localisation with Accelerometer data
     * @param timestamp timestamp of system start
     * @param data accelerometer values
     * @param accuracy sensor accuracy
     */
    public static native void setAccelerometer(final long timestamp, final float[] data, final int accuracy);
    
    /**
     * Feed native localisation with barometer data
     * @param timestamp timestamp of system start
     * @param baro pressure value
     * @param accuracy sensor accuracy
     */
    public static native void setBarometer(final long timestamp, final float baro, final int accuracy);

    /**
     * Feed native localisation with Gyroscope data
     * @param timestamp timestamp of system start
     * @param data gyroscope values
     * @param accuracy sensor accuracy
     */
    public static native void setGyroscope(final long timestamp, final float[] data, final int accuracy);
    
   /**
    * Feed native localisation with Orientation data
    * @param timestamp timestamp of system start
    * @param data orientation values
    * @param accuracy sensor accuracy
    */
    public static native void setOrientation(final long timestamp, final float[] data, final int accuracy);

    /**
     * Feed native localisation with Magnetic field data
     * @param data magnetic field values
     * @param accuracy sensor accuracy
     */
    public static native void setMagnetism(final float[] data, final int accuracy);

}
