package com.ralnono.lbs.map.render;

import android.graphics.Canvas;
import android.graphics.Point;

import com.ralnono.lbs.map.entities.Map;
import com.threed.jpct.FrameBuffer;

import java.util.List;

/**
 * Interface for all Map Renderer classes
 * A Renderer is used to render and manage RTO objects on the map, inside a specific zone or everywhere
 */
public interface IRenderer {
	
	/**
	 * Get the RTO class managed by this renderer
	 * @return the RTO class
	 */
	public Class<? extends IRTO> getRTOClass();
	
	/**
	 * Set the priority of the renderer
	 * Low priority will be displayed behind high priority
	 * @param priority the priority of the renderer
	 */
	public void setPriority(int priority);
	
	/**
	 * Get the renderer priority
	 * @return the renderer priority
	 */
	public int getPriority();
	
	/**
	 * Set the map currently displayed
	 * @param aMap the current map
	 */
	public void setCurrentMap(Map aMap);

	/**
	 * Set the display orientation
	 * Orientation could be different of device orientation
	 * @param aOrientation the display orientation (in degrees) 
	 */
	public void setDisplayOrientation(int aOrientation);
	
	/**
	 * Set the rendering mode : 2D or 3D
	 * @param renderingMode
	 */
	public void setRenderMode(ERenderMode renderingMode);
	
	/**
	 * Get the rendering mode
	 * @return a render mode
	 */
	public ERenderMode getRenderMode();
	
	/**
	 * Clear all the render objects
	 */
	public void clear();
	
	/**
	 * Clear all the render objects in a specific zone
	 * @param zoneID the zone ID to clear
	 */
	public void clearZone(int zoneID);
	
	/**
	 * Add a RTO
	 * @param anRTO the RTO to add
	 * @return true if success or false
	 */
	public boolean addRTO(IRTO anRTO);
	
	/**
	 * Remove a RTO
	 * @param anRTO the RTO to remove
	 */
	public void removeRTO(IRTO anRTO);
	
	/**
	 * Add a RTO in a specific zone
	 * @param zoneID the zone ID to add RTO in
	 * @param anRTO the RTO to add
	 * @return true if success or false
	 */
	public boolean addRTOInZone(int zoneID, IRTO anRTO);
	
	/**
	 * Remove a RTO in a specific zone
	 * @param zoneID the zone ID to remove RTO from
	 * @param anRTO the RTO to remove
	 */
	public void removeRTOFromZone(int zoneID, IRTO anRTO);

	/**
	 * Get RTOs for the zone
	 * @param anID the zone id for which the RTO will be returned
	 * @return the list of RTO, can be empty
	 */
	public List<IRTO> getRTOs(int anID);
	
	/**
	 * Enable/disable RTO display
	 * @param enabled <code>true</code> to enable display, <code>false</code> to disable
	 */
	public void setDisplayEnabled(boolean enabled);	
	
	/**
	 * Get the display status
	 * @return <code>true</code> if the display is active, <code>false</code> if not
	 */
	public boolean isDisplayEnabled();
	
	/**
	 * Render process in 2D mode
	 * @param aCanvas canvas to draw into
	 * @param aRatio current display ratio
	 * @param aOffset current display offset
	 * @param aAngle current display rotation angle
	 */
	public void render2D(Canvas aCanvas, double aRatio, Point aOffset, float aAngle);
	
	/**
	 * Render process in 3D mode
	 * @param world the 3D world
	 * @param frameBuffer
	 * @param curRatio the ratio
	 * @param angle the angle
	 */
	public void render3D(ISWorld world, FrameBuffer frameBuffer, double curRatio, float angle);
		
	/**
	 * Set the RTO event listener to warn when a wrapped POI is clicked 
	 * @param listener the RTO listener 
	 */
	public void setRTOListener(IRTOListener listener);
	
	/**
	 * Enable/disable RTO touching
	 * @param enabled <code>true</code> to enable touch, <code>false</code> to disable
	 */
	public void setTouchEnabled(boolean enabled);	
	
	/**
	 * Get the touch status
	 * @return <code>true</code> if the touch is active, <code>false</code> if not
	 */
	public boolean isTouchEnabled();
	
	/**
	 * Manage touch event : down
	 * @param aTouch touch information
	 * @return boolean : consumed or not
	 */
	public boolean onTouchDown(Touch aTouch);

	/**
	 * Manage touch event : pointer down
	 * @param aTouch touch information
	 * @return boolean : consumed or not
	 */
	public boolean onTouchPointerDown(Touch aTouch);

	/**
	 * Manage touch event : move
	 * @param aTouch touch information
	 * @return boolean : consumed or not
	 */
	public boolean onTouchMove(Touch aTouch);

	/**
	 * Manage touch event : pointer up
	 * @param aTouch touch information
	 * @return boolean : consumed or not
	 */
	public boolean onTouchPointerUp(Touch aTouch);

	/**
	 * Manage touch event : up
	 * @param aTouch touch information
	 * @return boolean : consumed or not
	 */
	public boolean onTouchUp(Touch aTouch);
}
