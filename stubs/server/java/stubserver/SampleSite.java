/*
 * Part of the local stand-in for the SDK's servers (stubs/server): the sample site's identity and the state
 * built from its sources in stubs/server/site (packages, maps and their tile rectangles).
 */
package stubserver;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The sample site: its id, API key and languages, and the packages built from its source directory. Every
 * subdirectory of the source directory that holds a {@code version} file is a package; its name is the SDK's
 * package directory (see {@link SitePackage#DIR_TO_TYPE}). The same packages serve every language.
 */
public final class SampleSite {

	/** Id of the sample site. */
	public static final int SITE_ID = 1001;
	/** API key of the sample site. */
	public static final String API_KEY = "sample-site-key-1001";
	/** Languages of the sample site; the first is the default. */
	static final String[] LANGUAGES = { "en", "fr" };
	/** Default language of the sample site. */
	public static final String DEFAULT_LANGUAGE = LANGUAGES[0];

	private static final String MAPDATA_DIR = "mapdata";
	private static final String MAP_DATABASE = "ralnono.db";

	private final File sourceDir;
	private final File buildDir;
	private final Map<String, SitePackage> packages = new LinkedHashMap<String, SitePackage>();
	/** map id → zoom level → inclusive tile rectangle {left, top, right, bottom}, from the Zoom table */
	private final Map<Integer, SortedMap<Integer, int[]>> zoomRects = new TreeMap<Integer, SortedMap<Integer, int[]>>();

	private SampleSite(File aSourceDir, File aBuildDir) {
		sourceDir = aSourceDir;
		buildDir = aBuildDir;
	}

	/**
	 * Builds every package of the site. The map data package is built first: later packages (tiles) read its
	 * database.
	 * @param aSourceDir the site sources
	 * @param aBuildDir where the unpacked packages ({@code content/<dir>}) go;
	 * emptied first
	 */
	static SampleSite build(File aSourceDir, File aBuildDir) throws IOException {
		if (!aSourceDir.isDirectory()) {
			throw new IOException("Sample site not found: " + aSourceDir.getAbsolutePath());
		}
		FileTree.deleteRecursive(aBuildDir);
		SampleSite site = new SampleSite(aSourceDir, aBuildDir);

		List<String> dirs = new ArrayList<String>();
		File[] children = aSourceDir.listFiles();
		Arrays.sort(children);
		for (File child : children) {
			if (child.isDirectory() && new File(child, "version").isFile()) {
				if (!SitePackage.DIR_TO_TYPE.containsKey(child.getName())) {
					throw new IOException("Not a package directory the SDK knows: " + child);
				}
				dirs.add(child.getName());
			}
		}
		if (dirs.remove(MAPDATA_DIR)) {
			site.buildPackage(MAPDATA_DIR);
			site.readZoomRects();
		}
		for (String dir : dirs) {
			site.buildPackage(dir);
		}
		return site;
	}

	private void buildPackage(String aDir) throws IOException {
		SitePackage pkg = PackageBuilder.build(SitePackage.DIR_TO_TYPE.get(aDir), aDir, new File(sourceDir, aDir),
				new File(buildDir, "content/" + aDir), this);
		packages.put(aDir, pkg);
	}

	private void readZoomRects() throws IOException {
		File db = new File(getContentDir(MAPDATA_DIR), MAP_DATABASE);
		if (!db.isFile()) {
			return;
		}
		SQLiteDatabase database = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try {
			Cursor c = database.rawQuery("SELECT mapId, level, \"left\", \"top\", \"right\", \"bottom\" FROM Zoom", null);
			try {
				while (c.moveToNext()) {
					int mapId = c.getInt(0);
					SortedMap<Integer, int[]> levels = zoomRects.get(mapId);
					if (levels == null) {
						levels = new TreeMap<Integer, int[]>();
						zoomRects.put(mapId, levels);
					}
					levels.put(c.getInt(1), new int[] { c.getInt(2), c.getInt(3), c.getInt(4), c.getInt(5) });
				}
			} finally {
				c.close();
			}
		} finally {
			database.close();
		}
	}

	/** @return the site id */
	public int getId() {
		return SITE_ID;
	}

	/** @return the key the {@code APIKey} header must hold */
	public String getApiKey() {
		return API_KEY;
	}

	/** @return the site's languages, the default first */
	public List<String> getLanguages() {
		return Collections.unmodifiableList(Arrays.asList(LANGUAGES));
	}

	/** @return the default language */
	public String getDefaultLanguage() {
		return DEFAULT_LANGUAGE;
	}

	/** @return the site's spelling of aLang when the site has it (case-insensitive), else null */
	public String findLanguage(String aLang) {
		for (String lang : LANGUAGES) {
			if (lang.equalsIgnoreCase(aLang)) {
				return lang;
			}
		}
		return null;
	}

	/** @return the packages, in the order the init answer lists them */
	public List<SitePackage> getPackages() {
		List<SitePackage> result = new ArrayList<SitePackage>();
		for (String dir : SitePackage.DIR_TO_TYPE.keySet()) {
			SitePackage pkg = packages.get(dir);
			if (pkg != null) {
				result.add(pkg);
			}
		}
		return result;
	}

	/** @return the package of that type name (case-insensitive, e.g. "MapData", "3d"), or null */
	public SitePackage getPackageByType(String aType) {
		for (SitePackage pkg : packages.values()) {
			if (pkg.getType().equalsIgnoreCase(aType)) {
				return pkg;
			}
		}
		return null;
	}

	/** @return the package deployed to that directory (e.g. "mapdata"), or null */
	public SitePackage getPackageByDir(String aDir) {
		return packages.get(aDir);
	}

	/** @return the site's source directory (stubs/server/site) */
	File getSourceDir() {
		return sourceDir;
	}

	/** @return the unpacked content of a package directory (built or not) */
	File getContentDir(String aDir) {
		return new File(buildDir, "content/" + aDir);
	}

	/** @return the zoom levels of a map, ascending (empty for an unknown map) */
	public List<Integer> getZoomLevels(int aMapId) {
		SortedMap<Integer, int[]> levels = zoomRects.get(aMapId);
		return levels == null ? Collections.<Integer>emptyList() : new ArrayList<Integer>(levels.keySet());
	}

	/** @return the inclusive tile rectangle {left, top, right, bottom} of a map at a zoom level, or null */
	public int[] getZoomRect(int aMapId, int aZoom) {
		SortedMap<Integer, int[]> levels = zoomRects.get(aMapId);
		int[] rect = levels == null ? null : levels.get(aZoom);
		return rect == null ? null : rect.clone();
	}

	/** @return true when tile (aX, aY) of zoom aZoom lies inside the map's Zoom rectangle at that level */
	public boolean hasTile(int aMapId, int aZoom, int aX, int aY) {
		int[] r = getZoomRect(aMapId, aZoom);
		return r != null && aX >= r[0] && aX <= r[2] && aY >= r[1] && aY <= r[3];
	}

	/** @return the tile path under the tiles package, as the SDK names it: {@code low/<m>/map<m>_<z>_<x>_<y>.3cm} */
	public static String tilePath(int aMapId, int aZoom, int aX, int aY) {
		return "low/" + aMapId + "/map" + aMapId + "_" + aZoom + "_" + aX + "_" + aY + ".3cm";
	}

	/** @return the built tile file (it exists when the tiles package generated it) */
	public File getTileFile(int aMapId, int aZoom, int aX, int aY) {
		return new File(getContentDir("tiles"), tilePath(aMapId, aZoom, aX, aY));
	}
}
