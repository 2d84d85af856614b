/*
 * Receives each GPS fix with its latest satellite snapshot, which may be null.
 */
package com.ralnono.lbs.location.scan;

import android.location.GpsSatellite;
import android.location.Location;

public interface GpsListener {
	void onLocation(Location location, Iterable<GpsSatellite> satellites);
}
