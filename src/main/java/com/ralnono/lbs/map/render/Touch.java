/*
 * Records the pointer coordinates of one Android motion event in two lists: one that rotate may
 * move, and one that keeps the coordinates as they were captured. It also holds a list of rays
 * that callers add later. The copy constructor gives the copy its own points and rays but shares
 * the same event.
 */
package com.ralnono.lbs.map.render;

import android.graphics.Matrix;
import android.graphics.Point;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores the touch motion event and manages the fingers position.
 * 
 * @hide
 */
public class Touch
{
    private MotionEvent event;
    private List<Point> positions = new ArrayList<Point>();
    private List<Point> positionsOrig = new ArrayList<Point>();
    private List<Ray> touchedRays = new ArrayList<Ray>();

    public Touch(MotionEvent event)
    {
        this.event = event;

        for (int i = 0; i < event.getPointerCount(); i++)
        {
            // Float coordinates are truncated to int, so 12.7 becomes 12; a separate Point goes
            // into each list so rotating one list leaves the other alone.
            this.positions.add(new Point((int) event.getX(i), (int) event.getY(i)));
            this.positionsOrig.add(new Point((int) event.getX(i), (int) event.getY(i)));
        }
    }

    public Touch(Touch clone)
    {
        // The event is shared, not copied.
        this.event = clone.getEvent();

        //ensure that the reference of Point is changed
        this.positions.clear();
        for (int i = 0; i < clone.getPositions().size(); i++)
        {
            this.positions.add(new Point(clone.getPositions().get(i)));
        }

        //ensure that the reference of Point is changed
        this.positionsOrig.clear();
        for (int i = 0; i < clone.getPositionsOrig().size(); i++)
        {
            this.positionsOrig.add(new Point(clone.getPositionsOrig().get(i)));
        }

        //ensure that the reference of Ray are new
        this.touchedRays.clear();
        for (int i = 0; i < clone.getTouchedRays().size(); i++)
        {
            this.touchedRays.add(new Ray(clone.getTouchedRays().get(i)));
        }
    }

    public MotionEvent getEvent()
    {
        return event;
    }

    public void rotate(float angle, float centerX, float centerY)
    {
        if (angle != 0)
        {
            Matrix matrix = new Matrix();
            matrix.setRotate(angle, centerX, centerY);

            // The angle is in degrees. Points are packed as x0, y0, x1, y1 so one mapPoints call
            // moves them all; rotating 90 degrees about (0, 0) turns (10, 0) into (0, 10). Only
            // positions changes, and an angle of zero leaves it as it is.
            float[] tmp = new float[this.positions.size() * 2];
            for (int i = 0; i < this.positions.size(); i++)
            {
                tmp[i * 2] = this.positions.get(i).x;
                tmp[i * 2 + 1] = this.positions.get(i).y;
            }

            matrix.mapPoints(tmp);

            for (int i = 0; i < this.positions.size(); i++)
            {
                // Rounds the mapped floats and writes them into the existing Point objects, so
                // Points already obtained from getPositions see the new values.
                this.setPosition(i, Math.round(tmp[i * 2]), Math.round(tmp[i * 2 + 1]));
            }
        }
    }

    private void setPosition(int index, int x, int y)
    {
        this.positions.get(index).set(x, y);
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Point> getPositions()
    {
        return this.positions;
    }

    public List<Point> getPositionsOrig()
    {
        return this.positionsOrig;
    }

    public boolean isMultiTouch()
    {
        if (this.positions.size() > 1)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public Point getPosition()
    {
        Point res = null;
        // Returns null when the event had no pointers.
        if (this.positions.size() > 0)
        {
            res = this.positions.get(0);
        }
        return res;
    }

    public Point getPosition(int index)
    {
        Point res = null;
        // Returns null when index is at or beyond the pointer count.
        if (this.positions.size() > index)
        {
            res = this.positions.get(index);
        }
        return res;
    }

    public Point getPositionOrig()
    {
        Point res = null;
        if (this.positionsOrig.size() > 0)
        {
            res = this.positionsOrig.get(0);
        }
        return res;
    }

    public Point getPositionOrig(int index)
    {
        Point res = null;
        // Returns null when index is at or beyond the captured pointer count.
        if (this.positionsOrig.size() > index)
        {
            res = this.positionsOrig.get(index);
        }
        return res;
    }

    public int countPosition()
    {
        return this.positions.size();
    }

    public List<Ray> getTouchedRays()
    {
        return touchedRays;
    }

    public void addRay(Ray ray)
    {
        if (touchedRays != null)
        {
            this.touchedRays.add(ray);
        }
    }
}
