// Part of a plain stand-in for the jPCT-AE 3D engine (no OpenGL drawing; what the SDK computes through it is computed for real).
package com.threed.jpct;

/** Mesh vertex controller (not called by the stand-in). */
public interface IVertexController {
    void apply();
}
