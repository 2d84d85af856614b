// Part of a plain stand-in for the jPCT-AE 3D engine (no OpenGL drawing; what the SDK computes through it is computed for real).
package com.threed.jpct;

/** Pixel effect of a texture (not applied by the stand-in). */
public interface ITextureEffect {
    void init(Texture texture);

    void apply(int[] dest, int[] source);

    boolean containsAlpha();
}
