/*
 * Holds an enable flag and a delay for each of enter, stay and leave, plus a width, all set once
 * by the constructor with no setters. GeofenceProvider builds these from configuration or fixed
 * defaults and unpacks them into addGeofenceArea. Position-based areas default to a size of four
 * times the width.
 */
package com.ralnono.lbs.geofence;

public class GeofenceSettings
{
	private boolean enterEnabled;
	private long timeToEnter;

	private boolean stayEnabled;
	private long timeToStay;
	
	private boolean leaveEnabled;
	private long timeToLeave;
	
	private float width;
	
	
	public GeofenceSettings(boolean enterEnabled, long timeToEnter,
							boolean stayEnabled, long timeToStay,
							boolean leaveEnabled, long timeToLeave,
							float width)
	{
		this.enterEnabled = enterEnabled;
		this.timeToEnter = timeToEnter;
		this.stayEnabled = stayEnabled;
		this.timeToStay = timeToStay;
		this.leaveEnabled = leaveEnabled;
		this.timeToLeave = timeToLeave;
		this.width = width;
	}

	public boolean isEnterEnabled()
	{
		return this.enterEnabled;
	}

	public long getTimeToEnter()
	{
		return this.timeToEnter;
	}

	public boolean isStayEnabled()
	{
		return this.stayEnabled;
	}

	public long getTimeToStay()
	{
		return this.timeToStay;
	}

	public boolean isLeaveEnabled()
	{
		return this.leaveEnabled;
	}

	public long getTimeToLeave()
	{
		return this.timeToLeave;
	}

	public float getWidth()
	{
		return this.width;
	}
}
