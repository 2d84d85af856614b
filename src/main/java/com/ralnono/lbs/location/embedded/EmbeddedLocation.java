package com.ralnono.lbs.location.embedded;

/**
 * Information about a location provided by the embedded library
 */
public class EmbeddedLocation
{
    /**
     * Unknown position type
     */
    public static final int UNKNOWN = 0;
    /**
     * Position from gps
     */
    public static final int GPS = 1;
    /**
     * Position from wifi
     */
    public static final int WIFI = 2;
    /**
     * Position from ble
     */
    public static final int BLE = 3;
    /**
     * Position from motion detection
     */
    public static final int MOTION = 4;

    /**
     * Position's map id
     */
    private int mapID;
    /**
     * Position's x
     */
    private double x;
    /**
     * Position's y
     */
    private double y;
    /**
     * Position's compute accuracy
     */
    private float accuracy;
    /**
     * Position type (Unknown, GPS, Motion, Wifi, Ble)
     */
    private int type;
    
    /**
     * Whether GPS should be activated
     */
    private boolean activateGPS;


    public EmbeddedLocation() {
        mapID = -1;
        x = -1.0;
        y = -1.0;
        accuracy = 0.0f;
        type = 0;
        setActivateGPS(true);
    }

    public EmbeddedLocation(int aMapID, double aX, double aY,
    		float aAccuracy, int aType, boolean aActivateGPS) {
        mapID = aMapID;
        x = aX;
        y = aY;
        accuracy = aAccuracy;
        type = aType;
        this.setActivateGPS(aActivateGPS);
    }
    
    public void setValues(int aMapID, double aX, double aY,
    		float aAccuracy, int aType, boolean aActivateGPS) {
        mapID = aMapID;
        x = aX;
        y = aY;
        accuracy = aAccuracy;
        type = aType;
        this.setActivateGPS(aActivateGPS);
	}

    public int getMapID() {
		return mapID;
	}

	public void setMapID(int aMapID) {
		this.mapID = aMapID;
	}

	public double getX() {
		return x;
	}
	public void setX(double aX) {
		this.x = aX;
	}
	
	public double getY() {
		return y;
	}
	public void setY(double aY) {
		this.y = aY;
	}
	
	public float getAccuracy() {
		return accuracy;
	}
	public void setAccuracy(float aAccuracy) {
		this.accuracy = aAccuracy;
	}
	
	public int getType() {
		return type;
	}
	public void setType(int aType) {
		this.type = aType;
	}

	public boolean activateGPS() {
		return activateGPS;
	}

	public void setActivateGPS(boolean aActivateGPS) {
		this.activateGPS = aActivateGPS;
	}

}
