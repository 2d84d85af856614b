package com.ralnono.lbs.example;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.ralnono.lbs.common.RalnonoError;
import com.ralnono.lbs.common.init.EPackageType;
import com.ralnono.lbs.common.init.IInitListener;
import com.ralnono.lbs.common.init.InitProvider;
import com.ralnono.lbs.common.init.InitProvider.EServerType;
import com.ralnono.lbs.common.init.Package;
import com.ralnono.lbs.map.entities.Map;
import com.ralnono.lbs.map.entities.Zone;
import com.ralnono.lbs.map.render.ERenderMode;

import java.util.Locale;
import java.util.Stack;

/**
 * A short example of an app using the SDK, in steps: (1) set the API key, (2) init the site against the
 * server, (3) download and deploy the packages the init reports, (4) read the site's maps, zones and
 * packages. Each step logs what it got under the tag {@link #TAG}.
 * <p>
 * The host hands the server URL, site id and API key through the Intent extras below.
 */
public class ExampleActivity extends FragmentActivity implements IInitListener {

	/** Log tag of the example's lines. */
	public static final String TAG = "ExampleActivity";
	/** Intent extra: the init server URL (String). */
	public static final String EXTRA_SERVER_URL = "serverUrl";
	/** Intent extra: the site id (int). */
	public static final String EXTRA_SITE_ID = "siteId";
	/** Intent extra: the site's API key (String). */
	public static final String EXTRA_API_KEY = "apiKey";

	private volatile boolean done = false;
	private String lastProgress = null;

	@Override
	protected void onCreate(Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);
		String serverUrl = getIntent().getStringExtra(EXTRA_SERVER_URL);
		int siteId = getIntent().getIntExtra(EXTRA_SITE_ID, -1);

		// Step 1: the API key
		InitProvider.getInstance().setAPIKey(getIntent().getStringExtra(EXTRA_API_KEY));
		print("1. API key set, SDK " + InitProvider.getInstance().getAPIVersion());

		// Step 2: init the site; onInitDone follows on a worker thread
		print("2. init of site " + siteId + " at " + serverUrl);
		InitProvider.getInstance().start(this, EServerType.DEV, siteId, "en", this, ERenderMode.RENDER_MODE_2D,
				InitProvider.DEFAULT_APP_VERSION, false, false, serverUrl);
	}

	@Override
	public Stack<Package> onInitDone(RalnonoError aError, Stack<Package> aPackages) {
		if (aError != null) {
			print("   init failed: " + aError.getCode() + " " + aError.getMessage());
			done = true;
			return null;
		}
		print("   init done, language " + InitProvider.getInstance().getLang() + ", " + aPackages.size() + " package(s) to update:");
		for (Package pack : aPackages) {
			print("   - " + pack.getType().getDirName() + " v" + pack.getVersion() + ", " + pack.getSize() + " bytes, " + pack.getUrl());
		}
		if (aPackages.isEmpty()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showSite();
				}
			});
		} else {
			// Step 3: returning a non-empty stack makes the SDK download and deploy them
			print("3. update");
		}
		return aPackages;
	}

	@Override
	public void onPackageUpdateProgress(EPackageType aType, boolean aCompressed, long aDone, long aTotal) {
		String step = (aCompressed ? "downloading " : "unpacking ") + aType.getDirName();
		if (!step.equals(lastProgress)) {
			print("   " + step);
			lastProgress = step;
		}
	}

	@Override
	public void onDataUpdateDone(boolean aStatus, RalnonoError aError) {
		if (!aStatus) {
			print("   update failed: " + aError.getCode());
			done = true;
			return;
		}
		print("   update done");
		showSite();
	}

	/** Step 4: what the SDK now knows of the site. */
	private void showSite() {
		InitProvider provider = InitProvider.getInstance();
		print("4. site data in " + provider.getDataDirPath());
		for (Package pack : provider.getLocalPackagesAvailable()) {
			print("   package " + pack.getType().getDirName() + " v" + pack.getVersion() + " in " + provider.getPathForPackageType(pack.getType()));
		}
		for (Map map : provider.getSortedMaps()) {
			print("   map " + map.getId() + " \"" + map.getName() + "\", scale " + map.getScale() + ", zones:");
			for (Zone zone : provider.getZonesForMap(map.getId())) {
				print(String.format(Locale.US, "     zone %d \"%s\" at (%.2f, %.2f)", zone.getId(), zone.getLabel(),
						zone.getCenter().getX(), zone.getCenter().getY()));
			}
		}
		done = true;
	}

	/** @return true once the last step has run (or a step failed) */
	public boolean isDone() {
		return done;
	}

	private void print(String aLine) {
		Log.i(TAG, aLine);
	}
}
