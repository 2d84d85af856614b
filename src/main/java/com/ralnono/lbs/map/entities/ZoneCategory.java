/*
 * Links a zone to a category, by numeric id and external id, with the zone's position on a map, an
 * offset and optional extra values. The constructor fixes the identity and position and clears the
 * extras; setExtras then replaces all four extras at once.
 */
package com.ralnono.lbs.map.entities;

import android.graphics.PointF;

import com.ralnono.lbs.common.utils.geometry.PointD;
import com.ralnono.lbs.common.utils.geometry.Position;

public class ZoneCategory {

    // Fields
    private int zoneId;
    private String assocName;
    private int categoryId;
    private String categoryExtId;
    private Position zonePosition;
    private PointF offset;
    private String extra1;
    private String extra2;
    private String extra3;
    private Float fExtra1;

    // Ctor
    public ZoneCategory(int aZoneID, String aAssocName, int aCategoryID, String aCategoryExtID, int aMapID,
            PointD aCoord, PointF aOffset) {
        zoneId = aZoneID;
        assocName = aAssocName;
        categoryId = aCategoryID;
        categoryExtId = aCategoryExtID;
        // The map id and coordinates are combined into one Position, and getMapID reads the map id
        // back from it.
        zonePosition = new Position(aMapID, aCoord);
        offset = aOffset;
        extra1 = null;
        extra2 = null;
        extra3 = null;
        fExtra1 = null;
    }

    // Access methods
    public int getZoneID() {
        return zoneId;
    }

    public String getAssocName() {
        return assocName;
    }

    public int getCategoryID() {
        return categoryId;
    }

    /**
     * Returns true for every category id except -1.
     */
    public boolean mIsExtAssoc() {
        if (categoryId != -1)
            return true;
        return false;
    }

    public String getCategoryExtID() {
        return categoryExtId;
    }

    public int getMapID() {
        return zonePosition.getMapID();
    }

    public Position getZonePosition() {
        return zonePosition;
    }

    public PointF getOffset() {
        return offset;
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
        // All four extras are overwritten together, so passing null for one clears it even when
        // the others are kept.
        extra1 = aExtra1;
        extra2 = aExtra2;
        extra3 = aExtra3;
        fExtra1 = aFExtra1;
    }

}
