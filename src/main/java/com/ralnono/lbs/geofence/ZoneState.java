package com.ralnono.lbs.geofence;

/**
 * States of a tracked geofence zone.
 * - UNDEFINED: not tracked as inside.
 * - ENTERING: inside, waiting for the enter delay.
 * - ENTERED: inside for at least the enter delay.
 * - STAY: still inside after having entered.
 * - LEAVING: outside, waiting for the leave delay.
 * - LEFT: outside for at least the leave delay.
 */
enum ZoneState
{
	UNDEFINED,
	
	ENTERING,
	ENTERED,
	STAY,
	
	LEAVING,
	LEFT
}
