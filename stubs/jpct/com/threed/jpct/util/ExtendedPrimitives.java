// Part of a plain stand-in for the jPCT-AE 3D engine (no OpenGL drawing; what the SDK computes through it is computed for real).
package com.threed.jpct.util;

import com.threed.jpct.Object3D;
import com.threed.jpct.SimpleVector;

/** More shapes centred on the origin. */
public class ExtendedPrimitives {
    private static final int[] FACES = {0, 2, 3, 1, 4, 5, 7, 6, 0, 1, 5, 4, 2, 6, 7, 3, 0, 4, 6, 2, 1, 3, 7, 5};

    /** @return a box (12 triangles) with edges size.x, size.y, size.z along the axes */
    public static Object3D createBox(SimpleVector size) {
        SimpleVector[] c = new SimpleVector[8];
        for (int i = 0; i < 8; i++) {
            c[i] = new SimpleVector(((i & 1) - 0.5f) * size.x, ((i >> 1 & 1) - 0.5f) * size.y, ((i >> 2 & 1) - 0.5f) * size.z);
        }
        Object3D box = new Object3D(12);
        for (int i = 0; i < FACES.length; i += 4) {
            box.addTriangle(c[FACES[i]], c[FACES[i + 1]], c[FACES[i + 2]]);
            box.addTriangle(c[FACES[i]], c[FACES[i + 2]], c[FACES[i + 3]]);
        }
        return box;
    }
}
