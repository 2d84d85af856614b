/*
 * Drives Wi‑Fi scanning for positioning: start checks for Wi‑Fi hardware, holds a scan-only Wi‑Fi
 * lock, registers this object as the receiver for scan-result broadcasts and, if Wi‑Fi is on,
 * launches a polling thread. Callers ask for scans with requestScan, which only raises a flag. The
 * polling thread turns that flag into one WifiManager.startScan call at a time. onReceive hands
 * the results to the WifiListener and clears the in-progress flag so the next scan can go out. The
 * volatile flags are shared by the caller, the polling thread and the broadcast thread, and stop
 * resets them all.
 */
package com.ralnono.lbs.location.scan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.HandlerThread;

import com.ralnono.lbs.common.utils.Log;

/**
 * Controller to manage the Wifi for positioning
 *
 */
public class WifiController extends BroadcastReceiver {
	private static final String TAG = WifiController.class.getSimpleName();
	
	/**
	 * Receives scan results and state changes; set in start and nulled in stop, after which
	 * onReceive and enableWifi report nothing.
	 */
	private WifiListener listener = null;
	
	//Receiver
	private boolean receiverRegistered = false;
	
	//Wifi management
	private volatile boolean started = false;
	private volatile boolean wifiEnabled = false;
	private WifiManager wifiManager;
	private WifiManager.WifiLock wifiLock;
	
	//Scanning
	private volatile boolean scanInProgress = false;
	/**
	 * Raised by requestScan and consumed by the polling thread. Together with scanInProgress it
	 * keeps at most one scan outstanding, and several requests made before the thread wakes
	 * collapse into a single scan.
	 */
	private volatile boolean scanRequested = false;
	private WifiScanThread scanThread = null;
	
	public void start(Context context, WifiListener listener) {
		if (!started) {
			Log.d(TAG, "Starting WIFI controller");
			started = true;
			this.listener = listener;
			//Check WIFI availability
			if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI)) {
				started = true;
				wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				
				//Create and acquire WIFI lock
				wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_SCAN_ONLY, "ralnonoWifiLock");
				// The lock is taken before any scan is scheduled and released only in stop, so
				// start and stop must be paired.
				wifiLock.acquire();
				//Register for WIFI scan results
				registerScanReceiver(context);
				
				//Check state of WIFI
				checkWifiState();
				
