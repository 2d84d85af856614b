// Part of a plain stand-in for the jPCT-AE 3D engine (no OpenGL drawing; what the SDK computes through it is computed for real).
package com.threed.jpct;

/**
 * Camera of a World. World to camera space: c = R·(p − position), the rows of R being the camera's x (right),
 * y (screen down) and z (direction) axes in world space. Default: direction (0,0,1), up (0,−1,0).
 */
public class Camera {
    private SimpleVector pos = new SimpleVector(), xAxis = new SimpleVector(1, 0, 0),
            yAxis = new SimpleVector(0, 1, 0), zAxis = new SimpleVector(0, 0, 1);
    private float fov = 1.25f;

    /** Sets the horizontal field of view; the fov factor becomes 2·tan(angle/2). */
    public synchronized void setFovAngle(float angle) {
        fov = (float) (2 * Math.tan(angle / 2));
    }

    public synchronized SimpleVector getPosition() {
        return new SimpleVector(pos);
    }

    public synchronized void setPosition(SimpleVector position) {
        pos = new SimpleVector(position);
    }

    /** z axis = dir, y axis = −up (made orthogonal to dir). */
    public synchronized void setOrientation(SimpleVector dir, SimpleVector up) {
        zAxis = dir.normalize();
        xAxis = up.mul(-1).cross(zAxis).normalize();
        yAxis = zAxis.cross(xAxis);
    }

    public synchronized SimpleVector getDirection() {
        return new SimpleVector(zAxis);
    }

    public synchronized SimpleVector getUpVector() {
        return yAxis.mul(-1);
    }

    /** Rotates the camera about its own x axis, counter-clockwise: from the default, dir = (0, −sin a, cos a). */
    public synchronized void rotateX(float angle) {
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
        SimpleVector y = yAxis.mul(c).add(zAxis.mul(s));
        zAxis = zAxis.mul(c).sub(yAxis.mul(s));
        yAxis = y;
    }

    /** Screen position (z = camera-space depth), or null at or behind the near plane. */
    synchronized SimpleVector project(FrameBuffer fb, SimpleVector p) {
        SimpleVector d = p.sub(pos);
        float cz = zAxis.dot(d);
        if (cz <= Config.nearPlane) {
            return null;
        }
        float f = fb.getWidth() / fov / cz;
        return new SimpleVector(fb.getWidth() / 2f + xAxis.dot(d) * f, fb.getHeight() / 2f + yAxis.dot(d) * f, cz);
    }

    /** World-space direction through screen point (x, y), at camera-space z = 1. */
    synchronized SimpleVector reproject(FrameBuffer fb, int x, int y) {
        float k = fov / fb.getWidth();
        return xAxis.mul((x - fb.getWidth() / 2f) * k).add(yAxis.mul((y - fb.getHeight() / 2f) * k)).add(zAxis);
    }
}
