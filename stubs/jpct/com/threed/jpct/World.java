// Part of a plain stand-in for the jPCT-AE 3D engine (no OpenGL drawing; what the SDK computes through it is computed for real).
package com.threed.jpct;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A set of objects seen by a camera. */
public class World {
    private final Map<Integer, Object3D> objects = new ConcurrentHashMap<Integer, Object3D>();
    private volatile Camera camera = new Camera();

    public void setAmbientLight(int r, int g, int b) {
    }

    public Camera getCamera() {
        return camera;
    }

    /** This world then uses (shares) the given camera. */
    public void setCameraTo(Camera cam) {
        camera = cam;
    }

    /** @return the object's id */
    public int addObject(Object3D obj) {
        objects.put(obj.getID(), obj);
        obj.world = this;
        return obj.getID();
    }

    public void removeObject(Object3D obj) {
        if (objects.remove(obj.getID()) != null && obj.world == this) {
            obj.world = null;
        }
    }

    public void removeAllObjects() {
        for (Integer id : objects.keySet()) {
            Object3D obj = objects.remove(id);
            if (obj != null && obj.world == this) {
                obj.world = null;
            }
        }
    }

    /** @return the object with this id in this world, or null */
    public Object3D getObject(int id) {
        return objects.get(id);
    }

    public void addPolyline(Polyline line) {
    }

    public void removePolyline(Polyline line) {
    }

    public void removeAllPolylines() {
    }

    public void renderScene(FrameBuffer buffer) {
    }

    public void draw(FrameBuffer buffer) {
    }

    /**
     * Casts a ray against the triangles (both sides) of this world's visible objects whose collision mode has
     * Object3D.COLLISION_CHECK_OTHERS. Clears every target flag of this world's objects, then flags the closest
     * object hit within ignoreIfLarger.
     *
     * @return {Float distance, Object3D}, or {1e12f (COLLISION_NONE), null} when nothing is hit
     */
    public Object[] calcMinDistanceAndObject3D(SimpleVector orig, SimpleVector dir, float ignoreIfLarger) {
        for (Object3D obj : objects.values()) {
            obj.target = false;
        }
        Object3D best = null;
        float min = ignoreIfLarger;
        for (Object3D obj : objects.values()) {
            if (obj.visible && (obj.collisionMode & Object3D.COLLISION_CHECK_OTHERS) != 0) {
                float d = obj.rayHit(orig, dir);
                if (d < Object3D.RAYINTERSECTION_NOINTERSECTION && d <= min) {
                    min = d;
                    best = obj;
                }
            }
        }
        if (best == null) {
            return new Object[] {1e12f, null};
        }
        best.target = true;
        return new Object[] {min, best};
    }
}
