package com.ralnono.lbs.common.utils.geometry;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * PointD holds two double coordinates 
 *
 */
public class PointD implements Parcelable{

    /** x coordinate */
    public double x = 0;
    /** y coordinate */
    public double y = 0;
    
    /**
     * Create PointD at (0.0, 0.0)
     */
    public PointD() {}
    
    /**
     * Create a new PointD with the specified coordinates.
     * @param aX X value for the point
     * @param aY Y value for the point
     */
    public PointD(double aX, double aY) {
        x = aX;
        y = aY;
    }
    
    /**
     * Copy-constructor for PointD
     * @param aSrc PointD values to copy
     */
    public PointD(PointD aSrc) {
        x = aSrc.x;
        y = aSrc.y;
    }
    
    /**
     * Set the point's x and y coords from a source point
     * @param aSrc The point to assign from
     */
    public void set(PointD aSrc) {
        x = aSrc.x;
        y = aSrc.y;
    }
    
    /**
     * Set the point's x and y coordinates
     * @param aX X value for the point
     * @param aY Y value for the point
     */
    public void set(double aX, double aY) {
        x = aX;
        y = aY;
    }
    
    /**
     * Offset the point's coordinates by dx, dy
     * @param dX X offset
     * @param dY Y offset
     */
    public void offset(double dX, double dY) {
        x += dX;
        y += dY;
    }
    
    /**
     * Return true if the point's coordinates equal (x,y)
     * @param o Object to which to compare
     * @return Points equality status 
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof PointD) {
        	PointD p = (PointD) o;
            return p.x == x && p.y == y;
        }
        return false;
    }

    /**
     * Hash code consistent with {@link #equals(Object)}: adding 0.0 makes -0.0 hash as 0.0, which it equals
     * @return the hash of the coordinates
     */
    @Override
    public int hashCode() {
        return 31 * Double.valueOf(x + 0.0).hashCode() + Double.valueOf(y + 0.0).hashCode();
    }
    
    public static final Parcelable.Creator<PointD> CREATOR
	= new Parcelable.Creator<PointD>() {
			public PointD createPoint(Parcel in) {
				PointD o = new PointD();
				o.readFromParcel(in);
				return o;
			}
			
			public PointD[] newPointArray(int size) {
				return new PointD[size];
			}
			
			@Override
			public PointD createFromParcel(Parcel source) {
				return createPoint(source);
			}
			
			@Override
			public PointD[] newArray(int size) {
				return newPointArray(size);
			}
	};
    
	@Override
    public int describeContents() {
        return 0;
    }
    
	@Override
    public void writeToParcel(Parcel dest, int flags) {
    	dest.writeDouble(x);
    	dest.writeDouble(y);
    }
    
    public void readFromParcel(Parcel source) {
    	x = source.readDouble();
    	y = source.readDouble();
    }
    
    /**
     * Returns the point as "(x, y)"
     */
    public String toString() {
        StringBuilder builder = new StringBuilder("(");
        builder.append(x);
        builder.append(", ");
        builder.append(y);
        builder.append(")");
        return builder.toString();
    }
}
