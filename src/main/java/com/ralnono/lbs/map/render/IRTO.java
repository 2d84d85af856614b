package com.ralnono.lbs.map.render;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Point;

import com.ralnono.lbs.map.entities.Map;
import com.ralnono.lbs.map.entities.ZonePoi;
import com.threed.jpct.FrameBuffer;
import com.threed.jpct.SimpleVector;

/**
 * Interface for all embeddable Render Objects
 * @par Used in
 *   Map
 */
public interface IRTO extends Cloneable {

	/**
	 * Value of {@link #getMapID()} when the RTO doesn't is not a zone wrapper
	 */
    int NO_MAP_ID = -1;
    /**
     * Value of {@link #getMapID()} when the RTO should be displayed on all maps
     */
    int ALL_MAP_ID = -999;
	
	/**
	 * Get the ID of the Render Object
	 * @return the RTO ID
	 */
	int getRtoID();
	
	/**
	 * Get the wrapped ZonePoi if available
	 * @return a ZonePoi or null
	 */
	ZonePoi getZonePoi();

	/**
	 * Set the wrapped ZonePoi
	 * Only for POI RTOs
	 * @param zonePoi
	 */
	void setZonePoi(ZonePoi zonePoi);

	/**
	 * Get the map ID of the Render Object
	 * @return the map ID
	 */
	int getMapID();
	
	/**
	 * Clone the RTO object
	 * @return a new RTO object
	 */
	IRTO cloneRTO();
	
	/**
     * Set vector offset to 0,0,0 origin when zoning
     * @param zoneOffset
     */
    void setZoneOffset(SimpleVector zoneOffset);
	
	/**
     * Get the vector representing origin of 0,0,0 origin when zoning
     * @return Vector
     */
	SimpleVector getZoneOffset();

	/**
     * Set the rendering mode : 2D or 3D
     * @param renderingMode
     */
	void setRenderMode(ERenderMode renderingMode);
	
	/**
	 * Get the rendering mode
	 * @return a render mode
	 */
	ERenderMode getRenderMode();
	
	/**
	 * Prepare the RTO by loading resources
	 * Do need to be called after the render mode is set 
	 * @param resources the application resources
	 */
	void setResources(Resources resources);
	
	/**
	 * Free the RTO resources
	 */
	void freeResources();
	
	/**
	 * Enable/disable RTO display
	 * @param enabled <code>true</code> to enable display, <code>false</code> to disable
	 */
	void setDisplayEnabled(boolean enabled);
	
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
	 * @param map
	 * @param ratio the ratio
	 * @param angle the angle
	 */
	public void render3D(ISWorld world, FrameBuffer frameBuffer, Map map, double ratio, float angle);
	
	/**
	 * Get the 3D object of the RTO if it is made of various sub-objects
	 * Else, it should return null (the object should be directly on the renderer
	 * @return the 3D object
	 */
	ISObject3D get3DObject();
	
	/**
	 * Remove the 3D object(s) associated to the RTO
	 */
	void remove3DObject(ISWorld world);
	
	/**
	 * Manage touch event : down
	 * @param aTouch touch information
	 * @return touch result (consume, notify, none, consume & notify)
	 */
	ETouchObjectResult onTouchDown(Touch aTouch);

	/**
	 * Manage touch event : pointer down
	 * @param aTouch touch information
	 * @return touch result (consume, notify, none, consume & notify)
	 */
	ETouchObjectResult onTouchPointerDown(Touch aTouch);

	/**
	 * Manage touch event : move
	 * @param aTouch touch information
	 * @return touch result (consume, notify, none, consume & notify)
	 */
	ETouchObjectResult onTouchMove(Touch aTouch);

	/**
	 * Manage touch event : pointer up
	 * @param aTouch touch information
	 * @return touch result (consume, notify, none, consume & notify)
	 */
	ETouchObjectResult onTouchPointerUp(Touch aTouch);

	/**
	 * Manage touch event : up
	 * @param aTouch touch information
	 * @return touch result (consume, notify, none, consume & notify)
	 */
	ETouchObjectResult onTouchUp(Touch aTouch);
	
}
