// Part of a plain stand-in for the jPCT-AE 3D engine (no OpenGL drawing; what the SDK computes through it is computed for real).
package com.threed.jpct;

/** Polygon access of an Object3D; only used by vertex controllers, which the stand-in does not call. */
public class PolygonManager {
    PolygonManager() {
    }

    public SimpleVector getTransformedNormal(int polyID) {
        return new SimpleVector();
    }
}
