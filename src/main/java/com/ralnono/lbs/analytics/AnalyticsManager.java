/*
 * Collects device, location and generic analytics events into a local database and uploads them in
 * batches from a background timer. start loads a semicolon-separated config, checks the database
 * template and launches the sender. The add methods insert events under a one-permit semaphore and
 * restart the sender when it has stopped. The sender polls the database at the configured period
 * and posts up to the configured batch size. It stops itself when the database is empty or an
 * upload ends without the one error code that triggers deletion. One shared instance holds all
 * this state.
 */
package com.ralnono.lbs.analytics;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.ralnono.lbs.analytics.entities.AnalyticsDeviceEvent;
import com.ralnono.lbs.analytics.entities.AnalyticsGenericEvent;
import com.ralnono.lbs.analytics.entities.AnalyticsLocationEvent;
import com.ralnono.lbs.analytics.entities.EventBatch;
import com.ralnono.lbs.analytics.serialization.AlwaysValidStreamParser;
import com.ralnono.lbs.analytics.serialization.EventSerializer;
import com.ralnono.lbs.analytics.storage.AnalyticsDatabase;
import com.ralnono.lbs.common.RalnonoError;
import com.ralnono.lbs.common.init.EPackageType;
import com.ralnono.lbs.common.init.InitProvider;
import com.ralnono.lbs.common.loader.NetworkLoader;
import com.ralnono.lbs.common.utils.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Semaphore;

/**
 * The class managing the Analytics system.<br>
 * To use the analytics, you only need to start it using the {@link #start(Context)} method.<br>
 * To stop the API, simply use {@link #stop()}
 * 
 */
public class AnalyticsManager {
	
	/** Simple context */
	private Context context = null;
	/** Configuration parameters */
	private String[] config = null;
	
	/** Last location event */
	private AnalyticsLocationEvent lastLocationEvent = null;
	
	/** State of the Analytics */
	private boolean started = false;
	
	/** Thread for network requests */
	private SenderThread senderThread = null;
	
	/** Last user event */
	private AnalyticsDeviceEvent lastUserEvent;
	
	/** Lock to insert in database */
	private Semaphore eventLock = new Semaphore(1);
	
	/** Tag For Log */
	private static final String TAG = AnalyticsManager.class.getSimpleName();
	
	/** Singleton */
	private static AnalyticsManager instance = null;
	
	/** Analytics server url */
	private String analyticsUrl;
	
	/** Generic event filter */
	private IAnalyticsListener listener;
	
	/** UUID associated with device */
	private String uuid;
	
	/**
	 * Gets the Singleton instance<br>
	 * Creates it if necessary
	 * @return the instance
	 */
	public static AnalyticsManager getInstance() {
		// Created on the first call and reused afterwards.
		if (instance == null) {
			instance = new AnalyticsManager();
		}
		return instance;
	}
	
	/**
	 * Private constructor for Singleton pattern
	 */
	private AnalyticsManager() {
	}

	/**
	 * Gets the context
	 * @return the application context
	 */
	public Context getApplicationContext() {
		return context;
	}

	/**
	 * Sets the listener filtering generic events
	 * @param aListener
	 */
	public void setAnalyticsListener(IAnalyticsListener aListener) {
		listener = aListener;
	}
	
	/**
	 * Loads the configuration file for the Analytics API
	 */
	private boolean loadConfig() {
		boolean loadResult = false;
		
		// The config file sits in the analytics package directory under the data directory; a
		// missing file returns false and leaves config unchanged.
		File analyticsConfigurationFile = new File(
				InitProvider.getInstance().getDataDirPath() + "/"
						+ EPackageType.ANALYTICS.getDirName() + "/"
						+ "analytics_config.csv");
		if (!analyticsConfigurationFile.exists()) {
			return false;
		}

		try {
			FileInputStream configStream = new FileInputStream(
					analyticsConfigurationFile);

			BufferedReader br = new BufferedReader(new InputStreamReader(configStream));

			String strLine = null;

			// The first line is read and discarded; only the second line is used.
			strLine = br.readLine();

			strLine = br.readLine();

			// Fields are semicolon-separated: index 0 is the batch size, 1 the message period in
			// seconds and 2 the minimum location interval in seconds, as getParameter reads them.
			if (strLine != null) {
				config = strLine.split(";");
				loadResult = true;
			}

			br.close();

		} catch (FileNotFoundException e) {
			Log.d(TAG,
					"An error occured while setting the configuration");
			e.printStackTrace();
			
		} catch (IOException e) {
			Log.d(TAG,
					"An error occured while setting the configuration");
			// When reached from start, this runs before started is set, so it only logs and leaves
			// started false.
			stop();
			e.printStackTrace();
			
		} finally {
			// Logged on every path, failures included.
			Log.d(TAG,
					"configuration set");
		}

		return loadResult;
	}

