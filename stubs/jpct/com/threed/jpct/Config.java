// Part of a plain stand-in for the jPCT-AE 3D engine (no OpenGL drawing; what the SDK computes through it is computed for real).
package com.threed.jpct;

/** Engine settings; only nearPlane is read by the stand-in (Interact2D.project3D2D: points at or before it are not projected). */
public class Config {
    public static float nearPlane = 1f;
    public static float farPlane = 1000f;
    public static int maxParentObjects = 1;
    public static boolean unloadImmediately, glDither, glIgnoreNearPlane;
    public static float glTransparencyOffset, glTransparencyMul = 1f;
    public static int glDebugLevel;
}
