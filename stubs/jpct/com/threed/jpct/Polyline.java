// Part of a plain stand-in for the jPCT-AE 3D engine (no OpenGL drawing; what the SDK computes through it is computed for real).
package com.threed.jpct;

/** A line strip drawn over the scene (not drawn by the stand-in). */
public class Polyline {
    public Polyline(SimpleVector[] points, RGBColor color) {
    }

    public void setWidth(float width) {
    }

    public void setVisible(boolean visible) {
    }
}
