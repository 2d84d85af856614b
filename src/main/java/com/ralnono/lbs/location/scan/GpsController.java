/*
 * Feeds GPS fixes, each with the latest satellite snapshot, to a GpsListener. start does not
 * register with the LocationManager itself. It launches a thread that prepares its own looper and
 * registers this object for location and GPS status updates, so both callbacks run on that thread.
 * Status callbacks store the satellite list under a semaphore, and each fix takes and clears it
 * after its time is shifted onto the device clock.
 */
package com.ralnono.lbs.location.scan;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import com.ralnono.lbs.common.utils.Log;

import java.util.concurrent.Semaphore;

/**
 * Manager to handle the GPS for the location provider
 */
public class GpsController implements GpsStatus.Listener, LocationListener {
	//Provider manager and the listener
	private LocationManager locationManager;
	private GpsListener listener = null;

	//Satellites for easy access if they are available
	private Semaphore satelliteLock = new Semaphore(1);
	/**
	 * The latest satellite snapshot, handed to at most one location fix and then cleared.
	 */
	private Iterable<GpsSatellite> satellites = null;
	
	//Started state
	private volatile boolean started = false;
	
	private long timeOffset;
	
	private GpsThread gpsThread;
	
	/**
	 * Start location management 
	 * @param context to retrieve the location provider
	 * @param listener to dispatch the GPS locations
	 * @return TRUE if GPS checking is available in the activity context and started
	 */
	public synchronized boolean start(Context context, GpsListener listener) {
		//Init time offset
		timeOffset = 0;
		
		this.listener = listener;
		
		boolean isStarted = false;
		//Check GPS availability
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Returns false without starting anything when the GPS provider is off. A second start
		// while running keeps the existing thread and still returns true.
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ){
			Log.d("Position", "provider enabled ...");
			
			//Start listening
			if (!started) {
				started = true;
				gpsThread = new GpsThread("gps");
				gpsThread.start();
				Log.d("Position", "Gps listener added");
			}
			
			isStarted = true;
		}
		return isStarted;
	}
	
	/**
	 * Stop the listeners for GPS measures
	 */
	public synchronized void stop() {
		this.listener = null;
		if (started) {
			started = false;
			locationManager.removeUpdates(this);
			locationManager.removeGpsStatusListener(this);
			Log.d("Position", "Gps listener removed");
			satellites = null;
			if (gpsThread != null) {
				gpsThread.stopLooper();
			}
		}
	}
	
	public boolean isStarted() {
		return started;
	}
	
	/**
	 * Uses tryAcquire so a fix never waits on a status update in progress; in that case the fix
	 * goes out with null satellites.
	 */
	private Iterable<GpsSatellite> takeSatellites() {
		Iterable<GpsSatellite> results = null;
		if (satelliteLock.tryAcquire()) {
			results = satellites;
			satellites = null;
			satelliteLock.release();
		}

		return results;
	}

	/**
	 * Satellite status has changed.
	 * Store satellite informations if available
	 */
	@Override
	public void onGpsStatusChanged(int event) {
		if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
			boolean acquired = false;
			try {
				satelliteLock.acquire();
				acquired = true;
				GpsStatus gpsStatus = locationManager.getGpsStatus(null);
				this.satellites = gpsStatus.getSatellites();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				if (acquired) {
					satelliteLock.release();
				}
			}
		}
	}

	/**
	 * Location has changed.
	 * Dispatch the event to the listener
	 */
	@Override
	public void onLocationChanged(Location location) {
		//Add the timeOffset in order to meet the localized location time
		if (timeOffset == 0) {
			// The offset is fixed by the first fix. For example, a fix stamped 1000 that arrives
			// when the device clock reads 400 gives an offset of 600, so that fix becomes 400 and
			// a later fix stamped 2000 becomes 1400.
			timeOffset = location.getTime()-System.currentTimeMillis();
		}
		location.setTime(location.getTime() - timeOffset);
		
		if (listener != null) {
			listener.onLocation(location, takeSatellites());
		}
	}

	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	public class GpsThread extends HandlerThread {
		private String provider;
		private Looper looper;
		
		public GpsThread(String provider) {
			super("GpsControllerNotif", Process.THREAD_PRIORITY_BACKGROUND);
			this.provider = provider;
		}
		
		@Override
		public void run() {
			// The looper is prepared here because run is overridden; registering from this thread
			// makes LocationManager deliver both callbacks on this looper.
			Looper.prepare();
			// Registers under the controller's lock, so a stop that came first ends this thread here
			// and a later stop finds the looper and the updates to remove.
			synchronized (GpsController.this) {
				if (!started || gpsThread != this) {
					return;
				}
				//Store the looper
				this.looper = Looper.myLooper();
				
				locationManager.addGpsStatusListener(GpsController.this);
				// Asks for updates at a minimum interval of 20 ms with no minimum distance, from the
				// provider name given to GpsThread.
				locationManager.requestLocationUpdates(provider, 20L, 0, GpsController.this);
			}
			Looper.loop();
		}
		
		public void stopLooper() {
			if (this.looper != null) {
				this.looper.quit();
			}
		}
	}
	
	
}
