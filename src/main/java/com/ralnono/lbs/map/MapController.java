/*
 * Drives a MapView from the map data held by InitProvider. initialize checks the required
 * packages, loads the root map and creates the ZoomController; until then most methods fail
 * because map and zoomController are null. The controller holds the shared view state (center,
 * rotation, zoom), which panning, zooming and the MapAnimation thread all change. Actions do not
 * call listeners directly: they raise pending flags, and dispatchPendingEvents later turns those
 * flags into MapView notifications. In 3D mode, loadMap also reads CSS and CSV files from the 3D
 * package to set camera, light and zone styling before the zones are attached to their tile zoom
 * levels.
 */
package com.ralnono.lbs.map;

import android.content.ComponentCallbacks;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.SparseArray;

import com.ralnono.lbs.R;
import com.ralnono.lbs.common.CommonConstants;
import com.ralnono.lbs.common.TileIndex;
import com.ralnono.lbs.common.init.EPackageType;
import com.ralnono.lbs.common.init.InitProvider;
import com.ralnono.lbs.common.utils.Log;
import com.ralnono.lbs.common.utils.geometry.PointD;
import com.ralnono.lbs.common.utils.geometry.Position;
import com.ralnono.lbs.map.zoom.TileZone;
import com.ralnono.lbs.map.database.MapDBHelper;
import com.ralnono.lbs.map.entities.Map;
import com.ralnono.lbs.map.entities.Zone;
import com.ralnono.lbs.map.render.ERenderMode;
import com.ralnono.lbs.map.render.GfxZone;
import com.ralnono.lbs.map.utils.MapGeometry;
import com.ralnono.lbs.map.utils.css.CssDeclaration;
import com.ralnono.lbs.map.utils.css.CssParser;
import com.ralnono.lbs.map.utils.css.CssStyle;
import com.ralnono.lbs.map.utils.css.CssStylesheet;
import com.threed.jpct.SimpleVector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

/**
 * Registered as ComponentCallbacks, but configuration changes are ignored and low memory is only
 * logged.
 */
public class MapController implements ComponentCallbacks {

    private static final String TAG = MapController.class.getSimpleName();

    //reference to the MapView we're controlling
    private WeakReference<MapView> mapViewRef;

    //maps
    private Map map;

    //zoom and center
    private ZoomController zoomController;
    /**
     * The value reset restores. setCenter(null) divides the map's start position by its scale, so
     * the center is kept in those scaled map units rather than in screen pixels.
     */
    private PointD center = new PointD(128.0, 128.0);

    //rotation
    float rotation = 0;
    /**
     * handleClick turns a 2D touch into map coordinates by computing (touch - origin) /
     * pixelScale. reset puts these back to (0,0) and -1.
     */
    Point origin = new Point();
    double pixelScale = -1;

    float pendingZoom = -1;

    //flags
    boolean ready = false;

    //restrict pan
    private boolean restrictToBounds = true;
    /**
     * 3D settings written together by applyMapStyles. zoneHeight, shelvesMinZoom and zoneColor are
     * the defaults that applyZoneStyle copies into every zone, so the map styles must be applied
     * before any zone is styled.
     */
    private SimpleVector lightPosition;
    private boolean immersion;
    private float viewHeight;
    private float viewDistance;
    private float zoneHeight;
    private float shelvesMinZoom;
    private int zoneColor;

    /**
     * Raised by actions and by the animation thread, then cleared and fired by
     * dispatchPendingEvents. Raising a flag twice before a dispatch yields a single event.
     */
    private boolean changedPending = false;
    private boolean movedPending = false;
    private boolean releasedPending = false;
    private boolean zoomEndPending = false;

    /**
     * The animation in progress, if any. animateTo cancels it before starting a new one, so at
     * most one animation is controlled through this field.
     */
    private MapAnimation animation;

    /**
     * Property names matched exactly against CSS declarations in applyMapStyles; the three ZONE_*
     * keys below serve applyZoneStyle.
     */
    private static String LIGHT_POSITION_X_KEY = "light-position-x";
    private static String LIGHT_POSITION_Y_KEY = "light-position-y";
    private static String LIGHT_POSITION_Z_KEY = "light-position-z";
    private static String IMMERSION_KEY = "immersion";
    private static String VIEW_HEIGHT_KEY = "view-height";
    private static String VIEW_DISTANCE_KEY = "view-distance";
    private static String DEFAULT_ZONE_HEIGHT_KEY = "default-zone-height";
    private static String DEFAULT_ZONE_COLOR_KEY = "default-zone-color";
    private static String DEFAULT_ZONE_SHELVES_MIN_ZOOM_KEY = "default-zone-shelves-min-zoom";

    private static String ZONE_COLOR_KEY = "zone-color";
    private static String ZONE_HEIGHT_KEY = "zone-height";
    private static String ZONE_SHELVES_MIN_ZOOM_KEY = "zone-shelves-min-zoom";

    public boolean isAnimating() {
        return false;
    }

    /**
     * The view is held only weakly, so the controller does not keep it reachable. Most methods
     * call mapViewRef.get() without a null check and therefore need the view to still exist.
     */
    public MapController(MapView mapView) {
        mapViewRef = new WeakReference<MapView>(mapView);
    }

    /**
     * A full rebuild: the tile zones of the current map are cleared and the root map is loaded
     * again from scratch.
     */
    void reload() {
        reset();
        initialize();
    }

    /**
     * After this, zoomController is null, so every zoom method needs a new initialize. The ready
     * flag is left as it is.
     */
    void reset() {
        if (map != null)
            releaseZoomLevels(map);
        map = null;
        zoomController = null;
        rotation = 0;
        if (center != null)
            center.set(128.0, 128.0);
        origin.set(0, 0);
        pendingZoom = -1.0f;
        pixelScale = -1;
    }

    /**
     * With null, the map's configured start position is converted into center units. For example,
     * start (512, 256) with scale 2 gives center (256, 128). Otherwise the given point's values
     * are copied into the existing center object.
     */
    void setCenter(PointD pos) {
        if (pos == null) {
            PointD posScale = map.getStartCenterPosition();
            center.set(posScale.x / map.getScale(), posScale.y / map.getScale());
        } else {
            center.set(pos);
        }
    }

