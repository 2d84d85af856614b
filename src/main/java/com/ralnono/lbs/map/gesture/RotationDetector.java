package com.ralnono.lbs.map.gesture;

import android.view.MotionEvent;

import com.ralnono.lbs.common.utils.geometry.PolygonUtils;

/**
 * Rotation detector class to handle multipoint touch
 */
public class RotationDetector 
{
    /**
     * TAG is the display log identifier.
     */
    public static final String TAG = RotationDetector.class.getSimpleName();

    /**
     * Minimum size of rotation
     */
	private static final int MIN_ROTATION    	= 10;
	
	/**
     * Minimum size of rescale
     */
	private static final int MIN_RESCALE    	= 4;
	
	private float startX2;
	private float startY2;
	private float startX1;
	private float startY1;
	
	private float angle 		= 0.0f;
	private float previousAngle = 0.0f;
	
	private int lastDistance = 0;
	
	private RotationListener listener;
	private boolean rotationEnabled;

	// the motion event pointer IDs.
	private int pointerId1;
	
	private int pointerId2;
	
	private boolean rotating = false;

	public interface RotationListener 
	{
		public abstract boolean onRotate(RotationDetector detector);
		public abstract boolean canRotate();
	}
	
	/**
	 * @return the rotation angle from previous rotation event.
	 */
	public float getRotationDelta() {
		return -(angle - previousAngle);
	}

    /**
     * @param listener the listener notified of rotations
     */
	public RotationDetector(RotationListener listener) 
	{
	    this.listener   = listener;
	    pointerId1 		= INVALID_POINTER_ID;
	    pointerId2 		= INVALID_POINTER_ID;
	}
	
    /**
     * @param event The motion event we are processing
     * @return always true
     */
	public boolean onTouchEvent(MotionEvent event) 
	{
        switch (event.getActionMasked()) 
        {
            case MotionEvent.ACTION_DOWN:
                reset();
                if (pointerId1 == INVALID_POINTER_ID) {
                	pointerId1 = event.getPointerId(event.getActionIndex());
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            	if (pointerId2 == INVALID_POINTER_ID) {
                	pointerId2 = event.getPointerId(event.getActionIndex());
                }
            	// starts to track finger ID
            	if (pointerId1 == INVALID_POINTER_ID) {
            		pointerId1 = event.getPointerId(event.getActionIndex());
            	}
            	if ( (pointerId1 != INVALID_POINTER_ID) &&
            	     (pointerId2 != INVALID_POINTER_ID) ) {
	                // get the initial positions
	                startX1  = event.getX(event.findPointerIndex(pointerId1));
	                startY1  = event.getY(event.findPointerIndex(pointerId1));
	                startX2  = event.getX(event.findPointerIndex(pointerId2));
	                startY2  = event.getY(event.findPointerIndex(pointerId2));
            	}
                previousAngle   = 0.0f;
	        	lastDistance = 0;
            	
                break;
            case MotionEvent.ACTION_MOVE:
            	if (event.getPointerCount() == 2) {
                	// continue tracking
                	pointerId1 = event.getPointerId(0);
                	pointerId2 = event.getPointerId(1);
                	// make sure that we have valid pointers before getting position
                	if ( (pointerId1 != INVALID_POINTER_ID) && 
                		 (pointerId2 != INVALID_POINTER_ID) ) {
		                float x2 = event.getX(event.findPointerIndex(pointerId2));
		                float y2 = event.getY(event.findPointerIndex(pointerId2));
		                float x1 = event.getX(event.findPointerIndex(pointerId1));
		                float y1 = event.getY(event.findPointerIndex(pointerId1));
		                angle = computeAngle(startX1, startY1, startX2, startY2, x1, y1, x2, y2);
		                if (listener != null) {
		                	if (rotating && rotationEnabled)
		                		listener.onRotate(this);
		                }
		                previousAngle   = angle;
                	}
            	}
            	break;
            case MotionEvent.ACTION_UP:
                reset();
                break;
            case MotionEvent.ACTION_POINTER_UP:
            	if (event.getPointerId(event.getActionIndex()) == pointerId2) {
            		pointerId2 = INVALID_POINTER_ID;
            	}
            	if (event.getPointerId(event.getActionIndex()) == pointerId1) {
            		pointerId1 = INVALID_POINTER_ID;
            	}

            	break;
        }
		return true;
	}

    /**
     * reset: reset function
     */
	private void reset() 
	{
		previousAngle   = 0.0f;
    	lastDistance = 0;
    	pointerId1 = INVALID_POINTER_ID;
    	pointerId2 = INVALID_POINTER_ID;
    	rotating = false;
	}

    /**
     * compute: compute rotation angle
     */
	private float computeAngle(float startX1, float startY1, float startX2, float startY2, float x1, float y1, float x2, float y2) 
	{       
        float a1 = (float)Math.atan2(startY1 - startY2, startX1 - startX2);
        float a2 = (float)Math.atan2(y1      - y2,      x1      - x2);
        float angle = (float)(Math.toDegrees(a1 - a2)) % 360;
        if (angle < -180.0f) {
            angle += 360.0f;
        }
        if (angle > 180.0f) {
            angle -= 360.0f;
        }
        int distance = (int) PolygonUtils.approximateSqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
        int delta = Math.abs(distance - lastDistance);
        lastDistance = distance;
		if (!rotating && (Math.abs(angle) < MIN_ROTATION)) {
        	return 0;
        }
		else if (!rotating && (delta > MIN_RESCALE)) {
			return 0;
		}
		else if (!rotating) {
        	// this is the first pass, so save off this as the starting point for
        	// the sequence and return.  We can't calculate a valid angle till the next pass.
        	this.startX2  = x2;
            this.startY2  = y2;
            this.startX1  = x1;
            this.startY1  = y1;
            rotating = true; 		// signal that we've started rotating
            if (listener != null)
    			rotationEnabled = listener.canRotate();
        	return 0;
        }
		
		return angle;
		
	}

    private static final int INVALID_POINTER_ID = -1;
}
