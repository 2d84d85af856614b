// Part of a plain stand-in for the jPCT-AE 3D engine (no OpenGL drawing; what the SDK computes through it is computed for real).
package com.threed.jpct;

import com.threed.jpct.util.ExtendedPrimitives;

/** Simple shapes centred on the origin. */
public class Primitives {
    /** @return an X-Y plane (z = 0) of quads × quads squares of side scale */
    public static Object3D getPlane(int quads, float scale) {
        Object3D plane = new Object3D(quads * quads * 2);
        float h = quads * scale / 2;
        for (int i = 0; i < quads; i++) {
            for (int j = 0; j < quads; j++) {
                float x0 = i * scale - h, y0 = j * scale - h, x1 = x0 + scale, y1 = y0 + scale;
                SimpleVector a = new SimpleVector(x0, y0, 0), b = new SimpleVector(x1, y0, 0),
                        c = new SimpleVector(x1, y1, 0), d = new SimpleVector(x0, y1, 0);
                plane.addTriangle(a, b, d);
                plane.addTriangle(b, c, d);
            }
        }
        return plane;
    }

    /** @return a box of side scale in x and z and scale·scaleHeight in y */
    public static Object3D getBox(float scale, float scaleHeight) {
        return ExtendedPrimitives.createBox(new SimpleVector(scale, scale * scaleHeight, scale));
    }
}
