// Part of a plain stand-in for the jPCT-AE 3D engine (no OpenGL drawing; what the SDK computes through it is computed for real).
package com.threed.jpct;

/** An RGB colour (only passed to drawing calls). */
public class RGBColor {
    public static final RGBColor WHITE = new RGBColor(255, 255, 255);

    public RGBColor(int r, int g, int b) {
    }
}
