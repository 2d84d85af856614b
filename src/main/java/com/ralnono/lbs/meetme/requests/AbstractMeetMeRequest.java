package com.ralnono.lbs.meetme.requests;

import com.ralnono.lbs.common.RalnonoError;
import com.ralnono.lbs.meetme.IMeetMeRequestListener;
import com.ralnono.lbs.meetme.MeetMeProvider;

import java.util.concurrent.Semaphore;

public abstract class AbstractMeetMeRequest
{
	private static int idCounter = 0;
	private int requestId;
	
    /**
     * Flag to cancel this task (true if it has been canceled).
     */
    protected volatile boolean mCancel = false;
    // Serializes cancellation and listener notification
    private Semaphore lock = new Semaphore(1);
    /**
     * MeetMeProvider instance
     */
    protected MeetMeProvider mProvider = null;
    
    private IMeetMeRequestListener listener = null;


    public AbstractMeetMeRequest(MeetMeProvider aProvider, IMeetMeRequestListener aListener) {
    	requestId = ++idCounter;
    	mProvider = aProvider;
    	listener = aListener;
    }
    
    public int getID()
    {
    	return requestId;
    }
    
    /**
     * The task to execute
     */
    abstract public void start();

    /**
     * Returns the canceled status of the task (if it has been canceled or not)
     * @return The canceled status of the task
     */
    public boolean isCanceled()
    {
        return mCancel;
    }

    /**
     * Stop this task (the task cannot be restart just relaunch a new one)
     */
    public void cancel()
    {
    	boolean acquired = false;
    	try {
    		lock.acquire();
    		acquired = true;
    		mCancel = true;
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			if (acquired) lock.release();
		}
    }
    
    public void notifyListener(boolean aSuccess, RalnonoError aError)
    {
    	boolean acquired = false;
    	try {
    		lock.acquire();
    		acquired = true;
    		if(!mCancel) {
    			if (aSuccess) {
        			listener.onMeetMeRequestDone(true, this, null);
        		} else {
        			listener.onMeetMeRequestDone(false, this, aError);
        		}
    		}
    		
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			if (acquired) lock.release();
		}
    }
}
