package com.ralnono.lbs.location;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.IBinder;

import com.ralnono.lbs.analytics.AnalyticsManager;
import com.ralnono.lbs.analytics.entities.AnalyticsGenericEvent;
import com.ralnono.lbs.common.RalnonoError;
import com.ralnono.lbs.common.init.EPackageType;
import com.ralnono.lbs.common.init.InitProvider;
import com.ralnono.lbs.common.utils.Log;
import com.ralnono.lbs.geofence.GeofenceProvider;
import com.ralnono.lbs.itinerary.ItineraryProvider;
import com.ralnono.lbs.location.proto.ResponseHolder;
import com.ralnono.lbs.location.timed.TimedLocationListener;
import com.ralnono.lbs.location.timed.TimedLocationRequest;
import com.ralnono.lbs.location.embedded.EmbeddedLocJNI;
import com.ralnono.lbs.map.render.IRenderer;
import com.ralnono.lbs.meetme.MeetMeProvider;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * LocationProvider calculates a position using wifi, ble, gps and compass (optional)<br>
 * <br>
 * <br>
 * Work flow on an Android device :<br>
 * <ol>
 * <li> You should start location with start() method</li>
 * <li> start() sets a link between a listener and the location</li>
 * <li> LocationProvider offers a renderer to show the current location on a map with getRenderer()</li>
 * <li> When you have finished to use location, stop() it :</li>
 * <li> stop() unlinks listener to the location, which is totally stopped after this</li>
 * </ol>
 * <br>
 * How it works:<br>
 * <ul>
 * <li> You only need to get the location provider instance and call start() method</li>
 * <li> When you need to stop the flows, you have only to call stop()</li>
 * <li> location provider accepts many kinds of flag as shown below depending on the wanted functionality</li>
 * </ul><br>
 * 
 * @see ELocationModule
 */
public final class LocationProvider implements ServiceConnection {

	private static final String TAG = LocationProvider.class.getSimpleName();

	////////////////// LOCATION FLAGS
	/** Flag to use Gps hard device */
	public static final int GPS = 1;

	/** Flag to use compass hard device */
	public static final int COMPASS = 1 << 2; //4

	/** Flag to filter movements (can be used only with computed wifi and/or beacon positions)*/
	public static final int MOTION_FILTERING   = 1 << 3; //8

	/** Flag to use MEMS sensors */
	public static final int MEMS  = 1 << 4; //16


	////////////////// TECHNOLOGY FLAGS
	/** Flag to use Wifi features */
	public static final int WIFI = 1 << 1;// 2

	/** Flag to use Ble features */
	public static final int BLE  = 1 << 5;// 32

	/** Parameter of delta action for ble scanner when using manual method. Default delta 2000 ms */
	public static long BLE_SCANNING_DELTA = 2000;

	/** Defined flag to use with BLE navigation on indoor and outdoor areas : [ GPS | COMPASS | MEMS | BLE ] */
	public static final int  NAVIGATION_FLAG_BLE  =        GPS | COMPASS | MEMS | BLE;
	/** Defined value to use with WIFI navigation on indoor and outdoor areas : [ GPS | WIFI | COMPASS | MEMS ] */
	public static final int	 NAVIGATION_FLAG_WIFI = GPS | WIFI | COMPASS | MEMS;
	/** Defined flag to use with BLE navigation on indoor area: [ MOTION_FILTERING | BLE ] */
	public final static int  BACKGROUND_FLAG_BLE  =  MOTION_FILTERING | BLE;
	/** Defined value to use with WIFI navigation on indoor area: [ WIFI | MOTION_FILTERING ] */
	public final static int  BACKGROUND_FLAG_WIFI =  WIFI | MOTION_FILTERING;



	/////////////////// INFORMATIONS
	/** Whether location has been bounded or not */
	private volatile boolean bound = false;

	private LocationService locationService = null;

	/** instance of location modules**/
	private Map<ELocationModule,ILbsModule> modules;

	/** listener getting location results (for Android development) */
	private WeakReference<ILocationListener> listenerRef = null;

	/** renderer used to show the current location on a map (for Android only) */
	private LocationRenderer renderer = null;

