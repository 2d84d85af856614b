/*
 * Builds an analytics event that snapshots the app and device environment, either from stored
 * values or gathered live from the Android context. The no-argument constructor reads package
 * info, site and app settings from InitProvider, display metrics, telephony and connectivity. If
 * there is no context or the package lookup fails, the fields keep their empty-string and zero
 * defaults. matchesConfig compares only site id, app version, language and network type, so
 * snapshots differing in screen size, carrier or model still match.
 */
package com.ralnono.lbs.analytics.entities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.ralnono.lbs.analytics.AnalyticsManager;
import com.ralnono.lbs.common.ConnectivityStatus;
import com.ralnono.lbs.common.init.InitProvider;

public class AnalyticsDeviceEvent extends AnalyticsEvent
{
	/**
	 * Empty-string defaults keep getters and matchesConfig's equals calls away from null when the
	 * live constructor exits before filling them.
	 */
	private String appId = "";
	private String sdkVersion = "";
	private int appVersion;
	private int siteId;

	private String language = "";
	private String platform = "";
	private String osVersion = "";
	private String screenSize = "";
	private String carrier = "";

	private String networkType = "";
	private String deviceModel = "";
	private String deviceType = "";

	/**
	 *
	 * @param eventId
	 * @param timestamp
	 * @param guid
	 * @param appVersion
	 * @param sdkVersion
	 * @param siteId
	 * @param appId
	 * @param language
	 * @param platform
	 * @param osVersion
	 * @param screenSize
	 * @param carrier
	 * @param networkType
	 * @param deviceModel
	 * @param deviceType
	 */
	public AnalyticsDeviceEvent(long eventId, long timestamp, String guid, int appVersion, String sdkVersion, int siteId, String appId, String language, String platform, String osVersion, String screenSize, String carrier, String networkType, String deviceModel, String deviceType)
	{
		// This super constructor leaves eventType at its int default of 0, which equals
		// DEVICE_EVENT_TYPE, so rebuilt events still serialize as device events.
		super(eventId, timestamp, guid);

		this.appVersion = appVersion;
		this.sdkVersion = sdkVersion;
		this.siteId = siteId;
		this.appId = appId;

		this.language = language;
		this.platform = platform;
		this.osVersion = osVersion;
		this.screenSize = screenSize;
		this.carrier = carrier;

		this.networkType = networkType;
		this.deviceModel = deviceModel;
		this.deviceType = deviceType;
	}

	public AnalyticsDeviceEvent()
	{
		super(AnalyticsEvent.DEVICE_EVENT_TYPE);

		Context context = AnalyticsManager.getInstance().getApplicationContext();
		// Without a context the event keeps only the type, timestamp and guid set by super; every
		// other field stays at its default.
		if(context == null)
		{
			return;
		}

		try
		{
			PackageInfo packageInfo = null;
			try
			{
				packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			}
			catch (PackageManager.NameNotFoundException e1)
			{
				//manage at top level
				throw e1;
			}

			// For example, package "com.example.app" with version name "1.2" gives
			// "com.example.app/1.2".
			this.appId = packageInfo.packageName + "/" + packageInfo.versionName;
			this.sdkVersion = "3.3.0_RC0";

			this.siteId = InitProvider.getInstance().getSiteId();
			this.appVersion = InitProvider.getInstance().getAppVersion();
			this.language = InitProvider.getInstance().getLang();

			TelephonyManager teleMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			this.platform = "Android";
			this.osVersion = Build.VERSION.RELEASE;

			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			display.getMetrics(metrics);
			int width = metrics.widthPixels;
			int height =  metrics.heightPixels;
			// Width and height are joined with an "x", e.g. 1080 by 1920 pixels gives "1080x1920".
			this.screenSize = String.valueOf(width) + "x" + String.valueOf(height);
			// Concatenating "" turns a null operator name into the text "null" instead of a null
			// field.
			this.carrier = teleMan.getNetworkOperatorName() + "";

			this.networkType = ConnectivityStatus.getNetworkType(context) + "";
			this.deviceModel = Build.MODEL + "";
			// The second line has no effect on a value that is already "Tablet" or "Phone".
			this.deviceType = isTablet(context) ? "Tablet" : "Phone";
			this.deviceType += "";
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// The exception is only printed, so the fields after the lookup keep their
			// empty-string or zero defaults.
			e.printStackTrace();
		}
	}

	/** Whether the screen size is large or bigger */
	private static boolean isTablet(Context context) {
        // Masking keeps only the size bits of screenLayout; large and xlarge sizes pass the
        // comparison, while small and normal do not.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

	/**
	 * @hide
	 * @return
	 */
	public String getSdkVersion()
	{
		return this.sdkVersion;
	}

	/**
	 * @hide
	 * @return
	 */
	public int getAppVersion()
	{
		return this.appVersion;
	}

	/**
	 * @hide
	 * @return
	 */
	public int getSiteId()
	{
		return this.siteId;
	}

	/**
	 * @hide
	 * @return
	 */
	public String getLanguage()
	{
		return this.language;
	}

	/**
	 * @hide
	 * @return
	 */
	public String getAppId()
	{
		return this.appId;
	}

	/**
	 * @hide
	 * @return
	 */
	public String getPlatform()
	{
		return this.platform;
	}

	/**
	 * @hide
	 * @return
	 */
	public String getOsVersion()
	{
		return this.osVersion;
	}

	/**
	 * @hide
	 * @return
	 */
	public String getScreenSize()
	{
		return this.screenSize;
	}

	/**
	 * @hide
	 * @return
	 */
	public String getCarrier()
	{
		return this.carrier;
	}

	/**
	 * @hide
	 * @return
	 */
	public String getNetworkType()
	{
		return this.networkType;
	}

	/**
	 * @hide
	 * @return
	 */
	public String getDeviceModel()
	{
		return this.deviceModel;
	}

	/**
	 * @hide
	 * @return
	 */
	public String getDeviceType()
	{
		return this.deviceType;
	}

	/**
	 * @hide
	 * @param aEvent
	 * @return
	 */
	public boolean matchesConfig(AnalyticsDeviceEvent aEvent)
	{
		// A null argument throws here; the checks stop at the first differing field, comparing
		// site id, app version, language, then network type.
		if(this.siteId != aEvent.getSiteId())
		{
			return false;
		}
		if(this.appVersion != aEvent.getAppVersion())
		{
			return false;
		}
		if(!this.language.equals(aEvent.getLanguage()))
		{
			return false;
		}
		if(!this.networkType.equals(aEvent.getNetworkType()))
		{
			return false;
		}

		return true;
	}
}
