// Part of a plain stand-in for the jPCT-AE 3D engine (no OpenGL drawing; what the SDK computes through it is computed for real).
package com.threed.jpct;

/** A light source (no effect in the stand-in). */
public class Light {
    public Light(World world) {
    }

    public void setIntensity(float r, float g, float b) {
    }

    public void setPosition(SimpleVector position) {
    }
}
