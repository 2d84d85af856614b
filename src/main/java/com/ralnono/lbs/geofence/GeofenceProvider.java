/*
 * Tracks a device location against geofence areas and reports enter, stay and leave transitions.
 * Configuration, map transforms and auto-start areas come from loadData, which clear runs (and so
 * the constructor) and which setLocation retries in the background until it succeeds. Each
 * processed location goes through processLocation, which matches it against the areas and advances
 * every GeofenceZone through updateZoneState. collectTransitions then drains pending transitions
 * into lists that go to analytics and to the listener on a new thread. A Timer task, re-armed
 * after each location, calls resetZones to drop all tracking state when no location arrives within
 * the refresh interval. The addGeofenceArea overloads fill in missing settings from per-zone or
 * per-map configuration before registering an area and its render object.
 */
package com.ralnono.lbs.geofence;

import android.content.res.Resources;
import android.graphics.PointF;
import android.os.SystemClock;
import android.util.SparseArray;

import com.ralnono.lbs.analytics.AnalyticsManager;
import com.ralnono.lbs.analytics.entities.AnalyticsGenericEvent;
import com.ralnono.lbs.common.init.EPackageType;
import com.ralnono.lbs.common.init.InitProvider;
import com.ralnono.lbs.common.utils.Log;
import com.ralnono.lbs.common.utils.geometry.PointD;
import com.ralnono.lbs.common.utils.geometry.Position;
import com.ralnono.lbs.geofence.render.GeofenceRTO;
import com.ralnono.lbs.geofence.render.GeofenceRenderer;
import com.ralnono.lbs.location.ELocationModule;
import com.ralnono.lbs.location.ILbsModule;
import com.ralnono.lbs.location.InsLocation;
import com.ralnono.lbs.location.proto.RequestHolder;
import com.ralnono.lbs.location.proto.ResponseHolder;
import com.ralnono.lbs.map.entities.Zone;
import com.ralnono.lbs.map.entities.ZonePoi;
import com.ralnono.lbs.map.render.IRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

public class GeofenceProvider implements ILbsModule
{
	private static final String TAG = GeofenceProvider.class.getSimpleName();
	
	/**
	 * Runs on the Timer thread once refreshInterval ms pass with no processed location, since
	 * setLocation cancels and re-creates it around each processed location.
	 */
	private class RefreshTask extends TimerTask
	{
		@Override
		public void run()
		{
			resetZones();
		}
	};
	
	
	/**
	 * Fallback delay in ms for enter, stay and leave when no settings are configured.
	 */
	private static int defaultTime = 3000; // milliseconds
	/**
	 * Fallback width; position-based areas default to a size of 4 times this, i.e. 8.
	 */
	private static int defaultWidth = 2;
	
	/**
	 * Written by the background loading thread and read by setLocation on the caller's thread;
	 * loading keeps a second load thread from starting while one runs.
	 */
	private volatile boolean initialized;
	private volatile boolean loading;
	
	private IGeofenceListener listener;	
	private GeofenceConfigLoader storage;
	
	/**
	 * Areas tested on each location, keyed by GUID; a put with an existing GUID replaces the old
	 * area.
	 */
	private HashMap<String, GeofenceArea> areas;
	/**
	 * Per-map push settings, null until a push configuration loads; while null, settingsForZone
	 * falls back to static defaults.
	 */
	private SparseArray<GeofenceSettings> settingsByMap;

	/**
	 * Created lazily by getRenderer; while null, added areas get no render object.
	 */
	private GeofenceRenderer renderer;
	
	// configuration loaded from the geofencing data directory
	private SparseArray<MapMatrix> transforms;
	private CoordinateSystem coordinateSystem;
	/**
	 * Delay before the idle reset, taken from the configuration's update interval.
	 */
	private long refreshInterval; // milliseconds

	// currently tracked zones
	private ArrayList<GeofenceZone> zones;
	
	/**
	 * One Timer shared by every refresh task; a cancelled task is dropped and a new one is
	 * scheduled in its place.
	 */
	private Timer timer = new Timer();
	private RefreshTask refreshTask;
	
	
	/**
	 * clear runs loadData synchronously, so constructing the provider reads the geofencing
	 * directory.
	 */
	public GeofenceProvider()
	{
		clear();
	}
	