	/**  RTO used to show the current location and it's precision with different size **/
	private GfxLocation gfxLocation = null;

	private long lastInitTime = 0;
	/** Location Provider is singleton */
	private static LocationProvider instance = null;

	/** Flag for manual start */
	private boolean manualStart = false;

	private List<TimedLocationRequest> pendingUniqueRequests = new ArrayList<TimedLocationRequest>();


	// Android: Location Provider is singleton
	private LocationProvider ()
	{
		listenerRef = new WeakReference<ILocationListener>(null);
		modules =  new HashMap<ELocationModule, ILbsModule>();

		lastInitTime = InitProvider.getInstance().getLastInitTime();
	}

	/**
	 * Get the LocationProvider singleton instance
	 * @return The unique instance
	 */
	public static LocationProvider getInstance()
	{
		if (instance == null)
		{
			instance = new LocationProvider();
		}

		return instance;
	}

	/**
	 * Start the location with the wanted flags and the callback listener
	 * @param aLocationFlags The wanted location flags ({@link LocationProvider#GPS}, {@link LocationProvider#WIFI}, {@link LocationProvider#COMPASS}, {@link LocationProvider#MOTION_FILTERING})
	 * @param aListener The listener which will be used to return location callbacks
	 * @return True if the location service was bound, false otherwise
	 */
	public boolean start(int aLocationFlags, ILocationListener aListener)
	{
		return start(aLocationFlags, aListener, -1, false);
	}

	/**
	 * Start the location with the wanted flags and the callback listener
	 * @param aLocationFlags The wanted location flags ({@link LocationProvider#GPS}, {@link LocationProvider#WIFI}, {@link LocationProvider#COMPASS}, {@link LocationProvider#MOTION_FILTERING})
	 * @param aListener The listener which will be used to return location callbacks
	 * @param aDefaultMapGuid The id of the default map (use -1 if no default map)
	 * @param aForceDefaultMap True to force the initial map to the default selected map
	 * @return True if the location service was bound, false otherwise
	 */
	public boolean start(int aLocationFlags, ILocationListener aListener, int aDefaultMapGuid, boolean aForceDefaultMap)
	{
		return start(aLocationFlags, aListener, aDefaultMapGuid, aForceDefaultMap, null);
	}

	/**
	 * Start the location with the wanted flags and the callback listener
	 *
	 * @param aLocationFlags The wanted location flags ({@link LocationProvider#GPS}, {@link LocationProvider#WIFI}, {@link LocationProvider#COMPASS}, {@link LocationProvider#MOTION_FILTERING})
	 * @param aListener The listener which will be used to return location callbacks
	 * @param aDefaultMapGuid The id of the default map (use -1 if no default map)
	 * @param aForceDefaultMap True to force the initial map to the default selected map
	 * @param aRelativeDirPath The relative directory to use to generate location and logs
	 * @return True if the location service was bound, false otherwise
	 */
	public synchronized boolean start(int aLocationFlags, ILocationListener aListener, int aDefaultMapGuid, boolean aForceDefaultMap, final String aRelativeDirPath) {

		listenerRef = new WeakReference<ILocationListener>(aListener);

		if( InitProvider.getInstance().getApplicationContext() != null )
		{
			Intent intent = new Intent(InitProvider.getInstance().getApplicationContext(), LocationService.class);

			if( !InitProvider.getInstance().hasPackage(EPackageType.LOCATION)){
				ILocationListener listener = listenerRef.get();
				if (listener != null) {
					listener.onLocationInitDone(false,  new RalnonoError("LOCPACKAGEERR", "Location package is missing") );
				}
				return false;
			}

			intent.putExtra("LOCATION_BEHAVIOR", aLocationFlags);

			intent.putExtra("DEFAULT_MAP", aDefaultMapGuid);
			intent.putExtra("FORCE_DEFAULT_MAP", aForceDefaultMap);
			intent.putExtra("GENERATED_LOC", aRelativeDirPath);

			manualStart = true;

			bound = InitProvider.getInstance().getApplicationContext().bindService(intent, this, Context.BIND_AUTO_CREATE);

			//Business analytics
			AnalyticsGenericEvent event = new AnalyticsGenericEvent("IS_LOC_START");
			AnalyticsManager.getInstance().addGenericEvent(event);
		}

		return bound;
	}

