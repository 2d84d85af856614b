package com.ralnono.lbs.location;

import com.ralnono.lbs.common.utils.geometry.PointD;
import com.ralnono.lbs.common.utils.geometry.Position;

/**
 * Class defining a source-agnostic location
 * 
 *
 */
public class InsLocation {

    public static final int UNKNOWN_MAP = -1;
    private Position position;

	private float accuracy; //!< Location accuracy
	private EInsLocationSource source; //!< Location source type
	
	@Override
	public boolean equals(Object aLocation) {
		boolean equals = false;
		
		if (aLocation == this) {
			equals = true;
		} else if (aLocation instanceof InsLocation) {
			InsLocation locToCompare = (InsLocation)aLocation;
			// Compare coordinates and ID, not accuracy and source
			if (locToCompare.getMapID() == this.position.getMapID() && locToCompare.getCoord().equals(this.position.getCoord())) {
				equals = true;
			}
		}
		
		return equals;
	}
	
	@Override
	public int hashCode() {
		// Same fields as equals: the position's map ID and coordinates
		return position.hashCode();
	}
	
	/**
	 * 	Constructor for the location class
	 * 	@param aMapID Map ID
	 * 	@param aX X coordinate or longitude
	 * 	@param aY Y coordinate or latitude
	 * 	@param aAccuracy Location accuracy
	 *  @param aSource Location source type
	 */
	public InsLocation(int aMapID, double aX, double aY, float aAccuracy, EInsLocationSource aSource) {
		super();
		position = new Position(aMapID, aX, aY);
        accuracy = aAccuracy;
        source = aSource;
    }
	
	/**
	 * 	Constructor for the location class
	 * 	@param aMapID Map ID
	 * 	@param aCoord Coordinate
	 * 	@param aAccuracy Location accuracy
	 *  @param aSource Location source type
	 */
	public InsLocation(int aMapID, PointD aCoord, float aAccuracy, EInsLocationSource aSource) {
		this(aMapID, aCoord.x, aCoord.y, aAccuracy, aSource);
	}
	
	/**
	 * 	Constructor for the location class
	 * 	@param aMapID Map ID
	 * 	@param aX X coordinate or longitude
	 * 	@param aY Y coordinate or latitude
	 * 	@param aAccuracy Location accuracy
	 */
	public InsLocation(int aMapID, double aX, double aY, float aAccuracy) {
        this(aMapID, aX, aY, aAccuracy, EInsLocationSource.UNKNOWN);
    }
	
	/**
	 * 	Constructor for the location class
	 * 	@param aMapID Map ID
	 * 	@param aX X coordinate or longitude
	 * 	@param aY Y coordinate or latitude
	 */
	public InsLocation(int aMapID, double aX, double aY) {
        this(aMapID, aX, aY, 0);
    }
	
	/**
	 * 	Constructor for the location class
	 * 	@param aMapID Map ID
	 * 	@param aCoord Coordinate
	 */
	public InsLocation(int aMapID, PointD aCoord) {
		this(aMapID, aCoord.x, aCoord.y);
	}
	
    /**
     * Constructor for the location class
     * @param aMapID Map ID
     * @param aCoord Coordinate
     * @param aAccuracy Location accuracy
     */
    public InsLocation(int aMapID, PointD aCoord, float aAccuracy) {
        this(aMapID, aCoord.x, aCoord.y, aAccuracy, EInsLocationSource.UNKNOWN);
    }

	/**
	 * Copy constructor.
	 * This will copy the given location parameter
	 * @param aLocation to be copied
	 */
	public InsLocation(InsLocation aLocation) {
		this(aLocation.getMapID(), aLocation.getCoord().x, aLocation.getCoord().y, aLocation.getAccuracy(), aLocation.getSource());
	}

	/**
	 * Get a clone copy of the position associated to this location.
	 * Editing the position won't modify this location
	 * @return position
	 */
	public Position getPosition() {
		return new Position(position);
	}

	/**
	 * Get map identifier
	 * @return Map ID
	 */
	public int getMapID() {
		return position.getMapID();
	}
	
	/**
	 * @return Position coordinate
	 */
	public PointD getCoord() {
		return position.getCoord();
	}
	
	/**
	 * @return Position x coordinate
	 */
	public double getX() {
		return position.getX();
	}
	
	/**
	 * @return Position y coordinate
	 */
	public double getY() {
		return position.getY();
	}

	/**
	 * @return Position accuracy
	 */
	public float getAccuracy() {
		return accuracy;
	}
	
	/**
	 * @return Source type
	 */
	public EInsLocationSource getSource() {
		return source;
	}

	/**
	 * Update this location with the given location values
	 * @param aLocation Provided location
	 */
	public void setLocation(InsLocation aLocation) {
		position.setMap(aLocation.getMapID());
		position.setCoord(aLocation.getCoord());
		accuracy = aLocation.getAccuracy();
	}

    /**
     * @param map Set location map
     */
    public void setMap(int map) {
        this.position.setMap(map);
    }
	
	/**
	 * @param coord Set location coordinate
	 */
	public void setCoord(PointD coord) {
		this.position.setCoord(coord);
	}
	
	/**
	 * @param x Set location x coordinate
	 */
	public void setX(double x) {
		this.position.setX(x);
	}
	
	/**
	 * @param y Set location y coordinate
	 */
	public void setY(double y) {
		this.position.setY(y);
	}
	
	/**
	 * @param accuracy Set accuracy
	 */
	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}
}
