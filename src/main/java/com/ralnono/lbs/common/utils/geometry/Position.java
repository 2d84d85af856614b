package com.ralnono.lbs.common.utils.geometry;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Position handles a position including a {@link PointD} and a map ID
 *
 */
public class Position implements Parcelable {
	private PointD coord;

	/**
	 * ID of the map linked to that position
	 */
	protected int mMapID;

	/**
	 * Create a java object representing a position with the specified parameters.
	 * @param aMapID ID of the mapLayer bound to this position
	 * @param aX X value of the position
	 * @param aY Y value of the position
	 */
	public Position(int aMapID, double aX, double aY) {
		mMapID = aMapID;
		coord = new PointD(aX, aY);
	}
	
	/**
	 * Create a java object representing a position from a valid {@link PointD}.<br>
	 * The coordinates are copied.
	 * @param aMapID ID of the Map bound to this position
	 * @param aCoord The X and Y values of the position
	 */
	public Position(int aMapID, PointD aCoord) {
		this(aMapID, aCoord.x, aCoord.y);
	}
	
	/**
	 * Create a java object representing a position from another valid {@link Position}.<br>
	 * The coordinates are copied.
	 * @param aPosition The position to copy
	 */
	public Position(Position aPosition) {
		this(aPosition.getMapID(), aPosition.getCoord());
	}
	
	/**
	 * Set the internal position according to the data of the passed parameter.<br>
	 * The coordinates are copied, so modifying the internal position afterwards won't modify the one given as a parameter.
	 * @param aPosition The position containing data that will be copied.
	 */
	public void setPosition(Position aPosition) {
		mMapID = aPosition.mMapID;
		coord.set(aPosition.coord);
	}

	/**
	 * Get the map ID attached to this position.
	 */
	public int getMapID() {
		return mMapID;
	}

	/**
	 * Return the point held by this Position object.<br>
	 * This is not a copy: modifying it modifies the Position object.
	 * @return The point into this
	 */
	public PointD getCoord() {
		return coord;
	}

	/** Get the X value of the point into this */
	public double getX() {
		return coord.x;
	}

	/** Get the Y value of the point into this */
	public double getY() {
		return coord.y;
	}

	/**
	 * set the data of the position 'pos' in current position
	 * @param pos
	 */
	public void set(Position pos)
	{
		mMapID = pos.getMapID();
		coord.set(pos.getCoord().x, pos.getCoord().y);
	}

	/**
	 * set the map for this position
	 * @param map map id
	 */
	public void setMap(int map)
	{
		mMapID = map;
	}

	/**
	 * set the point coordinates
	 * @param aCoord new coordinates
	 */
	public void setCoord(PointD aCoord)
	{
		coord.set(aCoord.x, aCoord.y);
	}

	/**
	 * set the x coordinate
	 * @param x new x coordinate
	 */
	public void setX(double x)
	{
		coord.set(x, coord.y);
	}

	/**
	 * set the y coordinate
	 * @param y new y coordinate
	 */
	public void setY(double y)
	{
		coord.set(coord.x, y);
	}

	/*** FROM object ***/
	@Override
	public boolean equals(Object o) {
		if (o instanceof Position) {
			Position p = (Position)o;
			return (p.getMapID() == mMapID && p.getCoord().equals(coord)) ;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return 31 * mMapID + coord.hashCode();
	}
	
	/** PARCELABLE METHODS AND CONSTRUCTOR **/
	public static final Parcelable.Creator<Position> CREATOR
	= new Parcelable.Creator<Position>() {
		public Position createPosition(Parcel in) {
			Position o = new Position(0, 0, 0);
			o.readFromParcel(in);
			return o;
		}
	
		public Position[] newPositionArray(int size) {
			return new Position[size];
		}
	
		@Override
		public Position createFromParcel(Parcel source) {
			return createPosition(source);
		}
		
		@Override
		public Position[] newArray(int size) {
			return newPositionArray(size);
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mMapID);
		dest.writeParcelable(coord, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
	}

	public void readFromParcel(Parcel source) {
		mMapID = source.readInt();
		coord = source.readParcelable(PointD.class.getClassLoader());
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder(" Position(");
		sb.append("mapID = ").append(mMapID).append(", x = ").append(getX()).append(", y = ").append(getY()).append(")");
		return sb.toString();
	}
}
