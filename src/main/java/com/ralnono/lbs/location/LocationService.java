package com.ralnono.lbs.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Pair;

import com.ralnono.lbs.R;
import com.ralnono.lbs.analytics.AnalyticsManager;
import com.ralnono.lbs.analytics.entities.AnalyticsGenericEvent;
import com.ralnono.lbs.analytics.entities.AnalyticsLocationEvent;
import com.ralnono.lbs.common.RalnonoError;
import com.ralnono.lbs.common.init.InitProvider;
import com.ralnono.lbs.common.loader.NetworkLoader;
import com.ralnono.lbs.common.utils.Log;
import com.ralnono.lbs.common.utils.geometry.PointD;
import com.ralnono.lbs.common.utils.geometry.Position;
import com.ralnono.lbs.location.embedded.EmbeddedLocProvider;
import com.ralnono.lbs.location.embedded.EmbeddedLocation;
import com.ralnono.lbs.location.embedded.IEmbeddedLocListener;
import com.ralnono.lbs.location.proto.LocationRequestSender;
import com.ralnono.lbs.location.proto.ProtoLocationParser;
import com.ralnono.lbs.location.proto.ResponseHolder;
import com.ralnono.lbs.location.scan.BleController;
import com.ralnono.lbs.location.scan.CompassScanner;
import com.ralnono.lbs.location.scan.GpsController;
import com.ralnono.lbs.location.scan.MotionController;
import com.ralnono.lbs.location.scan.WifiController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The Class LocationService. Several scan components (GPS, {@link WifiController Wi-Fi}, BLE,
 * {@link CompassScanner Compass} and {@link MotionController}) feed the embedded location algorithm.
 * Each new location detected is pushed to the {@link LocationProvider} which is responsible of its
 * dispatching, and is sent to the LBS webservice in an http POST request.
 * 
 * A polling loop runs on a dedicated thread and resumes the paused Wi-Fi and BLE scans.
 */
public final class LocationService extends Service
{
	public static final String TAG = LocationService.class.getSimpleName();

	/** The location flags, a bit mask of the sources and sensors:
	 * 1 = GPS, 2 = WiFi, 4 = Compass, 8 = Motion filtering, 16 = MEMS, 32 = BLE. */
	volatile int locationFlags = 0;
	/** Map code to select in priority. */
	private int defaultMap = -1;
	/** Force default map value. */
	private boolean forceDefaultMap = false;
	/** The polling period in ms. */
	private long pollIntervalMs = 0;	
	/** The generated location data given to the embedded location. */
	private String generatedLoc = null;

	/** The powerLock. We must not forget to release it on destroy of the service */
	private PowerManager.WakeLock wakeLock = null;
	/** Binder instance between caller and this service. */
	private final LocalBinder binder = new LocalBinder();
	
	/** The {@link LocationProvider} that receives the location callbacks. */
	volatile LocationProvider provider = null;
	
	/** The embedded location algorithm. */
	EmbeddedLocProvider embeddedLocation = null;
	
	/** The internal compass manager. */
	private CompassScanner compassScanner = null;
	/** The gps manager. */
	GpsController gpsController = null;
	/** The wifi controller. */
	private WifiController wifiController = null;
	/** The motion controller. */
	private MotionController motionController = null;
	/** The ble controller. */
	private BleController bleController = null;
	
	/** The current computed azimuth */
	float azimuth = 0.0f;
	
	/** The handler executed in the HandlerThread below. */
	private Handler handler;	
	/** The looper of the dedicated location thread */
	private Looper looper;
	
	/** Allow to start and stop properly the service */ 
	boolean active;
	/** Allow to turn the while-loop on/off */
	private volatile boolean looping = false;
	/** Set while a location is being sent to the LBS server. */
	final AtomicBoolean busy = new AtomicBoolean(false);
	
	/*
	 *********************************************************************************************************
	 * Methods in the Service lifecycle.
	 *********************************************************************************************************
	 */

