/*
 * A float point that equals only another InterpolPointF holding the same x and y, and prints its
 * coordinates in parentheses.
 */
package com.ralnono.lbs.common.utils.geometry;

import android.graphics.PointF;

/**
 * Class for internal use of the SDK.
 *
 */
class InterpolPointF extends PointF {

	/** create a PointF at (0, 0) */
	public InterpolPointF() {
		super();
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (o instanceof InterpolPointF)
		{
			InterpolPointF ip = (InterpolPointF)o;

			// Float == makes 0.0 equal -0.0, while a NaN coordinate never matches, even against
			// itself.
			return x == ip.x && y == ip.y;
		}
		
		return false;
	}
	
	@Override
	public String toString()
	{
        StringBuilder builder = new StringBuilder("PointF(");
        builder.append(x);
        builder.append(", ");
        builder.append(y);
        builder.append(")");
        return builder.toString();
	}
}