	/**
	 * Gets the corresponding parameter according to an {@link AnalyticsParameter}
	 * @param param The parameter to get
	 * @return The corresponding value
	 */
	private int getParameter(AnalyticsParameter param) {
		// -1 is returned when config is null, too short or not an integer, because every exception
		// is swallowed below.
		int result = -1;
		try {
			switch (param) {
			case ANALYTICS_MESSAGE_SIZE:
				result = Integer.valueOf(config[0]);
				break;

			case ANALYTICS_MESSAGE_FREQUENCY:
				result = Integer.valueOf(config[1]);
				break;

			case ANALYTICS_LOCATION_FREQUENCY:
				result = Integer.valueOf(config[2]);
				break;
			}
		} catch (Exception e) {
			Log.d(TAG, "An error occured while getting the parameters");
		}
		return result;
	}
	
	/**
	 * Gets the UUID for the current device.
	 * @return The UUID
	 */
	public String getUUID() {
		
		// Computed once. A failure caches an empty string so it is never retried, but a missing
		// context leaves uuid null so a later call can still compute it.
		if (uuid == null) {
			
			if (context != null) {
				String deviceId = "";
				String androidId = "";
				
				try {
					TelephonyManager tm = (TelephonyManager) context.getSystemService(
							Context.TELEPHONY_SERVICE);
					// String concatenation turns a null id into the text null, so hashing never
					// meets null.
					deviceId = "" + tm.getDeviceId();
					androidId = "" + Settings.Secure.getString(context.getContentResolver(), 
							Settings.Secure.ANDROID_ID);
					
					// The android id hash fills the high 64 bits. The device id hash, shifted left
					// 32, fills the low 64 bits and leaves its bottom 32 bits zero. Both hashes
					// are sign-extended to long before use.
					uuid = new UUID((long)androidId.hashCode(),
							(long)deviceId.hashCode() << 32).toString();
					
				} catch (Exception e) {
					uuid = "";
					e.printStackTrace();
				}
			}
		}
		
		return uuid != null ? uuid : "";
	}
	
	/**
	 * Starts the Analytics API
	 * @param ctx The Context
	 */
	public void start(Context ctx) {
		// A null context, or a call while already started, does nothing.
		if (ctx != null && !started) {
			
			Log.d(TAG,
					"Starting Analytics API");
			
			boolean initOK = loadConfig();
			// The application context is kept rather than the caller's context.
			context = ctx.getApplicationContext();
			// Both the config and the database template are required; otherwise the manager stays
			// stopped and every add method does nothing.
			started = initOK && AnalyticsDatabase.getInstance().isTemplateInPackage();
			
			try {
				analyticsUrl = InitProvider.getInstance().getAnalyticsUrl();
				// Without an upload URL no sender thread starts here.
				if (analyticsUrl != null && !analyticsUrl.isEmpty()
						&& started) {
					startSenderThread();
				}
			} catch (Exception e) {
				Log.d(TAG,
						"could not start analytics thread");
			}
			
			// Takes effect only if started, recording the device state at start.
			tryAddUserEvent();
		}
	}
	
	/**
	 * Safely stops the Analytics API
	 */
	public void stop() {
		Log.d(TAG,
				"Stopping Analytics API");
		if (isStarted()) {
			stopSenderThread();
		}
		// started is cleared even when no sender was running.
		started = false;
	}

	/**
	 * Do we have an active Analytics system
	 * @return
	 */
	public boolean isStarted() {
		return started;
	}
	