    /**
     * The map is switched only when the id differs. The animated path keeps the current zoom and
     * rotation, and its released event comes from the animation thread when it ends. If the target
     * map cannot be found, the view still moves on the current map and no change event is raised.
     */
    void changeMap(int mapId, PointD position, boolean animation, int duration) {
        boolean mapChanged = false;
        if (mapId != map.getId()) {
            mapChanged = switchToMap(mapId);
        }
        if (animation) {
            animateTo(duration, position, null, null, getZoom(), rotation);
        } else {
            setCenter(position);
            setReleasedPending(true);
        }
        if (mapChanged) {
            setChangedPending(true);
        }
    }

    /**
     * Unlike changeMap, the released event is raised only when the map stayed the same. A
     * successful switch raises only the changed event.
     */
    void changeMapAndView(int mapId, PointD pos, float zoom, float rot, boolean animation, int duration) {
        boolean mapChanged = false;
        if (mapId != map.getId()) {
            mapChanged = switchToMap(mapId);
        }
        if (animation) {
            animateTo(duration, pos, null, null, zoom, rot);
        } else {
            setCenter(pos);
            zoomController.setZoom(zoom);
            rotation = rot;
        }
        if (mapChanged) {
            setChangedPending(true);
        } else {
            setReleasedPending(true);
        }
    }



    /**
     * Called on every animation step. Above the maximum zoom, the bounds of the maximum level are
     * used; otherwise the zoom is truncated, so 2.7 uses the bounds of level 2. A point outside
     * the bounds is dropped entirely and the center keeps its old value.
     */
    public void setCenterClamped(PointD pos) {
        if (this.restrictToBounds) {
            //check that it's within bounds
            if (zoomController.getZoom() > zoomController.getMaxZoom()) {
                RectF bounds = map.getMapBounds(zoomController.getMaxZoom());
                if (bounds.contains((float)pos.x, (float)pos.y)) {
                    center.set(pos);
                }
            } else {
            	RectF bounds = map.getMapBounds((int)zoomController.getZoom());
                if (bounds.contains((float)pos.x, (float)pos.y)) {
                    center.set(pos);
                }
            }
        } else {
            center.set(pos);
        }
    }

    /**
     * In 3D the vector is already in map units. In 2D it is converted from screen pixels using the
     * current zoom.
     */
    public void panBy(PointF vector) {
        if (this.ready) {
        	PointF movement=new PointF();
        	PointD oldPosition = new PointD(center);
        	if(mapViewRef.get().isMap3D()){
        		 movement.x=vector.x;
        		 movement.y=vector.y;
            } else {
            	movement=MapGeometry.screenToMapVector(vector, zoomController.getZoom());
            }
            PointD movedPos = new PointD(oldPosition.x + movement.x,
                    oldPosition.y + movement.y);

            if (restrictToBounds) {
                //if out of bounds, allow movement in x or y direction if only one is invalid
                //observed zoom might be a fraction (zoom out animation) - ceil it to get the correct map bounds
                int obsZoom = (int) Math.ceil(zoomController.getZoom());
                obsZoom = (obsZoom >= zoomController.getMaxZoom() ? zoomController.getMaxZoom() : obsZoom); //take the map bounds at max zoom if no higher zoom exists
                RectF bounds = map.getMapBounds(obsZoom);
                // Without bounds for that level, the pan is ignored and the center does not move.
                if (bounds != null) {
                    // Starting inside the bounds, the full move is applied when it stays inside.
                    // Otherwise the center slides along x alone, then along y alone, and stays put
                    // if neither fits. For example, with bounds 0..100, moving from (50,50) to
                    // (120,60) fails on x, so the center slides to (50,60).
                    if (bounds.contains((float)oldPosition.x, (float)oldPosition.y)) {
                        if (bounds.contains((float)movedPos.x, (float)movedPos.y)) {
                            //movement is within map bounds
                            center.set(movedPos);
                        } else {
                            //check if we can move only in x
                            if (bounds.contains((float)movedPos.x, (float)oldPosition.y)) {
                                center.set(movedPos.x, oldPosition.y);
                            } else if (bounds.contains((float)oldPosition.x, (float)movedPos.y)) {
                                center.set(oldPosition.x, movedPos.y);
                            }
                        }
                    } else {
                        //old position is not within bounds, allow displacement towards map bounds
                    	PointD pos = new PointD(oldPosition.x, oldPosition.y);
                        // Starting outside the bounds, each axis moves only if the pan direction
                        // points toward the bounds. For example, with x = -10, left = 0 and a
                        // positive vector.x, x takes the moved value, even if that overshoots.
                        if ((vector.x > 0 && bounds.left > oldPosition.x) || (vector.x < 0 && bounds.right < oldPosition.x)) {
                            pos.x = movedPos.x;
                        }
                        if ((vector.y > 0 && bounds.top > oldPosition.y) || (vector.y < 0 && bounds.bottom < oldPosition.y)) {
                            pos.y = movedPos.y;
                        }
                        center.set(pos);
                    }
                }
            } else {
                center.set(movedPos);
            }
        }
    }

    /**
     * Returns false and changes nothing when InitProvider has no map with this id. On success only
     * the zoom range is updated; the current zoom value is carried over to the new map.
     */
    private boolean switchToMap(int mapId) {
        boolean mapChanged = false;
        //retrieve the new map
        Map newMap = InitProvider.getInstance().getMap(mapId);

        if (newMap != null) {
            //only refresh UI if map is not null
            loadMap(newMap);
            zoomController.setZoomRange(map.getZoomMin(), map.getZoomMax());
            mapChanged = true;
        }
        return mapChanged;
    }

    protected ZoomController getZoomController() {
        return zoomController;
    }

    public Map getMap2() {
        return map;
    }

    /**
     * Returns -1 before any map has been loaded.
     */
    public int getMapId() {
        return map != null ? map.getId() : -1;
    }

    public float getScale() {
        return map != null ? map.getScale() : -1;
    }

