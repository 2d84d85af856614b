// Part of a plain stand-in for the jPCT-AE 3D engine (no OpenGL drawing; what the SDK computes through it is computed for real).
package com.threed.jpct.util;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/** EGL config chooser: a plain RGB888 (optionally with alpha), 16-bit depth, OpenGL ES 2 config; null if none. */
public class AAConfigChooser implements GLSurfaceView.EGLConfigChooser {
    private final boolean withAlpha;

    public AAConfigChooser(GLSurfaceView view, boolean withAlpha) {
        this.withAlpha = withAlpha;
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int[] attributes = {EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, withAlpha ? 8 : 0, EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_RENDERABLE_TYPE, 4, EGL10.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        return egl.eglChooseConfig(display, attributes, configs, 1, count) && count[0] > 0 ? configs[0] : null;
    }
}
