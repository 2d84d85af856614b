package com.ralnono.lbs.analytics;

import com.ralnono.lbs.analytics.entities.AnalyticsGenericEvent;

/** 
 * Interface for listening to a custom event of Analytics
 */
public interface IAnalyticsListener {

	/**
	 * Returns whether we should send this generic event or not
	 * @param aEvent The event to check
	 * @return true if we should send it, false if we should ignore it
	 */
	boolean analyticsManagerShouldSendGenericEvent(AnalyticsGenericEvent aEvent);

}