	/** Must be used to stop all location modules linked to the current ILocationListener. This listener will no more get events on it's callbacks until start() is called again. <br>
	 * You should call this method when the LBS process is finished (when user exit your application for example). <br>
	 * <br>
	 * Note: if location provider was only started with method requestUniqueLocation, location will be stopped automatically so you don't need invocation of this method.
	 */
	public void stop() {

		if( bound ){
			bound = false;
			manualStart = false;
			InitProvider.getInstance().getApplicationContext().unbindService(this);

			if( locationService != null )
				locationService = null;

			if( renderer != null )
				gfxLocation.setLocation(null);

			listenerRef.clear();

			//Business analytics
			final AnalyticsGenericEvent event = new AnalyticsGenericEvent("IS_LOC_STOP");
			event.setPos1(lastLocation != null ? lastLocation.getPosition() : null);

			ExecutorService executor = Executors.newCachedThreadPool();
			executor.execute(new Runnable() {
				@Override
				public void run() {
					AnalyticsManager.getInstance().addGenericEvent(event);
				}
			});

		}

		azimuth = 0;
		lastLocation = null;
	}

	/**
	 * Kills location service
	 */
	public void destroy(){
		if( locationService != null )
			locationService.stopSelf();
	}

	/**
	 * Returns version of location
	 * @return Version of location
	 */
	public String getVersion()
	{
		return EmbeddedLocJNI.getVersion();
	}

	/**
	 * Is location provider started manually
	 * @return True if so, false otherwise
	 */
	public boolean isStarted()
	{
		return manualStart;
	}

	/**
	 * Returns the last location calculated
	 * @return Location or null if no location
	 */
	public InsLocation getLastLocation()
	{
		return lastLocation;
	}

	/**
	 * Returns the instance of the selected module
	 * @param aModuleType Type of module
	 * @return Module or null if not existing on phone
	 */
	public ILbsModule getModule(ELocationModule aModuleType){

		if(lastInitTime < InitProvider.getInstance().getLastInitTime()){
			Iterator<Entry<ELocationModule, ILbsModule>> iterator = modules.entrySet().iterator();
			while (iterator.hasNext()) {Map.Entry<ELocationModule, ILbsModule> entry = iterator.next(); entry.getValue().clear();}
			lastInitTime = InitProvider.getInstance().getLastInitTime();
		}


		Iterator<Entry<ELocationModule, ILbsModule>> iterator = modules.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<ELocationModule, ILbsModule> entry = iterator.next();

			if(entry.getValue().getType() == aModuleType){
				return entry.getValue();
			}
		}