	@Override
	public void onCreate()
	{
		//We need a wake lock to keep the service alive
		final PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Northwind loc service");
		this.wakeLock.acquire();
		
		//Initialize instance variables
		embeddedLocation = new EmbeddedLocProvider(this, embeddedListener);
		gpsController = new GpsController();
		wifiController = new WifiController();
		motionController = new MotionController();
		compassScanner = new CompassScanner();
		bleController = new BleController();
		
		//A HandlerThread have its own looper
		HandlerThread ht = new HandlerThread("ISLocationThread");
		ht.start();
		looper = ht.getLooper();
		//Instantiate the inner class handler with the provided looper
		this.handler = new LocationHandler(looper);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		if(intent!=null)
		{
			readIntentExtras(intent);
		}
		
		handler.sendEmptyMessage(Msg.FLAGS);
		
		return this.binder;
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		stopLocating();
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy()
	{
		wakeLock.release();
	}
	
	/*
	 *********************************************************************************************************
	 * Methods to launch/stop the location process in the private thread.
	 *********************************************************************************************************
	 */
	
	/**
	 * Set a new {@link LocationProvider}. Locating starts when the provider is not null.
	 * 
	 * @param provider LocationProvider with some callbacks already overridden
	 */
	public void setLocationProvider(LocationProvider provider)
	{
		this.provider = provider;
		
		if(this.provider!=null)
		{
			startLocating();
		}
	}

	private void readIntentExtras(Intent intent)
	{
		this.locationFlags = intent.getIntExtra("LOCATION_BEHAVIOR", 0);
		this.defaultMap = intent.getIntExtra("DEFAULT_MAP", -1);
		this.forceDefaultMap = intent.getBooleanExtra("FORCE_DEFAULT_MAP", false);
		this.generatedLoc = intent.getStringExtra("GENERATED_LOC");
	}
	
	private void startLocating()
	{
		this.active = true;
		//start the while-loop here, before START: an unbind while START runs then ends the polling thread
		this.looping = true;
		
		//Start the loop that prevents from ANRs
		this.handler.sendEmptyMessage(Msg.START);
	}
	
	private void stopLocating()
	{
		this.provider = null;
		this.active = false;
		
		this.looping = false;
		
		//Switch off all sensors
		stopSensors();
		
		//Prevent the looper from receiving any other message
		looper.quit();
	}
	
	/**
	 * Gets the location flags in the embedded mode.
	 * 
	 * @return the location flags
	 */
	public int getLocationFlags()
	{
		return this.locationFlags;
	}
	
	/**
	 * Sets the location flags in the embedded mode.
	 * 
	 * @param flags the new location flags
	 */
	public void setLocationFlags(int flags)
	{
		if(handler!=null) {
			Message setFlags = new Message();
			setFlags.what = Msg.NEW_FLAGS;
			setFlags.arg1 = flags;
			handler.sendMessageAtFrontOfQueue(setFlags);
		}
	}
	
	/**
	 * Checks for flag.
	 * 
	 * @param flags the flags
	 * @param flag the flag
	 * @return true, if there is this flag in the flag bucket
	 */
	public static boolean hasFlag(int flags,  int flag)
	{
		boolean result;
		
		if((flags & flag)!=0) 
		{
			result = true;
		}
		else
		{
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Logs the current location flags.
	 * 
	 * @param flags the given flags
	 * @param message the prefix of the log
	 */
	public static void logFlags(int flags, String message)
	{
		final boolean wifi = hasFlag(flags, LocationProvider.WIFI);
		final boolean ble = hasFlag(flags, LocationProvider.BLE);
		final boolean gps = hasFlag(flags, LocationProvider.GPS);
		final boolean compass = hasFlag(flags, LocationProvider.COMPASS);
		final boolean mems = hasFlag(flags, LocationProvider.MEMS);
		final boolean motion = hasFlag(flags, LocationProvider.MOTION_FILTERING);
		
		String log = "";
		log += wifi ? "WIFI | " : "";
		log += ble ? "BLE | " : "";
		log += gps ? "GPS | " : "";
		log += compass ? "COMPASS | " : "";
		log += mems ? "MEMS | " : "";
		log += motion ? "MOTION_FILTERING | " : "";
		
		Log.d(TAG, message+log);
	}
	
	/*
	 *********************************************************************************************************
	 * Methods used to communicate with the LBS webservice.
	 *********************************************************************************************************
	 */
	
	/**
	 * Send a post request to the LBS api with the location entity.
	 * 
	 * @param location the location to update
	 * @return the potential response
	 */
	@SuppressWarnings("unchecked")
	private Pair<RalnonoError, ResponseHolder> sendLocationToServer(InsLocation location)
	{
		RalnonoError error = new RalnonoError("XMLLNO","");
		ProtoLocationParser parser = null;
		
		InitProvider initProvider = InitProvider.getInstance();
		if(initProvider.isInitialized())
		{			
			String url = initProvider.getLbsUrl() + "/rest/api/${siteId}/${appVers}/loc/push/${lang}"
					.replace("${siteId}", initProvider.getSiteId()+"")
					.replace("${appVers}", initProvider.getAppVersion()+"")
					.replace("${lang}", initProvider.getLang()+"");
			
			parser = new ProtoLocationParser();
			LocationRequestSender requestSender = new LocationRequestSender(location, provider);
			error = NetworkLoader.postError(url, requestSender, parser);
		}
		else
		{
			error = new RalnonoError("APINOTINIT", R.string.ralnono_location_error_init_api);
		}
		
		ResponseHolder responseHolder = null;
		if(parser!=null && "XMLLNO".equals(error.getCode()))
		{
			responseHolder = parser.getResponse();
		}
		
		return new Pair<RalnonoError, ResponseHolder>(error, responseHolder);
	}
	
	/*
	 *********************************************************************************************************
	 * Embedded loc callback.
	 *********************************************************************************************************
	 */
	
	private IEmbeddedLocListener embeddedListener = new IEmbeddedLocListener() {
		
		@Override
		public void onLocationReceived(EmbeddedLocation aLocation) {
			
			if(!active) {
				return;
			}

			//Treat the location
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (null != aLocation) {
						//Internal location
						InsLocation insLocation = new InsLocation(aLocation.getMapID(),new PointD(aLocation.getX(), aLocation.getY()), aLocation.getAccuracy(), EInsLocationSource.getFromValue(aLocation.getType()));

						List<InsLocation> locations = new ArrayList<InsLocation>(1);
						locations.add(insLocation);
						
						if (null != provider) {	
							
							if(AnalyticsManager.getInstance().isStarted()){
								AnalyticsLocationEvent event = new AnalyticsLocationEvent();
								event.setAccuracy(aLocation.getAccuracy());
								event.setAzimuth(azimuth);
								event.setFlags(locationFlags);
								event.setPosition(new Position(aLocation.getMapID(), aLocation.getX(), aLocation.getY()));
								
								AnalyticsManager.getInstance().addLocationEvent(event);
							}
							
							//Push new position
							if (provider != null) {
								provider.dispatchLocations(locations);
							}

							//Try to send the new position to LBS
							if (busy.compareAndSet(false, true)) {

								Pair<RalnonoError, ResponseHolder> responsePair = sendLocationToServer(insLocation);
								if ("XMLLNO".equals(responsePair.first.getCode())) {
									//Dispatch the server response
									ResponseHolder rh = responsePair.second;
									if (null != provider) {
										provider.dispatchLbsResponse(rh);
									}
								}

								busy.set(false);
							}

						}
					}
				}
			}).start();

		}

		@Override
		public void onGpsStatusChange(boolean activateGPS) {
			if(!active) {
				return;
			}
			
			if (hasFlag(locationFlags, LocationProvider.GPS)) {
				
				//Gps is not running so we turn it on if requested
				if (activateGPS && !gpsController.isStarted()) {
					//Turn on GPS
					boolean result = gpsController.start(LocationService.this,embeddedLocation);
					
					//We were not able to start the sensor. Need to activate it.
					if (false == result && provider != null) {
						provider.dispatchNeedToActivateGps();
					}
				}
				
				//Gps is running so we turn it off
				else if (!activateGPS && gpsController.isStarted()) {
					gpsController.stop();
				}
			}
			
		}

		@Override
		public void onAzimuthChanged(float aAzimuth) {
			if(!active) {
				return;
			}
			
			azimuth = aAzimuth;
			if(provider!=null) {
				provider.dispatchAzimuth(aAzimuth);
			}
		}

		@Override
		public void onCompassAccuracyTooLow() {
			if(!active) {
				return;
			}
			
			if(provider!=null) {
				provider.dispatchCompassAccuracyTooLow();
			}
		}

		@Override
		public void onLocationLost(EmbeddedLocation aLocation) {
			if(!active) {
				return;
			}
			
			if (null != aLocation) {
				InsLocation insLocation = new InsLocation(aLocation.getMapID(), new PointD(aLocation.getX(), aLocation.getY()), aLocation.getAccuracy(), EInsLocationSource.getFromValue(aLocation.getType()));
				if(null != provider) {
					provider.dispatchLocationLost(insLocation);
				}
				
				if(AnalyticsManager.getInstance().isStarted()){
					AnalyticsGenericEvent genericEvent = new AnalyticsGenericEvent("IS_BLIND_DETECT"); 
					genericEvent.setPos1(new Position(aLocation.getMapID(), new PointD(aLocation.getX(), aLocation.getY())));
					AnalyticsManager.getInstance().addGenericEvent(genericEvent);
				}
			}
			
		}

		@Override
		public void onAPMissingV2(EmbeddedLocation aLocation, String aBleUUIDList, String aBleMissingAPList, String aBleDetectedAPList, int aBleOkNb) {
			if(!active) {
				return;
			}
			
			if(null == aBleDetectedAPList || aBleDetectedAPList.length() <= 0) {
				AnalyticsGenericEvent genericEvent = new AnalyticsGenericEvent("IS_MISSING_BEACON");
				
				if(aLocation.getMapID() != -1){
					genericEvent.setPos1(new Position(aLocation.getMapID(), aLocation.getX(), aLocation.getY()));
				}
				genericEvent.setInt1(aBleOkNb);
				genericEvent.setString1(aBleUUIDList);
				genericEvent.setString2(aBleMissingAPList);
				AnalyticsManager.getInstance().addGenericEvent(genericEvent);
			} else {
				AnalyticsGenericEvent genericEvent = new AnalyticsGenericEvent("IS_SEEN_BEACON");
				genericEvent.setInt1(aBleOkNb);
				
				if(aLocation.getMapID() != -1){
					genericEvent.setPos1(new Position(aLocation.getMapID(), aLocation.getX(), aLocation.getY()));
				}
				genericEvent.setString1(aBleDetectedAPList);
				AnalyticsManager.getInstance().addGenericEvent(genericEvent);
			}
		}

		@Override
		public void isUserOnSite(boolean onSite) {
			if(!active) {
				return;
			}
			
			AnalyticsGenericEvent genericEvent = new AnalyticsGenericEvent("IS_NOT_ONSITE");
			genericEvent.setInt1(onSite?0:1);
			AnalyticsManager.getInstance().addGenericEvent(genericEvent);
			
			if (null != provider) {
				provider.dispatchNoBeaconDetected(onSite);
			}
		}
		
		@Override
		public void onBleActivationRequired(){
			if (null != provider) {
				provider.dispatchBleActivationRequired();
			}
		}
		
		@Override
		public void onWifiActivationRequired(){
			if (null != provider) {
				provider.dispatchWifiActivationRequired();
			}
		}
	};
	
