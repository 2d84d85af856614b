package com.ralnono.lbs.common.utils.geometry;

import android.graphics.PointF;

import java.util.List;

/**
 * Class only for internal use within the SDK.<br>
 * Provides static method to determine whether a point is inside a polygon.
 *
 */
public class PolygonUtils {

	/** check if a point is contained in a polygon */
	public static boolean containsPoint(List<PointF> poly, PointF point) {
		int ipoly = 0;
		if (poly.size() > 2)  // if there are more than 2 points (with 2 it's a segment)  
		{
			for(int i=0; i<poly.size()-1; i++) {
				if(isEdgeCrossing(point, poly.get(i), poly.get(i+1))) {
					ipoly++;
				}
			}
			PointF last = poly.get(poly.size() - 1);
			PointF first = poly.get(0);
			if (!last.equals(first.x, first.y))
			{
				if(isEdgeCrossing(point, poly.get(poly.size()-1), poly.get(0))) {
					ipoly++;
				}
			}
		}

		if ((ipoly&1) != 0) {
			return true;
		}

		return false;
	}

	private static boolean isEdgeCrossing(PointF point, PointF a, PointF b) {
		if((a.y>point.y) == (b.y>point.y)) {
			return false;
		}
		if(a.x == b.x) {
			return point.x < a.x;
		}
		double x = (double)(point.y - a.y)*(b.x-a.x)/(b.y-a.y);
		if(point.x-a.x < x) {
			return true;
		}
		return false;
	}

	/** fast bit-level approximation of the square root */
	public static double approximateSqrt(double number) {
		long i;
		double y;

		y = number;
		i = Double.doubleToLongBits(y);
		i = (i>>32) + 1072632448L;
		i = i << (31);
		y = Double.longBitsToDouble(i);

		return y;
	}
}
