package com.ralnono.lbs.common;

import android.content.res.Resources;

/**
 * Object used as a return value by all methods executing webservices calls.<br>
 * When returned, errors should be caught and displayed.
 * 
 */
public class RalnonoError {

	/** Basic error code returned when no error occured. */
	public static final String NO_ERROR_CODE = "XMLLNO";

	/** Error code returned in case of a network-related error. */
	public static final String COMM_ERROR_CODE = "XMLLCOMM";

	/** XML parsing error code returned. */
	public static final String PARSING_ERROR_CODE = "XMLLPARS";

	/** XML parsing error code returned after a PullParser error. */
	public static final String PARSINGERROR_ERROR_CODE = "XMLLPARSERR";

	/** XML parsing error code returned after a PullParser error. */
	public static final String PULLPARSER_ERROR_CODE = "XMLLPULLP";

	/** Error code returned after trying to launch a webservice with a non-initialized API. */
	public static final String API_NOT_INIT_ERROR_CODE = "APINOTINIT";

	/** Error code returned if user cancelled core package deployment. */
	public static final String ERR_API_INIT_CANCELLED = "INITCANCELLED";

	/** Error code returned in case of a core package deployment problem during API init. */
	public static final String EMBEDDED_INIT_ERROR_CODE = "EMBINIERR";

	/** Error code returned when calling an action used to disconnect a client before its session end. */
	public static final String SESSION_ERROR_CODE = "LBSSessionInvalid";

	/** Error code returned when the Content version is too old */
	public static final String CONTENT_VERSION_ERROR_CODE = "ContentVersionTooOld";

	/** Error code returned if the itinerary has no departure. */
	public static final String NO_DEPARTURE_ERROR_CODE = "ITINODEPART";

	/** Error code returned if the itinerary has no destination. */
	public static final String NO_DESTINATION_ERROR_CODE = "ITINODESTINATION";

	/** Error code returned if there is no itinerary map package data after a Download action.<br>
	 * <em>Solution</em> : try again. */
	public static final String NO_ITINERARY_PACKAGE = "NOITINERARYPACKAGE";

	/** Error code returned in case of a SQL error. This error implies an incompatibility between the data structure and the current DB version. */
	public static final String DATABASE_ERROR_CODE = "DBERR";

	/** Error code in case the client device has no LBS Module installed.<br>
	 * <em>Solution</em> : install an LBS Service on the client device. */
	public static final String LBS_MODULE_ABSENT_ERROR_CODE = "MODABSERR";

	/** Filesystem error code in case the client device has no SDCard available.<br>
	 * <em>Solution</em> : plug a SDCard to the device. */
	public static final String NO_SDCARD_ERROR_CODE = "NOSDCARD";

	/** Filesystem error code in case of lack of SDCard space when downloading a data package.<br>
	 * <em>Solution</em> : free some space on the client device, or plug a SDCard with enough free space. */
	public static final String NO_SDCARD_SPACE_ERROR_CODE = "NOSDCARDSPACE";

	/** Error code returned after the user canceled the core package deployment. */
	public static final String CANCELED_ERROR_CODE = "CANCELERR";

	/** Error code returned when a data package has been corrupted. */
	public static final String MD5_ERROR_CODE = "MD5ERR";

	/** Error code returned after an unexpected Package Type has been read. */
	public static final String PACKAGE_TYPE_ERROR_CODE = "UNKWNTYPERR";

	/** Unkown error code returned after an unexpected behaviour. */
	public static final String UNKNOWN_ERROR_CODE = "UNKWNERR";

	/** Error code returned if client platform has no data package. */
	public static final String NO_PACKAGE_DL_ERROR_CODE = "NOPACKDL";

	/** Error code returned if there's a problem with an application Itinerary (after a download). */
	public static final String EMBEDDED_ITI_ERROR_CODE = "EMBITIERR";

	/** Error code returned after a FileException, which usually means a missing file on the SDCard. */
	public static final String FILE_NOT_FOUND_ERROR_CODE = "FNFERR";

