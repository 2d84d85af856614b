package com.ralnono.lbs.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.ralnono.lbs.map.render.IRenderer;
import com.ralnono.lbs.map.render.RendererPriorityComparator2;
import com.ralnono.lbs.map.render.Ray;
import com.ralnono.lbs.map.render.Touch;
import com.ralnono.lbs.map.utils.MapGeometry;
import com.threed.jpct.Interact2D;
import com.threed.jpct.SimpleVector;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.Semaphore;

/**
 * Simple class to handle touch events on MapView
 */
public class MapTouchListener implements View.OnTouchListener
{
	Point lastTouchPosition;
	LinkedList<IRenderer> renderers = new LinkedList<IRenderer>();
	RendererPriorityComparator2 comparator = new RendererPriorityComparator2();
	private GestureDetectorCompat gestureDetector;
	private MapView mapView;
	
	private Semaphore mutex = new Semaphore(1);
	
	private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener()
	{
        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
        	if (mapView != null)
        		mapView.zoomIn(true);
        	
            return false;
        }
    };
	
	/**
	 * @brief Initialize the gesture detector. Typically done on MapView creation.
	 * 
	 * @param aContext the current context to build the gesture detector
	 * @param aMapView the map view to which this listener is attached.
	 */
	public void init(Context aContext, MapView aMapView) {
		mapView = aMapView;
		gestureDetector = new GestureDetectorCompat(mapView.getContext(), gestureListener);

	}
	
	/**
	 * @brief Current context has been resumed
	 */
	public void onResume() {
		
	}
	
	/**
	 * @brief Clear all renderers
	 */
	public void clearRenderers()
	{
		boolean acquired = false;
		try {
			mutex.acquire();	
			acquired = true;
			renderers.clear();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		finally {
			if (acquired) mutex.release();
		}
	}
	
	/**
	 * @brief Add a renderer to handle touch events. Its priority will be handled.
	 * 
	 * @param aRenderer the renderer to add
	 */
	public void addRenderer(IRenderer aRenderer)
	{
		boolean acquired = false;
		try {
			mutex.acquire();	
			acquired = true;
			if (!renderers.contains(aRenderer))
			{
				renderers.add(aRenderer);
				Collections.sort(renderers, comparator);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		finally {
			if (acquired) mutex.release();
		}
	}
	
	/**
	 * @brief Remove a renderer from touch handling events.
	 * 
	 * @param aRenderer the renderer to remove
	 */
	public void removeRenderer(IRenderer aRenderer)
	{
		boolean acquired = false;
		try {
			mutex.acquire();
			acquired = true;
			if (renderers.contains(aRenderer))
			{
				renderers.remove(aRenderer);
				Collections.sort(renderers, comparator);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		finally {
			if (acquired) mutex.release();
		}
	}
	
	/**
	 * @brief Sort all renderers again to handle priorities.
	 * 
	 * May be done when a renderer priority has changed.
	 */
	public void sortRenderers()
	{
		boolean acquired = false;
		try {
			mutex.acquire();	
			acquired = true;
			Collections.sort(renderers, comparator);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		finally {
			if (acquired) mutex.release();
		}
	}
	
	/**
	 * @brief Make a @ref Touch object from a basic MotionEvent.
	 * 
	 * May compute rays for 3D map.
	 * 
	 * @param aMotionEvent the motion event
	 * @return the touch object representing the MotionEvent
	 */
	private Touch toTouch(MotionEvent aMotionEvent)
	{
		Touch touch = new Touch(aMotionEvent);
		
		float angle = this.mapView.getAngle();
		
		if (this.mapView.isMap3D()) {
			Map3DView map3DView = (Map3DView)this.mapView;
			// compute Rays for all positions
			for (int i = 0; i < touch.getPositions().size(); ++i)
			{
				Point point = touch.getPosition(i);
				SimpleVector vector = Interact2D.reproject2D3DWS( map3DView.getCamera() , map3DView.getFrameBuffer(), point.x, point.y).normalize();
				Ray ray = new Ray(map3DView.getCamera().getPosition(), vector);
				touch.addRay(ray);
			}
		}

		// try to reverse rotating
		if (angle != 0)
			touch.rotate(-angle, MapGeometry.getCenter().x, MapGeometry.getCenter().y);

		return touch;
	}
	
    @SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
    	boolean consumed = false;
    	
    	if (mapView.isRendering()) {
    		if (mapView.isMap3D()) {
    			Map3DView map3DView = (Map3DView)mapView;
    			try {
    				SimpleVector vector = Interact2D.reproject2D3DWS( map3DView.getCamera() , map3DView.getFrameBuffer(), (int)(event.getX()), (int)(event.getY())).normalize();
    				map3DView.getWorld().calcMinDistanceAndObject3D(vector);
    			}
    			catch(Exception e) {}
    		}
        
	        gestureDetector.onTouchEvent(event);
	        
			consumed = handleTouch(event);
    	}
    	
		return consumed;

	}
    
    private boolean handleTouch(MotionEvent event)
    {
    	boolean consumed = true;
        
    	Touch touch = toTouch(event);
    	
		boolean acquired = false;
		try {
			mutex.acquire();	
			acquired = true;

			switch (event.getActionMasked()) 
			{
			case MotionEvent.ACTION_DOWN :
				// update user location
				mapView.updateLocationAt(touch.getPosition(0).x, touch.getPosition(0).y);
				for (IRenderer renderer : renderers) 
				{
					if (renderer.onTouchDown(touch)) break;
				}
				break;
			case MotionEvent.ACTION_MOVE :
				if (lastTouchPosition != null)
				{
					for (IRenderer renderer : renderers) 
					{
						if (renderer.onTouchMove(touch)) break;
					}
				}
				break;
			case MotionEvent.ACTION_UP :
				for (IRenderer renderer : renderers) 
				{
					if (renderer.onTouchUp(touch)) break;
				}
				break;
				
			case MotionEvent.ACTION_POINTER_DOWN:
				for (IRenderer renderer : renderers) 
				{
					if (renderer.onTouchPointerDown(touch)) break;
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				for (IRenderer renderer : renderers) 
				{
					if (renderer.onTouchPointerUp(touch)) break;
				}
				break;
			}
			
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		finally {
			if (acquired) mutex.release();
		}

		lastTouchPosition = touch.getPosition(0);
		
		return consumed;
    }
}
