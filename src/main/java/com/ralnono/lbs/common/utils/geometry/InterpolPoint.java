/*
 * An integer point that equals only another InterpolPoint holding the same x and y, and prints its
 * coordinates in parentheses.
 */
package com.ralnono.lbs.common.utils.geometry;

import android.graphics.Point;

/**
 * Class for internal use of the SDK.
 *
 */
class InterpolPoint extends Point {

	/** create a Point at (0, 0) */
	public InterpolPoint() {
		super();
	}
	
	@Override
	public boolean equals(Object o)
	{
		// A plain Point with the same coordinates is not equal, because this type test rejects it.
		if (o instanceof InterpolPoint)
		{
			InterpolPoint ip = (InterpolPoint)o;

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