    public PointD getCenter() {
        // Returns a new PointD, so callers cannot move the map by changing the returned object.
        return new PointD(center);
    }

    /**
     * The package checks run in order, and the first one missing reports a localized message and
     * returns early. In that case ready stays false and no zoom controller is created. TILES is
     * required only in 2D and the 3D package only in 3D.
     */
    public void initialize() {
        InitProvider provider = InitProvider.getInstance();

        //if the map data package is missing, bail
        if (!provider.hasPackage(EPackageType.MAPDATA)) {
            String message = mapViewRef.get().getContext().getString(R.string.is_map_error_missing_mapdata);
            mapViewRef.get().notifyMapInitFailed(message);
            return;
        }
        //If TILES are non existent, bail
        if (provider.getRenderMode() == ERenderMode.RENDER_MODE_2D && !provider.hasPackage(EPackageType.TILES)) {
            String message = mapViewRef.get().getContext().getString(R.string.is_map_error_missing_tiles);
            mapViewRef.get().notifyMapInitFailed(message);
            return;
        }

        //If the 3D package is non existent, bail
        if (provider.getRenderMode() == ERenderMode.RENDER_MODE_3D && !provider.hasPackage(EPackageType.MAP3DPACKAGE)) {
            String message = mapViewRef.get().getContext().getString(R.string.is_map_error_missing_map_3d_package);
            mapViewRef.get().notifyMapInitFailed(message);
            return;
        }

        //find ROOT map
        Map rootMap = findRootMap();

        //load our map
        loadMap(rootMap);

        // For example, with default level 5 and only levels 0 to 3 present, the loop tries 5 and
        // 4, then stops at 3. Level 0 is accepted without checking that it exists.
        int targetZoom = map.getDefaultZoomLevel();
        //safety: step down until a zoom level that exists is found
        while (targetZoom > 0 && map.getZoomLevel(targetZoom) == null) {
            targetZoom--;
        }
        if (targetZoom >= 0) {
            zoomController = new ZoomController(targetZoom, map.getZoomMin(), map.getZoomMax());
            if (map.isFitToScreenActivated()) {
                fitToScreen();
            } else {
                setCenter(null);
            }
        }
        // Reached after any successful package check, even if no zoom controller was created
        // because the default level was negative.
        this.ready = true;

        mapViewRef.get().notifyMapViewReady();
    }

    /**
     * Uses the root id from the database. An id of -1 falls back to the first key of the map
     * array, and an id with no matching map falls back to the first value.
     */
    private Map findRootMap() {
        Map rootMap = null;
        InitProvider provider = InitProvider.getInstance();
        SparseArray<Map> maps = provider.getMaps();
        //find ROOT map
        int rootId = MapDBHelper.getMapRootId();
        if (rootId == -1) {
        	rootId = maps.keyAt(0);
        }

        rootMap = maps.get(rootId);
        if (rootMap == null) {
            rootMap = maps.valueAt(0);
        }
        return rootMap;
    }

    /**
     * Empties every TileZone of the given map, so the GfxZones added by loadMap do not pile up
     * when a map is loaded again.
     */
    private void releaseZoomLevels(Map map) {
        for (int i = 0; i < map.getZoomLevels().size(); i++) {
            TileZone zl = map.getZoomLevels().valueAt(i);
            zl.clear();
        }
    }

    /**
     * The previous map's zones are cleared first. In 3D, map styles are applied before the zones
     * are built, because applyZoneStyle starts from the defaults they set. Each zone is then
     * wrapped in one GfxZone, and that same instance is registered on every tile it covers at each
     * existing zoom level.
     */
    private void loadMap(Map map) {
        //release previous map
        if (this.map != null)
            releaseZoomLevels(this.map);

        this.map = map;

        Log.d(TAG, "new map is : " + this.map.getName());

        List<Zone> zones;
        SparseArray<String[]> mapStyles = null;
        HashMap<String, CssStyle> mapCss = null;
        // The CSS and CSV files are read again on every map load; nothing is cached between loads.
        if(mapViewRef.get().isMap3D()){
        	mapCss = loadMapCss();
        	mapStyles = loadMapStyles();
            applyMapStyles(this.map, mapCss, mapStyles);
        }  

        //load GFX zones for our new map
        zones = InitProvider.getInstance().getZonesForMap(this.map.getId());
        if (zones != null) {
        	HashMap<String, CssStyle> zoneCss = null;
        	SparseArray<String[]> zoneStyles = null;

        	if(mapViewRef.get().isMap3D()){
        		zoneCss = loadZoneCss();
        		zoneStyles = loadZoneStyles();
        	}

            for (int i = 0; i < zones.size(); i++) {
            	Zone zone = zones.get(i);
            	GfxZone gfxZone = new GfxZone(zone);

            	if(mapViewRef.get().isMap3D()){
                    // A zone missing from ZoneStyles.csv gets null identifiers here, so
                    // applyZoneStyle uses its fallback from the zone's extra fields.
                    applyZoneStyle(this.map, gfxZone, zoneCss, zoneStyles.get(zone.getId()));
                }

                //We can find out all the tiles that correspond to an area
                for (TileIndex tileIndex : zone.getTileIndex()) {
                	TileZone zoneLevel = this.map.getZoomLevel(tileIndex.zoomLevel);
                	//dont worry if zoomLevel is null, maybe this zone is only available at certain zoom level
                	if (zoneLevel != null) {
                		Point tilePos = new Point(tileIndex.x, tileIndex.y);
                		zoneLevel.addZone(tilePos, gfxZone);
                	}
                }
            }
        }
    }

    float getRotation() {
        return rotation;
    }

    /**
     * For example, -90 % 360 is -90, which becomes 270, and 450 becomes 90. The animated path
     * passes -1 as zoom, so animateTo leaves the zoom alone.
     */
    void setRotation(float angle, boolean animation, int duration) {
        //take the remainder of the new angle (dont take more than 360 degrees
        angle = angle % 360;
        //get the positive angle, only need angle between 0 and 360 so the for convinience, just transform negative
        //rotation to positive rotation
        if (angle < 0)
            angle += 360;
        if (animation) {
            animateTo(duration, null, null, null, -1, angle);
        } else {
            rotation = angle;

        }
    }