	/**
	 * Try to add a user event<br>
	 * It will not add an event if it is the exact same as the last one registered 
	 */
	public void tryAddUserEvent() {
		if (isStarted()) {
			AnalyticsDeviceEvent devEvent = new AnalyticsDeviceEvent();
			// A device event is stored only when it is the first or when matchesConfig says it
			// differs from the last one stored.
			if (lastUserEvent == null
					|| !lastUserEvent.matchesConfig(devEvent)) {
				boolean acquired = false;
				try {
					eventLock.acquire();
					acquired = true;
					AnalyticsDatabase.getInstance().insertUserEvent(devEvent);
					lastUserEvent = devEvent;
					// Storing an event restarts the sender if it stopped itself after draining the
					// database.
					ensureSenderThread();
				} catch (InterruptedException e) {
					Log.d("ISError", 
							"An error occured while inserting new user event");
				} finally {
					if (acquired) {
						eventLock.release();
					}
				}
			}
		}
	}
	
	/**
	 * Add a custom generic event<br>
	 * Performs a prefiltering through the listener if it is enabled
	 * @param aGenericEvent The event
	 */
	public void addGenericEvent(AnalyticsGenericEvent aGenericEvent) {
		if (isStarted()) {
			boolean acquired = false;
			try {
				eventLock.acquire();
				acquired = true;
				// With no listener every generic event is stored; a listener can veto individual
				// events.
				if (listener == null
						|| listener.analyticsManagerShouldSendGenericEvent(aGenericEvent)) {
					AnalyticsDatabase.getInstance().insertGenericEvent(aGenericEvent);
					ensureSenderThread();
				}
			} catch (InterruptedException e) {
				Log.d("ISError", 
						"An error occured while inserting new generic event");
			} finally {
				if (acquired) {
					eventLock.release();
				}
			}
		}
	}
	
	/**
	 * Add a location event<br>
	 * It will not add an event if the last location event is more recent than the defined frequency
	 * @param aLocationEvent
	 */
	public void addLocationEvent(AnalyticsLocationEvent aLocationEvent) {
		if (isStarted()) {
			// The first location event is always stored. Later ones need a timestamp more than the
			// location interval, in milliseconds, after the last stored one: with an interval of
			// 10 and a last timestamp of 5000, only timestamps above 15000 pass.
			if (lastLocationEvent == null) {
				// tryAddUserEvent takes eventLock itself and the semaphore has one permit, so it
				// must run before this method acquires the lock.
				tryAddUserEvent();
				boolean acquired = false;
				try {
					eventLock.acquire();
					acquired = true;
					AnalyticsDatabase.getInstance().insertLocationEvent(aLocationEvent);
					lastLocationEvent = aLocationEvent;
					ensureSenderThread();
				} catch (InterruptedException e) {
					Log.d("ISError", 
							"An error occured while inserting new location event");
				} finally {
					if (acquired) {
						eventLock.release();
					}
				}
			} else if (lastLocationEvent.getTimestamp() + (getParameter(AnalyticsParameter.ANALYTICS_LOCATION_FREQUENCY)
					* 1000) < aLocationEvent.getTimestamp()) {
				// Called before acquiring the lock, for the same reason as in the first branch.
				tryAddUserEvent();
				boolean acquired = false;
				try {
					eventLock.acquire();
					acquired = true;
					AnalyticsDatabase.getInstance().insertLocationEvent(aLocationEvent);
					lastLocationEvent = aLocationEvent;
					ensureSenderThread();
				} catch (InterruptedException e) {
					Log.d("ISError", 
							"An error occured while inserting new location event");
				} finally {
					if (acquired) {
						eventLock.release();
					}
				}
			}
		}
	}
	
	/**
	 * Starts the sender thread
	 */
	private void startSenderThread() {
		senderThread = new SenderThread();
		senderThread.start();
	}
	
	/**
	 * Make sure that the sender thread is running
	 */
	private void ensureSenderThread() {
		// A new sender starts only when none is running and an upload URL is known.
		if (senderThread == null 
				&& analyticsUrl != null 
				&& !analyticsUrl.isEmpty()) {
			startSenderThread();
		}
	}
	