		switch (aModuleType) {
			case ITINERARY:
				ILbsModule itineraryModule = new ItineraryProvider();
				modules.put(aModuleType, itineraryModule);
				return itineraryModule;
			case MEETME:
				ILbsModule meetmeModule = new MeetMeProvider();
				modules.put(aModuleType, meetmeModule);
				return meetmeModule;
			case GEOFENCING:
				ILbsModule geofenceModule = new GeofenceProvider();
				modules.put(aModuleType, geofenceModule);
				return geofenceModule;
			default:
				return null;
		}
	}

	/** List of all loaded modules
	 * @return List of ILbsModule
	 */
	public Map<ELocationModule,ILbsModule> getAllModules(){
		return modules;
	}

	/**
	 * Get renderer for location
	 * @param aResources Android resources
	 * @return Renderer
	 */
	public IRenderer getRenderer(Resources aResources){

		if( renderer == null ){
			gfxLocation = new GfxLocation(1);
			renderer = new LocationRenderer(aResources);
			renderer.addRTO(gfxLocation);
		}

		return renderer;
	}

	/**
	 *  Use to delete all generated location logs
	 *  @return True if logs has been deleted, false otherwise
	 * */
	public boolean deleteLogs(){
		if( !bound )
		{
			File logFolder = new File(InitProvider.getInstance().getDataDirPath() + "/" + LocationConstants.LOCATION_LOGS_DIR);
			if( logFolder.exists() )
			{
				String deleteCmd = "rm -r " + logFolder.getAbsolutePath();
				Runtime runtime = Runtime.getRuntime();
				try
				{
					runtime.exec(deleteCmd).waitFor();
					return !logFolder.exists();
				}
				catch (IOException | InterruptedException e){
					return false;
				}
			}
		}
		return false;
	}


	//// Android: Last location
	private InsLocation lastLocation;
	private float azimuth;
	private boolean enabled = true;


	/**
	 * Force activation of ble scan
	 */
	public void activateBle(){
		if (locationService != null) {
			locationService.pauseBle();
		}
	}

	/**
	 * Force activation of wi-fi scan
	 */
	public void activateWifi(){
		if (locationService != null) {
			locationService.pauseWifi();
		}
	}

	/**
	 * Change the location flags
	 * @param aLocationFlags The new flags to set to location
	 */
	public void changeLocation(int aLocationFlags){

		Log.d(TAG, "Change location flags with value: "+aLocationFlags);

		if (locationService != null) {
			locationService.setLocationFlags(aLocationFlags);
		}
	}

	/**
	 * Returns the current location flags
	 * @return Location flags or -1 if unavailable yet for instance
	 */
	public int getLocationFlags(){
		if (locationService != null && manualStart) {
			return locationService.getLocationFlags();
		}
		return -1;
	}

	/**
	 * Return true if location flags has selected flag
	 * @param aFlag LocationProvider.[FLAG_NAME]
	 * @return True if flag selected, false otherwise
	 */
	public boolean hasLocationFlag(int aFlag){
		if (locationService != null && manualStart) {
			return LocationService.hasFlag(locationService.getLocationFlags(), aFlag);
		}
		return false;
	}

	/**
	 * Change time of ble scan when using manual scan (example when using BACKGROUND_FLAG_BLE)
	 * @param aDelta New delta in ms
	 */
	public void setBleScanTime(long aDelta){
		if (aDelta > 0){
			BLE_SCANNING_DELTA = aDelta;
		}
	}

	/**
	 * Get delta of time for ble scan
	 * @return  Time in ms
	 */
	public long getBleScanTime(){
		return BLE_SCANNING_DELTA;
	}

	void dispatchLbsResponse(ResponseHolder aResponseHolder){

		if (!bound) return;
		if (aResponseHolder != null) //If we have a valid response...
		{

			Iterator<Entry<ELocationModule, ILbsModule>> iterator = modules.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<ELocationModule, ILbsModule> entry = iterator.next();

				//Pass the LbsRresponse to the concerned module
				entry.getValue().setLbsResponse(aResponseHolder);
			}
		}
	}

	void dispatchLocations(List<InsLocation> aLocationList){
		if (!bound || aLocationList == null || aLocationList.isEmpty()) return;

		InsLocation firstLocation = null;

		if (aLocationList != null && aLocationList.size() > 0) {
			firstLocation = aLocationList.get(0);

			if(lastLocation == null){
				//Business analytics
				AnalyticsGenericEvent event = new AnalyticsGenericEvent("IS_FIRST_LOC");
				event.setPos1(firstLocation.getPosition());
				event.setInt1(getLocationFlags());
				event.setDouble1(firstLocation.getAccuracy());
				event.setDouble2(azimuth);
				AnalyticsManager.getInstance().addGenericEvent(event);
			}

			lastLocation = firstLocation;
		}

		Iterator<Entry<ELocationModule, ILbsModule>> iterator = modules.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<ELocationModule, ILbsModule> entry = iterator.next();

			//Pass the InsLocation to all modules
			entry.getValue().setLocation(firstLocation);
		}

		//Update renderer
		if (renderer != null) {
			gfxLocation.setLocation(new InsLocation(firstLocation));
		}

		//TimedLocationRequest
		for (TimedLocationRequest request : pendingUniqueRequests) {
			request.deliverLocation(aLocationList.get(0));
			request.getTimer().cancel();
		}

		ILocationListener listener = listenerRef.get();
		if (listener != null) {
			listener.onLocationReceived(firstLocation);
		}

		pendingUniqueRequests.clear();

		//If we didn't start manually then stop now that we have a location
		if (!manualStart){
			Log.d(TAG, "Location wasn't started manually -> Stopping location");
			stop();
		}
	}

	void dispatchLocationLost(InsLocation aInsLoc){
		if (!bound)
			return;

		if (renderer != null) {
			gfxLocation.setLocationLost(new InsLocation(aInsLoc));
		}

		if (listenerRef.get() != null) {
			listenerRef.get().onLocationLost(aInsLoc);
		}
	}

	void dispatchAzimuth(Float aAzimuth){
		if (!bound)
			return;

		if (aAzimuth != null) { //If we have a valid azimut...
			azimuth = aAzimuth;
			if(renderer != null){
				gfxLocation.setAzimuth(aAzimuth);
			}

			if (listenerRef.get() != null) {//... and a valid listener
				listenerRef.get().onAzimuthReceived(aAzimuth);
			}
		}
	}

	void dispatchLocationInitDone(boolean aWithError, RalnonoError aError){
		if (listenerRef.get() != null) {
			listenerRef.get().onLocationInitDone(aWithError,aError);
		}
	}

	void dispatchCompassAccuracyTooLow(){
		if (listenerRef.get() != null)
			listenerRef.get().onCompassAccuracyTooLow();
	}

	void dispatchNeedToActivateGps(){
		if (listenerRef.get() != null) {
			listenerRef.get().onNeedToActivateGPS();
		}
	}

	void dispatchNoBeaconDetected(boolean aOnSite){
		if (!bound)
			return;

		if (listenerRef.get() != null)
			listenerRef.get().noRegisteredBeaconDetected();
	}

	void dispatchBleActivationRequired(){
		if (!bound)
			return;

		if (listenerRef.get() != null)
			listenerRef.get().onBleActivationRequired();
	}

	void dispatchWifiActivationRequired(){
		if (!bound)
			return;

		if (listenerRef.get() != null)
			listenerRef.get().onWifiActivationRequired();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		locationService = ((LocationService.LocalBinder)service).getService();
		locationService.setLocationProvider(this);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		locationService = null;
	}


	////////////////////// Unique
	public void onUniqueLocationTimeOut(TimedLocationRequest aLocationRequest){
		aLocationRequest.deliverError(new RalnonoError("", "timed out without location"));

		pendingUniqueRequests.remove(aLocationRequest);

		if (pendingUniqueRequests.size() == 0 && !manualStart){
			Log.d(TAG, "No more requests -> Stopping location");
			stop();
		}

	}

	/**
	 * This method forces one location to be calculated with a timeout of
	 * 20s (defined in 
	 * {@link LocationConstants#UNIQUE_LOCATION_REQUEST_TIMEOUT}). The given timed location listener gets notified
	 * when a location is calculated. If no location is calculated in time, a timeout happens.
	 * 
	 * @param aContext
	 *            The context (currently the activity) from which this method
	 *            is invoked
	 * @param aListener
	 *            The listener that will get notified when a location is calculated
	 * @param aLocationFlags
	 *            The flags to use if location is not started yet
	 * @return The location request instance or null if no listener was given
	 */
	public TimedLocationRequest requestUniqueLocation(Context aContext, TimedLocationListener aListener, int aLocationFlags)
	{
		if (aListener != null)
		{
			//If start not called manually then start now (we will use new location flags)
			if (!bound){
				Log.d(TAG, "starting location for unique request");
				start(aLocationFlags, null);
				//Reset the manual start so location stops once the request is done
				manualStart = false;
			}

			final TimedLocationRequest request = new TimedLocationRequest(aListener);
			pendingUniqueRequests.add(request);

			//schedule timeout to notify failure
			request.getTimer().schedule(new TimerTask() {
				@Override
				public void run() {
					onUniqueLocationTimeOut(request);
				}
			}, LocationConstants.UNIQUE_LOCATION_REQUEST_TIMEOUT);
			return request;
		}
		return null;
	}
}