    /**
     * Needs initialize to have created the zoom controller.
     */
    public float getZoom() {
        return zoomController.getZoom();
    }

    /**
     * Both of these return -1 before initialize has created the zoom controller.
     */
    public int getMaxZoom() {
    	if(zoomController!=null){
    		return zoomController.getMaxZoomWithOffset();
    	} else {
    		return -1;
    	}
    }
    
    public int getZoomLevel() {
    	if(zoomController!=null){
    		return zoomController.getVirtualZoom();
    	}else{
    		return -1;
    	}
    	
    }

    void setZoom(float z, boolean animation, int duration) {
        if (animation) {
            animateTo(duration, null, null, null, z, rotation);
        } else {
            zoomController.setZoom(z);
            setZoomEndPending(true);
        }
    }

    /**
     * Only the rectangle's width and the map scale decide the zoom, through
     * MapGeometry.zoomForWidth. The height and position of the rectangle and the center are not
     * used here, and the zoom is applied at once.
     */
    void zoomToRect(RectF rect, boolean animation, int duration) {
        float rectWidth = rect.right - rect.left;
        double localZoom = MapGeometry.zoomForWidth(map.getScale(), rectWidth);

        //do the good level of zoom
        zoomController.setZoom((float) localZoom);
    }

    /**
     * For example, zoom 3 with step 1 and maximum 4 goes to 4. A further zoom in within 2D
     * computes 5 and is capped at 4, while 3D allows 5. snapZoom then rounds the result.
     */
    void zoomIn(boolean animation, int duration) {
        float zoomIn = zoomController.getZoom() + zoomController.getZoomStep();
        //if we are above the maximum zoom, allow only max zoom
        //in 3D mode one extra zoom level is allowed
       if(mapViewRef.get().isMap3D()){
        	if(zoomIn <= zoomController.getMaxZoomWithOffset()+1){
            	snapZoom(zoomIn, animation, duration);
            }else{
            	snapZoom(zoomController.getMaxZoomWithOffset()+1, animation, duration);
            }
        }else{
        	if (zoomIn <= zoomController.getMaxZoomWithOffset()) {
    			snapZoom(zoomIn, animation, duration);
    		} else {
    			snapZoom(zoomController.getMaxZoomWithOffset(), animation, duration);
    		}
        }
    }

    /**
     * The result is capped at the minimum zoom; for example, zoom 0.5 with step 1 snaps to the
     * minimum.
     */
    void zoomOut(boolean animation, int duration) {
        float zoomOut = zoomController.getZoom() - zoomController.getZoomStep();
        //if we are under the minimum zoom, allow only min zoom
        if (zoomOut >= zoomController.getMinZoom()) {
            snapZoom(zoomOut, animation, duration);
        } else {
            snapZoom(zoomController.getMinZoom(), animation, duration);
        }
    }

    /**
     * Nothing moves unless the view center is known and zoomBy accepts the change. In 3D, the
     * pivot offset from the map center is reduced by the factor (1 - 1/scale) and applied through
     * panBy, so bounds still apply.
     */
    void zoomAroundPoint(double scale, float dz, PointF pivot) {
        //compute the correct new center of the map
        Point center = MapGeometry.getViewCenter();

        if (center != null && zoomController.zoomBy(dz)) {
            if (mapViewRef.get().isMap3D()) {
                SimpleVector oldPositionCopy = new SimpleVector(pivot.x - this.center.x, pivot.y - this.center.y, 0);
                oldPositionCopy.x -= oldPositionCopy.x / scale;
                oldPositionCopy.y -= oldPositionCopy.y / scale;
                panBy(new PointF(oldPositionCopy.x, oldPositionCopy.y));
            } else {

                // In 2D the pivot is relative to the view center in pixels. For example, a pivot
                // 100 px right of the center with scale 2 gives dx = 50. With the current zoom at
                // 3 and dz at 1, tileCount is 2^2 = 4, so the center moves 12.5 units. This offset
                // bypasses the bounds check.
                PointD old = new PointD(pivot.x - center.x, pivot.y - center.y);
                double dx = old.x - old.x / scale;
                double dy = old.y - old.y / scale;
                double tileCount = Math.pow(2, zoomController.getZoom() - dz);
                PointD delta = new PointD(dx / tileCount, dy / tileCount);
                this.center.offset(delta.x, delta.y);
            }

        }
    }

    /**
     * Math.round rounds halves up, so 2.5 becomes 3 and 2.4 becomes 2. Only whole levels are
     * reached this way.
     */
    void snapZoom(float targetZoom, boolean animation, int duration) {
        targetZoom = Math.round(targetZoom);
        if (animation) {
            animateTo(duration, null, null, null, targetZoom, rotation);
        } else {
            zoomController.setZoom(targetZoom);
            setZoomEndPending(true);
        }
    }

    /**
     * In 3D the reset is only flagged on the view. In 2D, the zoom is fitted to a square 256 *
     * scale wide and the map is centered on its midpoint at the truncated zoom level.
     */
    void fitToScreen() {
        if (mapViewRef.get().isMap3D()) {
            ((Map3DView) mapViewRef.get()).resetPending = true;
        } else {
            RectF rect = new RectF(0, 0, 256.0f * map.getScale(), 256.0f * map.getScale());
            if (mapViewRef.get() != null)
                zoomToRect(rect, false, 0);

            PointD mapCenter = map.getMapCenter((int) zoomController.getZoom());
            setCenter(mapCenter);
        }
    }

    /**
     * Events fire in a fixed order: changed, moved, released, zoom end. Each flag is cleared
     * before its listener runs, so a listener that raises the flag again is handled on the next
     * dispatch.
     */
    public void dispatchPendingEvents() {
        if (changedPending) {
            changedPending = false;
            fireMapChanged();
        }
        if (movedPending) {
            movedPending = false;
            fireMoved();
        }
        if (releasedPending) {
            releasedPending = false;
            fireReleased();
        }
        if (zoomEndPending) {
            zoomEndPending = false;
            fireZoomEnd();
        }
    }

