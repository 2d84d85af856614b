package com.ralnono.lbs.analytics.entities;

import android.content.Context;

import com.ralnono.lbs.analytics.AnalyticsManager;

/**
 * Generic event type for all analytics events
 *
 */
public class AnalyticsEvent
{
	public static final int LOCATION_EVENT_TYPE = 2;
	public static final int GENERIC_EVENT_TYPE = 1;
	public static final int DEVICE_EVENT_TYPE = 0;
	private long eventId;
	private int eventType;
	private long timestamp;
	private String guid;
	private int requestId;

	/**
	 * Constructor
	 * @param eventType The type of the event
	 */
	public AnalyticsEvent(int eventType)
	{
		this.eventType = eventType;
		this.timestamp = System.currentTimeMillis();
		this.guid = AnalyticsManager.getInstance().getUUID();
	}

	/**
	 * Constructor with all fields
	 * @param eventId
	 * @param timestamp
	 * @param guid
	 */
	public AnalyticsEvent(long eventId, long timestamp, String guid)
	{
		this.eventId = eventId;
		this.timestamp = timestamp;
		this.guid = guid;
	}

	public AnalyticsEvent(Context context, int eventType)
	{
		this.eventType = eventType;
		this.timestamp = System.currentTimeMillis();
		this.guid = AnalyticsManager.getInstance().getUUID();
	}

	/**
	 * Returns the event guid Get the unique id
	 * @return the event guid
	 */
	public String getGuid()
	{
		return this.guid;
	}

	/**
	 * Get the timestamp
	 * @return the timestamp
	 */
	public long getTimestamp()
	{
		return this.timestamp;
	}

	/**
	 * Set the eventId
	 * @hide
	 * @param aId the event id
	 */
	public void setEventId(int aId)
	{
		this.eventId = aId;
	}

	/**
	 * Get the eventId
	 * @return the event id
	 */
	public long getEventId()
	{
		return eventId;
	}

	/**
	 * Get the eventType
	 * @return eventType
	 */
	public int getEventType()
	{
		return this.eventType;
	}

	/**
	 * Set the eventType
	 * @param aEventType
	 */
	public void setEventType(int aEventType)
	{
		this.eventType = aEventType;
	}

	/**
	 * Get the requestId
	 * @return the requestId
	 */
	public long getRequestId()
	{
		return requestId;
	}
}
