package com.ralnono.lbs.geofence;

import com.ralnono.lbs.common.utils.geometry.GeoMatrix;
import com.ralnono.lbs.common.utils.geometry.PointD;
import com.ralnono.lbs.location.LocationConstants;

/**
 * Class to transform coordinates.
 *
 */
class MapMatrix extends GeoMatrix {
    private int mapId;
    private double scale;

    public MapMatrix(int mapId, double m00, double m01, double m02, double m10, double m11, double m12, double scale) {
        super(m00, m01, m02, m10, m11, m12);
        this.mapId = mapId;
        this.scale = scale;
    }

    @Override
    protected PointD scaleDown(double x, double y) {
        return new PointD(x / scale, y / scale);
    }

    @Override
    protected PointD scaleUp(double x, double y) {
        return new PointD(x * scale, y * scale);
    }

    /**
     * Convert geofence coordinates according to coordinateSystem
     *
     * @param coordinateSystem - coordinate system
     * @param x - x coordinate
     * @param y - y coordinate
     */
    public PointD scaleDown(CoordinateSystem coordinateSystem, double x, double y) {
        if(LocationConstants.DEBUG_MODE) {
            //in debug mode coordinates are passed through unchanged
            return new PointD(x, y);
        } else {
            switch (coordinateSystem) {
                case XY:
                    return scaleDown(x, y);
                case WGS84:
                    return toLatLong(x, y);
                default:
                    return scaleDown(x, y);
            }
        }
    }

    /**
     * Convert coordinates back according to coordinateSystem
     *
     * @param coordinateSystem - coordinate system
     * @param x - x coordinate
     * @param y - y coordinate
     */
    public PointD scaleUp(CoordinateSystem coordinateSystem, double x, double y) {
        if(LocationConstants.DEBUG_MODE){
            //in debug mode coordinates are passed through unchanged
            return new PointD(x, y);
        } else {
            switch (coordinateSystem) {
                case XY:
                    return scaleUp(x, y);
                case WGS84:
                    return toMetersFromLatLong(x, y);
                default:
                    return scaleUp(x, y);
            }
        }
    }
}
