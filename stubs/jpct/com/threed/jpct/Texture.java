// Part of a plain stand-in for the jPCT-AE 3D engine (no OpenGL drawing; what the SDK computes through it is computed for real).
package com.threed.jpct;

import android.graphics.Bitmap;

/** A texture; nothing is uploaded or drawn. */
public class Texture {
    public Texture(int width, int height, RGBColor color) {
    }

    public Texture(Bitmap image, boolean useAlpha) {
    }

    public static void defaultToMipmapping(boolean mipmap) {
    }

    public static void defaultTo4bpp(boolean texture4bpp) {
    }

    public void setEffect(ITextureEffect effect) {
    }

    public void applyEffect() {
    }
}
