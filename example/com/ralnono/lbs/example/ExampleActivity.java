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
import com.ralnono.lbs.common.utils.geometry.Position;
import com.ralnono.lbs.itinerary.IItineraryRequestListener;
import com.ralnono.lbs.itinerary.ItineraryProvider;
import com.ralnono.lbs.itinerary.ItineraryProvider.BaseRequest;
import com.ralnono.lbs.itinerary.ItineraryRenderer;
import com.ralnono.lbs.itinerary.entities.Instruction;
import com.ralnono.lbs.itinerary.entities.Itinerary;
import com.ralnono.lbs.location.ELocationModule;
import com.ralnono.lbs.location.ILocationListener;
import com.ralnono.lbs.location.InsLocation;
import com.ralnono.lbs.location.LocationProvider;
import com.ralnono.lbs.map.IMapListener;
import com.ralnono.lbs.map.MapFragment;
import com.ralnono.lbs.map.MapView;
import com.ralnono.lbs.map.entities.Map;
import com.ralnono.lbs.map.entities.Zone;
import com.ralnono.lbs.map.render.ERenderMode;
import com.ralnono.lbs.map.render.EZoneAction;

import java.util.Locale;
import java.util.Stack;

/**
 * A short example of an app using the SDK, in steps: (1) set the API key, (2) init the site against the
 * server, (3) download and deploy the packages the init reports, (4) read the site's maps, zones and
 * packages, (5) show the 2D map in a {@link MapFragment}, (6) add the location and itinerary renderers to it,
 * (7) start the Wi-Fi location and take its first fixes, (8) ask for an itinerary from the ground floor's hall to
 * the first floor's office, (9) wait for a tap on a zone. Each step logs what it got under the tag {@link #TAG}.
 * <p>
 * The host hands the server URL, site id and API key through the Intent extras below.
 */
public class ExampleActivity extends FragmentActivity implements IInitListener, IMapListener, ILocationListener,
		IItineraryRequestListener {

	/** Log tag of the example's lines. */
	public static final String TAG = "ExampleActivity";
	/** Intent extra: the init server URL (String). */
	public static final String EXTRA_SERVER_URL = "serverUrl";
	/** Intent extra: the site id (int). */
	public static final String EXTRA_SITE_ID = "siteId";
	/** Intent extra: the site's API key (String). */
	public static final String EXTRA_API_KEY = "apiKey";
	/** Number of location fixes printed before the itinerary is asked for. */
	private static final int FIXES = 3;

	private volatile boolean done = false;
	private String lastProgress = null;
	private MapFragment mapFragment;
	private int fixes = 0;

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
		// Step 5: the 2D map (a MapFragment tagged "3d" shows the 3D map); onMapViewReady follows
		print("5. map");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mapFragment = new MapFragment();
				getSupportFragmentManager().beginTransaction().add(android.R.id.content, mapFragment, "2d").commit();
			}
		});
	}

	@Override
	public void onMapViewReady(int aMapId, String aMapName) {
		print("   map view ready on map " + aMapId + " \"" + aMapName + "\"");
		// Step 6: the renderers, the itinerary's above the zones (it takes the taps on the route)
		MapView mapView = mapFragment.getMapView();
		ItineraryRenderer itineraryRenderer = itinerary().getRenderer(getResources());
		itineraryRenderer.setPriority(10);
		print("6. renderers added: location " + mapView.addRenderer(LocationProvider.getInstance().getRenderer(getResources()))
				+ ", itinerary " + mapView.addRenderer(itineraryRenderer));
		// Step 7: the location by Wi-Fi; onLocationInitDone, then onLocationReceived follow
		print("7. location started: " + LocationProvider.getInstance().start(LocationProvider.WIFI, this));
	}

	@Override
	public void onLocationInitDone(boolean aResult, RalnonoError aError) {
		print("   location init done: " + aResult + (aError != null ? " " + aError.getCode() : ""));
		done = !aResult;
	}

	@Override
	public void onLocationReceived(InsLocation aLocation) {
		if (++fixes > FIXES) {
			return;
		}
		print(String.format(Locale.US, "   fix on map %d at (%.2f, %.2f), accuracy %.1f m", aLocation.getMapID(),
				aLocation.getX(), aLocation.getY(), aLocation.getAccuracy()));
		if (fixes == FIXES) {
			// Step 8: an itinerary between two floors; the itinerary renderer shows it once computed
			print("8. itinerary from the hall (map 1) to the office (map 2)");
			itinerary().requestItinerary(new Position(1, 3.25, 2.25), new Position(2, 8.5, 2.5), this, false);
		}
	}

	@Override
	public void onItineraryRequestDone(boolean aSuccess, BaseRequest aRequest, RalnonoError aError) {
		if (!aSuccess) {
			print("   itinerary failed: " + (aError != null ? aError.getCode() : null));
			done = true;
			return;
		}
		Itinerary route = aRequest.getRoute();
		print(String.format(Locale.US, "   itinerary: %.0f m, %.0f s, %d instructions:", route.getTotalDistance(),
				route.getTotalTime(), route.getInstructions().size()));
		for (Instruction instruction : route.getInstructions()) {
			print("   - map " + instruction.mapID + ", " + instruction.lengthInMeter + " m: " + instruction.information);
		}
		// Step 9: the user taps the map; onZoneClicked follows
		print("9. tap a zone");
	}

	@Override
	public void onZoneClicked(Zone aZone, EZoneAction aActionType, String aPar) {
		print("   zone " + aZone.getId() + " \"" + aZone.getLabel() + "\" clicked: action " + aActionType + " " + aPar);
		done = true;
	}

	@Override
	public void onMapInitFailed(String aReason) {
		print("   map init failed: " + aReason);
		done = true;
	}

	@Override
	protected void onDestroy() {
		LocationProvider.getInstance().stop();
		super.onDestroy();
	}

	private static ItineraryProvider itinerary() {
		return (ItineraryProvider) LocationProvider.getInstance().getModule(ELocationModule.ITINERARY);
	}

	/** @return true once the last step has run (or a step failed) */
	public boolean isDone() {
		return done;
	}

	private void print(String aLine) {
		Log.i(TAG, aLine);
	}

	// the listeners' other events, unused here

	@Override
	public void onMapChanged(int aMapId, String aMapName) {
	}

	@Override
	public void onMapMoved() {
	}

	@Override
	public void onMapClicked(Position aPosition) {
	}

	@Override
	public void onZoomEnd(int aZoomLevel) {
	}

	@Override
	public void onMapReleased() {
	}

	@Override
	public void onAzimuthReceived(float aAzimuth) {
	}

	@Override
	public void onCompassAccuracyTooLow() {
	}

	@Override
	public void onNeedToActivateGPS() {
	}

	@Override
	public void onLocationLost(InsLocation aLastKnownLocation) {
	}

	@Override
	public void noRegisteredBeaconDetected() {
	}

	@Override
	public void onWifiActivationRequired() {
	}

	@Override
	public void onBleActivationRequired() {
	}

	@Override
	public void onItineraryChanged(BaseRequest aRequest, float aProgress) {
	}
}