    public void setChangedPending(boolean changedPending) {
        this.changedPending = changedPending;
    }

    public void setMovedPending(boolean movedPending) {
        this.movedPending = movedPending;
    }

    public void setReleasedPending(boolean releasedPending) {
        this.releasedPending = releasedPending;
    }

    public void setZoomEndPending(boolean zoomEndPending) {
        this.zoomEndPending = zoomEndPending;
    }

    /**
     * The moved event is queued even when panBy ends up not moving the center, for example before
     * the map is ready or when the bounds block the move.
     */
    public void dragBy(PointF movement) {
        //fire event
        setMovedPending(true);

        //apply movement to map
        panBy(movement);
    }

    /**
     * The reported level is the zoom truncated to an integer.
     */
    public void fireZoomEnd() {
        this.mapViewRef.get().notifyZoomEnd(((int) zoomController.getZoom()));
    }

    /**
     * Converts the touch coordinates to map coordinates, then fires the click event to the client
     * @param touch touch coordinate on map
     */
    public void handleClick(Point touch) {
        // The 3D result is built from the world hit point's x and y, converted with the map scale.
        if (mapViewRef.get().isMap3D()) {
            //in 3D the clicked point is where the ray under the finger meets the map plane
            SimpleVector world = MapGeometry.screenToWorld((Map3DView) mapViewRef.get(), touch);
            mapViewRef.get().notifyMapClicked(new Position(getMapId(), MapGeometry.pixelsToPosition(world.x, world.y, getScale())));
            return;
        }
        // This maps the caller's touch Point back in place, so the caller sees the unrotated
        // coordinates afterwards.
        if (MapController.this.rotation != 0) {
            Matrix m = new Matrix();
            //undo the map rotation around the center of the view
            m.setRotate(-rotation, MapGeometry.getViewCenter().x, MapGeometry.getViewCenter().y);
            float[] mappedPoint = new float[2];
            mappedPoint[0] = touch.x;
            mappedPoint[1] = touch.y;
            m.mapPoints(mappedPoint);

            touch.set(Math.round(mappedPoint[0]), Math.round(mappedPoint[1]));
        }
        // For example, origin (10,20), pixelScale 2 and touch (110,60) give map point (50,20).
        PointD clickedPoint = new PointD((touch.x - this.origin.x) / this.pixelScale, (touch.y - this.origin.y) / this.pixelScale);

        mapViewRef.get().notifyMapClicked(new Position(getMapId(), clickedPoint));
    }

    public void fireMoved() {
        this.mapViewRef.get().notifyMapMoved();
    }

    public void fireReleased() {
        this.mapViewRef.get().notifyMapReleased();
    }

    public void fireMapChanged() {
        Log.d("RALNONO_MAP", "onMapChanged " + this.map.getName() + " (" + this.map.getId() + ")");
        this.mapViewRef.get().notifyMapChanged(this.map.getId(), this.map.getName());
    }

    /**
     * The center is animated as a delta from the current center. The pan offset is the difference
     * between the points, divided by ANIMATION_REDUX. A negative newZoom means no zoom change. A
     * target zoom is clamped to the same range that zoomIn and zoomOut allow.
     */
    public void animateTo(int duration, PointD newCenter, Point panFrom, Point panTo, float newZoom, float newAngle) {
        if (animation != null) {
            animation.cancel();
            animation = null;
        }
        animation = new MapAnimation(duration);
        if (newCenter != null) {
            PointD cachedCenterCopy = getCenter();
            double dx = newCenter.x - cachedCenterCopy.x;
            double dy = newCenter.y - cachedCenterCopy.y;
            animation.setCenterDelta(cachedCenterCopy, dx, dy);
        }
        if (panFrom != null && panTo != null) {
            int panX = (int) ((panFrom.x - panTo.x) / AnimationConstant.ANIMATION_REDUX);
            int panY = (int) ((panFrom.y - panTo.y) / AnimationConstant.ANIMATION_REDUX);
            animation.setPanOffset(panX, panY);
        }
        if (newZoom >= 0 && getZoom() != newZoom) {
            if(mapViewRef.get() != null && mapViewRef.get().isMap3D()){
            	//in 3D case we can zoom one level over the max value
                newZoom = newZoom > zoomController.getMaxZoomWithOffset()+1 ? zoomController.getMaxZoomWithOffset()+1 : newZoom;
            }else{
            	//if we are above the maximum zoom, allow only max zoom
                newZoom = newZoom > zoomController.getMaxZoomWithOffset() ? zoomController.getMaxZoomWithOffset() : newZoom;
            }
            //if we are under the minimum zoom, allow only min zoom
            newZoom = newZoom < zoomController.getMinZoom() ? zoomController.getMinZoom() : newZoom;

            animation.setTargetZoom(newZoom);
        }
        if (newAngle != rotation) {
            float d = 0;

            // Only newAngle and newAngle - 360 are compared. For example, from 10 to 350, |340| is
            // compared with |-20|, so the delta is -20.
            if (Math.abs(newAngle - rotation) < Math.abs(newAngle - 360 - rotation)) {
                d = newAngle - rotation;
            } else {
                d = newAngle - 360 - rotation;
            }
            animation.setRotationDelta(d);
        }

        // The steps run on this new thread and change rotation, center and zoom directly while the
        // view keeps reading them.
        Thread thread = new Thread(animation);
        thread.start();
    }

    /**
     * Advances every enabled component once per step, with one step for each entry of
     * COS_SQUARE_THETA. Rotation and zoom change linearly, while the center and pan follow that
     * table's weights.
     */
    private class MapAnimation implements Runnable {

        private final int stepCount = CommonConstants.COS_SQUARE_THETA.length;
        private int duration;
        private boolean hasRotation;
        private boolean hasPan;
        private boolean hasZoom;
        private boolean hasCenter;
        private boolean running;

