package com.ralnono.lbs.common;

/**
 * Class used as a storage for other classes common constants.
 * 
 */
public class CommonConstants {

	// Logs-related
	/** Tag used to track embedded localization logs */
	public static final String EMBEDDED_LOC_TAG = "embedded_loc";

	/** Tag used to track API Logs */
	public static final String DEBUG_TAG = "ISDebug";

	/** Tag used to track API Errors */
	public static final String ERROR_TAG = "ISError";

	// API-related
	/**
	 * The API version
	 * <ul>
	 * <li>\/[Major].[Minor].[Bugfix]_[Build]</li>
	 * </ul>
	 */
	public static final String API_VERSION = "3.3.0_RC0";

    /**
     * The URL version
     * <ul>
     * <li>unique number: 2,3,4, ...</li>
     * </ul>
     */
    public static final String URL_VERSION = "3";

	/** Application Key. */
	public static String API_KEY = "";

	/** Token used to log in the server. */
	public static String RALNONO_TOKEN = "0000";

	/** Allow self-signed certificate? */
	public static boolean USE_SELFSIGNED_CERTIFICATE = false;

	/** Debug mode activated? */
	public static boolean DEBUG = false;

	/** non-existing ID */
	public static final int NULL_ID = -1;

	/** non-existing Version */
	public static final int NULL_VERSION = -1;

	// Files & directories-related
	/** Name used to save SharedPreferences */
	public static final String PREFERENCES_BUNDLE_NAME = "RalnonoPrefs";

	/** Name of the database file. */
	public static final String RO_DATABASE_FILE = "ralnono.db";

	/** Name of the local database file. */
	public static final String RW_DATABASE_FILE = "ralnonoRW.db";

	/** Root name used for creating folders */
	public static String DATA_DIRECTORY = "ralnono";

	/** Directory for files to be deleted **/
	public static final String RECYCLED_DIRECTORY = "delete_me";

	/** File used to store map packages version **/
	public static final String VERSION_FILENAME = "version";

	/** Size of the Zones rectangle on the Clickable Map Wrapper */
	public static int CLICKABLE_ZONE_SIZE = 15;

	// Maximum size for an image in the container.
	/** Image maximum memory size **/
	public static final int IMAGE_FILE_MAX_SIZE = 464288;

	// Network utils
	/** Timeout connection for HttpService calls */
	public static int CONNECTION_TIMEOUT = 10000;

	/** Divider used when building the Full Service URL. */
	public static final String DIVIDER_FOR_URL = "-";

	/** To be replaced in URL by client site's id. */
	public static final String URLKEY_SITE_ID = "${siteId}";

	/** To be replaced in URL by client's language. */
	public static final String URLKEY_LANG = "${lang}";

	/** To be replaced in URL by application's version. */
	public static final String URLKEY_APP_VERS = "${appVers}";

	/** To be replaced in URL by client map's id. */
	public static final String URLKEY_MAP_ID = "${mapId}";

	/** Service used to fetch all zones and POI for a map. */
	public static final String INIT_ZONEPOI_SERVICE = "/rest/api/${siteId}/${appVers}/zonespois/${lang}?IdsM=${mapId}";

	/** Service used to fetch the base package for a client project. */
	public static String INIT_BASE_SERVICE = "/rest/api/${siteId}/${appVers}/init/pck/${lang}";

	/** Base URL of the sign-in service; null uses the fixed servers. */
	public static String AUTH_BASE_URL = null;

	// Preferences keys.
	/** Preference used to check if full data's already deployed. */
	public static final String PREF_FULL_PACK_DEPLOYED = "fullData";

	/** Preference used to store client project's default language. */
	public static final String PREF_DEFAULT_LANGUAGE = "defaultLang";

	/* Maps rendering constants */

	/** Array which contains cos^2(theta) values. */
	public static double[] COS_SQUARE_THETA = { 0.250, 0.290770, 0.334340, 0.380350, 0.428380, 0.477950, 0.528520, 0.579500, 0.630270, 0.680170, 0.728550,
			0.774760, 0.818140, 0.858070, 0.893980, 0.925330, 0.951660, 0.972560, 0.987730, 0.996920, 1.000000, 0.996920, 0.987730, 0.972560, 0.951660, 0.925330,
			0.893980, 0.858070, 0.818140, 0.774760, 0.728550, 0.680170, 0.630270, 0.579500, 0.528520, 0.477950, 0.428380, 0.380350, 0.334340, 0.290770, 0.250000,
			0.212310, 0.177900, 0.146900, 0.119360, 0.095270, 0.074530, 0.057000, 0.042480, 0.030720, 0.021450, 0.014350, 0.009120, 0.005430, 0.002970, 0.001450,
			0.000600, 0.000190, 0.000040, 0.000000 };

	/** Sum of COS_SQUARE_THETA values. */
	public static float COS_SQUARE_THETA_SUM = 28.98797F;

	// 3D constants

	/** String used for 3D zone Object Name */
	public static final String ZONE_OBJECT_3D_NAME = "zone";

}
