package com.ralnono.lbs.common.init;

import com.ralnono.lbs.common.utils.FileUtils;
import com.ralnono.lbs.common.utils.Log;

import java.io.File;

/**
 * Common package type
 * 
 * This enum defines type for every package used by the engine
 */
public enum EPackageType {
    FULL("") ,                             //full package
    LOCATION("location"),                                     //location package
    ITINERARY("itinerary"),                                       //itinerary package
    GEOFENCING("geofencing"),                                       //geofencing
    MAPDATA("mapdata"),                                         //all MapData package
    TILES("tiles"),                                     //tiles package
	CONTENTLRR("contentLRR"),										//LRR content package
	CONTENTHRR("contentHRR"),										//HRR content package
	FINGERPRINT("fingerprint"),                                     //fingerprint package
	ANALYTICS("analytics"),                                         //analytics package
	EXTRA("extras"),                                            //extras package
    MAP3DPACKAGE("3D"),                                    //3D Map package
	UNKNOWN("");                                      //unknown type

    private String dirName = "";

    private EPackageType(String dirName) {
        this.dirName = dirName;
    }

    public String getDirName() {
        return dirName;
    }

    /**
     * convert a string to an EPackageType
     * @param value the string to convert
     * @return the EPackageType corresponding, or unknown if there is no enum
     */
    public static EPackageType getFromValue(String value) {
        EPackageType result = UNKNOWN;

        if ("Full".equalsIgnoreCase(value)) {
            result = FULL;
        } else if ("Loc".equalsIgnoreCase(value)) {
            result = LOCATION;
        } else if ("Iti".equalsIgnoreCase(value)) {
            result = ITINERARY;
        } else if ("Geofence".equalsIgnoreCase(value)) {
            result = GEOFENCING;
        } else if ("MapData".equalsIgnoreCase(value)) {
            result = MAPDATA;
        }  else if ("Tiles".equalsIgnoreCase(value)) {
            result = TILES;
        } else if ("LRRContent".equalsIgnoreCase(value)) {
            result = CONTENTLRR;
        } else if ("HRRContent".equalsIgnoreCase(value)) {
            result = CONTENTHRR;
        } else if ("Fingerprint".equalsIgnoreCase(value)) {
            result = FINGERPRINT;
        } else if ("Datamining".equalsIgnoreCase(value)) {
            result = ANALYTICS;
        } else if ("Extras".equalsIgnoreCase(value)) {
            result = EXTRA;
        } else if ("3d".equalsIgnoreCase(value)) {
            result = MAP3DPACKAGE;
        }
        
        return result;
    }
    
    /**
     * Retrieve the currently installed version of a package
     * @return the version of the package or -1 if it could not be read
     */
    public int getVersion() {
    	int version = -1;
    	String path = InitProvider.getInstance().getDataDirPath() + "/" + getDirName() + "/" + "version";
    	String versionStr = FileUtils.readFileToString(new File(path));
    	try {
    		version = Integer.parseInt(versionStr);
    	} catch (NumberFormatException e) {
    		Log.d(getDirName(), "Version file for package could not be parsed properly");
    	}   	
    	return version;
    }
}