	/** Generic HTTP error code. */
	public static final String HTTP_ERROR_CODE = "HTTPERR";

	/** HTTP error code (404). */
	public static final String HTTP_ERROR_CODE_NOT_FOUND = "HTTPERR404";

	/** HTTP error code (401). */
	public static final String HTTP_ERROR_CODE_UNAUTHORIZED = "HTTPERR401";

	/** HTTP error code (403). */
	public static final String HTTP_ERROR_CODE_FORBIDDEN = "HTTPERR403";

	/** Error code returned if no POST query was sent. */
	public static final String POST_NO_CONTENT_ERROR_CODE = "POSTEMPTYERR";

	/** Error code returned if API could not load its own optimization package. */
	public static final String EMBEDDED_OPTIM_ERROR_CODE = "EMBOPTIMERR";

	/** Error code thrown if error occurs when reading flags (user movement states, application states from Locator). */
	public static final String LOC_FLAGS_ERROR = "LOCFLAGSERR";

	/** Error code thrown if error occurs when trying to load data package. */
	public static final String LOC_PACKAGE_ERROR = "LOCPACKAGEERR";

	// ---------------------------
	// Main errors
	// ---------------------------
	// For api errors
	/** Error code returned when the API Key is missing to satic API init method. */
	public static final String ERR_MISSING_API_KEY = "MISSINGAPIKEY";

	/** Error code returned when the device does not have Internet access, and therefore cannot communicate woth the webservices. */
	public static final String ERR_NO_INTERNET_ACCESS = "NOINTERNETACCESS";

	// Locator
	/** Error code thrown if the localization service is not declared. */
	public static final String LOC_SERVICE_NOT_DECLARED = "LOCSERVICEDECLARATIONERR";

	// Other
	public static final String PROTO_URL_ERROR_CODE = "ProtoURLErrorCode";
	public static final String BAD_CLIENT_DATA_ERROR = "DispatchBadClientData";

	// ERROR DATA
	/** Error code */
	private String code;

	/** Error message. <br>
	 * For Errors not returned by the webservices, the message is an as litteral as possible replacement for the error resource. */
	private String message;

	/** -1 if no ID is needed else the associated ressourceId */
	private int messageResId;

	/**
	 * Instantiates a new RalnonoError.
	 * 
	 * @param aCode
	 *            the error code
	 * @param aMessage
	 *            the error message
	 */
	public RalnonoError(String aCode, String aMessage) {
		code = aCode;
		message = aMessage;
		messageResId = -1;
	}

	/**
	 * Instantiates a new RalnonoError.
	 * 
	 * @param aCode
	 *            the error code
	 * @param aResId
	 *            the resource ID containing the appropriate error message
	 */
	public RalnonoError(String aCode, int aResId) {
		code = aCode;
		message = "";
		messageResId = aResId;
	}

	/**
	 * Gets the error code.
	 * 
	 * @return the error code
	 */
	public String getCode() {
		return code;
	}

	/**
	 * Gets the error message.
	 * 
	 * @return the error message, as litteral as possible
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Gets the string resource ID.
	 * 
	 * @return the string resource ID, as litteral as possible
	 */
	public int getMessageResId() {
		return messageResId;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		if (message != null) {
			return message;
		}
		return "";
	}

	/**
	 * Returns error message, resolving resource Id if needed.
	 * 
	 * @param aResources
	 *            the {@link Resources} in which to resolve string resources
	 * @return the error message, as litteral as possible
	 */
	public String toString(Resources aResources) {
		String error;

		if (aResources == null) {
			error = this.toString();
		} else {
			if (messageResId == -1) {
				// message was already set.
				error = this.toString();
			} else {
				try {
					error = aResources.getString(messageResId);
				} catch (Resources.NotFoundException e) {
					// resource not found, fallback to the normal message
					error = this.toString();
				}
			}
		}

		return error;
	}

}
