// Part of a plain stand-in for the jPCT-AE 3D engine (no OpenGL drawing; what the SDK computes through it is computed for real).
package com.threed.jpct;

/** A texture whose sides need not be powers of two. */
public class NPOTTexture extends Texture {
    public NPOTTexture(int width, int height, RGBColor color) {
        super(width, height, color);
    }
}
