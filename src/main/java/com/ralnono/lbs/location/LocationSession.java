package com.ralnono.lbs.location;

/**
 * Manage the location session
 * 
 */
public class LocationSession {

	private static LocationSession instance = null;
	private int sessionId = -1;
	private boolean suspended = false;
	
	/**
	 * Get singleton instance
	 * @return singleton instance of LocationSession
	 */
	public static LocationSession getInstance() {
		if(instance==null) {
			instance = new LocationSession();
		}
		return instance;
	}
	
	private LocationSession() {
		
	}
	
	/**
	 * has session
	 * @return true if the session has an id
	 */
	public boolean hasSession() {
		if(sessionId!=-1) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * reset session id
	 */
	public void reset() {
		sessionId = -1;
		suspended = false;
	}
	
	public boolean isSuspended() {
		return suspended;
	}
	
	public void setSessionId(int aId) {
		sessionId = aId;
	}
}
