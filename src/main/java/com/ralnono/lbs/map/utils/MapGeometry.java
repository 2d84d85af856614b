package com.ralnono.lbs.map.utils;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import com.ralnono.lbs.common.utils.geometry.PointD;
import com.ralnono.lbs.map.Map3DView;
import com.ralnono.lbs.map.render.ISWorld;
import com.threed.jpct.Camera;
import com.threed.jpct.FrameBuffer;
import com.threed.jpct.Interact2D;
import com.threed.jpct.SimpleVector;

/**
 * Conversions between map positions, world units (the 256x256 square of zoom 0) and screen pixels.
 * At zoom z, one world unit is 2^z pixels; a world unit is a map position divided by the map scale.
 */
public class MapGeometry {

    /** Shared instance, reset when the map view is detached */
    public static MapGeometry instance;

    /** Half the surface size, in pixels */
    public static Point viewSize;

    /**
     * Set the size of the drawing surface
     * @param aWidth surface width in pixels
     * @param aHeight surface height in pixels
     */
    public static void setScreenSize(int aWidth, int aHeight) {
        viewSize = new Point(aWidth / 2, aHeight / 2);
    }

    /**
     * @return the centre of the view in pixels, null before the surface size is known
     */
    public static Point getViewCenter() {
        return viewSize == null ? null : new Point(viewSize);
    }

    /**
     * @return the centre of the view in pixels, null before the surface size is known
     */
    public static Point getCenter() {
        return getViewCenter();
    }

    /**
     * @param aZoom the zoom
     * @param aMapScale the map scale (map units per world unit)
     * @return the screen pixels per map unit
     */
    public static double computePixelScale(float aZoom, float aMapScale) {
        return Math.pow(2, aZoom) / aMapScale;
    }

    /**
     * @param aRatio the screen pixels per map unit
     * @param aMapScale the map scale (map units per world unit)
     * @return the zoom giving this ratio
     */
    public static double computeZoomRatio(double aRatio, float aMapScale) {
        return Math.log(aRatio * aMapScale) / Math.log(2);
    }

    /**
     * @param aCenter the view centre in world units
     * @param aZoom the zoom
     * @return the screen position of the map origin
     */
    public static Point computeOrigin(PointD aCenter, float aZoom) {
        double factor = Math.pow(2, aZoom);
        return new Point((int) Math.round(viewSize.x - aCenter.x * factor), (int) Math.round(viewSize.y - aCenter.y * factor));
    }

    /**
     * @param aVector a vector in screen pixels
     * @param aZoom the zoom
     * @return the vector in world units
     */
    public static PointF screenToMapVector(PointF aVector, float aZoom) {
        float factor = (float) Math.pow(2, aZoom);
        return new PointF(aVector.x / factor, aVector.y / factor);
    }

    /**
     * @param aMapScale the map scale (map units per world unit)
     * @param aWidth a width in map units
     * @return the zoom at which this width fills the view width
     */
    public static double zoomForWidth(double aMapScale, float aWidth) {
        return Math.log(viewSize.x * 2 * aMapScale / aWidth) / Math.log(2);
    }

    /**
     * @param aX x in map units
     * @param aY y in map units
     * @param aScale the map scale (map units per world unit)
     * @return the point in world units
     */
    public static PointD positionToPixels(double aX, double aY, float aScale) {
        return new PointD(aX / aScale, aY / aScale);
    }

    /**
     * @param aX x in world units
     * @param aY y in world units
     * @param aScale the map scale (map units per world unit)
     * @return the point in map units
     */
    public static PointD pixelsToPosition(double aX, double aY, float aScale) {
        return new PointD(aX * aScale, aY * aScale);
    }

    /**
     * @param aCenter the view centre in world units
     * @param aZoom the zoom
     * @return the area seen on screen, in pixels of this zoom
     */
    public static Rect getScreenRect(PointD aCenter, float aZoom) {
        PointD c = toPixel(aCenter, 0f, aZoom);
        return new Rect((int) Math.round(c.x) - viewSize.x, (int) Math.round(c.y) - viewSize.y,
                (int) Math.round(c.x) + viewSize.x, (int) Math.round(c.y) + viewSize.y);
    }

    /**
     * @param aPoint a point in world units
     * @param aAngle a rotation, not applied
     * @param aZoom the zoom
     * @return the point in pixels of this zoom
     */
    public static PointD toPixel(PointD aPoint, float aAngle, float aZoom) {
        double factor = Math.pow(2, aZoom);
        return new PointD(aPoint.x * factor, aPoint.y * factor);
    }

    /**
     * @param aRect a rectangle in pixels of a zoom
     * @param aFromZoom the zoom of the rectangle
     * @param aToZoom the target zoom
     * @return the rectangle in pixels of the target zoom
     */
    public static Rect scaleRect(Rect aRect, float aFromZoom, int aToZoom) {
        double factor = Math.pow(2, aToZoom - aFromZoom);
        return new Rect((int) Math.floor(aRect.left * factor), (int) Math.floor(aRect.top * factor),
                (int) Math.ceil(aRect.right * factor), (int) Math.ceil(aRect.bottom * factor));
    }

    /**
     * @param aX x in world units
     * @param aY y in world units
     * @param aCenter the view centre in world units
     * @param aZoom the zoom
     * @return the point on screen
     */
    public static Point toScreenPoint(float aX, float aY, PointD aCenter, float aZoom) {
        double factor = Math.pow(2, aZoom);
        return new Point((int) Math.round((aX - aCenter.x) * factor + viewSize.x), (int) Math.round((aY - aCenter.y) * factor + viewSize.y));
    }

    /**
     * @param aView the 3D view
     * @param aPoint a point on screen
     * @return the point of the map plane seen there, in world units
     */
    public static SimpleVector screenToWorld(Map3DView aView, Point aPoint) {
        return toPlane(aView.getCamera(), Interact2D.reproject2D3DWS(aView.getCamera(), aView.getFrameBuffer(), aPoint.x, aPoint.y));
    }

    /**
     * @param aWorld the 3D world
     * @param aFrameBuffer the frame buffer
     * @param aPoint a point on screen
     * @return the point of the map plane seen there, in world units, or null when the ray misses the plane
     */
    public static SimpleVector getWorldPosition(ISWorld aWorld, FrameBuffer aFrameBuffer, Point aPoint) {
        SimpleVector dir = Interact2D.reproject2D3DWS(aWorld.getCamera(), aFrameBuffer, aPoint.x, aPoint.y);
        return (dir.z * aWorld.getCamera().getPosition().z < 0) ? toPlane(aWorld.getCamera(), dir) : null;
    }

    // Cuts the ray from the camera along the direction with the plane z = 0
    private static SimpleVector toPlane(Camera aCamera, SimpleVector aDir) {
        SimpleVector pos = aCamera.getPosition();
        float t = -pos.z / aDir.z;
        return new SimpleVector(pos.x + t * aDir.x, pos.y + t * aDir.y, 0f);
    }
}
