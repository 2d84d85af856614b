package com.ralnono.lbs.map.entities;

import com.ralnono.lbs.common.utils.geometry.PointD;
import com.ralnono.lbs.common.utils.geometry.Position;
import com.threed.jpct.SimpleVector;

/**
 * Links a zone to a point of interest, by internal and external id, with a map position, a jPCT
 * SimpleVector offset, a label and optional extras. The constructor sets the identity and position
 * and clears the extras; setExtras replaces all four extras at once.
 */
public class ZonePoi {

    // Fields
    private int zoneId;
    private int poiId;
    private String externalPoiId;
    private Position position;
    private SimpleVector offset;
    private String label;
    private String extra1;
    private String extra2;
    private String extra3;
    private Float fExtra1;

    // Ctor
    public ZonePoi(int aZoneID, String aAssocName, int aPoiID, String aPoiExtID, int aMapID, PointD aCoord,
            SimpleVector aOffset) {
        zoneId = aZoneID;
        // The association name argument is what getLabel returns.
        label = aAssocName;
        poiId = aPoiID;
        externalPoiId = aPoiExtID;
        position = new Position(aMapID, aCoord);
        // The vector is stored as given, so changes the caller makes to it show through getOffset.
        offset = aOffset;
        extra1 = null;
        extra2 = null;
        extra3 = null;
        fExtra1 = null;
    }

    // Access methods
    public int getZoneId() {
        return zoneId;
    }

    public int getPoiId() {
        return poiId;
    }

    public String getExternalPoiId() {
        return externalPoiId;
    }

    public Position getPosition() {
        return position;
    }

    public SimpleVector getOffset() {
        return offset;
    }

    public String getLabel() {
        return label;
    }

    public String getExtra1() {
        return extra1;
    }

    public String getExtra2() {
        return extra2;
    }

    public String getExtra3() {
        return extra3;
    }

    public Float getFExtra1() {
        return fExtra1;
    }

    // Modify method
    public void setExtras(String aExtra1, String aExtra2, String aExtra3, Float aFExtra1) {
        // Overwrites all four extras, including with nulls.
        extra1 = aExtra1;
        extra2 = aExtra2;
        extra3 = aExtra3;
        fExtra1 = aFExtra1;
    }
}
