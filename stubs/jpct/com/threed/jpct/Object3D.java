// Part of a plain stand-in for the jPCT-AE 3D engine (no OpenGL drawing; what the SDK computes through it is computed for real).
package com.threed.jpct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A triangle mesh with an origin. Geometry (bounding box, ray tests, collisions) is in object space plus the
 * origin; translations, rotations and scale are not applied (the objects the SDK tests have none).
 */
public class Object3D {
    public static final int NO_OBJECT = -100;
    public static final int COLLISION_CHECK_OTHERS = 1;
    public static final int LIGHTING_NO_LIGHTS = 1;
    public static final float RAYINTERSECTION_NOINTERSECTION = 1e12f;
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final int id = NEXT_ID.getAndIncrement();
    private final List<SimpleVector> corners;
    private final Mesh mesh = new Mesh(this);
    private volatile SimpleVector origin = new SimpleVector();
    private volatile int transparency = -1;
    volatile int collisionMode;
    volatile boolean visible = true, target;
    /** The World this object was added to, or null. */
    volatile World world;

    public Object3D(int maxTriangles) {
        corners = new ArrayList<SimpleVector>(Math.max(0, maxTriangles) * 3);
    }

    /** @return the index of the new triangle */
    public synchronized int addTriangle(SimpleVector vert1, SimpleVector vert2, SimpleVector vert3) {
        corners.add(new SimpleVector(vert1));
        corners.add(new SimpleVector(vert2));
        corners.add(new SimpleVector(vert3));
        return corners.size() / 3 - 1;
    }

    /** @return a new object with the triangles of both */
    public static Object3D mergeObjects(Object3D first, Object3D second) {
        SimpleVector[] a = first.vertices(), b = second.vertices();
        Object3D merged = new Object3D((a.length + b.length) / 3);
        Collections.addAll(merged.corners, a);
        Collections.addAll(merged.corners, b);
        return merged;
    }

    /** The triangles' corners, three per triangle (shared, never modified). */
    synchronized SimpleVector[] vertices() {
        return corners.toArray(new SimpleVector[0]);
    }

    public Mesh getMesh() {
        return mesh;
    }

    public int getID() {
        return id;
    }

    public void setCollisionMode(int mode) {
        collisionMode = mode;
    }

    public boolean wasTargetOfLastCollision() {
        return target;
    }

    public void setVisibility(boolean visibility) {
        visible = visibility;
    }

    public int getTransparency() {
        return transparency;
    }

    public void setTransparency(int trans) {
        transparency = trans;
    }

    public void setOrigin(SimpleVector origin) {
        this.origin = new SimpleVector(origin);
    }

    /** Origin plus the centre of the bounding box. */
    SimpleVector center() {
        float[] b = mesh.getBoundingBox();
        return origin.add(new SimpleVector((b[0] + b[1]) / 2, (b[2] + b[3]) / 2, (b[4] + b[5]) / 2));
    }

    /** Slab test against the bounding box: the distance to where the ray enters it (0 from inside), or RAYINTERSECTION_NOINTERSECTION. */
    public float rayIntersectsAABB(SimpleVector org, SimpleVector dir, boolean isNormalized) {
        float[] b = mesh.getBoundingBox();
        SimpleVector o = org.sub(origin), d = isNormalized ? dir : dir.normalize();
        float[] os = {o.x, o.y, o.z}, ds = {d.x, d.y, d.z};
        float near = -Float.MAX_VALUE, far = Float.MAX_VALUE;
        for (int i = 0; i < 3; i++) {
            float lo = b[2 * i] - os[i], hi = b[2 * i + 1] - os[i];
            if (ds[i] == 0) {
                if (lo > 0 || hi < 0) {
                    return RAYINTERSECTION_NOINTERSECTION;
                }
                continue;
            }
            float t1 = lo / ds[i], t2 = hi / ds[i];
            near = Math.max(near, Math.min(t1, t2));
            far = Math.min(far, Math.max(t1, t2));
        }
        return near > far || far < 0 ? RAYINTERSECTION_NOINTERSECTION : Math.max(near, 0);
    }

    /** Two-sided Möller–Trumbore ray cast: distance along the ray (t·|dir|) to the closest triangle hit, or RAYINTERSECTION_NOINTERSECTION. */
    float rayHit(SimpleVector org, SimpleVector dir) {
        SimpleVector[] v = vertices();
        SimpleVector o = org.sub(origin);
        float best = RAYINTERSECTION_NOINTERSECTION, len = dir.length();
        for (int i = 0; i + 2 < v.length; i += 3) {
            SimpleVector e1 = v[i + 1].sub(v[i]), e2 = v[i + 2].sub(v[i]), p = dir.cross(e2);
            float det = e1.dot(p);
            if (Math.abs(det) < 1e-12f) {
                continue;
            }
            SimpleVector s = o.sub(v[i]), q = s.cross(e1);
            float u = s.dot(p) / det, w = dir.dot(q) / det, t = e2.dot(q) / det * len;
            if (u >= 0 && w >= 0 && u + w <= 1 && t > 0 && t < best) {
                best = t;
            }
        }
        return best;
    }

    public void translate(float x, float y, float z) {
    }

    public void rotateX(float angle) {
    }

    public void rotateZ(float angle) {
    }

    public void setScale(float scale) {
    }

    public void setTexture(String texname) {
    }

    public void setAdditionalColor(RGBColor color) {
    }

    public void setLighting(int mode) {
    }

    public void invert() {
    }

    public void build() {
    }

    public void strip() {
    }

    public void setSortOffset(float offset) {
    }

    public void calcNormals() {
    }

    public PolygonManager getPolygonManager() {
        return new PolygonManager();
    }

    public void clearObject() {
    }
}