				//Start periodic WIFI scan (if enabled)
				if (wifiEnabled) {
					// When Wi‑Fi is off no thread starts here; enableWifi starts it later, once
					// the radio reports enabled.
					startScanThread();
				}
			} else {
				//WIFI is not available
				Log.d(TAG, "WIFI is not available on this device");
			}
		} else {
			Log.d(TAG, "WIFI controller already started");
		}
	}

	public void stop(Context context) {
		if (started) {
			Log.d(TAG, "Stopping WIFI controller");
			this.listener = null;
			
			// Nulling the manager first makes the polling thread skip startScan and onReceive drop
			// any late result broadcast while the rest of the teardown runs.
			wifiManager = null;
			//Unregister receiver
			if (receiverRegistered) {
				receiverRegistered = false;
				try {
					// unregisterReceiver throws IllegalArgumentException for a receiver that is
					// not registered, which the empty catch absorbs.
					context.unregisterReceiver(this);
				} catch (IllegalArgumentException ex) {
					//Receiver was not registered
				}
			}
			
			//Release Wifi lock
			if (wifiLock != null) {
				wifiLock.release();
			}
			scanThread = null;
			// Once this is false, the polling thread leaves its loop after its current sleep, at
			// most about one second later.
			started = false;
			scanInProgress = false;
			scanRequested = false;
		}
	}
	
	public boolean isStarted() {
		return started;
	}
	
	public boolean isWifiEnabled() {
		return wifiEnabled;
	}

	/**
	 * Whether the controller waits for a scan request
	 * @return true when started, Wi‑Fi enabled and no scan requested or in progress
	 */
	public boolean isPaused() {
		return started && wifiEnabled && !scanRequested && !scanInProgress;
	}

	
	/**
	 * Recomputes wifiEnabled from the manager. Wi‑Fi off gives onWifiDisabled and Wi‑Fi on gives
	 * onWifiStateChanged(true); with no manager the flag simply stays false.
	 */
	private void checkWifiState() {
		Log.d(TAG, "Checking Wifi state");
		wifiEnabled = false;
		if (wifiManager != null) {
			if (!wifiManager.isWifiEnabled()) {
				Log.d(TAG, "WIFI needs to be activated");
				if (listener != null) {
					listener.onWifiDisabled();
				}
			} else {
				wifiEnabled = true;
				if (listener != null) {
					listener.onWifiStateChanged(wifiEnabled);
				}
			}
		}
	}

	public void enableWifi() {
		// Enabling runs on a separate thread because it polls for up to ten seconds. It asks for
		// Wi‑Fi, then checks the state every 500 ms. For example, if the radio reports enabled at
		// about 1.2 s, the checks at 0, 0.5 and 1.0 s fail and the one at 1.5 s succeeds. On
		// timeout or refusal it reports the current flag.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (wifiManager != null && wifiManager.setWifiEnabled(true)) {
					//Wait for Wifi to be enabled, with a timeout of 10s
					wifiEnabled = false;
					long startTime = System.currentTimeMillis();
					long time = 0;
					while (!wifiEnabled && time < 10000) {
						if (wifiManager != null && wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
							Log.d(TAG, "Wifi activated");
							wifiEnabled = true;
						} else {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							time = System.currentTimeMillis()-startTime;
						}
					}
					//Send result
					if (listener != null) {
						// Scanning starts only inside the listener check, so with no listener no
						// scan thread is started, even if Wi‑Fi came up.
						if (wifiEnabled) {
							//Start periodic scanning
							startScanThread();
						}
						listener.onWifiStateChanged(wifiEnabled);
					}
				} else if (listener != null) { //Cannot activate device
					listener.onWifiStateChanged(wifiEnabled);
				}
			}
				
		}).start();
	}
	
	private void registerScanReceiver (Context context) {
		context.registerReceiver(this, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		receiverRegistered = true;
	}

	/**
	 * Request a WIFI scan to the Wifi Manager
	 * If a scan is already requested, the new request is ignored
	 */
	public void requestScan() {
		if (wifiManager != null) {
			if (started) {
				this.scanRequested = true;
			} else {
				Log.d(TAG, "Wifi scan requested BUT controller not started");
			}
		}
	}
	
	/**
	 * Creates the polling thread on first use and starts it.
	 */
	private void startScanThread() {
		//Start thread for Wifi scanning
		if (scanThread == null) {
			scanThread = new WifiScanThread("IS_WIFI_SCANNING_THREAD", 5);
			scanThread.start();
		}
	}
	
	private class WifiScanThread extends HandlerThread {

		public WifiScanThread(String name, int priority) {
			super(name, priority);
		}
		
		@Override
		public void run() {
			// Polls instead of using the HandlerThread looper, since run is overridden. When a
			// scan is requested and none is pending, it clears the request, marks a scan in
			// progress, starts it and sleeps 500 ms. Otherwise it sleeps one second, so a request
			// may wait up to about a second before its scan starts.
			while (started) {
				if (wifiManager != null && scanRequested && !scanInProgress) {
					//Request new scan
					scanRequested = false;
					scanInProgress = true;
					if (!wifiManager.startScan()) {
						//Refused or throttled: no result broadcast follows
						scanInProgress = false;
					}
					
					//Wait before next scan
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					//Wait while scanning or no scan requested
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
	}
	

	/**
	 * Receive new Wifi scan results
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		//Retrieve ScanResults objects
		if (wifiManager != null && listener != null) {
			// Clearing scanInProgress here is what lets the polling thread start the next
			// requested scan; with no listener or manager the flag stays set.
			listener.onScanResults(wifiManager.getScanResults());
			scanInProgress = false;
		}
	}
}
