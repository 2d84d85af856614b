package com.ralnono.lbs.map;

import com.ralnono.lbs.common.utils.geometry.Position;
import com.ralnono.lbs.map.entities.Zone;
import com.ralnono.lbs.map.render.EZoneAction;

/**
 * Listener interface to get messages from the MapView
 *
 */
public interface IMapListener {

    /**
     *
     * Called when the map view is ready to work on
     * @param mapId The current map's ID
     * @param mapName The current map's name
     */
    void onMapViewReady(final int mapId, final String mapName);

    /**
     * Called if the map view failed to initialize
     * @param aReason The reason why the map failed.
     */
    void onMapInitFailed(final String aReason);

    /**
     * Called when the map was changed
     * @param mapId The current map's ID
     * @param mapName The current map's name
     */
    void onMapChanged(final int mapId, final String mapName);

    /**
     * Called when the current map is moved or zoomed
     */
    void onMapMoved();

    /**
     * Called when the current map is clicked
     * @param aPosition the position where the map was clicked
     */
    void onMapClicked(final Position aPosition);

    /**
     * Called when a zone is clicked, with the action defined for this zone
     * @param aZone zone that had been clicked
     * @param aActionType zone action type
     * @param aPar action parameter, could be null
     */
    void onZoneClicked(final Zone aZone, final EZoneAction aActionType, final String aPar);

    /**
     * Called once the map has completed a zoom
     * @param aZoomLevel the new zoom level of the map
     */
    void onZoomEnd(int aZoomLevel);

    /**
     * Final callback on the map, called when the map has fully stopped
     * so that all the resources can be cleaned
     */
    void onMapReleased();
}
