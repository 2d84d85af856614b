package com.ralnono.lbs.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import com.ralnono.lbs.analytics.AnalyticsManager;
import com.ralnono.lbs.analytics.entities.AnalyticsGenericEvent;
import com.ralnono.lbs.common.init.InitProvider;
import com.ralnono.lbs.common.utils.Log;
import com.ralnono.lbs.common.utils.geometry.PointD;
import com.ralnono.lbs.common.utils.geometry.Position;
import com.ralnono.lbs.location.InsLocation;
import com.ralnono.lbs.location.LocationProvider;
import com.ralnono.lbs.map.database.MapDBHelper;
import com.ralnono.lbs.map.entities.Map;
import com.ralnono.lbs.map.entities.Zone;
import com.ralnono.lbs.map.entities.ZonePoi;
import com.ralnono.lbs.map.render.ERenderMode;
import com.ralnono.lbs.map.render.EZoneAction;
import com.ralnono.lbs.map.render.GenericRenderer;
import com.ralnono.lbs.map.render.IRTO;
import com.ralnono.lbs.map.render.IRTOListener;
import com.ralnono.lbs.map.render.IRenderer;
import com.ralnono.lbs.map.render.MapRenderer;
import com.ralnono.lbs.map.render.RendererPriorityComparator;
import com.ralnono.lbs.map.render.ZoneRenderer;
import com.ralnono.lbs.map.zoom.TileManager;
import com.ralnono.lbs.map.zoom.TileRto;
import com.ralnono.lbs.map.tile.loader.FileTileLoader;
import com.ralnono.lbs.map.tile.loader.UrlTileLoader;
import com.ralnono.lbs.map.utils.MapGeometry;
import com.threed.jpct.SimpleVector;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * GLSurfaceView used to display a map with some jPCT {@link Object3D}
 * 
 */
public class MapView extends GLSurfaceView {

	private static final String TAG = MapView.class.getSimpleName();
	/** Change the current map */
	MapController mapDataManager;

	/**
	 * Lock used to prevent a new map to be displayed before the current one is removed,
	 * and to prevent new location objects to be rendered before the current ones are removed
	 */
	Semaphore rendererLock = new Semaphore(1);
	/** Lock used for map events */
	Semaphore listenerLock = new Semaphore(1);

	/** Manager for the map tiles (loading and cache) */
	TileManager renderEngine;
	/** Draw the map bitmap on the screen */
	MapRenderer mapRenderer;
	/** Draw the location object on the screen */
	ZoneRenderer locationRenderer;
	/** Used to set the priority of the renderers */
	int nextPriority = 0;
	/** List of the renderers classes added on the map to display their locations object */
	List<IRenderer> renderers = new LinkedList<IRenderer>();
	RendererPriorityComparator priorityComparator = new RendererPriorityComparator();

	/** See {@link MapTouchListener} */
	MapTouchListener touchHandler;

	/** Background color to display around the map */
	Integer backgroundColor = MapConstants.DEFAULT_MAP_BACKGROUND_COLOR;
	/** Listener for the map events */
	WeakReference<IMapListener> listenerRef;

	/** TRUE if the map has changed and the location renderers need to be updated */
	boolean mapChanged = true;
	/** TRUE if the view is displaying a 3D map */
	boolean map3D = false;
	/** TRUE if the map has been initialized */
	boolean mapReady = false;
	/** TRUE if the OpenGL surface has been initialized */
	boolean surfaceReady = false;
	
	/** TRUE if the map is being rendered */
	protected boolean mIsRendering;
	
	/** 
	 * Display the current map on the background : create a {@link MapRenderer} and a {@link ZoneRenderer}.
	 * Creates also a {@link MapController}
	 * @param context
	 * @param set
	 */
	protected MapView(Context context, AttributeSet set) {
		super(context, set);

		// Initialize
		init(context);
	}

	/** Display the current map on the background : create a {@link MapRenderer} and a {@link ZoneRenderer}.
	 * Creates also a {@link MapController}
	 * @param context
	 */
	protected MapView(Context context) {
		super(context);

		// Initialize
		init(context);
	}

	/* *************************
	 * Initialization			*
	 ***************************/

	/**
	 * Creates a {@link MapTouchListener} to manage the pans and zooms
	 * Creates a {@link MapController} to manage the map display (define current map)
	 * Initialize a {@link TileManager} to render the map bitmap
	 * Creates a {@link MapRenderer} and a {@link ZoneRenderer} to display the map bitmap and the locations objects
	 */
	protected void init(Context context) {

		// Listener of touch events
		touchHandler = new MapTouchListener();
		touchHandler.init(context, this);
		setOnTouchListener(touchHandler);

		// Is the parent activity listening the map events ?
		try {
			listenerRef = new WeakReference<IMapListener>((IMapListener) context);
		} catch (ClassCastException e) {
			Log.d(TAG, "The current context does not implement the IMapListener interface");
		}

		mapDataManager = new MapController(this);

		// Creates a render engine for displaying the map bitmap
		renderEngine = new TileManager(new FileTileLoader(new UrlTileLoader()));
		// A renderer is the abstract main class to display some objects
		// Creates one to display the map bitmap
		mapRenderer = new MapRenderer(renderEngine, this);
		// Creates one to display the location objects
		locationRenderer = new ZoneRenderer(this, this.getResources(), mapRenderer);

	}
	
