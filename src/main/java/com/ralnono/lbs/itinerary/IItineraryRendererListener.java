package com.ralnono.lbs.itinerary;

import com.ralnono.lbs.common.utils.geometry.Position;
import com.ralnono.lbs.itinerary.entities.Itinerary;
import com.ralnono.lbs.itinerary.entities.Section;

/**
 * This interface contains callback methods to be inform about main renderer event
 */
public interface IItineraryRendererListener
{
    // CALLBACKS
    /**
     * Callback to be inform the user has tapped a instruction
     * @param aItinerary the path [may be null if render only a part of a path]
     * @param aIdx the instruction tapped
     */
    public void onInstructionClicked(Itinerary aItinerary, int aIdx);
    
    /**
     * Callback to be inform the user has tapped a map linked to current map
     * @param aMapPos the map clicked position
     */
    public void onMapSwitcherClicked(Position aMapPos);
    
    /**
     * Callback to be inform the user has tapped a map waypoint part of the path
     * @param aItinerary the path
     * @param aIdx the instruction tapped
     * @param aSection waypoint section
     */
    public void onWaypointClicked(Itinerary aItinerary, int aIdx, Section aSection);
}
