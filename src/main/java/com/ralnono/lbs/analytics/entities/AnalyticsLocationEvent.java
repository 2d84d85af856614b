package com.ralnono.lbs.analytics.entities;

import com.ralnono.lbs.common.utils.geometry.Position;

/**
 * An analytics event holding a position with its accuracy, azimuth and flags
 *
 */
public class AnalyticsLocationEvent extends AnalyticsEvent
{
	private float accuracy;
	private float azimuth;
	private int flags;
	private Position position;

	/**
	 * Constructor with all fields
	 * @param aId
	 * @param aTimestamp
	 * @param aGuid
	 * @param aAccuracy
	 * @param aAzimuth
	 * @param aFlags
	 * @param aPosition
	 */
	public AnalyticsLocationEvent(long aId, long aTimestamp, String aGuid, float aAccuracy, float aAzimuth, int aFlags, Position aPosition)
	{
		super(aId, aTimestamp, aGuid);
		setEventType(AnalyticsEvent.LOCATION_EVENT_TYPE);
		this.accuracy = aAccuracy;
		this.azimuth = aAzimuth;
		this.flags = aFlags;
		this.position = aPosition;
	}

	public AnalyticsLocationEvent()
	{
		super(AnalyticsEvent.LOCATION_EVENT_TYPE);
	}

	/**
	 * Get the Accuracy
	 * @return accuracy
	 */
	public float getAccuracy()
	{
		return this.accuracy;
	}

	/**
	 * Set the Accuracy
	 * @param aAccuracy
	 */
	public void setAccuracy(float aAccuracy)
	{
		this.accuracy = aAccuracy;
	}

	/**
	 * Get the Azimuth
	 * @return azimuth
	 */
	public float getAzimuth()
	{
		return this.azimuth;
	}

	public void setAzimuth(float azimuth) {
		this.azimuth = azimuth;
	}

	/**
	 * Get the flags
	 * @return flags
	 */
	public int getFlags()
	{
		return this.flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	/**
	 * Get the position
	 * @return position
	 */
	public Position getPosition()
	{
		return this.position;
	}

	public void setPosition(Position position) {
		this.position = position;
	}

	@Override
	public String toString()
	{
		String rRet = " LocationEvent(";
		rRet += "accuracy = " + this.accuracy;
		rRet += ", azimuth = " + this.azimuth;
		rRet += ", flags = " + this.flags;
		rRet += ", " + this.position + ")";
		return rRet;
	}
}