	private void addMapRenderer() {
		mapRenderer.setPriority(nextPriority++);
		addRenderer(mapRenderer);
	}
	
	private void addLocationRenderer() {
		locationRenderer.setPriority(nextPriority++);
		addRenderer(locationRenderer);
	}

	/**
	 * Clear all the renderers and calls {@link MapController} reload. 
	 */
	public void restart() {
		clear();
		mapDataManager.reload();
	}

	/* *************************
	 * IMapViewActions			*
	 ***************************/

	/**
	 * "Un-pause" the rendering process. Begins or resume it.
	 */
	public void onResume() {
		if (map3D) // only the 3D view has a GL renderer thread
			super.onResume();
		startRendering();
	}

	/**
	 * Pause the rendering process.
	 */
	public void onPause() {
		stopRendering();
		if (map3D)
			super.onPause();
	}

	/* *************************
	 * OpenGLSurfaceView		*
	 ***************************/

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		clear();
		MapGeometry.instance = null;
		mapDataManager = null;
		renderEngine = null;
		mapRenderer = null;
		super.onDetachedFromWindow();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	
	public void surfaceCreated(SurfaceHolder holder) {
		super.surfaceCreated(holder);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		super.surfaceChanged(holder, format, w, h);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);
		
		surfaceReady = false;
	}

	/**
	 * Stops the renderer and reset the map engines, the renderers, the listeners
	 */
	protected void clear() {
		stopRendering();
				
		mapReady = false;

		nextPriority = 0;

		if (renderEngine != null) {
			renderEngine.clearCache();
		}
		clearRenderers();
		clearRendererList();

		touchHandler.clearRenderers();
		mapDataManager.reset();
		touchHandler.onResume();
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
	}

	void onSurfaceResized(int width, int height) {

		// Initialize the geometry of the current display
		MapGeometry.setScreenSize(width, height);

		surfaceReady = true;
		
		// Load default map
		if (!mapDataManager.ready) {
			mapDataManager.initialize();
		} else {
			startRendering();
		}
	}

	/**
	 * Set a listener for map events
	 * @param aListener
	 */
	public void setListener(IMapListener aListener) {
		boolean lockAcquired = false;
		try {
			listenerLock.acquire();
			lockAcquired = true;

			listenerRef = new WeakReference<IMapListener>(aListener);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			if (lockAcquired)
				listenerLock.release();
		}
	}

	/**
	 * Remove the listener attached to the map
	 */
	public void removeListener() {
		boolean lockAcquired = false;
		try {
			listenerLock.acquire();
			lockAcquired = true;

			listenerRef = new WeakReference<IMapListener>(null);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			if (lockAcquired)
				listenerLock.release();
		}
	}

	/* *************************
	 * IRendererAction			*
	 ***************************/

	private IRenderer createRenderer(Class<? extends IRTO> aObjectType, int aPriority, IRTOListener aRTOListener) {

		IRenderer lRenderer = null;
		// Creates a abstract one only
		lRenderer = new GenericRenderer(aObjectType);
		lRenderer.setPriority(aPriority);
		if (aRTOListener != null) {
			lRenderer.setRTOListener(aRTOListener);
		}
		if (addRenderer(lRenderer)) {
			return lRenderer;
		} else {
			return null;
		}
	}


	public IRenderer rendererExist(Class<? extends IRTO> aObjectType) {
		IRenderer lReturn = null;
		for (IRenderer lCurrentRenderer : renderers) {
			if (lCurrentRenderer.getRTOClass() == aObjectType) {
				lReturn = lCurrentRenderer;
				break;
			}
		}
		return lReturn;
	}

	/**
	 * Activate the reception of the map events (slide actions if activate in the map) 
	 */
	protected void activateMapOptions() {
		backgroundColor = mapDataManager.getMap2().getBackgroundColor();
		setSlideActive(mapDataManager.getMap2().isSlideActive());
		setSlideEnabled(mapDataManager.getMap2().isSlideActive());
	}

	private void setSlideEnabled(boolean activate) {
		mapRenderer.setZoomMinLayerEnabled(activate);
	}

	private void setSlideActive(boolean activate) {
		mapRenderer.setGestureEnabled(activate);
	}

	/**
	 * Refresh the location objects displayed when a new location is set
	 * @param x current x
	 * @param y current y
	 */
	void updateLocationAt(int x, int y) {
		if (!map3D) {
			// Check if the Map Renderer displays a zone at (x,y)
			TileRto lZoneOnCurrentLocation = mapRenderer.getObjectAt(x, y);
			// Set this object as visible to the {@link MapZoneRenderer} (this object can pick the objects at this zone)
			locationRenderer.setVisibleZones(lZoneOnCurrentLocation != null ? lZoneOnCurrentLocation.getZones() : null);
		}
	}

	/**
	 * Zoom on the map when a pinch event appears
	 * @param initialDist
	 * @param pinchDist
	 * @param aCenter
	 */
	public void onZoom(int initialDist, int pinchDist, PointF aCenter) {
		// Zoom or Unzoom ? Ratio = new distance / old distance
		double lFactor = (double) pinchDist / initialDist;
		float lLevelVariation = (float) (Math.log(lFactor) / Math.log(2));
		if (lLevelVariation != 0) {
			mapDataManager.zoomAroundPoint(lFactor, lLevelVariation, aCenter);
		}
	}

	/**
	 * Get the {@link MapRenderer} which displays the map bitmap
	 * @return {@link MapRenderer}
	 */
	MapRenderer getMapRenderer() {
		return mapRenderer;
	}


	public void runOnUiThread(final Runnable runnable) {
		try {
			((Activity) getContext()).runOnUiThread(runnable);
		} catch (ClassCastException e) {
			// Context is not an activity
			return;
		}
	}

	/**
	 * @return the {@link MapController} of this view
	 */
	public MapController getMapDataManager() {
		return mapDataManager;
	}

	/**
	 * @return TRUE if the view is displaying a 3D map
	 */
	public boolean isMap3D() {
		return map3D;
	}

	/**
	 * @return TRUE if the map has been initialized ({@link MapController})
	 */
	public boolean isMapViewReady() { 
		return mapReady; 
	}

	/**
	 * Activates rendering for all the cached tiles data and for all the renderers
	 */
	public void startRendering() {
		if(!mIsRendering) {
			// has Tile Manager initialized its data?
			if (!renderEngine.isReady()) {
				// activate it
				renderEngine.activate();
			}

			mIsRendering = true;	
		}
	}

	/**
	 * Stops rendering for all the cached tiles data and for all the renderers
	 */
	public void stopRendering() {
		if(mIsRendering) {
			mIsRendering = false;
		}
	}
	
	
	/**
	 * Check if we render the map
	 * @return true if we render the map
	 */
	public boolean isRendering() {
		return mIsRendering;
	}


	/**
	 * Retrieve the renderer for the given class
	 * @param aObjectType class
	 * @return the {@link IRenderer} for this RTO
	 */
	public IRenderer getRenderer(Class<? extends IRTO> aObjectType) {
		IRenderer lReturn = null;
		if (aObjectType != null) {
			boolean lockAcquired = false;
			try {
				rendererLock.acquire();
				lockAcquired = true;
				lReturn = rendererExist(aObjectType);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				if (lockAcquired)
					rendererLock.release();
			}
		}
		return lReturn;
	}

	/**
	 * Check if the given abstract renderer is refer to an existing renderer
	 * @param aRenderer the renderer we are looking for
	 * @return TRUE if the renderer has been found for the same class
	 */
	public boolean hasRenderer(IRenderer aRenderer) {
		if (aRenderer == null) {
			return false;
		}
		boolean lReturn = false;
		boolean lockAcquired = false;
		try {
			rendererLock.acquire();
			lockAcquired = true;
			IRenderer lRenderer = rendererExist(aRenderer.getRTOClass());
			lReturn = (lRenderer != null);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			if (lockAcquired)
				rendererLock.release();
		}
		return lReturn;
	}

	/**
	 * Add a renderer
	 * @return TRUE if the renderer has been added
	 */
	public boolean addRenderer(IRenderer aRenderer) {
		if (aRenderer == null) {
			return false;
		}
		Log.d(TAG, "Adding Renderer for class : " + aRenderer.getRTOClass());

		boolean lReturn = true;
		boolean lockAcquired = false;
		try {
			rendererLock.acquire();
			lockAcquired = true;
			IRenderer lRenderer = rendererExist(aRenderer.getRTOClass());
			lReturn = (lRenderer == null);
			if (lReturn) {
				aRenderer.setRenderMode((map3D?ERenderMode.RENDER_MODE_3D:ERenderMode.RENDER_MODE_2D));
				renderers.add(aRenderer);
				Collections.sort(renderers, priorityComparator);

				touchHandler.addRenderer(aRenderer);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			if (lockAcquired)
				rendererLock.release();
		}
		return lReturn;
	}

	/**
	 * Clear all the renderers
	 */
	private void clearRendererList() {
		boolean lockAcquired = false;
		try {
			rendererLock.acquire();
			lockAcquired = true;
			renderers.clear();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			if (lockAcquired)
				rendererLock.release();
		}
	}

	/**
	 * Remove a renderer
	 * @param aRenderer the renderer to remove
	 */
	public void removeRenderer(IRenderer aRenderer) {
		if (aRenderer != null) {
			removeRenderer(aRenderer.getRTOClass());
		}
	}

	/**
	 * Remove a renderer matching a given class and set it as not displayed
	 * @param aRTOClass the renderer class to remove
	 */
	public void removeRenderer(Class<? extends IRTO> aRTOClass) {
		boolean lockAcquired = false;
		try {
			rendererLock.acquire();
			lockAcquired = true;
			IRenderer lRenderer = rendererExist(aRTOClass);
			if (lRenderer != null) {
				lRenderer.setDisplayEnabled(false);
				renderers.remove(lRenderer);

				touchHandler.removeRenderer(lRenderer);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			if (lockAcquired)
				rendererLock.release();
		}
	}

	/**
	 * Clear the renderer of a given class. {@link IRenderer#clear()}
	 * @param aRTOClass the renderer class to clear
	 */
	public void clearRenderer(Class<? extends IRTO> aRTOClass) {
		boolean lockAcquired = false;
		try {
			rendererLock.acquire();
			lockAcquired = true;
			IRenderer lRenderer = rendererExist(aRTOClass);
			if (lRenderer != null) {
				lRenderer.clear();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			if (lockAcquired)
				rendererLock.release();
		}
	}

	/**
	 * Clear all the renderers of the map, {@link IRenderer#clear()}
	 */
	public void clearRenderers() {
		boolean lockAcquired = false;
		try {
			rendererLock.acquire();
			lockAcquired = true;
			for (IRenderer lRenderer : renderers) {
				lRenderer.clear();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			if (lockAcquired)
				rendererLock.release();
		}
	}

	/**
	 * Disable the touch on a renderer with a given class
	 * @param aRTOClass the renderer's class
	 * @param aEnabled disable the touch if false, enable if true
	 */
	public void setTouchEnabled(Class<? extends IRTO> aRTOClass, boolean aEnabled) {
		boolean lockAcquired = false;
		try {
			rendererLock.acquire();
			lockAcquired = true;
			if (aRTOClass == null) {
				for (IRenderer lRenderer : renderers) {
					lRenderer.setTouchEnabled(aEnabled);
				}
			} else {
				IRenderer lRenderer = rendererExist(aRTOClass);
				if (lRenderer != null) {
					lRenderer.setTouchEnabled(aEnabled);
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			if (lockAcquired)
				rendererLock.release();
		}
	}

	/**
	 * Hide the objects of the renderer with the given class
	 * @param aRTOClass the renderer's class
	 * @param aEnabled hide the renderer if false, display if true
	 */
	public void setDisplayEnabled(Class<? extends IRTO> aRTOClass, boolean aEnabled) {
		boolean lockAcquired = false;
		try {
			rendererLock.acquire();
			lockAcquired = true;
			if (aRTOClass == null) {
				for (IRenderer lRenderer : renderers) {
					lRenderer.setDisplayEnabled(aEnabled);
				}
			} else {
				IRenderer lRenderer = rendererExist(aRTOClass);
				if (lRenderer != null) {
					lRenderer.setDisplayEnabled(aEnabled);
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			if (lockAcquired)
				rendererLock.release();
		}
	}

	/**
	 * Set a listener for the renderer with the given class
	 * @param aListener
	 * @param aRTOClass
	 * @return TRUE if a listener has been set or if a renderer has been created
	 */
	public boolean setRTOListener(IRTOListener aListener, Class<? extends IRTO> aRTOClass) {
		boolean lFound = false;
		boolean lReturn = false;
		// Try to change the listener value
		boolean lockAcquired = false;
		try {
			rendererLock.acquire();
			lockAcquired = true;
			IRenderer lRenderer = rendererExist(aRTOClass);
			if (lRenderer != null) {
				lFound = true;
				lRenderer.setRTOListener(aListener);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			if (lockAcquired)
				rendererLock.release();
		}
		if (!lFound) {
			// Create it
			lReturn = createRenderer(aRTOClass, nextPriority++, aListener) != null;
		}
		return lFound || lReturn;
	}

	/**
	 * Set the priority of a renderer
	 * @param aRTOClass class of the renderer we want to change the priority
	 * @param aPriority new priority
	 * @return TRUE if the priority has been changed or if a renderer has been created
	 */
	public boolean setPriority(Class<? extends IRTO> aRTOClass, int aPriority) {
		boolean lFound = false;
		boolean lReturn = false;
		// Try to change the priority value
		boolean lockAcquired = false;
		try {
			rendererLock.acquire();
			lockAcquired = true;
			IRenderer lRenderer = rendererExist(aRTOClass);
			if (lRenderer != null) {
				lFound = true;
				lRenderer.setPriority(aPriority);
				Collections.sort(renderers, priorityComparator);

				touchHandler.sortRenderers();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			if (lockAcquired)
				rendererLock.release();
		}
		if (!lFound) {
			// Create it
			lReturn = createRenderer(aRTOClass, aPriority, null) != null;
		}
		return lFound || lReturn;
	}

	/**
	 * Add a location object and create a renderer if necessary
	 * @param aRTO object to display on the map
	 * @return TRUE if the object can be rendered, FALSE if the detail object to render is null
	 */
	public boolean addRTO(IRTO aRTO) {
		if (!mapReady)
			return false;
		return addRTOInZone(-1, aRTO);
	}

	public void removeRTO(IRTO aRTO) {
		if (!mapReady)
			return;
		removeRTOFromZone(-1, aRTO);
	}

	/**
	 * Add a location detail object and create a renderer if necessary
	 * @param aRTO object to display on the map
	 * @param aZoneID zone where the detail object will be added
	 * @return TRUE if the object can be rendered, FALSE if the object to render or the zone ID are null
	 */

	public boolean addRTOInZone(int aZoneID, IRTO aRTO) {
		if (!mapReady)
			return false;
		boolean lReturn = false;
		if (aRTO != null) {
		
			aRTO.setRenderMode((map3D?ERenderMode.RENDER_MODE_3D:ERenderMode.RENDER_MODE_2D));

			aRTO.setResources(getResources());
			IRenderer lRenderer = null;

			boolean lockAcquired = false;
			try {
				rendererLock.acquire();
				lockAcquired = true;
				lRenderer = rendererExist(aRTO.getClass());
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				if (lockAcquired)
					rendererLock.release();

			}

			if (lRenderer == null) {
				lRenderer = createRenderer(aRTO.getClass(), nextPriority++, null);
				if (lRenderer == null) // another thread added it meanwhile
					lRenderer = getRenderer(aRTO.getClass());
			}
			if (aZoneID != -1) {
				lReturn = lRenderer.addRTOInZone(aZoneID, aRTO);
			} else {
				lReturn = lRenderer.addRTO(aRTO);
			}
		}
		return lReturn;
	}
	
	/**
	 * Add a location detail object in a zone with the given offset
	 * @param aZoneID zone where the detail object will be added
	 * @param aRTO object to display on the map
	 * @param aOffset offset of the object in the zone
	 * @return TRUE if the object can be rendered, FALSE if the object to render or the zone ID are null
	 */

	public boolean addRTOInZone(int aZoneID, IRTO aRTO, SimpleVector aOffset) {
		if (!mapReady){
			return false;
		}

		boolean lReturn = false;
		if (aRTO != null) {
		
			aRTO.setRenderMode((map3D?ERenderMode.RENDER_MODE_3D:ERenderMode.RENDER_MODE_2D));

			aRTO.setResources(getResources());
			IRenderer lRenderer = null;

			boolean lockAcquired = false;
			try {
				rendererLock.acquire();
				lockAcquired = true;
				lRenderer = rendererExist(aRTO.getClass());
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				if (lockAcquired)
					rendererLock.release();

			}

			if (lRenderer == null) {
				lRenderer = createRenderer(aRTO.getClass(), nextPriority++, null);
				if (lRenderer == null) // another thread added it meanwhile
					lRenderer = getRenderer(aRTO.getClass());
			}
			if (aZoneID != -1) {
				aRTO.setZoneOffset(aOffset);
				lReturn = lRenderer.addRTOInZone(aZoneID, aRTO);
			} else {
				lReturn = lRenderer.addRTO(aRTO);
			}
		}
		return lReturn;
	}
	
	/**
	 * Add a location detail object in the zone of the given {@link ZonePoi} and send an analytics event
	 * @param aRTO object to display on the map
	 * @param aZonePoi zone POI where the detail object will be added
	 * @return TRUE if the object can be rendered, FALSE if the object to render or the zone POI are null
	 */
	public boolean addRTOInZone(final IRTO aRTO, final ZonePoi aZonePoi) {
		if (!mapReady)
			return false;
		boolean lReturn = false;
		if (aRTO != null && aZonePoi != null) {
		
			aRTO.setRenderMode((map3D?ERenderMode.RENDER_MODE_3D:ERenderMode.RENDER_MODE_2D));

			aRTO.setResources(getResources());
			IRenderer lRenderer = null;

			boolean lockAcquired = false;
			try {
				rendererLock.acquire();
				lockAcquired = true;
				lRenderer = rendererExist(aRTO.getClass());
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				if (lockAcquired)
					rendererLock.release();
			}

			if (lRenderer == null) {
				lRenderer = createRenderer(aRTO.getClass(), nextPriority++, null);
				if (lRenderer == null) // another thread added it meanwhile
					lRenderer = getRenderer(aRTO.getClass());
			}
			
			if (aZonePoi.getZoneId() != -1) {
				aRTO.setZonePoi(aZonePoi);
				aRTO.setZoneOffset(aZonePoi.getOffset());
				lReturn = lRenderer.addRTOInZone(aZonePoi.getZoneId(), aRTO);
			} else {
				lReturn = lRenderer.addRTO(aRTO);
			}
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Send the event
					AnalyticsGenericEvent lEvent = new AnalyticsGenericEvent("IS_SHOW_ONMAP");
					lEvent.setString1(aZonePoi.getExternalPoiId());
					AnalyticsManager.getInstance().addGenericEvent(lEvent);
				}
			}).start();
		}
		return lReturn;
	}

	/**
	 * Remove a detail object from a zone
	 * @param aZoneID zone of the detail object
	 * @param aRTO detail to remove
	 */
	public void removeRTOFromZone(int aZoneID, IRTO aRTO) {
		if (!mapReady)
			return;
		if (aRTO != null) {
			boolean lockAcquired = false;
			try {
				rendererLock.acquire();
				lockAcquired = true;
				for (IRenderer lRenderer : renderers) {
					if (lRenderer.getRTOClass() == aRTO.getClass()) {
						if (aZoneID != -1) {
							lRenderer.removeRTOFromZone(aZoneID, aRTO);
						} else {
							lRenderer.removeRTO(aRTO);
						}
						break;
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				if (lockAcquired)
					rendererLock.release();
			}
		}
	}

	public void clearZone(int aZoneID) {
		boolean lockAcquired = false;
		try {
			rendererLock.acquire();
			lockAcquired = true;
			for (IRenderer lRenderer : renderers) {
				lRenderer.clearZone(aZoneID);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			if (lockAcquired)
				rendererLock.release();
		}
	}
	
	public List<IRTO> getRTOs(int aZoneID) {
		List<IRTO> allRTOs = new ArrayList<IRTO>();
		for (IRenderer currentRenderer : renderers) {
			List<IRTO> rtosInZone = currentRenderer.getRTOs(aZoneID);
			if (rtosInZone != null) {
				allRTOs.addAll(rtosInZone);
			}
		}
		return allRTOs;
	}

	/* *************************
	 * IMapViewAction			*
	 ***************************/

	/**
	 * Get current map's zoom level
	 * @return the current zoom in levels
	 */
	public float getZoomLevel() {
		return (mapDataManager.getZoomController().getZoom());
	}

	/**
	 * Zoom to a given zoom level
	 * @param aZoomLevel the zoom level to reach
	 * @param aAnimated TRUE to animate the zoom
	 */
	public void zoom(float aZoomLevel, boolean aAnimated) {
		if (!mapReady)
			return;
		mapDataManager.setZoom(aZoomLevel, aAnimated, AnimationConstant.DEFAULT_ANIMATION_DURATION);
	}

	/**
	 * Zoom to a given zoom level
	 * @param aZoomLevel the zoom level to reach
	 * @param aAnimated TRUE to animate the zoom
	 * @param aDuration duration of the animation
	 */
	public void zoom(float aZoomLevel, boolean aAnimated, int aDuration) {
		if (!mapReady)
			return;
		if (aDuration < 0) {
			aDuration = 0;
		}
		mapDataManager.setZoom(aZoomLevel, aAnimated, aDuration);
	}

	/**
	 * Optimizes the zoom level for displaying the entire world within the view, centered on the given rectangle.
	 * 
	 * @param aRect rectangle to display
	 * @param aAnimated animate the zoom
	 */
	public void zoomToSpan(RectF aRect, boolean aAnimated) {
		if (!mapReady)
			return;
		mapDataManager.zoomToRect(aRect, aAnimated, AnimationConstant.DEFAULT_ANIMATION_DURATION);
	}

	/**
	 * Optimizes the zoom level for displaying the entire world within the view, centered on the given rectangle.
	 * 
	 * @param aRect rectangle to display
	 * @param aAnimated animate the zoom
	 * @param aDuration animation duration
	 */
	public void zoomToSpan(RectF aRect, boolean aAnimated, int aDuration) {
		if (!mapReady)
			return;
		if (aDuration < 0) {
			aDuration = 0;
		}
		mapDataManager.zoomToRect(aRect, aAnimated, aDuration);
	}

	/**
	 * Increase the current zoom level.
	 * 
	 * @param aAnimated animate the zoom
	 */
	public void zoomIn(boolean aAnimated) {
		if (!mapReady)
			return;
		mapDataManager.zoomIn(aAnimated, AnimationConstant.DEFAULT_ANIMATION_DURATION);
	}

	/**
	 * Decrease the current zoom level.
	 * 
	 * @param aAnimated animate the zoom
	 */
	public void zoomOut(boolean aAnimated) {
		if (!mapReady)
			return;
		mapDataManager.zoomOut(aAnimated, AnimationConstant.DEFAULT_ANIMATION_DURATION);
	}

	/**
	 * Center the map on a given zone.
	 * 
	 * @param aZoneID the zone to center on
	 * @param aAnimated animate the pan
	 */
	public void centerMap(int aZoneID, boolean aAnimated) {
		if (!mapReady)
			return;
		Zone lZone = InitProvider.getInstance().getZone(aZoneID);
		if (lZone != null && lZone.getCenter() != null) {
			centerMap(lZone.getCenter(), aAnimated);
		}
	}

	/**
	 * Center the map on a given zone.
	 * 
	 * @param aZoneID the zone to center on
	 * @param aAnimated animate the pan
	 * @param aDuration animation duration
	 */
	public void centerMap(int aZoneID, boolean aAnimated, int aDuration) {
		if (!mapReady)
			return;
		Zone lZone = InitProvider.getInstance().getZone(aZoneID);
		if (lZone != null && lZone.getCenter() != null) {
			centerMap(lZone.getCenter(), aAnimated, aDuration);
		}
	}


	/**
	 * Center the map on a given position.
	 * 
	 * @param aPos the position
	 * @param aAnimated animate the pan
	 */
	public void centerMap(Position aPos, boolean aAnimated) {
		if (!mapReady)
			return;
		if (aPos != null) {
			mapChanged = (mapDataManager.getMapId() != aPos.getMapID());
			
			float oldMapScale;
			if (mapDataManager.getMapId() != aPos.getMapID()) {
				mapChanged = true;
				Map myMap = MapDBHelper.getMap(aPos.getMapID());
				if (myMap!=null)
					oldMapScale = myMap.getScale();
				else 
					oldMapScale = -1f; // default
			} else {
				oldMapScale = mapDataManager.getScale();
			}
			PointD aCenter = MapGeometry.positionToPixels(aPos.getX(), aPos.getY(), oldMapScale);
			mapDataManager.changeMap(aPos.getMapID(), aCenter, aAnimated, AnimationConstant.DEFAULT_ANIMATION_DURATION);
		}
	}

	/**
	 * Center the map on a given position.
	 * 
	 * @param aPos the position
	 * @param aAnimated animate the pan
	 * @param aDuration animation duration
	 */
	public void centerMap(Position aPos, boolean aAnimated, int aDuration) {
		if (!mapReady)
			return;
		if (aPos != null) {
			mapChanged = (mapDataManager.getMapId() != aPos.getMapID());
			
			Map lMap = InitProvider.getInstance().getMap(aPos.getMapID());
			float oldMapScale = lMap != null ? lMap.getScale() : mapDataManager.getScale();
			PointD aCenter = MapGeometry.positionToPixels(aPos.getX(), aPos.getY(), oldMapScale);
			mapDataManager.changeMap(aPos.getMapID(), aCenter, aAnimated, aDuration);
		}
	}
	
	public void centerMap(Position aPos, float aZoomLevel, float aAngle, boolean aAnimated, int aDuration) {
		if (!mapReady)
			return;
		if (aPos != null) {
			mapChanged = (mapDataManager.getMapId() != aPos.getMapID());
			
			Map lMap = InitProvider.getInstance().getMap(aPos.getMapID());
			float oldMapScale = lMap != null ? lMap.getScale() : mapDataManager.getScale();
			PointD aCenter = MapGeometry.positionToPixels(aPos.getX(), aPos.getY(), oldMapScale);
			mapDataManager.changeMapAndView(aPos.getMapID(), aCenter, aZoomLevel, aAngle, aAnimated, aDuration);
		}
	}

	/**
	 * Change the current map according to given boolean parameters indicating if the system must keep its center
	 * position, its zoom level and its angle.
	 * 
	 * @param mapId the map ID
	 */
	public void changeMap(int mapId, boolean keepCenter, boolean keepZoomLevel, boolean keepAngleDegree) {
		if (!mapReady)
			return;
		if (mapId != mapDataManager.getMapId()) {

			Map myMap = InitProvider.getInstance().getMap(mapId);
			if (myMap != null) {
				// Send analytics event, Send it before to get correct current map
				AnalyticsGenericEvent lEventMapChange = new AnalyticsGenericEvent("IS_MAP_CHANGE");
				lEventMapChange.setInt1(getMapId());
				lEventMapChange.setInt2(mapId);
				lEventMapChange.setInt2(mapId);
				// Get last location position
				LocationProvider lLocProvider = LocationProvider.getInstance();
				InsLocation location = lLocProvider.getLastLocation();
				if (location != null) {
					lEventMapChange.setPos1(location.getPosition());
				}
				AnalyticsManager.getInstance().addGenericEvent(lEventMapChange);

				// Backup zoom, center position and rotation angle
				float zoom = mapDataManager.getZoom();
				PointD pt = null;
				if (keepCenter)
					pt = mapDataManager.getCenter();

				mapDataManager.changeMap(mapId, pt, false, 0);

				// Change back the zoom level, center position and rotation angle according to given parameters
				if (keepZoomLevel) {
					if (this.map3D) {
						if (zoom > (myMap.getZoomMax() + 1))
							mapDataManager.setZoom(myMap.getZoomMax() + 1, false, -1);
						else if (zoom < myMap.getZoomMin())
							mapDataManager.setZoom(myMap.getZoomMin(), false, -1);
					} else {
						if (zoom > myMap.getZoomMax())
							mapDataManager.setZoom(myMap.getZoomMax(), false, -1);
						else if (zoom < myMap.getZoomMin())
							mapDataManager.setZoom(myMap.getZoomMin(), false, -1);
					}
				} else {
					if (myMap.isFitToScreenActivated())
						mapDataManager.fitToScreen();
					else 
						mapDataManager.setZoom(myMap.getDefaultZoomLevel(), false, -1);
				}

				float angle = 0;
				if (keepAngleDegree)
					angle = mapDataManager.getRotation();
				mapDataManager.setRotation(angle, false, 0);

				mapChanged = true;
			}
		}
	}

	/**
	 * Get the current map's angle
	 * @return the current rotation
	 */
	public float getAngle() {
		return mapDataManager.getRotation();
	}

	/**
	 * Rotate the map by a given angle
	 * @param aAngle value to set
	 * @param aAnimated animate the rotation 
	 */
	public void rotate(float aAngle, boolean aAnimated) {
		if (!mapReady)
			return;
		mapDataManager.setRotation(aAngle, aAnimated, AnimationConstant.DEFAULT_ANIMATION_DURATION);
	}

	/**
	 * Rotate the map by a given angle
	 * @param aAngle value to set
	 * @param aAnimated animate the rotation 
	 * @param aDuration animation duration
	 */
	public void rotate(float aAngle, boolean aAnimated, int aDuration) {
		if (!mapReady)
			return;
		mapDataManager.setRotation(aAngle, aAnimated, aDuration);
	}

	/**
	 * Get the current {@link Map} being displayed
	 * @return the current map being displayed
	 */
	public Map getMap() {
		return mapDataManager.getMap2();
	}

	/**
	 * Get the new screen center coordinates when the map has been moved
	 * @return the current center position
	 */
	public Position getScreenCenter() {
		PointD lCenter = mapDataManager.getCenter();
		lCenter = MapGeometry.pixelsToPosition(lCenter.x, lCenter.y, mapDataManager.getScale());
		return new Position(mapDataManager.getMapId(), lCenter);
	}

	/**
	 * Get the current map id
	 * @return the current map ID
	 */
	public int getMapId() {
		return mapDataManager.getMapId();
	}

	/* *************************
	 * MapControllerListener	*
	 ***************************/

	/**
	 * Sends a message to start the 3D view if necessary and activates the map options (slide)
	 */
	protected void notifyMapViewReady() {
		mapReady = true;

		// test map/surface get ready in synch mode
		if (!surfaceReady)
			return;
		
		addMapRenderer();
        addLocationRenderer();

        // Activate the slide
		activateMapOptions();

        if(!mIsRendering) {
        	// Start the rendering only if it is not already started
        	startRendering();
        }

		boolean lockAcquired = false;
		try {
			listenerLock.acquire();
			lockAcquired = true;
			// Notifies the activity if the listener has been set
			if (listenerRef != null) {
				IMapListener lListener = listenerRef.get();
				if (lListener != null) {
					lListener.onMapViewReady(mapDataManager.getMapId(), mapDataManager.getMap2().getName());
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			if (lockAcquired)
				listenerLock.release();
		}
	}

	/**
	 * Notifies the activity if the listener has been set and init has failed
	 * @param aReason the error message
	 */
	protected void notifyMapInitFailed(String aReason) {
		boolean lockAcquired = false;
		try {
			listenerLock.acquire();
			lockAcquired = true;
			if (listenerRef != null) {
				IMapListener lListener = listenerRef.get();
				if (lListener != null) {
					lListener.onMapInitFailed(aReason);
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			if (lockAcquired)
				listenerLock.release();
		}
	}

	/**
	 * Setting all the options for the given map. Notifies the activity if the listener has been set
	 * @param mapId new map's id
	 * @param mapName new map's name
	 */
	protected void notifyMapChanged(final int mapId, final String mapName) {
		activateMapOptions();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
		
				boolean lockAcquired = false;
				try {
					listenerLock.acquire();
					lockAcquired = true;
					if (listenerRef != null) {
						IMapListener lListener = listenerRef.get();
						if (lListener != null) {
							lListener.onMapChanged(mapId, mapName);
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					if (lockAcquired)
						listenerLock.release();
				}
			}
		}).start();
	}

	/**
	 * Notifies the activity that the map has moved
	 */
	protected void notifyMapMoved() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean lockAcquired = false;
				try {
					listenerLock.acquire();
					lockAcquired = true;
					if (listenerRef != null) {
						IMapListener lListener = listenerRef.get();
						if (lListener != null) {
							lListener.onMapMoved();
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					if (lockAcquired)
						listenerLock.release();
				}
			}
		}).start();
	}

	protected void notifyMapClicked(final Position clickedPosition) {

		new Thread(new Runnable() {

			@Override
			public void run() {

				boolean lockAcquired = false;
				try {
					listenerLock.acquire();
					lockAcquired = true;
					if (listenerRef != null) {
						IMapListener lListener = listenerRef.get();
						if (lListener != null) {
							lListener.onMapClicked(clickedPosition);
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					if (lockAcquired)
						listenerLock.release();
				}
			}
		}).start();
	}

	/**
	 * Notifies the activity that the zone has been clicked and send an analytics event. Send the event "IS_ZON_CLICK"
	 */
	public void notifyZoneClicked(final int aZoneID, final EZoneAction actionType, final String actionParam) {

		new Thread(new Runnable() {
			@Override
			public void run() {

				boolean lockAcquired = false;
				try {
					listenerLock.acquire();
					lockAcquired = true;

					// Send the event
					AnalyticsGenericEvent lEvent = new AnalyticsGenericEvent("IS_ZON_CLICK");
					lEvent.setInt1(aZoneID);
					// Get last location position
					LocationProvider lLocProvider = LocationProvider.getInstance();
					InsLocation lLocation = lLocProvider.getLastLocation();
					if (lLocation != null) {
						lEvent.setPos1(lLocation.getPosition());
					}
					AnalyticsManager.getInstance().addGenericEvent(lEvent);

					if (listenerRef != null) {
						IMapListener lListener = listenerRef.get();
						if (lListener != null) {
							lListener.onZoneClicked(InitProvider.getInstance().getZone(aZoneID), actionType, actionParam);
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					if (lockAcquired)
						listenerLock.release();
				}
			}
		}).start();
	}

	/**
	 * Notifies the activity that the zoom has finished.
	 * @param newZoomLevel the zoom level when ends
	 */
	protected void notifyZoomEnd(final int newZoomLevel) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean lockAcquired = false;
				try {
					listenerLock.acquire();
					lockAcquired = true;
					if (listenerRef != null) {
						IMapListener lListener = listenerRef.get();
						if (lListener != null) {
							lListener.onZoomEnd(newZoomLevel);
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					if (lockAcquired)
						listenerLock.release();
				}
			}
		}).start();
	}

	/**
	 * Notifies the activity that the map has been released
	 */
	protected void notifyMapReleased() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean lockAcquired = false;
				try {
					listenerLock.acquire();
					lockAcquired = true;
					if (listenerRef != null) {
						IMapListener lListener = listenerRef.get();
						if (lListener != null) {
							lListener.onMapReleased();
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					if (lockAcquired)
						listenerLock.release();
				}
			}
		}).start();
	}

	/* *************************
	 * Private					*
	 ***************************/

	/**
	 * Check the current screen orientation 
	 * @return screen's orientation
	 */
	protected int getScreenOrientation() {
		int lCurrentOrientation = 0;
		
		Display display = null;
		try {
			display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
		} catch (Exception e) {
			// in case we get context as {@Link ContextThemeWrapper} for dialogs
		}
		if(display != null) {
			// Compute rotation
			int rotation = display.getRotation();
			switch (rotation) {
			case Surface.ROTATION_0:
				return 0;
			case Surface.ROTATION_90:
				return 90;
			case Surface.ROTATION_180:
				return 180;
			case Surface.ROTATION_270:
				return 270;
			}
		}

		return lCurrentOrientation;
	}

}