        /**
         * The copy taken from getCenter in animateTo. It keeps advancing even when
         * setCenterClamped rejects a step, so the field can catch up once a later step is back in
         * bounds.
         */
        private PointD center;
        private double deltaX;
        private double deltaY;
        private int panX;
        private int panY;
        private float zoomDelta;
        private float targetZoom;
        private float rotationDelta;

        public MapAnimation(int duration) {
            this.duration = duration;
        }

        public void setRotationDelta(float d) {
            Log.d(TAG, "Animation angle with delta: " + d);
            hasRotation = true;
            rotationDelta = d;
        }

        public void setCenterDelta(PointD center, double dx, double dy) {
            hasCenter = true;
            this.center = center;
            deltaX = dx;
            deltaY = dy;
        }

        public void setPanOffset(int x, int y) {
            hasPan = true;
            this.panX = x;
            this.panY = y;
        }

        /**
         * The delta is measured from the zoom at setup time; each step adds delta / stepCount to
         * the live zoom.
         */
        public void setTargetZoom(float zoom) {
            hasZoom = true;
            targetZoom = zoom;
            zoomDelta = targetZoom - zoomController.getZoom();
        }

        /**
         * Only clears the flag, which the loop checks before its next step; a step already in
         * progress still finishes.
         */
        public void cancel() {
            running = false;
        }

