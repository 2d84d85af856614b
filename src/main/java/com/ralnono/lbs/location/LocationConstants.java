package com.ralnono.lbs.location;

/**
 * Ralnono internal use if your edit this class app is in danger
 */
public class LocationConstants
{
	/** true to active location DEBUG mode */
	public static boolean DEBUG_MODE = false;

	/** Location Thread name */
	public static final String LOCATION_THREAD_NAME = "ISLocationThread";
	/** Wifi scanner thread name */
	public static final String WIFI_SCANNING_THREAD_NAME = "ISWifiScanningThread";
	/** Ble scanner thread name */
	public static final String BLE_SCANNING_THREAD_NAME = "ISBleScanningThread";

	/** Logs directory */
	public static String LOCATION_LOGS_DIR = "logs";

	/** Compass refresh interval */
	public static long COMPASS_REFRESH_INTERVAL = 300;

	/** Timeout for the itinerary when asking for the first location from various providers */
	public static long ITINERARY_WAITFORLOC_TIMEOUT = 10000;

	/** Timeout for requestUniqueLocation location request when timer task is called*/
	public static long UNIQUE_LOCATION_REQUEST_TIMEOUT = 20000;

	/** Time to wait after a shake move until the notification lbs "noMoving " is thrown */
	public static int MOTION_DETECTION_MAX_AGE = 1000;

	/** GPS provider name */
	public static final String GPS_PROVIDER_NAME = "gps";

	/** Default phone model ID for remote debug aka Ralnono Demo terminal */
	public final static int DEFAULT_PHONE_MODEL_ID = 0;

	//---------------------SERVICES------------------------------------
	/** Service for the itinerary */
	public static String REQUEST_ITI_SERVICE = "/rest/api/${siteId}/${appVers}/iti/road/${lang}";
	/** Service for just the maps and model when no default language */
	public static String INIT_LBS_SERVICE = "/rest/api/${siteId}/${appVers}/init/model/${lang}";
	/** Service for the location */
	public static final String REQUEST_LOC_SERVICE_FILTER = "/rest/api/${siteId}/${appVers}/loc/measures";
	/** Service for the location */
	public static final String REQUEST_LOC_SERVICE_FULL = "/rest/api/${siteId}/${appVers}/loc/measures/mac";
	/** Service for the geopush */
	public static final String PUSH_LOC_SERVICE = "/rest/api/${siteId}/${appVers}/loc/push/${lang}";

	//Keywords for services
	/** Keyword in URL for user name */
	public static final String URLKEY_NAME = "${name}";
	/** Keyword in URL for login */
	public static final String URLKEY_LOGIN = "${login}";
	/** Keyword in URL for password */
	public static final String URLKEY_PASS = "${pass}";
	/** Keyword in URL for the GUID (global user id) of the device (like IMEI) */
	public static final String URLKEY_GUID = "${GUID}";
	/** Keyword in URL for the group id */
	public static final String URLKEY_GROUP_ID = "${grId}";
	/** Keyword in URL for the group name */
	public static final String URLKEY_GROUP_NAME = "${grName}";
	/** Keyword in URL for the browser user status */
	public static final String URLKEY_STATUS = "${status}";
	/** Keyword in URL for the browser event external id */
	public static final String URLKEY_EVENT_EXT_ID = "${eventExtID}";
	/** Keyword in URL for the browser event name */
	public static final String URLKEY_EVENT_NAME = "${eventName}";
	/** Keyword in URL for the browser event begin date */
	public static final String URLKEY_DATE_BEGIN = "${dateBegin}";
	/** Keyword in URL for the browser event end date */
	public static final String URLKEY_DATE_END = "${dateEnd}";
	/** Keyword in URL for the group close date */
	public static final String URLKEY_DATE_CLOSE = "${dateClose}";
	/** Keyword in URL for the join exclusivity */
	public static final String URLKEY_EXCLUSIVE = "${isExclu}";


	//---------------------------FILES-----------------------------------------------
	/** Name of the file containing the terminals for this module */
	public static final String TERMINALS_FILE_NAME = "terminals.csv";
	/** Name of the file containing the wifi access points */
	public static final String WIFI_APS_FILE_NAME = "wap.txt";
	/** Name of the file containing the ble access points */
	public static final String BLE_APS_FILE_NAME = "Bap.txt";
	/** Name of the file containing the itineraries */
	public static final String ITI_FILE_NAME = "graph.bin";
	/** Name of the file containing the geofences */
	public static final String GEOFENCE_FILE_NAME = "geofence.bin";
	/** Name of the file containing the geofence configurations */
	public static final String GEOFENCE_CONFIG_FILE_NAME = "geoConf.csv";
	/** Name of the file containing the maps settings (order and map settings) */
	public static final String GEOFENCE_MAPS_FILE_NAME = "mapsSettings.csv";
	/** Name of the file containing the geopush marketing messages */
	public static final String GEOFENCE_GEOPUSH_FILE_NAME = "geoPush.csv";

