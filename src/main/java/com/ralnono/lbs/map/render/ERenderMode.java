package com.ralnono.lbs.map.render;

public enum ERenderMode {

    /**
     * Use a 3 dimensional rendering
     */
    RENDER_MODE_3D,

    /**
     * Use a two dimensional rendering
     */
    RENDER_MODE_2D
}
