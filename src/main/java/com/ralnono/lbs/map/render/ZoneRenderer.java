/*
 * Draws the zones of the current map for the current zoom level, either in 2D on a Canvas or in 3D
 * through a jPCT FrameBuffer, and turns taps on those zones into map actions. When the map changes
 * in 3D mode, every zone of every zoom level goes into a per-zoom table, and each zone's 3D object
 * is then built on background threads. Each 3D frame checks the map view's floored zoom, and when
 * it changes, that level's zones replace the visible list. The render, touch, zoom-change and
 * setter paths all hold the inherited mRTOSema semaphore while they read or replace that shared
 * list.
 */
package com.ralnono.lbs.map.render;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.SparseArray;

import com.ralnono.lbs.common.init.InitProvider;
import com.ralnono.lbs.common.utils.Log;
import com.ralnono.lbs.map.MapView;
import com.ralnono.lbs.map.entities.Zone;
import com.ralnono.lbs.map.zoom.TileZone;
import com.threed.jpct.FrameBuffer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ZoneRenderer extends GenericRenderer
{
	
	private static final String TAG = ZoneRenderer.class.getSimpleName();
	
	/**
	 * Held weakly so the renderer does not keep the view alive; handleZoneAction does nothing once
	 * the reference is cleared.
	 */
	private WeakReference<MapView> mapView;
	/**
	 * Last floored zoom seen by render3D; onMapChanged sets it to -1 so the next frame always
	 * differs and shows a level.
	 */
	private int currentZoom;
	/**
	 * Upper bound on the level shown; deeper zooms reuse the zones of this level.
	 */
	private int maxZoom;
	/**
	 * Ratio and offset from the last render2D call; the touch handlers reuse them to place zones
	 * before hit testing, and they stay 1 and (0,0) until the first 2D frame.
	 */
	private double ratio = 1;
	private Point offset = new Point(0, 0);
	
	/**
	 * Zones currently drawn and hit-tested. setVisibleZones may replace it or set it to null, so
	 * readers check for null.
	 */
	private List<GfxZone> visibleZones = null;
	/**
	 * Outer key is the zoom level; inner key is the zone id as returned by TileZone.getZonesById.
	 */
	private SparseArray<SparseArray<GfxZone>> zonesByZoom = null;
	private Resources resources = null;
	
	private MapRenderer touchEventHandler = null;
	
	/**
	 * Volatile so builder threads see a replacement; createZonesAsync compares identity to end a
	 * chain started for an earlier map.
	 */
	private volatile SparseArray<GfxZone> pendingZones;
	
	public ZoneRenderer(MapView aMapView, Resources aResources, MapRenderer touchEventHandler)
	{
		super(GfxZone.class);
		resources = aResources;
		mapView = new WeakReference<MapView>(aMapView);
		this.touchEventHandler = touchEventHandler;
		visibleZones = new ArrayList<GfxZone>();
		
	}
	
	

	@Override
	public void setDisplayEnabled(boolean aIsDisplayed)
	{
		// With a 3D world attached, the flag is pushed to the visible zones. mIsDisplayed is
		// always stored, so displayZoomLevel applies it to the next level's zones.
		if (mRenderMode == ERenderMode.RENDER_MODE_3D && mWorld != null)
		{
			for (GfxZone zone : visibleZones)
			{
				zone.setDisplayEnabled(aIsDisplayed);
			}
		}
		
		mIsDisplayed = aIsDisplayed;
	}
	
	@Override
	public void clear()
	{
		if (mRenderMode == ERenderMode.RENDER_MODE_3D)
		{
			removeZones3D();
		}
		super.clear();
	}
	
	@Override
	public void setRenderMode(ERenderMode aRenderMode)
	{
		mRenderMode = aRenderMode;
		super.setRenderMode(aRenderMode);
	}

	@Override
	protected void onMapChanged()
	{
		super.onMapChanged();
		if (mRenderMode == ERenderMode.RENDER_MODE_3D)
		{
			// Old 3D objects are removed before the tables are rebuilt, and currentZoom is reset
			// so the next render3D call shows a level.
			removeZones3D();
			initZones();
			currentZoom = -1;
			maxZoom = mapView.get().getMapDataManager().getMaxZoom();
		}
	}

	private void onZoomLevelChanged(int aZoom)
	{
		currentZoom = aZoom;
		if (mRenderMode == ERenderMode.RENDER_MODE_3D)
		{
			// Example: view zoom 18 with maxZoom 16 displays level 16.
			int displayZoom = currentZoom > maxZoom ? maxZoom : currentZoom; 
			displayZoomLevel(displayZoom);
		}
	}

	private void initZones()
	{
		Log.d(TAG, "initZonesForCurrentMap");
		
		if (zonesByZoom == null)
		{
			zonesByZoom = new SparseArray<SparseArray<GfxZone>>();
		}
		else
		{
			zonesByZoom.clear();
		}
		
		// A fresh array for each map, so a builder chain still running for the previous map sees a
		// different identity and stops at its next step.
		pendingZones = new SparseArray<GfxZone>();
		
		for (int iI = mCurrentMap.getZoomMin(); iI <= mCurrentMap.getZoomMax(); iI++)
		{
			TileZone lvl = mCurrentMap.getZoomLevel(iI);
			SparseArray<GfxZone> zones = lvl.getZonesById();
			zonesByZoom.put(iI, zones);
			for (int iJ = 0; iJ < zones.size(); iJ++)
			{
				GfxZone zone = zones.valueAt(iJ);
				zone.setRenderMode(getRenderMode());
				zone.setResources(resources);
				// Keyed by RTO id, so zones sharing an id across levels collapse into one pending
				// entry, the one from the highest level.
				pendingZones.put(zone.getRtoID(), zone);
			}
		}
		
		createZonesAsync(pendingZones);
	}

	// Creates the 3D objects of the pending zones one after another on background threads, until
	// they are done or a map change replaces them
	private void createZonesAsync(final SparseArray<GfxZone> aZones)
	{
		// Each thread builds one zone, removes it and calls this again, so zones are built one at
		// a time, one thread each. With 3 pending zones, 3 threads run in turn and the 4th call
		// returns on size 0.
		if (aZones != pendingZones || aZones.size() == 0)
		{
			return;
		}
		
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run()
			{
				try {
					// sleep(0) is the only statement in the try that throws InterruptedException.
					Thread.sleep(0);
					// Always takes index 0. Removing that entry by id moves the next zone to index
					// 0.
					GfxZone zone = aZones.valueAt(0);
					zone.createZone3D();
					aZones.remove(zone.getRtoID());
					createZonesAsync(aZones);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		t.start();
	}
	
	private void removeZones3D()
	{
		// The acquired flag ensures that an interrupted acquire never releases a permit it did not
		// take; every locked block here uses the same pattern.
		boolean acquired = false;
		try
		{
			mRTOSema.acquire();
			acquired = true;
			
			if (visibleZones != null)
			{
				// Detaches and frees only the visible zones, not those of other zoom levels.
				for (int i=0; i<visibleZones.size(); i++)
				{
					visibleZones.get(i).remove3DObject(mWorld);
					visibleZones.get(i).freeResources();
				}
				
				visibleZones.clear();
			}
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (acquired)
			{
				mRTOSema.release();
			}
		}
	}

	/**
	 * Hides the current set, then shows every zone of the requested level using the current
	 * display flag. A level with no entry leaves the list empty.
	 */
	private void displayZoomLevel(int aZoomLevel)
	{
		boolean acquired = false;
		try
		{
			mRTOSema.acquire();
			acquired = true;
			
			// first remove all previous displayed zones
			if (visibleZones != null)
			{
				for (int i=0; i<visibleZones.size(); i++)
				{
					visibleZones.get(i).setDisplayEnabled(false);
				}
				visibleZones.clear();
			}
			
			// Relies on initZones having filled zonesByZoom, which happens in onMapChanged in 3D
			// mode.
			SparseArray<GfxZone> currentZones = zonesByZoom.get(aZoomLevel);
			if (currentZones != null)
			{
				for (int i=0; i<currentZones.size(); i++)
				{
					GfxZone currentZone = currentZones.valueAt(i);
					currentZone.setDisplayEnabled(mIsDisplayed);
					
					visibleZones.add(currentZone);
				}
			}
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (acquired)
			{
				mRTOSema.release();
			}
		}
	}
	
	@Override
	public void render3D(ISWorld aWorld, FrameBuffer aFB, double aRatio,
			float deltaBearing)
	{
		// Returns before the zoom check, so a hidden renderer does not follow zoom changes until
		// it is shown again.
		if (!mIsDisplayed)
		{
			return;
		}
		
		if (mWorld == null)
		{
			// The first world passed in is kept, and setDisplayEnabled needs it to reach the
			// zones.
			mWorld = aWorld;
		}
		
		// Example: zoom 12.7 floors to level 12.
		int zoom = (int)Math.floor(mapView.get().getZoomLevel());
		if (zoom != currentZoom)
		{
			onZoomLevelChanged(zoom);
		}
		
		if (visibleZones != null)
		{
			boolean acquired = false;
			try
			{
				mRTOSema.acquire();
				acquired = true;
	
				for (int i=0; i<visibleZones.size(); i++)
				{
					visibleZones.get(i).render3D(aWorld, aFB, mCurrentMap, aRatio, deltaBearing);
				}
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (acquired)
				{
					mRTOSema.release();
				}
			}
		}
	}
	
	@Override
	public void render2D(Canvas aCanvas, double aRatio, Point aOffset, float deltaBearing)
	{
		// Stored even when hidden, so touch hit tests use the latest geometry. The zones are drawn
		// before super.render2D.
		ratio = aRatio;
		offset = aOffset;
		if (mIsDisplayed && visibleZones != null)
		{
			boolean acquired = false;
			try
			{
				mRTOSema.acquire();
				acquired = true;
				
				for (GfxZone zone : visibleZones)
				{
					zone.render2D(aCanvas, aRatio, aOffset, deltaBearing);
				}
				
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (acquired)
				{
					mRTOSema.release();
				}
			}
		}
		
		super.render2D(aCanvas, aRatio, aOffset, deltaBearing);
	}
	
	public void setVisibleZones(List<GfxZone> aZones)
	{
		boolean acquired = false;
		try
		{
			mRTOSema.acquire();
			acquired = true;
			
			// Each zone gets the render mode, resources and the map's zone color before the new
			// list is swapped in, which needs mCurrentMap to be set. Null clears the list, so
			// render and touch skip it.
			if (aZones != null)
			{
				List<GfxZone> tmp = new ArrayList<GfxZone>(aZones.size());
				for (GfxZone zone : aZones)
				{
					zone.setRenderMode(getRenderMode());
					zone.setResources(resources);
					zone.setColor(mCurrentMap.getZoneColor());
					tmp.add(zone);
				}
				visibleZones = tmp;
			}
			else
			{
				visibleZones = null;
			}
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (acquired)
			{
				mRTOSema.release();
			}
		}
	}
	
	@Override
	public boolean addRTO(IRTO aObject)
	{
		// doesn't allow RTO in global
		return false;
	}

	@Override
	public void removeRTO(IRTO aObject)
	{
		
	}
	
	@Override
	public boolean addRTOInZone(int aZoneId, IRTO aObject)
	{
		// doesn't allow RTO in global
		return false;
	}
	
	@Override
	public void removeRTOFromZone(int aZoneId, IRTO aObject)
	{
		
	}

	@Override
	public void clearZone(int aZoneId)
	{
		
	}

	/* **************************
	*	 	TOUCH
	*****************************/
	@Override
	public boolean onTouchDown(Touch aTouch)
	{
		boolean result = false;
		if (mIsTouchable && visibleZones != null)
		{
			// Reset here so dispatchTouchUp can tell a tap from a drag.
			mHasMoved = false;
			boolean acquired = false;
			try
			{
				mRTOSema.acquire();
				acquired = true;
				Iterator<GfxZone> iter = visibleZones.iterator();
				// Zones are tried in list order, and the first to consume wins, so earlier zones
				// take overlapping touches.
				while (iter.hasNext())
				{
					IRTO object = iter.next();
					((GfxZone)object).setOffset(offset, ratio);
					result = dispatchTouchDown(object, aTouch, null);
					if (result)
					{
						break;
					}
				}
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (acquired)
				{
					mRTOSema.release();
				}
			}
		}
		return result;
	}

	@Override
	public boolean onTouchMove(Touch aTouch)
	{
		boolean result = false;
		if (mIsTouchable && visibleZones != null)
		{
			boolean acquired = false;
			try
			{
				mRTOSema.acquire();
				acquired = true;
				Iterator<GfxZone> iter = visibleZones.iterator();
				while (iter.hasNext())
				{
					IRTO object = iter.next();
					((GfxZone)object).setOffset(offset, ratio);
					result = dispatchTouchMove(object, aTouch, null);
					if (result)
					{
						break;
					}
				}
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (acquired)
				{
					mRTOSema.release();
				}
			}
		}
		return result;
	}

	@Override
	public boolean onTouchUp(Touch aTouch)
	{
		boolean result = false;
		if (mIsTouchable && visibleZones != null)
		{
			boolean acquired = false;
			try
			{
				mRTOSema.acquire();
				acquired = true;
				Iterator<GfxZone> iter = visibleZones.iterator();
				while (iter.hasNext())
				{
					IRTO object = iter.next();
					((GfxZone)object).setOffset(offset, ratio);
					result = dispatchTouchUp(object, aTouch, null);
					if (result)
					{
						break;
					}
				}
				
				// A consumed touch-up tells the map renderer that the touch ended.
				if (result)
				{
					touchEventHandler.handleTouchEnd(aTouch, true);
				}
				
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (acquired)
				{
					mRTOSema.release();
				}
			}
		}
		return result;
	}
	
	@Override
	protected boolean dispatchTouchUp(IRTO aObject, Touch aTouch, Zone aZone)
	{
		boolean result = false;
		IRTOListener listener = mRTOListener;
		// Both notify results report a release after movement, or run the zone action and report a
		// click after a tap. Only the consuming results return true; plain RESULT_NOTIFY lets
		// later zones also see the touch-up.
		switch (aObject.onTouchUp(aTouch))
		{
			case RESULT_NOTIFY_CONSUME:
				if (mHasMoved)
				{
					if (listener != null)
					{
						listener.onRTOReleased(aObject, aZone);
					}
				}
				else
				{
					handleZoneAction((GfxZone)aObject);
					
					if (listener != null)
					{
						listener.onRTOClicked(aObject, aZone);
					}
				}
				result = true;
				break;
			case RESULT_NOTIFY:
				if (mHasMoved)
				{
					if (listener != null)
					{
						listener.onRTOReleased(aObject, aZone);
					}
				}
				else
				{
					handleZoneAction((GfxZone)aObject);
					
					if (listener != null)
					{
						listener.onRTOClicked(aObject, aZone);
					}
				}
				break;
			case RESULT_NOTHING:
				// do nothing ...
				break;
			case RESULT_CONSUME:
				result = true;
				break;
		}
		
		return result;
	}

	/**
	 * Performs the zone action.
	 */
    private void handleZoneAction(GfxZone rto)
    {
    	MapView iViewerView = mapView.get();
        if (iViewerView != null) 
        {
            // The action type and its parameter come from the zone model behind this RTO.
            EZoneAction zoneAction = rto.getZone().getActionType() ;

            float futZoom;

            switch (zoneAction)
            {
                case DISPLAY_CHILD_MAP:
                    // The action parameter is parsed as an integer map id; a non-numeric value
                    // throws NumberFormatException.
                    iViewerView.changeMap(Integer.parseInt(rto.getZone().getActionParam()), 
                            false, false, false);
                    break;
                case DISPLAY_PARENT_MAP:
                    break;
                case ZOOM_IN:
                    // Example: zoom 12.4 becomes 13.4. The map is centered on the zone at that
                    // zoom, keeping the current angle.
                    futZoom = mapView.get().getZoomLevel();
                    futZoom ++;
                    // The zone is looked up by RTO id, and the move is skipped if the zone or its
                    // center is missing.
                    Zone zone = InitProvider.getInstance().getZone(rto.getRtoID());
                    if(zone != null && zone.getCenter() != null)
                    {
                    	mapView.get().centerMap(zone.getCenter(), futZoom, mapView.get().getAngle(), true, 500);
                    }
                	break;
                case ZOOM_OUT:
                    zone = InitProvider.getInstance().getZone(rto.getRtoID());
                    if(zone != null && zone.getCenter() != null)
                    {
                    	// Zooms out one level around the zone's center, keeping the current angle.
                    	iViewerView.centerMap(zone.getCenter(), iViewerView.getZoomLevel() - 1, iViewerView.getAngle(), true, 500);
                    }
                    break;
                default:
                    Log.d("zone", "Try to launch unknown action ...");
                    // Any other action is forwarded to the map view with the zone id and
                    // parameter.
                    iViewerView.notifyZoneClicked(rto.getZone().getId(), zoneAction, rto.getZone().getActionParam());
            }
        }
    }

}