	/*
	 *********************************************************************************************************
	 * Message handler and loop.
	 *********************************************************************************************************
	 */
	
	//Message codes handled by the LocationHandler
	private interface Msg {
		int FLAGS = 0;
		int START = 1;
		int NEW_FLAGS = 2;
	}
	
	private final class LocationHandler extends Handler {

		/**
		 * The handler in the looper dedicated thread
		 * @param looper looper of the dedicated thread
		 */
		public LocationHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
				case Msg.FLAGS:
				{
					resolveFlags(locationFlags);
					return;
				}
				case Msg.START:
				{
					initEmbedded();
					startPolling();
					return;
				}
				case Msg.NEW_FLAGS :
				{
					applyFlags(msg.arg1);
					return;
				}
			}
		}
		
		/*
		 *****************************************************************************************************
		 * Utilities used by the handler.
		 *****************************************************************************************************
		 */
		
		private void initEmbedded()
		{
			//The flags could not be resolved: report the failure
			if(locationFlags==-1) {
				provider.dispatchLocationInitDone(false, new RalnonoError("LOCFLAGSERR", R.string.ralnono_location_flags_errors));
				return;
			}
			
			//Configure and start the embedded location
			if (!LocationSession.getInstance().hasSession()) {
				//Log message
				Log.d(TAG, "Initializing EmbeddedLocation");

				//Start sensors before the embedded location
				startSensors();
				
				int motionValue = 0;
				if(motionController.isActive()) {
					if(motionController.isGyroscopeRequested()) {
						motionValue = 2;
					} else {
						motionValue = 1;
					}
				}
				
				if(generatedLoc!=null) {
					embeddedLocation.setDataDir(generatedLoc);
				}
				boolean result = embeddedLocation.start(wifiController.isWifiEnabled(), bleController.isBleEnabled(), gpsController.isStarted(), motionValue);
				if(result) {					
					embeddedLocation.setDefaultMap(defaultMap, forceDefaultMap);
					provider.dispatchLocationInitDone(true, null);
				} else {
					provider.dispatchLocationInitDone(false, new RalnonoError("EMBINIERR", R.string.ralnono_location_init_failed));
				}
			}
		}
		
		private void applyFlags(final int global)
		{
			locationFlags = global;
			
			//Resolve flags again
			resolveFlags(locationFlags);
			
			if(motionController!=null) {
				
				//Change the motion sensor mode with regard to flags, or start it
				if(hasFlag(locationFlags, LocationProvider.MEMS)) {
					if(motionController.isActive()) {
						motionController.setGyroscopeMode(2);
					} else {
						motionController.start(LocationService.this, embeddedLocation, true);
					}
				} else if(hasFlag(locationFlags, LocationProvider.MOTION_FILTERING)) {
					if(motionController.isActive()) {
						motionController.setGyroscopeMode(1);
					} else {
						motionController.start(LocationService.this, embeddedLocation, false);
					}
				}
			}
			
			//Get the current motion value
			int motionValue = 0;
			if(hasFlag(locationFlags, LocationProvider.MEMS) || hasFlag(locationFlags, LocationProvider.MOTION_FILTERING)) {
				if(motionController.isActive()) {
					if(motionController.isGyroscopeRequested()) {
						motionValue = 2;
					} else {
						motionValue = 1;
					}
				}
			}
			
			Log.d(TAG,"Change location flags with global value: " + global + " motionType = " + motionValue);
			
			//Change the flags that determine the wifi and gps status
			if(embeddedLocation!=null) {
				embeddedLocation.changeConfig(wifiController.isWifiEnabled(), gpsController.isStarted(), motionValue);
			}
		}
		
		private void resolveFlags(final int global)
		{	
			logFlags(global, "The asked flags are: ");
			
			//Check if we have at least one source of info. MEMS and compass are not sources
			if(hasSourceFlag(global)) {
				locationFlags = global;
			} else {				
				int[] priorities = embeddedLocation.getTechnoPriorities();
				int indoorState = priorities[0];
				int outdoorState = priorities[1];
				
				locationFlags = chooseFlags(global, indoorState, outdoorState);	
			}

			logFlags(locationFlags, "The location flags are: ");
		}
		
		private int chooseFlags(int global, int indoorState, int outdoorState)
		{
			int result = -1;
				
			//Both available, we just compare values
			if(indoorState!=-1 && outdoorState!=-1) {
				
				//BLE is taken if supported
				if(indoorState < outdoorState) {
					if(BleController.isBleSupported(LocationService.this)) {
						result = toBleFlags(global);
					} else {
						result = toWifiFlags(global);
					}
				}
				//Else, we take Wifi
				else {
					result = toWifiFlags(global);
				}
			}
			//Indoor is available
			else if(indoorState!=-1) {
				result = toWifiFlags(global);
			}

			//Outdoor is available
			else if(outdoorState!=-1) {
				if(BleController.isBleSupported(LocationService.this)) {
					result = toBleFlags(global);
				} else {
					result = -1;
				}
			}
			
			return result;
		}
		

		private boolean hasSourceFlag(int flags)
		{
			final boolean wifi = hasFlag(flags, LocationProvider.WIFI);
			final boolean ble = hasFlag(flags, LocationProvider.BLE);
			
			boolean result;
			
			if(ble || wifi) {
				result = true;
			} else {
				result = false;
			}
			return result;
		}
		
	
		private int toWifiFlags(int globalFlag)
		{
			return (globalFlag|LocationProvider.WIFI) & ~(LocationProvider.BLE);
			
		}

		private int toBleFlags(int globalFlag)
		{
			return (globalFlag & ~(LocationProvider.WIFI))|LocationProvider.BLE;
		}
	
		
		private void startPolling()
		{
			//start a new dedicated polling thread
			new Thread(new Runnable() {
				
				int count = 0;
				
				@Override
				public void run() {
					while(looping) {
						
						
						try {
							long st = System.currentTimeMillis(); 
							
							if (hasFlag(locationFlags, LocationProvider.WIFI)) {
								if (wifiController.isPaused()) {
									wifiController.requestScan();
								}
							}
							
							if (hasFlag(locationFlags, LocationProvider.BLE)) {
								if(bleController.isPaused()) {
									bleController.flushScanResults();
								}
							}
						
							if(pollIntervalMs==0 || (!LocationSession.getInstance().isSuspended() && count<=10)) {
								count++;
								
								//Wait for the rest of the 500 ms period
								long time = 500 - (System.currentTimeMillis()-st);
								if(time>0) {
									Thread.sleep(time);
								}
								
							} else {
								//Sleep the rest of the poll period
								long time = pollIntervalMs - (System.currentTimeMillis()-st);
								if(time>0) {
									Thread.sleep(time);									
								}
							}
						}
						catch (Exception e) {
							if (e.getMessage() != null)
								Log.d(TAG, e.getMessage());
						}
					}
					
					embeddedLocation.stop();
					LocationSession.getInstance().reset();
				}
			}).start();
		}
	}
		
	/*
	 *********************************************************************************************************
	 * Methods to start/stop sensors.
	 *********************************************************************************************************
	 */
	
	private void startSensors()
	{
		//Activate wifi
		if (hasFlag(locationFlags, LocationProvider.WIFI)) {
			wifiController.start(LocationService.this, embeddedLocation);
		}

		//Activate GPS
		if (hasFlag(locationFlags, LocationProvider.GPS)) {
			boolean result = gpsController.start(LocationService.this, embeddedLocation);
			if(result==false && provider!=null) {
				provider.dispatchNeedToActivateGps();
			}
		}
	
		//Start the compass
		if (hasFlag(locationFlags, LocationProvider.COMPASS)) {
			compassScanner.start(LocationService.this, embeddedLocation);
		}

		//Then start MEMS or MOTION
		if (hasFlag(locationFlags, LocationProvider.MEMS)) {
			motionController.start(LocationService.this, embeddedLocation, true);
		} else if (hasFlag(locationFlags, LocationProvider.MOTION_FILTERING)) {
			motionController.start(LocationService.this, embeddedLocation, false);
		}
		
		//Start the ble scanner
		if (hasFlag(locationFlags, LocationProvider.BLE)) {
			bleController.start(LocationService.this, embeddedLocation);
		}
	}
	
	private void stopSensors()
	{
        gpsController.stop();
		compassScanner.stop();
        motionController.stop();
		wifiController.stop(LocationService.this);
		bleController.stop();
	}
	
	/**
	 * Activates the Wi-Fi radio and its scan.
	 */
	public void pauseWifi() {
		wifiController.enableWifi();
	}
	
	public void pauseBle() {
		bleController.requestEnable(this);
	}
	
	/*
	 *********************************************************************************************************
	 * Private inner classes.
	 *********************************************************************************************************
	 */
	
	/**
	 * The Class LocalBinder. This instance is intended to communicate with the calling activity that
	 * has started the service.
	 */
	public class LocalBinder extends Binder
	{
		/**
		 * Gets this local service that can be used with the standard way to communicate with an android
		 * service.
		 *
		 * @return LocationService the Location service
		 */
		public LocationService getService() {
            return LocationService.this;
		}
	}
}
