package com.ralnono.lbs.map;

/**
 * @brief Class used to handle the Map Zoom level.
 */
class ZoomController {
	public static final String TAG = ZoomController.class.getSimpleName();
	private int minZoom=2;
	private int maxZoom=2;
	private float zoom;

	/**
	 * Virtual zoom is added to the maximum zoom offset given to this controller.
	 * getMaxZoom() returns the maximum zoom without it, getMaxZoomWithOffset() with it.
	 */
	static int virtualZoom = MapConstants.MAP_2D_VIRTUAL_ZOOM;
	
	/**
	 * @brief Construct a controller with zoom information.
	 * 
	 * @param initialZoom the initial value of zoom.
	 * @param minZoom the initial minimal value of zoom. Should be < maxZoom.
	 * @param maxZoomOffset the maximum supported value of zoom (expressed as an offset from the zoom 0). Should be > minZoom.
	 */
	public ZoomController(int initialZoom, int minZoom, int maxZoomOffset){

		zoom = initialZoom;
		this.minZoom = minZoom ;
		this.maxZoom = maxZoomOffset+virtualZoom;

	}
	

	/**
	 * @brief Get the value of zoom used to translate level 0 of map into the real zoom
	 * 
	 * @return the virtual zoom value.
	 */
	public int getVirtualZoom(){
		return virtualZoom;
	}
	/**
	 * @brief Get the value of zoom supported (not counting virtual zoom)
	 * 
	 * @return the maximum zoom value.
	 */
	public int getMaxZoom(){
		return maxZoom-virtualZoom;
	}
	/**
	 * @brief Get the value of a normal adjustment of zoom
	 * 
	 * @return the zoom step value.
	 */
	public int getZoomStep(){
		return 1;
	}
	/**
	 * @brief Get the minimal zoom value used for this map
	 * 
	 * @return the minimal zoom value.
	 */
	public int getMinZoom(){
		return minZoom;
	}
	
	/**
	 * @brief Get the maximal zoom value used for this map, including all offsets.
	 * 
	 * @return the maximal zoom value.
	 */
	public int getMaxZoomWithOffset(){
		return maxZoom;
	}

	/**
	 * @brief Get the current value of the zoom
	 * 
	 * @return the current zoom level.
	 */
	public float getZoom(){
		return zoom;
	}
	
	/**
	 * @brief Set the current value of the zoom
	 * 
	 * @param newZoom the new zoom value
	 * @return true if this new value has been taken into account.
	 */
	public boolean setZoom(float newZoom){
		if (newZoom > maxZoom+1) {
			zoom = maxZoom;
			return false;
		}
		
		if (newZoom < minZoom) {
			zoom = minZoom;
			return false;
		}
		
		zoom = newZoom;
		return true;
	}
	
	/**
	 * @brief Set the values for the min and max zoom.
	 * 
	 * @param minZoomParam the new minimal zoom value
	 * @param maxZoomOffset the new maximum zoom value (expressed as an offset from zoom 0)
	 */
	public void setZoomRange(int minZoomParam, int maxZoomOffset) {
		minZoom = minZoomParam ;
		maxZoom = maxZoomOffset + virtualZoom;
	}
	
	/**
	 * @brief Compute a new zoom value by adding an offset to the current zoom value.
	 * 
	 * @param deltaZoom the offset to be applied to the zoom.
	 * @return true if the zoom was changed; otherwise it is left unchanged.
	 */
	public boolean zoomBy(float deltaZoom){
		if ( zoom < (maxZoom+1-deltaZoom) && zoom > (minZoom-deltaZoom) ) {
			zoom = zoom + deltaZoom;
			return true;
		}
		else{		
			return false;
		}
	}

}
