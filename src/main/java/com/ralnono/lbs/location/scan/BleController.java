/*
 * Runs Bluetooth LE scanning for positioning on a dedicated handler thread. start checks the API
 * level and hardware, then creates the thread and its BleHandler. checkAdapterState then either
 * reports the radio unavailable or queues a start message. All scan control (start, flush, enable,
 * stop) goes through messages to that one thread, while the LE callback appends samples to a list
 * guarded by a semaphore. A flush discards what is buffered, waits one scanning window and hands
 * the samples from that window to the BleScanListener on an executor thread.
 */
package com.ralnono.lbs.location.scan;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.ralnono.lbs.common.utils.Log;
import com.ralnono.lbs.location.LocationProvider;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

/**
 * Controller to manage the Bluetooth for positioning
 *
 */
public class BleController {
	public static final String TAG = BleController.class.getSimpleName();

	/**
	 * One advertisement seen during a scan: the device name and address, its arrival time on the
	 * elapsedRealtime clock, and its signal strength.
	 */
	public class ScanSample {
		/**
		 * Name of the Bluetooth source
		 */
		public String name;
		
		/**
		 * Address of the Bluetooth source
		 */
		public String id;
		
		/**
		 * Timestamp of the sample
		 */
		public long timestamp;
		
		/**
		 * Received Signal Strength Indicator
		 */
		public int rssi;
		
		public ScanSample(String name, long timestamp, int rssi) {
			this.name = name;
			this.timestamp = timestamp;
			this.rssi = rssi;
		}
	}
	
	//Application context
	private volatile Context context;
	
	//Listener
	private BleScanListener listener;
	
	//BLE management
	private boolean started = false;
	private boolean bleEnabled = false;
	private volatile BluetoothAdapter bluetoothAdapter;
	
	private Looper looper;
	/**
	 * Created only when start passes every check; requestEnable and flushScanResults send through
	 * it, so they require a successful start.
	 */
	private BleHandler handler;
	/**
	 * Set by flushScanResults, cleared once the flush has run or been ignored.
	 */
	private volatile boolean flushing = false;
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void start(Context applicationContext, BleScanListener listener) {
		if (!started) {
			// The context is stored before the handler is built because the BleHandler constructor
			// uses it to register the adapter state receiver.
			this.context = applicationContext;
			this.listener = listener;
			//Check BLE availability
			if (!isBleSupported(this.context)) {
				// The early returns leave started false, so a later start call runs the checks
				// again.
				return;
			}
			bluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
			if (bluetoothAdapter == null || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				//BLE is not available
				Log.d(TAG, "BLE is not available on this device");
				return;
			}
			
			//Init thread
			HandlerThread thread = new HandlerThread("ISBleScanningThread");
			thread.start();
			looper = thread.getLooper();
			handler = new BleHandler(looper);

			started = true;
			checkAdapterState();
		} else {
			Log.d(TAG, "BLE controller already started");
		}
	}

	public void stop() {
		if (started) {
			// Sent to the front of the queue so it runs before any queued start or flush; its
			// handling quits the looper, so the messages behind it are not processed.
			handler.sendMessageAtFrontOfQueue(Message.obtain(handler, BleHandler.MSG_STOP));
			started = false; //force
		}
	}
	
