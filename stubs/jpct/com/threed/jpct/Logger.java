// Part of a plain stand-in for the jPCT-AE 3D engine (no OpenGL drawing; what the SDK computes through it is computed for real).
package com.threed.jpct;

/** Engine log settings (the stand-in logs nothing). */
public class Logger {
    public static void setLogLevel(int level) {
    }
}
