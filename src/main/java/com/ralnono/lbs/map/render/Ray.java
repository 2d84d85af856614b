/*
 * Holds a ray as an origin vector and a direction vector.
 */
package com.ralnono.lbs.map.render;

import com.threed.jpct.SimpleVector;

/**
 * Touch ray, made of an origin and a direction
 * 
 * @hide
 */
public class Ray
{
    private SimpleVector origin;
    private SimpleVector direction;

    public Ray()
    {
        this.origin = new SimpleVector();
        this.direction = new SimpleVector();
    }

    public Ray(Ray clone)
    {
        // Copies both vectors, so later changes to the source ray's vectors do not affect this
        // one.
        this.origin = new SimpleVector(clone.getOrigin());
        this.direction = new SimpleVector(clone.getDirection());
    }

    public Ray(SimpleVector origin, SimpleVector direction)
    {
        // Keeps the given vectors themselves, so later changes made by the caller show through.
        this.origin = origin;
        this.direction = direction;
    }

    public SimpleVector getOrigin()
    {
        return origin;
    }

    public SimpleVector getDirection()
    {
        return direction;
    }
}
