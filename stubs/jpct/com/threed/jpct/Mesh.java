// Part of a plain stand-in for the jPCT-AE 3D engine (no OpenGL drawing; what the SDK computes through it is computed for real).
package com.threed.jpct;

/** The mesh of an Object3D. */
public class Mesh {
    private final Object3D owner;

    Mesh(Object3D owner) {
        this.owner = owner;
    }

    /** @return {minX, maxX, minY, maxY, minZ, maxZ} in object space (all 0 without triangles) */
    public float[] getBoundingBox() {
        SimpleVector[] v = owner.vertices();
        if (v.length == 0) {
            return new float[6];
        }
        float m = Float.MAX_VALUE;
        float[] b = {m, -m, m, -m, m, -m};
        for (SimpleVector p : v) {
            b[0] = Math.min(b[0], p.x);
            b[1] = Math.max(b[1], p.x);
            b[2] = Math.min(b[2], p.y);
            b[3] = Math.max(b[3], p.y);
            b[4] = Math.min(b[4], p.z);
            b[5] = Math.max(b[5], p.z);
        }
        return b;
    }

    /** The controller is not called by the stand-in. */
    public boolean setVertexController(IVertexController controller, boolean modify) {
        return true;
    }

    public void applyVertexController() {
    }
}
