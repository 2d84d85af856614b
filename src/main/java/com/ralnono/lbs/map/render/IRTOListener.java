package com.ralnono.lbs.map.render;

import com.ralnono.lbs.map.entities.Zone;

/**
 * Listener for touch event on any RTO
 */
public interface IRTOListener {
	
	/**
	 * Triggered when an RTO is clicked
	 * @param aRTO the clicked RTO
	 */
	public void onRTOClicked(IRTO aRTO, Zone currentZone);
	
	/**
	 * Triggered when an RTO is pressed down
	 * @param aRTO the pressed down RTO
	 */
	public void onRTOSelected(IRTO aRTO, Zone currentZone);
	
	/**
	 * Triggered when an RTO is release up
	 * @param aRTO the release up RTO
	 */
	public void onRTOReleased(IRTO aRTO, Zone currentZone);
	
	/**
	 * Triggered when an RTO is being moved
	 * @param aRTO the moved RTO
	 */
	public void onRTOMoved(IRTO aRTO, Zone currentZone);
}
