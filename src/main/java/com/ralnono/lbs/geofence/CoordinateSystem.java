/*
 * Maps integer codes to coordinate systems: fromCode gives WGS84 for 1, and XY for 0 or any other
 * code.
 */
package com.ralnono.lbs.geofence;

enum CoordinateSystem
{
	XY(0), WGS84(1);
	
	private int code;
	
	CoordinateSystem(int aCode)
	{
		this.code = aCode;
	}
	
	public static CoordinateSystem fromCode(int aCode)
	{
		switch (aCode)
		{
			case 0:
				return XY;
				
			case 1:
				return WGS84;
				
			default:
				return XY;
		}
	}
}
