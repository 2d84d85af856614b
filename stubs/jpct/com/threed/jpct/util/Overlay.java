// Part of a plain stand-in for the jPCT-AE 3D engine (no OpenGL drawing; what the SDK computes through it is computed for real).
package com.threed.jpct.util;

import com.threed.jpct.World;

/** A textured 2D rectangle over the scene (not drawn by the stand-in). */
public class Overlay {
    public Overlay(World world, int upperLeftX, int upperLeftY, int lowerRightX, int lowerRightY, String textureName) {
    }

    public void setTransparency(int trans) {
    }

    public void setVisibility(boolean visible) {
    }

    public void setNewCoordinates(int upperLeftX, int upperLeftY, int lowerRightX, int lowerRightY) {
    }

    public void setRotationPivot(int x, int y) {
    }

    public void setRotation(float angle) {
    }

    public void unlink() {
    }

    public void dispose() {
    }
}
