package com.ralnono.lbs.geofence;

import java.util.List;

public interface IGeofenceListener
{
	/**
	 * Called by the geofence module when geofence areas were entered, stayed in or left.
	 * @param entered The areas which were entered.
	 * @param stayed The areas in which the user stayed.
	 * @param left The areas which were left.
	 */
	void onGeofenceUpdate(List<GeofenceArea> entered, List<GeofenceArea> stayed, List<GeofenceArea> left);
	
	/**
	 * Called by the geofence module when it resets its tracked zones.
	 */
	void onGeofenceDataCleared();
}
