/*
 * Records the tracking state of one area the location has fallen inside. GeofenceProvider creates
 * it on the first match, advances state, enteredTime and pending on each location, and drops it
 * once it reaches LEFT or UNDEFINED. GUID, leave delay and leave flag are read from the
 * GeofenceArea on each call rather than stored here.
 */
package com.ralnono.lbs.geofence;

import com.ralnono.lbs.common.utils.geometry.Position;
import com.ralnono.lbs.map.entities.Zone;
import com.ralnono.lbs.map.entities.ZonePoi;

public class GeofenceZone
{
	private GeofenceArea area; // common geofence attributes

	private Position center;
	
	/**
	 * Both start null and change only through the setters.
	 */
	private Zone zone; // if it is a zone
	private ZonePoi zonePoi; // if it is a poi

	private ZoneState state;
	private long enteredTime; // in ms, moment of the last state transition
	/**
	 * Set when the latest transition should be reported; collectTransitions clears it after adding
	 * the area to one of its lists.
	 */
	private boolean pending;
	
	
	GeofenceZone(GeofenceArea area, Position zoneCenter)
	{
		this.zone = null;
		this.zonePoi = null;
		
		this.area = area;
		this.center = new Position(zoneCenter);
		
		this.state = ZoneState.UNDEFINED;
		this.enteredTime = 0L;
		this.pending = false;
	}
	
	GeofenceArea getArea()
	{
		return this.area;
	}

	public String getGUID()
	{
		return this.area.getGUID();
	}
	
	public boolean isAutoStart()
	{
		return this.area.isAutoStart();
	}

	public Position getCenter()
	{
		return this.center;
	}

	ZoneState getState()
	{
		return this.state;
	}

	void setState(ZoneState aState)
	{
		this.state = aState;
	}

	long getEnteredTime()
	{
		return enteredTime;
	}

	void setEnteredTime(long aEnteredTime)
	{
		this.enteredTime = aEnteredTime;
	}

	boolean isPending()
	{
		return pending;
	}

	void setPending(boolean aPending)
	{
		this.pending = aPending;
	}

	long getLeaveTimeout()
	{
		return this.area.getTimeToLeave();
	}

	boolean isLeaveEnabled()
	{
		return this.area.isLeaveEnabled();
	}
	
	public Zone getZone()
	{
		return this.zone;
	}
	
	public void setZone(Zone zone)
	{
		this.zone = zone;
	}
	
	public ZonePoi getZonePoi()
	{
		return this.zonePoi;
	}

	public void setZonePoi(ZonePoi zonePoi)
	{
		this.zonePoi = zonePoi;
	}	
}