	//---------------------------SERVICES MEETME---------------------------------------

	//Ralnono MeetMe services
	/** Service to get all groups according with app GUID */
	public static final String MM_INS_GETGROUPS_SERVICE = "/rest/api/${siteId}/${appVers}/meetme/ralnono/getgroups/${lang}";
	/** Service to connect user according with app GUID, auth */
	public static final String MM_INS_CONNECTUSER_SERVICE = "/rest/api/${siteId}/${appVers}/meetme/ralnono/connectuser/${lang}?Log=${login}&Pass=${pass}";
	/** Service to create user according with app GUID, auth */
	public static final String MM_INS_CREATEUSER_SERVICE = "/rest/api/${siteId}/${appVers}/meetme/ralnono/createuser/${lang}?Log=${login}&Pass=${pass}&Nick=${name}";
	/** Service to join an existing group according with app GUID, user GUID, passphrase as GroupId */
	public static final String MM_INS_JOINGROUP_SERVICE = "/rest/api/${siteId}/${appVers}/meetme/ralnono/joingroup/${lang}?GUID=${GUID}&GId=${grId}&Pass=${pass}&Exclu=${isExclu}";
	/** Service to create a new group according with app GUID, passphrase */
	public static final String MM_INS_CREATEGROUP_SERVICE = "/rest/api/${siteId}/${appVers}/meetme/ralnono/creategroup/${lang}?GUID=${GUID}&GName=${grName}&Pass=${pass}&End=${dateEnd}&Close=${dateClose}&Exclu=${isExclu}";
	/** Service to leave existing groups according with app GUID */
	public static final String MM_INS_LEAVEGROUPS_SERVICE = "/rest/api/${siteId}/${appVers}/meetme/ralnono/leavegroup/${lang}?GUID=${GUID}&GroupIds=${grId}";
	/** Service to change status of user using app GUID for some groups according with group id */
	public static final String MM_INS_CHANGESTATUS_SERVICE = "/rest/api/${siteId}/${appVers}/meetme/ralnono/changestatus/${lang}?GUID=${GUID}&GroupIds=${grId}&Status=${status}";
	/** Service to refresh groups user using app GUID */
	public static final String MM_INS_REFRESHGROUPS_SERVICE = "/rest/api/${siteId}/${appVers}/meetme/ralnono/getactivegroups/${lang}?GUID=${GUID}";
	/** Service to create a temporary user, no GUID needed to do that, name is not unique */
	public static final String MM_INS_CREATETMPUSER_SERVICE = "/rest/api/${siteId}/${appVers}/meetme/ralnono/createtempuser/${lang}?Nick=${name}";

	//External MeetMe services
	/** Service to connect user according with app GUID, auth */
	public static final String MM_EXT_CONNECTUSER_SERVICE = "/rest/api/${siteId}/${appVers}/meetme/external/connectuser/${lang}";
	/** Service to join an existing group according with app GUID, user GUID, passphrase as GroupId */
	public static final String MM_EXT_JOINGROUP_SERVICE = "/rest/api/${siteId}/${appVers}/meetme/external/joingroup/${lang}?GUID=${GUID}&EId=${eventExtID}&EName=${eventName}&Begin=${dateBegin}&End=${dateEnd}&Exclu=${isExclu}";
	/** Service to leave existing groups according with app GUID */
	public static final String MM_EXT_LEAVEGROUPS_SERVICE = "/rest/api/${siteId}/${appVers}/meetme/external/leavegroup/${lang}";
	/** Service to change status of user using app GUID for some groups according with group id */
	public static final String MM_EXT_CHANGESTATUS_SERVICE = "/rest/api/${siteId}/${appVers}/meetme/external/changestatus/${lang}?GUID=${GUID}&GroupIds=${grId}&Status=${status}";
	/** Service to refresh groups user using app GUID */
	public static final String MM_EXT_REFRESHGROUPS_SERVICE = "/rest/api/${siteId}/${appVers}/meetme/external/getactivegroups/${lang}";
}
