package com.ralnono.lbs.common.utils.geometry;

/**
 * This class is used to transform geo-coordinates into XY or XY to geo-coordinates.
 */
public class GeoMatrix {
	protected double mH11;
	protected double mH12;
	protected double mH21;
	protected double mH22;
	protected double mOffset1;
	protected double mOffset2;
	protected double mDet;
	
	/**
	 * Create a new GeoMatrix from the unsimplified homographic matrix<br>
	 * <pre>
	 *  ( h11 h12 o1 )
	 *  ( h21 h22 o2 )
	 *  ( 0   0   1  )</pre>
	 * 
	 * @param aH11 H11 value
	 * @param aH12 H12 value
	 * @param aH21 H21 value
	 * @param aH22 H22 value
	 * @param aOffset1 Offset to offset dim 1
	 * @param aOffset2 Offset to offset dim 2
	 */
	public GeoMatrix(double aH11, double aH12, double aH21, double aH22,
			double aOffset1, double aOffset2) {
		
		mH11 = aH11;
		mH12 = aH12;
		mH21 = aH21;
		mH22 = aH22;
		mOffset1 = aOffset1;
		mOffset2 = aOffset2;
		
		mDet = (mH11 * mH22) - (mH12 * mH21);
	}

	/** convert XY to geo coordinates */
	public PointD toLatLong(double aX, double aY) {
		double x = mH21 * aX + mH22 * aY + mOffset2;
		double y = mH11 * aX + mH12 * aY + mOffset1;
		return new PointD (x, y);
	}
	
	/** convert geo to XY coordinates */
	public PointD toMetersFromLatLong(double aX, double aY)
	{
		double x = (mH22 * (aX - mOffset1) - mH12 * (aY - mOffset2))
				/ mDet;
		double y = (mH11 * (aY - mOffset2) - mH21 * (aX - mOffset1))
				/ mDet;

		return new PointD(x, y);
	}

	/** convert geo span to XY */
	public PointD spanToMeterFromLatLong(double aX, double aY)
	{
		double x = (mH22 * aX - mH12 * aY) / mDet;
		double y = (mH11 * aY - mH21 * aX) / mDet;

		return new PointD(x, y);
	}
	
	/** convert XY span to geo */
	public PointD spanToLatLongFromMeter(double aX, double aY)
	{
		double x = mH21 * aX + mH22 * aY;
		double y = mH11 * aX + mH12 * aY;

		return new PointD(x, y);

	}

	/** Scales XY coordinates down before a conversion; identity here, overridden by scaled matrices. */
	protected PointD scaleDown(double aX, double aY) {
		return new PointD(aX, aY);
	}

	/** Scales XY coordinates up after a conversion; identity here, overridden by scaled matrices. */
	protected PointD scaleUp(double aX, double aY) {
		return new PointD(aX, aY);
	}
}
