// Part of a plain stand-in for the jPCT-AE 3D engine (no OpenGL drawing; what the SDK computes through it is computed for real).
package com.threed.jpct;

/** Conversions between screen and world space. */
public class Interact2D {
    /** @return the screen position of a world point, or null at or behind the near plane */
    public static SimpleVector project3D2D(Camera camera, FrameBuffer buffer, SimpleVector vertex) {
        return camera.project(buffer, vertex);
    }

    /** @return the world-space direction (not normalized) of the ray through screen point (x, y) */
    public static SimpleVector reproject2D3DWS(Camera camera, FrameBuffer buffer, int x, int y) {
        return camera.reproject(buffer, x, y);
    }

    /** @return the screen position of the object's centre with its World's camera, or null (no World, behind) */
    public static SimpleVector projectCenter3D2D(FrameBuffer buffer, Object3D obj) {
        World world = obj.world;
        return world == null ? null : world.getCamera().project(buffer, obj.center());
    }
}