	/**
	 * Safely stops the sender thread
	 */
	private void stopSenderThread() {
		if (senderThread != null) {
			try {
				// interrupt also cancels the sender's timer; clearing the field lets
				// ensureSenderThread start a fresh thread later.
				senderThread.interrupt();
				senderThread = null;
			} catch (Exception e) {
				Log.d("ISError", 
						"Unable to stop analytics request thread");
			}
		}
	}
	
	/**
	 * Class for the Analytics' sender, polling information on the DB at given frequency and sending a request with the data to the analytics server
	 */
	private class SenderThread extends Thread {
		
		/** Timer for polling DB */
		private Timer timer = null;
		/** Data to send */
		private EventBatch pendingRequest = null;
		
		@Override
		public void run() {
			super.run();
			// run returns right after scheduling; every upload happens on the timer's own thread.
			if (timer == null) {
				timer = new Timer();
			}
			// The delay and the period are both the message frequency in milliseconds; a value of
			// 0 or -1 gives a period that Timer rejects with IllegalArgumentException.
			int time = getParameter(AnalyticsParameter.ANALYTICS_MESSAGE_FREQUENCY) * 1000;
			timer.scheduleAtFixedRate(new TimerTask() {

				@Override
				public void run() {
					// isInterrupted refers to the sender thread, so no tick does work after
					// interrupt; a non-null pendingRequest also skips a tick while a batch is
					// still pending.
					if (pendingRequest == null && !isInterrupted()) {
						boolean acquired = false;
						try {
							// Holding eventLock for the whole tick keeps inserts from interleaving
							// with reading and deleting the batch.
							eventLock.acquire();
							acquired = true;
							pendingRequest = new EventBatch();
							List events = new ArrayList();
							try {
								// At most the configured batch size is read; on failure events
								// stays empty and the thread stops.
								events = AnalyticsDatabase.getInstance().getEvents(
										getParameter(AnalyticsParameter.ANALYTICS_MESSAGE_SIZE));
				
							} catch (Exception e) {
								Log.d("ISError", 
										"An error occured while getting the events from the database");
							} 
						
							if (events.size() > 0) {
								Log.d(TAG,
										"Sending " + events.size() + " analytics events" +
												" to the server at " + System.currentTimeMillis());
								pendingRequest.setEvents(events);
								AlwaysValidStreamParser parser = new AlwaysValidStreamParser();
								EventSerializer request = new EventSerializer(pendingRequest);
								RalnonoError error = null;
				
								try {
									// The URL is read again for each post instead of using
									// analyticsUrl; a failed post leaves error null.
									error = NetworkLoader.postError(InitProvider.getInstance().getAnalyticsUrl(), 
											request, parser);
								} catch (Exception e) {
									Log.d("ISError", 
											"An error occured while sending analytics request");
								}
				
								// Events are deleted only when the post returns the no-error code.
								// A null error or any other code stops the sender and keeps the
								// batch stored for a later thread.
								if (error == null || !error.getCode().equals("XMLLNO")) {
									stopSenderThread();
								} else {
									AnalyticsDatabase.deleteEvents(pendingRequest);
								}
				
								pendingRequest = null;
								
							} else {
								Log.d(TAG,
										"No more events stopping thread");
								// An empty database stops the sender; the next stored event
								// restarts it through ensureSenderThread.
								stopSenderThread();
							}
							pendingRequest = null;
						} catch (InterruptedException e) {
							Log.d("ISError", 
									"InterruptionException in the Analytics Thead");
							
						} finally {
							if (acquired) {
								eventLock.release();
							}
						}
					}
				}
			}, time, time);
		}
		
		@Override
		public void interrupt() {
			// The timer is cancelled first so no further ticks run; timer is assigned only once
			// run has started.
			timer.cancel();
			super.interrupt();
		}
	}
	
	/**
	 * Enum defining the types of parameters to get in {@link AnalyticsManager#getParameter(AnalyticsParameter)} method 
	 */
	private enum AnalyticsParameter {
		/** Maximum number of events sent in each message */
		ANALYTICS_MESSAGE_SIZE, 
		/** Time between each message (in seconds) */
		ANALYTICS_MESSAGE_FREQUENCY, 
		/** Minimum time between two location events (in seconds) */
		ANALYTICS_LOCATION_FREQUENCY
	};
}
