// Part of a plain stand-in for the jPCT-AE 3D engine (no OpenGL drawing; what the SDK computes through it is computed for real).
package com.threed.jpct;

/** Base of vertex controllers; the stand-in never applies them, so the mesh views are empty. */
public abstract class GenericVertexController implements IVertexController {
    public SimpleVector[] getSourceMesh() {
        return new SimpleVector[0];
    }

    public SimpleVector[] getDestinationNormals() {
        return new SimpleVector[0];
    }

    public int[] getPolygonIDs(int vertex, int max) {
        return new int[0];
    }
}
