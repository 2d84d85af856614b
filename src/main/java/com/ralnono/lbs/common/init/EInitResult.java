package com.ralnono.lbs.common.init;

/**
 * Public result codes after an init call
 */
public enum EInitResult {
	/**
	 * Global failure
	 */
	FAIL,
	/**
	 * OK
	 */
	SUCCESS,
	/**
	 * OK, with new data
	 */
	SUCCESS_WITH_NEW_DATA;
}