	public boolean isInitialized()
	{
		return this.initialized;
	}
	
	public void setListener(IGeofenceListener aListener)
	{
		this.listener = aListener;
	}
	
	/**
	 * Loads the configuration in four steps: general settings, map transforms, geofences and push
	 * settings. The first three must each succeed or false is returned, and fields set by earlier
	 * steps stay in place. Push settings are optional, so a failure there still returns true. Only
	 * auto-start geofences are registered, and each also gets a render object if a renderer
	 * exists.
	 */
	private boolean loadData()
	{
		String dirPath = InitProvider.getInstance().getDataDirPath() + "/" + EPackageType.GEOFENCING.getDirName();
		
		this.storage = new GeofenceConfigLoader();
		
		if (this.storage.loadGeoConf(dirPath))
		{
			this.coordinateSystem = this.storage.getCoordinateSystem();
			this.refreshInterval = this.storage.getUpdateInterval();
			
			if (this.storage.loadMapsSettings(dirPath))
			{
				this.transforms = this.storage.getMaps();
				
				if (this.storage.loadGeofences(dirPath))
				{
					for (Map.Entry<String, GeofenceArea> ent : this.storage.getGeofences().entrySet())
					{
						if (ent.getValue().isAutoStart())
						{
							this.areas.put(ent.getValue().getGUID(), ent.getValue());
							
							if(this.renderer != null)
							{
								GeofenceRTO rto = new GeofenceRTO(ent.getValue());
								this.renderer.addRTO(rto);
							}
						}
					}
					
					// On failure settingsByMap keeps whatever value it had before.
					if (this.storage.loadGeoPush(dirPath))
					{
						this.settingsByMap = this.storage.getPushSettings();
					}
					
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Drops every tracked zone, so the next location starts each area again from UNDEFINED and
	 * must wait out the enter delay before an enter is reported. The listener is notified on a new
	 * thread and is checked again there, because it can be cleared in the meantime.
	 */
	private void resetZones()
	{
		Log.d(TAG, "Reseting active zones");
		
		this.zones = new ArrayList<GeofenceZone>();
		
		if (this.listener != null)
		{
			Thread th = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					if (GeofenceProvider.this.listener != null)
					{
						GeofenceProvider.this.listener.onGeofenceDataCleared();
					}
				};
			});
			
			th.start();
		}
	}
	
	/**
	 * Does nothing when the location's map has no transform. Otherwise the location is scaled up
	 * into the areas' coordinate space and matched against every area. Each tracked zone and each
	 * newly matched area is then advanced one step through the zone state machine.
	 */
	private void processLocation(InsLocation location)
	{
		// search geofence which contains location
		final int mapId = location.getMapID();
		final MapMatrix transform = this.transforms.get(mapId);
		
		if (transform != null)
		{
			PointD coord0 = location.getCoord();
			// Containment is tested in the scaled-up space, while zone centers are scaled back
			// down below.
			PointD coord = transform.scaleUp(this.coordinateSystem, coord0.x, coord0.y);
			final Position position = new Position(mapId, (float)coord.x, (float)coord.y);
			
			// areas containing the location
			Stack<GeofenceArea> inside = new Stack<GeofenceArea>();
			
			// search all areas to find the inside ones 
			for (String guid : this.areas.keySet())
			{
				GeofenceArea area = this.areas.get(guid);
				
				if (area.containsPosition(position))
				{
					inside.push(area);
				}
			}
			
			// update the status of every tracked zone
			// the area is null if no longer inside
			for (GeofenceZone zone : this.zones)
			{
				// A tracked zone whose area is no longer inside, or was removed from areas, gets
				// isInside false and starts leaving.
				GeofenceArea area = null;
				boolean isInside = false;
				
				final String guid = zone.getGUID();
				
				for (Iterator<GeofenceArea> it = inside.iterator(); it.hasNext() && !isInside; )
				{
					GeofenceArea curr = it.next();
					if (guid.equals(curr.getGUID()))
					{
						area = curr; // current area of the zone
						isInside = true;
						it.remove(); // remove from the areas still to consider (new zones are added after the loop)
					}
				}
				
				updateZoneState(zone, area, isInside);
			}
			
			// add newly inside zones
			for (GeofenceArea area : inside)
			{
				Log.d(TAG, "ADDING new AREA");
				
				final PointD zoneCoord0 = area.getCenter().getCoord();
				// The zone center is the area center converted back with scaleDown into the
				// location's coordinate space.
				final PointD zoneCoord = transform.scaleDown(this.coordinateSystem, zoneCoord0.x, zoneCoord0.y);
				Position zoneCenter = new Position(mapId, (float)zoneCoord.x, (float)zoneCoord.y);
				
				GeofenceZone zone = new GeofenceZone(area, zoneCenter);
				
				// A new zone starts UNDEFINED, so this step moves it to ENTERING at the current
				// time; an enter is reported only once a later location arrives more than
				// timeToEnter ms later.
				updateZoneState(zone, area, true);
				
				this.zones.add(zone);
			}
			
			List<GeofenceArea> entered = new ArrayList<GeofenceArea>(3);
			List<GeofenceArea> stay = new ArrayList<GeofenceArea>(3);
			List<GeofenceArea> left = new ArrayList<GeofenceArea>(3);
			
			// Runs after every zone is updated, and it also removes zones that reached LEFT or
			// UNDEFINED.
			boolean hasChanged = collectTransitions(entered, stay, left);
			
			// One analytics event per transition: int1 is 0 for enter, 1 for stay and 2 for leave,
			// int2 is the auto-start flag, and double1 is the number of registered areas.
			for(int i = 0 ; i < entered.size() ; i++)
			{
				AnalyticsGenericEvent geofenceEvent = new AnalyticsGenericEvent("IS_GEO_FENCE");
				geofenceEvent.setString1(entered.get(i).getGUID());
				geofenceEvent.setInt1(0);
				geofenceEvent.setInt2(entered.get(i).isAutoStart() ? 1 : 0);
				geofenceEvent.setDouble1(this.areas.size());
				geofenceEvent.setPos1(location.getPosition());
				AnalyticsManager.getInstance().addGenericEvent(geofenceEvent);
			}
			
			for(int i = 0 ; i < stay.size() ; i++)
			{
				AnalyticsGenericEvent geofenceEvent = new AnalyticsGenericEvent("IS_GEO_FENCE");
				geofenceEvent.setString1(stay.get(i).getGUID());
				geofenceEvent.setInt1(1);
				geofenceEvent.setInt2(stay.get(i).isAutoStart() ? 1 : 0);
				geofenceEvent.setDouble1(this.areas.size());
				geofenceEvent.setPos1(location.getPosition());
				AnalyticsManager.getInstance().addGenericEvent(geofenceEvent);
			}
			
			for(int i = 0 ; i < left.size() ; i++)
			{
				AnalyticsGenericEvent geofenceEvent = new AnalyticsGenericEvent("IS_GEO_FENCE");
				geofenceEvent.setString1(left.get(i).getGUID());
				geofenceEvent.setInt1(2);
				geofenceEvent.setInt2(left.get(i).isAutoStart() ? 1 : 0);
				geofenceEvent.setDouble1(this.areas.size());
				geofenceEvent.setPos1(location.getPosition());
				AnalyticsManager.getInstance().addGenericEvent(geofenceEvent);
			}
			
			// The listener is called on a new thread only when at least one pending transition was
			// collected, and it receives the same three lists built here.
			if (this.listener != null && hasChanged)
			{
				Thread th = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						if (GeofenceProvider.this.listener != null)
						{
							GeofenceProvider.this.listener.onGeofenceUpdate(entered, stay, left);
						}
					};
				});
				
				th.start();
			}
		}
	}
	
	/**
	 * Advances a zone one step per location using SystemClock.elapsedRealtime, comparing elapsed
	 * time against the area's delays with a strict greater-than. Example with timeToEnter 3000:
	 * locations at 0, 1000 and 4000 ms move the zone from UNDEFINED to ENTERING at 0. At 1000 it
	 * stays ENTERING, because 1000 is not above 3000. At 4000 it becomes ENTERED with pending set.
	 * area is read only in the inside branch, where callers pass it non-null.
	 */
	private void updateZoneState(GeofenceZone zone, GeofenceArea area, boolean isInside)
	{
		final long now = SystemClock.elapsedRealtime();
		
		if (isInside)
		{
			switch (zone.getState())
			{
			case UNDEFINED:
				// first time inside
				zone.setState(ZoneState.ENTERING);
				zone.setEnteredTime(now);
				
				break;
				
			case ENTERED:
				// entered in previous scan and still inside
				zone.setState(ZoneState.STAY);
				
				/* no break */
				
			case STAY:
				// Reached from STAY and, by fall-through, from ENTERED on the first location after
				// entering, when enteredTime still holds the ENTERED time. A stay is reported each
				// time another timeToStay ms pass inside, and resetting enteredTime starts the
				// next period.
				if (area.isStayEnabled())
				{
					if (now - zone.getEnteredTime() > area.getTimeToStay())
					{
						// inside for at least stayTimeout milliseconds
						zone.setEnteredTime(now);
						zone.setPending(area.isStayEnabled());
					}
				}
				
				break;
				
			// Pending follows the enter flag, so with enter disabled the zone still reaches
			// ENTERED and STAY but no enter is reported.
			case ENTERING:
				if (now - zone.getEnteredTime() > area.getTimeToEnter())
				{
					// inside for at least enterTimeout milliseconds
					zone.setState(ZoneState.ENTERED);
					zone.setEnteredTime(now);
					zone.setPending(area.isEnterEnabled()); // enter the pending state
				}
				
				break;
				
			// Coming back inside during the leave delay resumes as STAY with no new enter report.
			case LEAVING:
				// back inside while leaving
				zone.setState(ZoneState.STAY);
				zone.setEnteredTime(now);
				
				break;
				
			case LEFT:
				// back inside after leaving
				zone.setState(ZoneState.ENTERING);
				zone.setEnteredTime(now);
				
				break;
			}
		}
		else
		{
			switch (zone.getState())
			{
			// Going outside before the enter delay passes cancels the entry; collectTransitions
			// then removes the zone without any report.
			case ENTERING:
				// not inside anymore (now outside)
				zone.setState(ZoneState.UNDEFINED);
								
				break;
			
			// Both inside states start the leave delay from now.
			case ENTERED:
				/* no break */
				
			case STAY:
				// now start to leave
				zone.setState(ZoneState.LEAVING);
				zone.setEnteredTime(now);
				
				break;
				
			// Pending follows the zone's leave flag; collectTransitions removes the LEFT zone in
			// the same pass and reports it only if pending.
			case LEAVING:
				if (now - zone.getEnteredTime() > zone.getLeaveTimeout())
				{
					// outside for at least leaveTimeout milliseconds
					zone.setState(ZoneState.LEFT);
					zone.setEnteredTime(now);
					zone.setPending(zone.isLeaveEnabled());
				}
				
				break;
				
			case LEFT:				
				zone.setState(ZoneState.UNDEFINED);
				
				break;
			}
		}
	}
	
	/**
	 * Puts the area of each pending ENTERED, STAY or LEFT zone into the matching list and clears
	 * its pending flag, so each transition is reported once. Finished zones are removed through
	 * the iterator. Returns true when at least one area was added to any list.
	 */
	private boolean collectTransitions(List<GeofenceArea> entered,
									   List<GeofenceArea> stay,
									   List<GeofenceArea> left)
	{
		boolean updated = false;
		
		for (Iterator<GeofenceZone> it = this.zones.iterator(); it.hasNext(); )
		{
			GeofenceZone zone = it.next();
			
			switch (zone.getState())
			{
			case ENTERED:
				if (zone.isPending())
				{
					entered.add(zone.getArea());
					zone.setPending(false); // no more pending
					updated = true;
				}
					
				break;
				
			case STAY:
				if (zone.isPending())
				{
					stay.add(zone.getArea());
					zone.setPending(false); // no more pending
					updated = true;
				}
					
				break;
				
			case LEFT:
				if (zone.isPending())
				{
					left.add(zone.getArea());
					zone.setPending(false); // no more pending
					updated = true;
				}
				
				// remove (left finished)
				it.remove();
	
				break;
				
			case UNDEFINED:
				// remove (failed to enter finished)
				it.remove();
				
				break;
			
			case ENTERING:
			case LEAVING:
				/* no break */
				
			default:
				// no changes (will be considered on the next iteration)
				break;
			}
		}
		
		return updated;
	}
	
	/**
	 * Picks settings in three levels. A configured geofence keyed by the zone's GUID gives its own
	 * flags and delays, with the zone's push product width if above 0 or else the map's width.
	 * Without such a geofence, the map's settings apply. When geofences or push settings are not
	 * loaded, fixed defaults of 3000 ms and width 2 apply to all events. The zone from
	 * InitProvider is read only in the first two cases.
	 */
	private GeofenceSettings settingsForZone(int zoneId)
	{
		final Zone zone = InitProvider.getInstance().getZone(zoneId);
		
		GeofenceSettings settings;
		
		if (this.storage.getGeofences() != null && this.settingsByMap != null)
		{
			final GeofenceArea defaults = this.storage.getGeofences().get(zone.getGuid());
			final GeofenceSettings parentSettings = settingsForMap(zone.getMapId());
			
			if (defaults != null)
			{
				// settings for individual zone
				 settings = new GeofenceSettings(defaults.isEnterEnabled(),
						  						 defaults.getTimeToEnter(),
						  						 defaults.isStayEnabled(),
						  						 defaults.getTimeToStay(),
						  						 defaults.isLeaveEnabled(),
						  						 defaults.getTimeToLeave(),
						  						 (zone.getPushProductWidth() > 0 ? zone.getPushProductWidth() : parentSettings.getWidth()));
			}
			else
			{
				// settings of the zone's map
				settings = parentSettings;
			}
		}
		else
		{
			// static settings for all zones
			settings = new GeofenceSettings(true, defaultTime, true, defaultTime, true, defaultTime, defaultWidth);
		}
		
		return settings;
	}
	
	// get settings for a map, defaults if none are configured
	private GeofenceSettings settingsForMap(int mapId)
	{
		// Each fallback builds a new GeofenceSettings, so callers never share a defaults object.
		if (this.settingsByMap != null)
		{
			GeofenceSettings settings = this.settingsByMap.get(mapId);
			if (settings != null)
			{
				return settings;
			}
			else
			{
				return  new GeofenceSettings(true, defaultTime, true, defaultTime, true, defaultTime, defaultWidth);
			}
		}
		else
		{
			return new GeofenceSettings(true, defaultTime, true, defaultTime, true, defaultTime, defaultWidth);
		}
	}
	
	@Override
	public ELocationModule getType()
	{
		return ELocationModule.GEOFENCING;
	}
	
	/**
	 * Always returns false; requests are not handled here.
	 */
	@Override
	public boolean addLbsModuleRequest(RequestHolder aLocRequest)
	{
		return false;
	}

	@Override
	public void setLbsResponse(ResponseHolder aLocResponse)
	{
		
	}

	/**
	 * Ignored entirely while no listener is set, so setListener has to be called after
	 * construction or clear. Before initialization, a location only triggers a background
	 * loadData, and only if none is running; the location itself is not processed. After
	 * initialization, the refresh task is cancelled, the location processed and a new task
	 * scheduled, so resetZones runs only after refreshInterval ms with no processed location. A
	 * null location processes nothing but can still arm the task when none is scheduled.
	 */
	@Override
	public void setLocation(InsLocation aLocation)
	{
		if (this.listener != null)
		{
			if (aLocation != null)
			{
				if (!this.initialized)
				{
					// The thread is built on every call but started only when no load is in
					// progress; loading is cleared whether or not the load succeeds, so the next
					// location retries.
					Thread th = new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							if (loadData())
							{
								GeofenceProvider.this.initialized = true;
							}
							GeofenceProvider.this.loading = false;
						}
					});
					
					if (!this.loading)
					{
						this.loading = true;
						th.start();
					}
				}
				else
				{
					// cancel the refresh task, it will be recreated after the location processing

					if (this.refreshTask != null)
					{
						this.refreshTask.cancel();
						this.refreshTask = null;
					}

					// update zone states and notify transitions
					processLocation(aLocation);
				}
			}

			// schedule the zone reset once initialized
			if (this.initialized && this.refreshTask == null)
			{
				// reschedule or start NEW refresh task
				this.refreshTask = new RefreshTask();
				// refreshInterval is set here, because initialized is true only after loadGeoConf
				// succeeded.
				this.timer.schedule(refreshTask, refreshInterval);
			}
		}
	}
	
	/**
	 * Resets to a fresh state, dropping the listener, tracked zones, areas, refresh task and
	 * renderer, then reloads the configuration synchronously. The renderer is dropped before
	 * loadData, so reloaded auto-start areas are not added to the old renderer; a later
	 * getRenderer builds a new one from the areas.
	 */
	@Override
	public void clear()
	{
		this.listener = null;
		this.initialized = false;
		
		this.zones = new ArrayList<GeofenceZone>();
		this.areas = new HashMap<String, GeofenceArea>();

		// cancel the refresh task
		if (this.refreshTask != null)
		{
			this.refreshTask.cancel();
			this.refreshTask = null;
		}

		this.renderer = null;
		
		this.initialized = loadData();
	}
	
	/**
	 * Creates the renderer on the first call and seeds it with the auto-start areas registered at
	 * that moment; later calls return the same renderer, which the add and remove methods keep in
	 * step. aResources is used only on that first call.
	 */
	public IRenderer getRenderer(Resources aResources)
	{
		Log.d("DEBUG", "Retrieving geofence renderer");
		
		if( this.renderer == null)
		{
			this.renderer = new GeofenceRenderer(aResources);
			for(String guid:this.areas.keySet())
			{
				if(areas.get(guid).isAutoStart())
				{
					GeofenceRTO rto = new GeofenceRTO(this.areas.get(guid));
					this.renderer.addRTO(rto);
				}
			}
		}
		
		return this.renderer;
	}
	
	// build geofences programmatically
	
	public GeofenceArea addGeofenceArea(int zoneId, String label, String message)
	{
		// The zone-based overloads take flags, delays and width from settingsForZone and pass a
		// null polygon.
		GeofenceSettings settings = settingsForZone(zoneId);
		return addGeofenceArea(zoneId,
							   null, // no external polygon
							   label, message,
							   settings.isEnterEnabled(),
							   settings.getTimeToEnter(),
							   settings.isStayEnabled(),
							   settings.getTimeToStay(),
							   settings.isLeaveEnabled(),
							   settings.getTimeToLeave(),
							   settings.getWidth());
	}
	
	public GeofenceArea addGeofenceArea(int zoneId, List<PointF> polygon, String label, String message)
	{
		GeofenceSettings settings = settingsForZone(zoneId);
		
		return addGeofenceArea(zoneId,
							   polygon,
							   label, message,
							   settings.isEnterEnabled(),
							   settings.getTimeToEnter(),
							   settings.isStayEnabled(),
							   settings.getTimeToStay(),
							   settings.isLeaveEnabled(),
							   settings.getTimeToLeave(),
							   settings.getWidth());
	}
	
	/**
	 * Uses eventTime as the enter, stay and leave delay alike, keeping only the enable flags and
	 * width from the settings.
	 */
	public GeofenceArea addGeofenceArea(int zoneId, List<PointF> polygon, String label, String message, long eventTime)
	{
		GeofenceSettings settings = settingsForZone(zoneId);
		return addGeofenceArea(zoneId,
							   polygon,
							   label, message,
							   settings.isEnterEnabled(),
							   eventTime,
							   settings.isStayEnabled(),
							   eventTime,
							   settings.isLeaveEnabled(),
							   eventTime,
							   settings.getWidth());
	}
	
	/**
	 * Registers the area under its GUID, replacing any area with the same GUID, and returns null
	 * without registering when GeofenceArea produced no polygon.
	 */
	public GeofenceArea addGeofenceArea(int zoneId, List<PointF> polygon, String label, String message,
										boolean enteredEnabled, long enteredTime,
										boolean stayedEnabled, long stayedTime,
										boolean leaveEnabled, long leaveTime,
										float width)
	{
		GeofenceArea newArea = new GeofenceArea(zoneId,
												polygon,
												null,
												label, message,
												enteredEnabled, enteredTime,
												stayedEnabled, stayedTime,
												leaveEnabled, leaveTime,
												width);
		if(newArea.getPolygon() == null)
		{
			return null;
		}
			
		this.areas.put(newArea.getGUID(), newArea);
		
		if(this.renderer != null)
		{
			GeofenceRTO rto = new GeofenceRTO(newArea);
			this.renderer.addRTO(rto);
		}
		
		return newArea;
	}
	
	public GeofenceArea addGeofenceArea(ZonePoi zonePoi, String label, String message)
	{
		GeofenceSettings settings = settingsForZone(zonePoi.getZoneId());
		return addGeofenceArea(zonePoi, 
							   null, // no external polygon (default computation on POI position) 
							   label, message,
							   settings.isEnterEnabled(),
							   settings.getTimeToEnter(),
							   settings.isStayEnabled(),
							   settings.getTimeToStay(),
							   settings.isLeaveEnabled(),
							   settings.getTimeToLeave(),
							   settings.getWidth());
	}
	
	public GeofenceArea addGeofenceArea(ZonePoi zonePoi, List<PointF> polygon, String label, String message)
	{
		GeofenceSettings settings = settingsForZone(zonePoi.getZoneId());
		
		return addGeofenceArea(zonePoi,
							   polygon,
							   label, message,
							   settings.isEnterEnabled(),
							   settings.getTimeToEnter(),
							   settings.isStayEnabled(),
							   settings.getTimeToStay(),
							   settings.isLeaveEnabled(),
							   settings.getTimeToLeave(),
							   settings.getWidth());
	}
	
	public GeofenceArea addGeofenceArea(ZonePoi zonePoi, List<PointF> polygon, String label, String message, long eventTime)
	{
		GeofenceSettings settings = settingsForZone(zonePoi.getZoneId());
		return addGeofenceArea(zonePoi,
							   polygon,
							   label, message,
							   settings.isEnterEnabled(),
							   eventTime,
							   settings.isStayEnabled(),
							   eventTime,
							   settings.isLeaveEnabled(),
							   eventTime,
							   settings.getWidth());
	}
	
	public GeofenceArea addGeofenceArea(ZonePoi zonePoi, List<PointF> polygon, String label, String message,
										boolean enteredEnabled, long enteredTime,
										boolean stayedEnabled, long stayedTime,
										boolean leaveEnabled, long leaveTime,
										float width)
	{
		// Same as the zone-id form, except that the area also carries the POI and takes its zone
		// id from it.
		GeofenceArea newArea = new GeofenceArea(zonePoi.getZoneId(),
												polygon,
												zonePoi,
												label, message,
												enteredEnabled, enteredTime,
												stayedEnabled, stayedTime,
												leaveEnabled, leaveTime,
												width);
		if(newArea.getPolygon() == null)
		{
			return null;
		}
			
		this.areas.put(newArea.getGUID(), newArea);
		
		if(this.renderer != null)
		{
			GeofenceRTO rto = new GeofenceRTO(newArea);
			this.renderer.addRTO(rto);
		}
		
		return newArea;
	}
	
	public GeofenceArea addGeofenceArea(String guid, Position center, String label, String message)
	{
		// The position-based overloads without a size use 4 times the map's width, which with the
		// defaults is 4 × 2 = 8.
		GeofenceSettings settings = settingsForMap(center.getMapID());
		return addGeofenceArea(guid, center, 4.0f * settings.getWidth(), label, message,
							   settings.isEnterEnabled(), settings.getTimeToEnter(),
							   settings.isStayEnabled(), settings.getTimeToStay(),
							   settings.isLeaveEnabled(), settings.getTimeToLeave());
	}
	
	public GeofenceArea addGeofenceArea(String guid, Position center, String label, String message, long eventTime)
	{
		GeofenceSettings settings = settingsForMap(center.getMapID());
		return addGeofenceArea(guid, center, 4.0f * settings.getWidth(), label, message,
							   settings.isEnterEnabled(), eventTime,
							   settings.isStayEnabled(), eventTime,
							   settings.isLeaveEnabled(), eventTime);
	}
	
	public GeofenceArea addGeofenceArea(String guid, Position center, String label, String message,
										boolean enteredEnabled, long enteredTime,
										boolean stayedEnabled, long stayedTime,
										boolean leaveEnabled, long leaveTime)
	{
		return addGeofenceArea(guid, center, 4.0f * settingsForMap(center.getMapID()).getWidth(), label, message,
							   enteredEnabled, enteredTime,
							   stayedEnabled, stayedTime,
							   leaveEnabled, leaveTime);
	}
	
	public GeofenceArea addGeofenceArea(String guid, Position center, float size, String label, String message)
	{
		GeofenceSettings settings = settingsForMap(center.getMapID());
		return addGeofenceArea(guid, center, size, label, message,
							   settings.isEnterEnabled(), settings.getTimeToEnter(),
							   settings.isStayEnabled(), settings.getTimeToStay(),
							   settings.isLeaveEnabled(), settings.getTimeToLeave());
	}
	
	public GeofenceArea addGeofenceArea(String guid, Position center, float size, String label, String message, long eventTime)
	{
		GeofenceSettings settings = settingsForMap(center.getMapID());
		return addGeofenceArea(guid, center, size, label, message,
							   settings.isEnterEnabled(), eventTime,
							   settings.isStayEnabled(), eventTime,
							   settings.isLeaveEnabled(), eventTime);
	}
	
	public GeofenceArea addGeofenceArea(String guid, Position center, float size, String label, String message,
										boolean enteredEnabled, long enteredTime,
										boolean stayedEnabled, long stayedTime,
										boolean leaveEnabled, long leaveTime)
	{
		// A null or empty GUID returns null before any area is built.
		if (guid == null || guid.isEmpty())
		{
			Log.d(TAG, "GUID must be set explicitly");
			return null;
		}
		
		GeofenceArea newArea = new GeofenceArea(guid, center, size, label, message,
												enteredEnabled, enteredTime,
												stayedEnabled, stayedTime,
												leaveEnabled, leaveTime);
		if(newArea.getPolygon() == null)
		{
			return null;
		}
			
		this.areas.put(newArea.getGUID(), newArea);
		
		if(this.renderer != null)
		{
			GeofenceRTO rto = new GeofenceRTO(newArea);
			this.renderer.addRTO(rto);
		}
		
		return newArea;
	}
	
	/**
	 * Removing an area leaves its tracked zone in place. On the next location the zone finds no
	 * matching inside area and goes through LEAVING, so a leave can still be reported.
	 */
	public void removeGeofenceArea(String guid)
	{
		if (guid != null && this.areas.containsKey(guid))
		{
			this.areas.remove(guid);
			
			if(this.renderer != null)
			{
				this.renderer.removeRTOByGuid(guid);
			}
		}
	}
	
	public void removeGeofenceArea(int zoneId)
	{
		// Matches an area whose GUID is the decimal zone id, e.g. zone 12 gives "12".
		removeGeofenceArea(Integer.toString(zoneId));
	}
	
	public void removeGeofenceArea(ZonePoi zonePoi)
	{
		if (zonePoi != null)
		{
			removeGeofenceArea(poiGuid(zonePoi));
		}
	}
	
	public void removeGeofenceArea(GeofenceArea area)
	{
		if (area != null)
		{
			removeGeofenceArea(area.getGUID());
		}
	}
	
	public boolean hasGeofenceArea(String guid)
	{
		if (guid != null && this.areas.containsKey(guid))
		{
			return true;
		}
		
		return false;
	}
	
	public boolean hasGeofenceArea(int zoneId)
	{
		return hasGeofenceArea(Integer.toString(zoneId));
	}
	
	public boolean hasGeofenceArea(ZonePoi zonePoi)
	{
		return zonePoi != null && hasGeofenceArea(poiGuid(zonePoi));
	}
	
	static String poiGuid(ZonePoi zonePoi)
	{
		// Joins the zone id, an underscore, and then the external POI id when non-empty or else
		// the POI id; e.g. zone 12 with no external id and POI id 5 gives "12_5".
		return zonePoi.getZoneId() + "_" + ((zonePoi.getExternalPoiId() != null && !zonePoi.getExternalPoiId().isEmpty()) ? zonePoi.getExternalPoiId() : zonePoi.getPoiId());
	}
}
