package com.ralnono.lbs.analytics.entities;

import com.ralnono.lbs.common.utils.geometry.Position;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic class to track some events/actions with multiple data type Each GenericEvent is typed thanks to its label = type
 *
 */
public class AnalyticsGenericEvent extends AnalyticsEvent
{
	private String type;

	private Position pos1;
	private Position pos2;

	private String string1;
	private String string2;

	private double double1;
	private double double2;

	private int int1;
	private int int2;

	/**
	 * Constructor with all fields
	 * @param aId
	 * @param aTimestamp
	 * @param aGuid
	 * @param aType
	 * @param aPos1
	 * @param aPos2
	 * @param aString1
	 * @param aString2
	 * @param aDouble1
	 * @param aDouble2
	 * @param aInt1
	 * @param aInt2
	 */
	public AnalyticsGenericEvent(long aId, long aTimestamp, String aGuid, String aType, Position aPos1, Position aPos2, String aString1, String aString2, double aDouble1, double aDouble2, int aInt1, int aInt2)
	{
		super(aId, aTimestamp, aGuid);
		setEventType(GENERIC_EVENT_TYPE);
		this.type = aType;
		this.pos1 = aPos1;
		this.pos2 = aPos2;
		this.string1 = aString1;
		this.string2 = aString2;
		this.double1 = aDouble1;
		this.double2 = aDouble2;
		this.int1 = aInt1;
		this.int2 = aInt2;
	}

	/**
	 * Create a GenericEvent from the given label = type (optionnaly we can set other values later)
	 * @param aType the type of the event
	 */
	public AnalyticsGenericEvent(String aType)
	{
		super(GENERIC_EVENT_TYPE);
		this.type = aType;
	}

	/**
	 * @return the type of the Event
	 */
	public String getType()
	{
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return the Position 1
	 */
	public Position getPos1()
	{
		return this.pos1;
	}

	public void setPos1(Position pos1) {
		this.pos1 = pos1;
	}

	/**
	 * @return the Position 2
	 */
	public Position getPos2()
	{
		return this.pos2;
	}

	public void setPos2(Position pos2) {
		this.pos2 = pos2;
	}

	/**
	 * @return the String 1
	 */
	public String getString1()
	{
		return this.string1;
	}

	public void setString1(String string1) {
		this.string1 = string1;
	}

	/**
	 * @return the String 2
	 */
	public String getString2()
	{
		return this.string2;
	}

	public void setString2(String string2) {
		this.string2 = string2;
	}

	/**
	 * @return the Double 1
	 */
	public double getDouble1()
	{
		return double1;
	}

	public void setDouble1(double double1) {
		this.double1 = double1;
	}

	/**
	 * @return the Double 2
	 */
	public double getDouble2()
	{
		return double2;
	}

	public void setDouble2(double double2) {
		this.double2 = double2;
	}

	/**
	 * @return the Number 1
	 */
	public int getInt1()
	{
		return int1;
	}

	public void setInt1(int int1) {
		this.int1 = int1;
	}

	/**
	 * @return the Number 2
	 */
	public int getInt2()
	{
		return int2;
	}

	public void setInt2(int int2) {
		this.int2 = int2;
	}

	/**
	 * @hide
	 * @return all the positions as a list
	 */
	public List<Position> getPositions()
	{
		List<Position> rRet = new ArrayList<Position>();
		if(this.pos1 != null)
		{
			rRet.add(this.pos1);
		}
		if(this.pos2 != null)
		{
			rRet.add(this.pos2);
		}

		return rRet;
	}

	@Override
	public String toString()
	{
		String log = "Generic Event with : \n label = " + this.type;
		if(this.pos1 != null)
		{
			log += " position 1 = " + this.pos1.toString();
		}

		if(this.pos2 != null)
		{
			log += " position 2 = " + this.pos2.toString();
		}

		if(this.string1 != null)
		{
			log += " string 1 = " + this.string1;
		}

		if(this.string2 != null)
		{
			log += " string 2 = " + this.string2;
		}

		if(this.int1 != 0)
		{
			log += " int 1 = " + this.int1;
		}

		if(this.int2 != 0)
		{
			log += " int 2 = " + this.int2;
		}

		if(this.double1 != 0)
		{
			log += " double 1 = " + this.double1;
		}

		if(this.double2 != 0)
		{
			log += " double 2 = " + this.double2;
		}

		return log;
	}
}