	public static boolean isBleSupported(Context context) {
		// LE scanning needs API 18 (Jelly Bean MR2) plus the Bluetooth LE system feature; if
		// either is missing the result is false.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			//BLE is not available
			Log.d(TAG, "BLE is not available on this Android version");
			return false;
		}
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}
	
	public boolean isStarted() {
		return started;
	}
	
	public boolean isBleEnabled() {
		return bleEnabled;
	}

	public void requestEnable(Context hostActivityContext) {
		// Replaces the stored context with the caller's. The enable request runs on the handler
		// thread, and scanning resumes through the STATE_ON broadcast once the radio is up.
		this.context = hostActivityContext;
		handler.sendEmptyMessage(BleHandler.MSG_ENABLE);
	}

	/**
	 * Whether the controller waits for a flush
	 * @return true when started, BLE enabled and no flush queued or running
	 */
	public boolean isPaused() {
		return started && bleEnabled && !flushing;
	}

	public void flushScanResults() {
		flushing = true;
		handler.sendEmptyMessage(BleHandler.MSG_FLUSH);
	}

	
	/**
	 * Reports onBleUnavailable only when the adapter is off and a listener is set. In every other
	 * case it marks BLE enabled, queues MSG_START and reports the new state.
	 */
	private void checkAdapterState() {
		//Check state of BLE
		if (!bluetoothAdapter.isEnabled() && listener != null) {
			if (listener != null) {
				listener.onBleUnavailable();
			}
		} else {
			bleEnabled = true;
			handler.sendEmptyMessage(BleHandler.MSG_START);
			if (listener != null) {
				listener.onBleStateChanged(bleEnabled);
			}
		}
	}

	/**
	 * Owns the scanning state on its looper thread: messages run start, flush, enable and stop one
	 * at a time. It also holds the adapter state receiver and the LE scan callback.
	 */
	private final class BleHandler extends Handler {
		public static final int MSG_START = 0;
		public static final int MSG_FLUSH = 1;
		public static final int MSG_STOP = 3;
		public static final int MSG_ENABLE = 2;

		private boolean scanning = false;
		private boolean receiverRegistered;
		BroadcastReceiver stateReceiver;

		private BluetoothAdapter.LeScanCallback scanCallback;
		/**
		 * Guards scanResults between the LE callback, which appends to it, and flushResults, which
		 * clears it and swaps in a new list.
		 */
		private Semaphore resultsLock = new Semaphore(1);
		private ArrayList<ScanSample> scanResults = new ArrayList<ScanSample>();
				
		
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
		public BleHandler(Looper looper) {
			super(looper);
			
			//State change receiver
			stateReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Bundle extras = intent.getExtras();
					// EXTRA_STATE carries the new adapter state as an Integer; the unboxing cast
					// requires it to be present.
					int state = (Integer) extras.get(BluetoothAdapter.EXTRA_STATE);
					
					switch (state) {
					case BluetoothAdapter.STATE_ON:
						Log.d(TAG, "BLE activated in Thread " + android.os.Process.myPid());
						bleEnabled = true;
						try {
							// Waits 100 ms after STATE_ON before queuing MSG_START, and queues it
							// only while the controller is started, so switching the radio on
							// manually resumes scanning.
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (started) {
							handler.sendEmptyMessage(MSG_START);
						}
						if (listener != null) {
							listener.onBleStateChanged(bleEnabled);
						}
						break;
						
					case BluetoothAdapter.STATE_OFF:
						bleEnabled = false;
						// Turning the radio off stops only the LE scan: this receiver and the looper
						// stay, so STATE_ON resumes scanning.
						scanning = false;
						bluetoothAdapter.stopLeScan(scanCallback);
						break;
					case BluetoothAdapter.STATE_TURNING_ON:
					case BluetoothAdapter.STATE_TURNING_OFF:
					default:
						break;
					}				
				}			
			}; 

			//Listen the ACTION_STATE_CHANGED to detect manual ON
			receiverRegistered = (context.getApplicationContext().registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)) != null);
					
			//Callback used in scan method
			scanCallback = new BluetoothAdapter.LeScanCallback() {
				@Override
				public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
					// Called for each advertisement received; addResult stamps the sample with the
					// time it arrives.
					addResult(device.getName(), device.getAddress(), rssi);
				}
			}; 
						
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_START: { //Scan BLE beacons
				startScan();
				break;
			}
			case MSG_FLUSH: {
				// A flush is ignored unless a scan is running.
				if (scanning) {
					flushResults();
				}
				flushing = false;
				break;
			}
			case MSG_ENABLE: {
				enableBluetooth();
				break;
			}
			case MSG_STOP: {
				stopScan();
				break;
			}
			default: {
				break;
			}
			}
		}
		
		private void enableBluetooth() {
			try {
				if (!bluetoothAdapter.isEnabled()) {
					// enable only asks the system to power the radio; the resulting STATE_ON
					// broadcast is what restarts scanning.
					bluetoothAdapter.enable();
				}
			} catch (SecurityException e) {
				Log.d(TAG, "Bluetooth needs specific permissions in order to work");
			}
		}
		
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
		private void startScan() {
			//Start BLE scan (the LeScanCallback does not provide absolute time in RSSI samples)
			if (!bluetoothAdapter.startLeScan(scanCallback)) {
				Log.d("ISError","Bluetooth LE scan could not be started");
			} else {
				scanning = true;
			}
		}
		
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
		private void stopScan() {
			Log.d(TAG, "Stopping BLE scan");
			//Stop scanning
			this.scanning = false;
			if (scanCallback != null) {
				bluetoothAdapter.stopLeScan(scanCallback);
			}
			try {
				if (receiverRegistered) {
					receiverRegistered = false;
					context.unregisterReceiver(stateReceiver);
				}
			} catch (Exception e) {
				//No stateReceiver registered
				e.printStackTrace();
			}
			// Quitting the looper ends the handler thread; messages sent to this handler
			// afterwards are not processed.
			looper.quit();
		}
		
		/**
		 * Runs on the handler thread and blocks it for one scanning window. It empties the buffer,
		 * sleeps LocationProvider.BLE_SCANNING_DELTA ms, then, if still scanning, dispatches the
		 * list filled during that sleep and replaces it with a new one, so the listener owns the
		 * list it gets. For example, if the delta were 1000 ms, only advertisements arriving
		 * during those 1000 ms are delivered.
		 */
		private synchronized void flushResults() {
				//Empty list
				boolean acquired = false;
				try {
					resultsLock.acquire();
					acquired = true;
					scanResults.clear();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					if (acquired) {
						resultsLock.release();
					}
				}
				//Wait for next sample
				try {
					Thread.sleep(LocationProvider.BLE_SCANNING_DELTA);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				//Get results
				if (scanning) {
					acquired = false;
					try {
						resultsLock.acquire();
						acquired = true;
						//Hand over the current list and start a new one
						dispatchResults(scanResults);
						scanResults = new ArrayList<ScanSample>();
					} catch (InterruptedException e) {
						e.printStackTrace();
					} finally {
						if (acquired) {
							resultsLock.release();
						}
					}
				}
		}

		
		private void addResult(String name, String macAddress, int rssi) {
			boolean acquired = false;
			try {
				resultsLock.acquire();
				acquired = true;
				// The timestamp is taken when the callback runs, on the elapsedRealtime clock,
				// which keeps counting through deep sleep.
				ScanSample result = new ScanSample(
						name,	
						android.os.SystemClock.elapsedRealtime(),
						rssi);
				result.id = macAddress;
				scanResults.add(result);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				if (acquired) {
					resultsLock.release();
				}
			}
		}
		
				
		private void dispatchResults(final ArrayList<ScanSample> results) {
			// Each dispatch creates a new cached pool and calls the listener on one of its
			// threads, so the listener never runs on the handler thread.
			Executor executor = Executors.newCachedThreadPool();
			executor.execute(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onBleScan(results);
					}
				}
			});
		}

		
	}
}