        @Override
        public void run() {
            running = true;
            //spread the total duration over the animation steps
            long stepTime = duration / stepCount;

            boolean spaceTiming = true;
            int moveCount = 0;
            
            if(mapViewRef==null || mapViewRef.get() == null){
            	running = false;
            }
            
            // The loop ends when it is cancelled, when the steps run out, when the view is gone or
            // when its renderer is paused; the last three can cut the motion short.
            while (running && moveCount < CommonConstants.COS_SQUARE_THETA.length && mapViewRef.get()!=null && !mapViewRef.get().getMapRenderer().isPaused() && running) {
                if (hasRotation) {
                    //compute new theta
                    rotation += rotationDelta / CommonConstants.COS_SQUARE_THETA.length;
                }
                // Step i moves the center by COS_SQUARE_THETA[i] * delta / COS_SQUARE_THETA_SUM,
                // so the movement is spread unevenly over the steps according to the table.
                if (hasCenter) {
                    //compute movement
                    double dx = deltaX / CommonConstants.COS_SQUARE_THETA_SUM;
                    double dy = deltaY / CommonConstants.COS_SQUARE_THETA_SUM;
                    center.x += (float) CommonConstants.COS_SQUARE_THETA[moveCount] * dx;
                    center.y += (float) CommonConstants.COS_SQUARE_THETA[moveCount] * dy;
                    setCenterClamped(center);
                }
                // For example, going from zoom 2 to 4 in 20 steps adds 0.1 per step. Overshooting
                // the target, or reaching the last step, sets the target exactly.
                if (hasZoom) {
                    float newZoom = zoomController.getZoom() + zoomDelta / CommonConstants.COS_SQUARE_THETA.length;
                    //safety if last iteration
                    if (moveCount == CommonConstants.COS_SQUARE_THETA.length - 1) {
                        newZoom = targetZoom;
                    } else if ((zoomDelta < 0 && newZoom < targetZoom) || (zoomDelta > 0 && newZoom > targetZoom)) {
                        newZoom = targetZoom;
                    }
                    zoomController.setZoom(newZoom);
                }
                if (hasPan) {
                    // Pan is applied only on every other step. Each time it reads the second half
                    // of the table at index moveCount/2 + length/2; with 20 entries, step 6 reads
                    // index 13. The value is truncated to whole pixels before panBy.
                    if (spaceTiming) {
                        PointF pan = new PointF(panX, panY);
                        //slow pan
                        pan.x = (int) (CommonConstants.COS_SQUARE_THETA[(moveCount / 2) + (CommonConstants.COS_SQUARE_THETA.length / 2)] * panX);
                        pan.y = (int) (CommonConstants.COS_SQUARE_THETA[(moveCount / 2) + (CommonConstants.COS_SQUARE_THETA.length / 2)] * panY);
                        panBy(pan);
                    }
                    spaceTiming = !spaceTiming;
                }

                moveCount++;

                // An interrupted sleep is only printed and the loop goes on to the next step.
                try {
                    Thread.sleep(stepTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }


            //notify pending after animation process is over
            if (hasZoom) {
                setZoomEndPending(true);
            }

            if (hasPan || hasCenter) {
                setReleasedPending(true);
            }
        }
    }

    public SimpleVector getLightPosition() {
        return this.lightPosition;
    }

    public float getViewHeight() {
        return this.viewHeight;
    }

    public float getViewDistance() {
        return this.viewDistance;
    }

    public float getZoneHeight() {
        return this.zoneHeight;
    }

    /**
     * Loads Map styles affectations (Map ID with styles identifiers).
     * @return SparseArray with Map ID as key and style identifiers table as value
     */
    private SparseArray<String[]> loadMapStyles() {
        SparseArray<String[]> mapStyles = new SparseArray<String[]>();

        // Each line has the form "id;style1,style2". Lines without exactly two ';' fields are
        // skipped, and a repeated id replaces the earlier entry. A non-numeric id throws, the
        // catch ends the read and the entries read so far are kept. A missing file gives an empty
        // array, never null.
        File mapStylesFile = new File(InitProvider.getInstance().getPathForPackageType(EPackageType.MAP3DPACKAGE) + "/" + "MapStyles.csv");

        if (mapStylesFile.exists()) {
            try {
                FileInputStream fis = new FileInputStream(mapStylesFile);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                String line = reader.readLine();
                String[] lineTokens;
                while (line != null) {
                    lineTokens = line.split(";");

                    if (lineTokens.length == 2) {
                        int id = Integer.parseInt(lineTokens[0]);
                        String[] styleIdentifiers = lineTokens[1].split(",");
                        mapStyles.put(id, styleIdentifiers);
                    }

                    line = reader.readLine();
                }
                reader.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return mapStyles;
    }

    /**
     * Loads Zone styles affectations (Zone ID with styles identifiers).
     * @return SparseArray with Zone ID as key and style identifiers table as value
     */
    protected SparseArray<String[]> loadZoneStyles() {
        SparseArray<String[]> zoneStyles = new SparseArray<String[]>();

        // Same format and error handling as MapStyles.csv, keyed by zone id instead of map id.
        File mapStylesFile = new File(InitProvider.getInstance().getPathForPackageType(EPackageType.MAP3DPACKAGE) + "/" +  "ZoneStyles.csv");

        if (mapStylesFile.exists()) {
            try {
                FileInputStream fis = new FileInputStream(mapStylesFile);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));

                String line = reader.readLine();
                String[] lineTokens;
                while (line != null) {
                    lineTokens = line.split(";");

                    if (lineTokens.length == 2) {
                        int id = Integer.parseInt(lineTokens[0]);
                        String[] styleIdentifiers = lineTokens[1].split(",");
                        zoneStyles.put(id, styleIdentifiers);
                    }

                    line = reader.readLine();
                }
                reader.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return zoneStyles;
    }

    /**
     * Loads the Map.css file of the 3D map package and fills the structures of data according to it.
     * @return HashMap, containing all CssStyles with their identifier as key
     */
    private HashMap<String,CssStyle> loadMapCss() {
        // Returns null when Map.css is missing. If parsing fails partway, the stylesheet already
        // exists, so the styles parsed before the error are returned.
        CssStylesheet mapCss = null;

        try {
            File mapCssFile = new File(InitProvider.getInstance().getPathForPackageType(EPackageType.MAP3DPACKAGE) +  "/Map.css");
            if (mapCssFile.exists()) {
                FileInputStream f = new FileInputStream(mapCssFile);
                mapCss = new CssStylesheet();
                CssParser myCssParser = new CssParser(f, mapCss);
                myCssParser.parse();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return mapCss != null ? mapCss.getStyles() : null;
    }

    /**
     * Loads the Zone.css file of the 3D map package and fills the structures of data according to it.
     * @return HashMap, containing all CssStyles with their identifier as key
     */
    protected HashMap<String, CssStyle> loadZoneCss() {
        // Same behaviour as loadMapCss, for Zone.css.
        CssStylesheet zoneCss = null;

        try {
            File zoneCssFile = new File(InitProvider.getInstance().getPathForPackageType(EPackageType.MAP3DPACKAGE) + "/" +  "Zone.css");
            if (zoneCssFile.exists()) {
                FileInputStream f = new FileInputStream(zoneCssFile);
                zoneCss = new CssStylesheet();
                CssParser myCssParser = new CssParser(f, zoneCss);
                myCssParser.parse();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return zoneCss != null ? zoneCss.getStyles() : null;
    }

    /**
     * Interprets and applies a set of CssStyles to a Map
     * @param map The 3D Map
     * @param mapCss All CssStyles files
     * @param mapStyles Styles to apply
     */
    private void applyMapStyles(Map map, HashMap<String, CssStyle> mapCss, SparseArray<String[]> mapStyles) {
    	// The light starts above the map's start center in scaled units, with z = -128. CSS light
    	// values are divided by the scale, and z is also negated; for example, light-position-z
    	// 256 with scale 2 gives z = -128.
    	SimpleVector lightPos = new SimpleVector(map.getStartCenterPosition().x / map.getScale(), map.getStartCenterPosition().y / map.getScale(), -128.0);
        boolean immersion = false;
        float viewHeight = MapConstants.DEFAULT_MIN_CAMERA_ALTITUDE;
        float zoneHeight = MapConstants.DEFAULT_ZONE_HEIGHT;
        float viewDistance = MapConstants.DEFAULT_MIN_CAMERA_DISTANCE;
        int zoneColor = MapConstants.DEFAULT_MAP_ZONE_COLOR;
        float shelvesMinZoom = map.getZoomMax();

        String[] mapStyleIdentifiers = mapStyles.get(map.getId());

        // Styles apply in the order they are listed, so a later declaration of the same property
        // wins. A value that fails to parse is logged and keeps the previous value.
        if (mapCss != null && mapStyleIdentifiers != null) {
            for (int i = 0; i < mapStyleIdentifiers.length; i++) {
                CssStyle myStyle = mapCss.get(mapStyleIdentifiers[i]);
                if (myStyle == null)
                    continue;
                for (CssDeclaration myDeclaration : myStyle.getDeclarations()) {
                    //////LIGHT POSITION
                    if (myDeclaration.getProperty().toString().equals(LIGHT_POSITION_X_KEY)) {
                        try {
                        	lightPos.x = Float.parseFloat(myDeclaration.getValue().toString())/map.getScale();
                        } catch (NumberFormatException e) {
                            Log.d("ISError", "Light position x could not be parsed");
                        }
                    } else
                        if (myDeclaration.getProperty().toString().equals(LIGHT_POSITION_Y_KEY)) {
                            try {
                            	lightPos.y = Float.parseFloat(myDeclaration.getValue().toString())/map.getScale();
                            } catch (NumberFormatException e) {
                                Log.d("ISError", "Light position y could not be parsed");
                            }
                        } else
                            if (myDeclaration.getProperty().toString().equals(LIGHT_POSITION_Z_KEY)) {
                                try {
                                    lightPos.z = - Float.parseFloat(myDeclaration.getValue().toString())/map.getScale();
                                } catch (NumberFormatException e) {
                                    Log.d("ISError", "Light position z could not be parsed");
                                }
                            } else

                                ///// IMMERSION
                                if (myDeclaration.getProperty().toString().equals(IMMERSION_KEY)) {
                                    try {
                                        immersion = Integer.parseInt(myDeclaration.getValue().toString()) == 1 ? true : false;
                                    } catch (NumberFormatException e) {
                                        Log.d("ISError", "Immersion mode could not be parsed");
                                    }
                                    ////VIEW HEIGHT
                                } else
                                    if (myDeclaration.getProperty().toString().equals(VIEW_HEIGHT_KEY)) {
                                        try {
                                            viewHeight = Float.parseFloat(myDeclaration.getValue().toString());
                                        } catch (NumberFormatException e) {
                                            Log.d("ISError", "View height could not be parsed");
                                        }
                                        //////// VIEW DISTANCE
                                    } else
                                        if (myDeclaration.getProperty().toString().equals(VIEW_DISTANCE_KEY)) {
                                            try {
                                                viewDistance = Float.parseFloat(myDeclaration.getValue().toString());
                                            } catch (NumberFormatException e) {
                                                Log.d("ISError", "View distance could not be parsed");
                                            }
                                            //////  DEFAULT ZONE HEIGHT
                                        } else
                                            if (myDeclaration.getProperty().toString().equals(DEFAULT_ZONE_HEIGHT_KEY)) {
                                                try {
                                                    zoneHeight = Float.parseFloat(myDeclaration.getValue().toString());
                                                } catch (NumberFormatException e) {
                                                    Log.d("ISError", "Default zone height could not be parsed");
                                                }
                                                //////// DEFAULT ZONE COLOR
                                            } else
                                                if (myDeclaration.getProperty().toString().equals(DEFAULT_ZONE_COLOR_KEY)) {
                                                    try {
                                                        zoneColor = Color.parseColor(myDeclaration.getValue().toString());
                                                    } catch (IllegalArgumentException e) {
                                                        Log.d("ISError", "Default zone color could not be parsed");
                                                    }
                                                    //////// DEFAULT ZONE SHELVES MIN ZOOM
                                                } else
                                                    if (myDeclaration.getProperty().toString().equals(DEFAULT_ZONE_SHELVES_MIN_ZOOM_KEY)) {
                                                        try {
                                                            shelvesMinZoom = Float.parseFloat(myDeclaration.getValue().toString());
                                                        } catch (NumberFormatException e) {
                                                            Log.d("ISError", "Default zone shelves min zoom could not be parsed");
                                                        }
                                                    }
                }
            }
        } else
        {

            // The fallback applies when there is no CSS or no style list for this map. A positive
            // FExtra1 sets both the view and zone height. An Extra2 of the form "height;distance"
            // then overrides the view height and sets the distance.
            if (map.getFExtra1() != null && map.getFExtra1() > 0) {
                viewHeight = map.getFExtra1();
                zoneHeight = map.getFExtra1();
            }
            if (map.getExtra2() != null && map.getExtra2() != null) {
                String[] tokens = map.getExtra2().split(";");
                if (tokens.length == 2) {
                    viewHeight = Float.parseFloat(tokens[0]);
                    viewDistance = Float.parseFloat(tokens[1]);
                }
            }
        }

        // All fields are assigned at the end, so loading another map resets any property its
        // styles do not declare back to its default.
        this.lightPosition = lightPos;
        this.immersion = immersion;
        this.viewHeight = viewHeight;
        this.viewDistance = viewDistance;
        this.zoneHeight = zoneHeight;
        this.zoneColor = zoneColor;
        this.shelvesMinZoom = shelvesMinZoom;
    }

    /**
     * Finds and applies the set of CssStyles used by the Zone.
     * @param map The Map
     * @param zone The GfxZone
     * @param zoneCss The collection of styles
     * @param zoneStyleIdentifiers The current set of styles that is affected to the Zone
     */
    private void applyZoneStyle(Map map, GfxZone zone, HashMap<String, CssStyle> zoneCss, String[] zoneStyleIdentifiers) {
        // Each zone starts from the map-level defaults; matching declarations override them in the
        // order of the style identifiers.
        zone.setColor(this.zoneColor);
        zone.setZoneHeight(this.zoneHeight);
        zone.setShelvesMinZoom(this.shelvesMinZoom);

        if (zoneCss != null && zoneStyleIdentifiers != null) {
            for (int i = 0; i < zoneStyleIdentifiers.length; i++) {
                CssStyle myStyle = zoneCss.get(zoneStyleIdentifiers[i]);

                if (myStyle != null) {
                    for (CssDeclaration myDeclaration : myStyle.getDeclarations()) {
                            //////// COLOR
                            if (myDeclaration.getProperty().toString().equals(ZONE_COLOR_KEY)) {
                                try {
                                    zone.setColor(Color.parseColor(myDeclaration.getValue().toString()));
                                } catch (IllegalArgumentException e) {
                                    Log.d("ISError", "Zone color could not be parsed");
                                }
                                ////// ZONE HEIGHT
                            } else
                                if (myDeclaration.getProperty().toString().equals(ZONE_HEIGHT_KEY)) {
                                    try {
                                        zone.setZoneHeight(Float.parseFloat(myDeclaration.getValue().toString()));
                                    } catch (NumberFormatException e) {
                                        Log.d("ISError", "Zone height could not be parsed");
                                    }
                                    ////// ZONE SHELVES MIN ZOOM
                                } else
                                    if (myDeclaration.getProperty().toString().equals(ZONE_SHELVES_MIN_ZOOM_KEY)) {
                                        try {
                                            zone.setShelvesMinZoom(Float.parseFloat(myDeclaration.getValue().toString()));
                                        } catch (NumberFormatException e) {
                                            Log.d("ISError", "Zone height could not be parsed");
                                        }
                                    }
                    }
                }
            }
        } else
        {
            // Without zone CSS or style identifiers, the color comes from the second ';' token of
            // Extra1 with '#' prepended, so "x;FF0000" becomes "#FF0000". A nonzero FExtra1 sets
            // the height, and the shelves minimum zoom keeps the map default.
            if (zone.getZone().getExtra1() != null && !zone.getZone().getExtra1().equals("")) {
                String[] extras = zone.getZone().getExtra1().split(";");

                if (extras.length > 1) {
                    try {
                        zone.setColor(Color.parseColor("#" + extras[1]));
                    } catch (Exception e) {
                        Log.d(TAG, "An error occured while parsing the color.");
                    }
                }
            }
            if (zone.getZone().getFExtra1() != 0) {
                zone.setZoneHeight((float) zone.getZone().getFExtra1());
            }
             
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    /**
     * Only logs; no tile zones or styles are released here.
     */
    @Override
    public void onLowMemory() {
        Log.d("ISError", "low memory");
    }
}
