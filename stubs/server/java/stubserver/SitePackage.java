/*
 * Part of the local stand-in for the SDK's servers (stubs/server): one built package of a site (its zip, MD5,
 * sizes and unpacked content).
 */
package stubserver;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** A package built from a site directory: what the init answer lists and the package route serves. */
public final class SitePackage {

	/**
	 * Package directory → package type as the init answer names it (the SDK's {@code EPackageType.getFromValue}
	 * names), in the order the init answer lists them.
	 */
	static final Map<String, String> DIR_TO_TYPE;
	static {
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put("location", "Loc");
		m.put("itinerary", "Iti");
		m.put("geofencing", "Geofence");
		m.put("mapdata", "MapData");
		m.put("tiles", "Tiles");
		m.put("contentLRR", "LRRContent");
		m.put("contentHRR", "HRRContent");
		m.put("fingerprint", "Fingerprint");
		m.put("analytics", "Datamining");
		m.put("extras", "Extras");
		m.put("3D", "3d");
		DIR_TO_TYPE = Collections.unmodifiableMap(m);
	}

	private final String type;
	private final String dirName;
	private final int version;
	private final byte[] zipBytes;
	private final String checksum;
	private final long size;
	private final File contentDir;

	SitePackage(String aType, String aDirName, int aVersion, byte[] aZipBytes, String aChecksum, long aSize,
			File aContentDir) {
		type = aType;
		dirName = aDirName;
		version = aVersion;
		zipBytes = aZipBytes;
		checksum = aChecksum;
		size = aSize;
		contentDir = aContentDir;
	}

	/** @return the type name sent in PackageInfo.type, e.g. "MapData", "Tiles", "3d" */
	public String getType() {
		return type;
	}

	/** @return the directory the SDK deploys it to under its data dir, e.g. "mapdata", "tiles", "3D" */
	public String getDirName() {
		return dirName;
	}

	/** @return the content of its {@code version} file */
	public int getVersion() {
		return version;
	}

	/** @return the zip's file name, the last segment of its URL: {@code <type>.zip} */
	public String getZipName() {
		return type + ".zip";
	}

	byte[] zipBytes() {
		return zipBytes;
	}

	/** @return PackageInfo.compressed_size: the zip's length */
	public long getCompressedSize() {
		return zipBytes.length;
	}

	/** @return PackageInfo.size: the sum of the unpacked files' sizes */
	public long getSize() {
		return size;
	}

	/** @return PackageInfo.checksum: the MD5 of the zip bytes, lower-case hex */
	public String getChecksum() {
		return checksum;
	}

	/** @return the unpacked content (what the zip holds), for tests to compare with what the SDK deployed */
	public File getContentDir() {
		return contentDir;
	}
}
