// Part of a plain stand-in for the jPCT-AE 3D engine (no OpenGL drawing; what the SDK computes through it is computed for real).
package com.threed.jpct;

/** A 3D vector with public components. */
public class SimpleVector {
    public float x, y, z;

    public SimpleVector() {
    }

    public SimpleVector(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public SimpleVector(double x, double y, double z) {
        this((float) x, (float) y, (float) z);
    }

    public SimpleVector(SimpleVector v) {
        this(v.x, v.y, v.z);
    }

    public void set(SimpleVector v) {
        x = v.x;
        y = v.y;
        z = v.z;
    }

    /** @return a new unit vector (a copy when this one has length 0) */
    public SimpleVector normalize() {
        float l = length();
        return l == 0 ? new SimpleVector(this) : mul(1 / l);
    }

    /** Rotates this vector in place about the z axis, counter-clockwise for a positive angle. */
    public void rotateZ(float angle) {
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle), nx = x * c - y * s;
        y = x * s + y * c;
        x = nx;
    }

    /** @return the unsigned angle between the two vectors, in radians (0 if one has length 0) */
    public float calcAngle(SimpleVector v) {
        float l = length() * v.length();
        return l == 0 ? 0 : (float) Math.acos(Math.max(-1, Math.min(1, dot(v) / l)));
    }

    public float distance(SimpleVector v) {
        return sub(v).length();
    }

    float length() {
        return (float) Math.sqrt(dot(this));
    }

    float dot(SimpleVector v) {
        return x * v.x + y * v.y + z * v.z;
    }

    SimpleVector add(SimpleVector v) {
        return new SimpleVector(x + v.x, y + v.y, z + v.z);
    }

    SimpleVector sub(SimpleVector v) {
        return new SimpleVector(x - v.x, y - v.y, z - v.z);
    }

    SimpleVector mul(float f) {
        return new SimpleVector(x * f, y * f, z * f);
    }

    SimpleVector cross(SimpleVector v) {
        return new SimpleVector(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
    }
}
