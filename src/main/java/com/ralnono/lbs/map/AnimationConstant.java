package com.ralnono.lbs.map;

/**
 * All animation constants
 */
public class AnimationConstant {
    /**
     * default duration of animations
     */
    public static final int DEFAULT_ANIMATION_DURATION = 500;
    /**
     * duration of sliding animation
     */
    public static final int DEFAULT_SLIDE_ANIMATION_DURATION = 600;

    public static float ANIMATION_REDUX = 2.0f;

}
