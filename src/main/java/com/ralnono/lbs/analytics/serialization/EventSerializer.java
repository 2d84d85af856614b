package com.ralnono.lbs.analytics.serialization;

import com.ralnono.lbs.analytics.entities.AnalyticsDeviceEvent;
import com.ralnono.lbs.analytics.entities.AnalyticsEvent;
import com.ralnono.lbs.analytics.entities.AnalyticsGenericEvent;
import com.ralnono.lbs.analytics.entities.AnalyticsLocationEvent;
import com.ralnono.lbs.analytics.entities.EventBatch;
import com.ralnono.lbs.common.CommonConstants;
import com.ralnono.lbs.common.init.InitProvider;
import com.ralnono.lbs.common.loader.ByteDataSource;
import com.ralnono.lbs.common.utils.geometry.Position;
import com.ralnono.lbs.protocol.analytics.messages.AnalyticsProtos;

/**
 * A helper class holding an event batch and a function to convert the batch to a byte array
 */
public class EventSerializer implements ByteDataSource
{
	private EventBatch batch = null;


	public EventSerializer(EventBatch batch)
	{
		this.batch = batch;
	}


	/* (non-Javadoc)
	 * @see com.ralnono.lbs.common.loader.ByteDataSource#getBytes()
	 */
	@Override
	public byte[] getBytes()
	{
		// Create the batch container
		AnalyticsProtos.EventBatchMessage.Builder rBruteRet = AnalyticsProtos.EventBatchMessage.newBuilder();

		// Fill the events list!
		for(AnalyticsEvent event : this.batch.getEvents())
		{
			AnalyticsProtos.EventMessage.Builder serializedEvent = this.serializeEvent(event);
			rBruteRet.addEvent(serializedEvent);
		}

		return rBruteRet.build().toByteArray();
	}

	/**
	 * Serializes an event into a protocol buffer message
	 * @param event The event to serialize
	 * @return The protocol buffer corresponding to the event
	 */
	private AnalyticsProtos.EventMessage.Builder serializeEvent(AnalyticsEvent event)
	{
		AnalyticsProtos.EventMessage.Builder rBruteRet = AnalyticsProtos.EventMessage.newBuilder();
		rBruteRet.setGuid(event.getGuid());
		rBruteRet.setTimestamp(event.getTimestamp());
		switch(event.getEventType())
		{
		case AnalyticsEvent.DEVICE_EVENT_TYPE:
			rBruteRet.setSiteId(CommonConstants.DEBUG ?	-((AnalyticsDeviceEvent)event).getSiteId() : ((AnalyticsDeviceEvent)event).getSiteId());
			rBruteRet.setDeviceEvent(this.serializeDeviceEvent((AnalyticsDeviceEvent)event));
			break;
		case AnalyticsEvent.GENERIC_EVENT_TYPE:
			rBruteRet.setSiteId(CommonConstants.DEBUG ? -InitProvider.getInstance().getSiteId() :	InitProvider.getInstance().getSiteId());
			rBruteRet.setGenericEvent(this.serializeGenericEvent((AnalyticsGenericEvent)event));
			break;
		case AnalyticsEvent.LOCATION_EVENT_TYPE:
			rBruteRet.setSiteId(CommonConstants.DEBUG ? -InitProvider.getInstance().getSiteId() :	InitProvider.getInstance().getSiteId());
			rBruteRet.setLocationEvent(this.serializeLocationEvent((AnalyticsLocationEvent)event));
			break;
		default:
			break;
		}

		return rBruteRet;
	}

	/**
	 * Serializes an AnalyticsDeviceEvent into a protocol buffer
	 * @param deviceEvent The event to serialize
	 * @return The protocol buffer corresponding to the event
	 */
	private AnalyticsProtos.DeviceEventMessage.Builder serializeDeviceEvent(AnalyticsDeviceEvent deviceEvent)
	{
		AnalyticsProtos.DeviceEventMessage.Builder rRet = AnalyticsProtos.DeviceEventMessage.newBuilder();
		rRet.setAppId(deviceEvent.getAppId());
		rRet.setSdkVersion(deviceEvent.getSdkVersion());
		rRet.setAppVersion(deviceEvent.getAppVersion());
		rRet.setLanguage(deviceEvent.getLanguage());
		rRet.setPlatform(deviceEvent.getPlatform());
		rRet.setOsVersion(deviceEvent.getOsVersion());
		rRet.setScreenSize(deviceEvent.getScreenSize());
		rRet.setCarrier(deviceEvent.getCarrier());
		rRet.setNetworkType(deviceEvent.getNetworkType());
		rRet.setDeviceModel(deviceEvent.getDeviceModel());
		rRet.setDeviceType(deviceEvent.getDeviceType());

		return rRet;
	}

	/**
	 * Serializes an AnalyticsGenericEvent into a protocol buffer
	 * @param genericEvent The event to serialize
	 * @return The protocol buffer corresponding to the event
	 */
	private AnalyticsProtos.GenericEventMessage.Builder serializeGenericEvent(AnalyticsGenericEvent genericEvent)
	{
		AnalyticsProtos.GenericEventMessage.Builder rRet = AnalyticsProtos.GenericEventMessage.newBuilder();
		rRet.setType(genericEvent.getType());
		if(genericEvent.getPos1() != null)
		{
			rRet.addPosition(this.serializePosition(genericEvent.getPos1()));
		}

		if(genericEvent.getPos2() != null)
		{
			rRet.addPosition(this.serializePosition(genericEvent.getPos2()));
		}

		if(genericEvent.getString1() != null)
		{
			rRet.setString1(genericEvent.getString1());
		}

		if(genericEvent.getString2() != null)
		{
			rRet.setString2(genericEvent.getString2());
		}

		rRet.setDouble1(genericEvent.getDouble1());
		rRet.setDouble2(genericEvent.getDouble2());

		rRet.setInt1(genericEvent.getInt1());
		rRet.setInt2(genericEvent.getInt2());

		return rRet;
	}

	/**
	 * Serializes an AnalyticsLocationEvent into a protocol buffer
	 * @param locationEvent The event to serialize
	 * @return The protocol buffer corresponding to the event
	 */
	private AnalyticsProtos.LocationEventMessage.Builder serializeLocationEvent(AnalyticsLocationEvent locationEvent)
	{
		AnalyticsProtos.LocationEventMessage.Builder rRet = AnalyticsProtos.LocationEventMessage.newBuilder();
		rRet.setPosition(this.serializePosition(locationEvent.getPosition()));
		rRet.setAccuracy(locationEvent.getAccuracy());
		rRet.setAzimuth(locationEvent.getAzimuth());
		rRet.setFlags(locationEvent.getFlags());

		return rRet;
	}

	/**
	 * Serializes a Position into a protocol buffer
	 * @param position The position to serialize
	 * @return The protocol buffer corresponding to the position
	 */
	private AnalyticsProtos.PositionMessage.Builder serializePosition(Position position)
	{
		AnalyticsProtos.PositionMessage.Builder rRet = AnalyticsProtos.PositionMessage.newBuilder();
		rRet.setX(position.getX());
		rRet.setY(position.getY());
		rRet.setMapId(position.getMapID());
		return rRet;
	}
}
