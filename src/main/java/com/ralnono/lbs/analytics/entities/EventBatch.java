package com.ralnono.lbs.analytics.entities;

import java.util.ArrayList;
import java.util.List;

/**
 *	This class represents a list of analytics events (device, locations and generic events).
 *
 */
public class EventBatch
{
	private List<AnalyticsEvent> events;
	public List<AnalyticsEvent> getEvents()
	{
		return events;
	}
	public void setEvents(List<AnalyticsEvent> events)
	{
		this.events = events;
	}

	/*
	 * Returns the list of events of the given type
	 */
	public List<AnalyticsEvent> getEventsOfType(int type)
	{
		List<AnalyticsEvent> result = new ArrayList<AnalyticsEvent>();
		for(AnalyticsEvent event : events)
		{
			if( event.getEventType() == type)
			{
				result.add(event);
			}
		}

		return result;
	}
}
