/*
 * Holds one map zone's geometry, zoom range, action and free-form extra fields, built either from
 * plain values or from a protobuf PbMapZone message. The protobuf constructor copies the polygon
 * and tile indices into new lists and reads the scalar fields. It then passes optional extras
 * through setters that derive more state: setExtra1 may fill a missing label, setExtra2 may fill
 * positions p1 and p2, and setExtra3 may set displayShelving and pushProductWidth. Those setters
 * test fields that are already assigned (label, center, p1, p2, pushProductWidth), so the order of
 * steps in the constructor decides which source wins.
 */
package com.ralnono.lbs.map.entities;

import android.graphics.PointF;

import com.ralnono.lbs.core.data.proto.GeometryProto;
import com.ralnono.lbs.core.data.proto.TileProto;
import com.ralnono.lbs.core.data.proto.ZoneProto;
import com.ralnono.lbs.common.TileIndex;
import com.ralnono.lbs.common.utils.Log;
import com.ralnono.lbs.common.utils.geometry.Position;
import com.ralnono.lbs.map.render.EZoneAction;

import java.util.ArrayList;
import java.util.List;

public class Zone {

    private static final String TAG = Zone.class.getSimpleName();
    
    private String label;

    private Position center;

    private int zoneId;
    private String guid;
    private int type;
    private int layer;
    private int zoomMin;
    private int zoomMax;
    private List<PointF> polygon;
    private List<TileIndex> tileIndex;
    /**
     * Defaults to UNKNOWN, so a zone built without an action type reports UNKNOWN rather than
     * null.
     */
    private EZoneAction actionType = EZoneAction.UNKNOWN;
    private String actionParam;
    private int sortIndex;
    private String comments;
    private String extra1;
    private String extra2;
    private String extra3;
    private String extra4;
    private String extra5;
    /**
     * Starts at 0.0f, while dispFExtra1 stays null until it is set.
     */
    private Float fExtra1 = 0.0f;
    private String dispExtra1;
    private String dispExtra2;
    private String dispExtra3;
    private Float dispFExtra1;
    private boolean visible;
    private Position p1;
    private Position p2;
    private boolean displayShelving;
    private int nbShelves;
    private int pMax;
    /**
     * -1 means no width has been set yet; setExtra3 parses its width only while the value is still
     * -1.
     */
    private float pushProductWidth = -1;

    /**
     * Stores the given lists as they are, not copies, and puts aMapID only into center. The action
     * stays UNKNOWN, the extras and p1/p2 stay null, displayShelving stays false and
     * pushProductWidth stays -1.
     */
    public Zone(int aZoneID, String aGuid, String aLabel, int aType, int aMapID, float aX, float aY, int aZ,
            int aZoomMin, int aZoomMax, ArrayList<PointF> aPolygon, ArrayList<TileIndex> aTileList, int aSortIndex,
            String aComments, boolean aVisible) {
        zoneId = aZoneID;
        guid = aGuid;
        label = aLabel;
        type = aType;
        center = new Position(aMapID, aX, aY);
        layer = aZ;
        zoomMin = aZoomMin;
        zoomMax = aZoomMax;
        polygon = aPolygon;
        tileIndex = aTileList;
        sortIndex = aSortIndex;
        comments = aComments;
        visible = aVisible;
    }

    /**
     * Every Position built here takes its map id from the message. center is assigned before
     * setExtra2 runs, because that setter reads center's map id.
     */
    public Zone(ZoneProto.PbMapZone pbMZ) {
        // Convert PbPointFList to PointFList
        polygon = new ArrayList<PointF>(pbMZ.getPolygonCount());
        for (GeometryProto.PbPointF point : pbMZ.getPolygonList()) {
            polygon.add(new PointF(point.getX(), point.getY()));
        }

        // Convert PbTileIndexList to TileIndexList
        tileIndex = new ArrayList<TileIndex>(pbMZ.getTileIndexCount());
        for (TileProto.PbTileIndex index : pbMZ.getTileIndexList()) {
            // Each tile index takes its map id from the zone message, not from the tile entry.
            tileIndex.add(new TileIndex(pbMZ.getMapId(), index.getX(), index.getY(), index.getLevel()));
        }

        // Get the other properties
        zoneId = pbMZ.getId();
        guid = pbMZ.getGuid();
        // Left null when absent so that setExtra1 below can supply a label from extra1.
        label = pbMZ.hasLabel() ? pbMZ.getLabel() : null;
        type = pbMZ.getType();
        // Zones of type 2 display shelving by default
        displayShelving = (type == 2);
        center = new Position(pbMZ.getMapId(), pbMZ.getCenter().getX(), pbMZ.getCenter().getY());
        layer = pbMZ.getZ();
        zoomMin = pbMZ.getZoomMin();
        zoomMax = pbMZ.getZoomMax();
        sortIndex = pbMZ.getSortIndex();
        comments = pbMZ.getComments();
        // The message carries a hidden flag, so visibility is its inverse.
        visible = !pbMZ.getHidden();
        // The type and parameter are set together only when a type is present; otherwise the
        // action stays UNKNOWN with a null parameter.
        if (pbMZ.hasActionType()) {
            setActionParam(EZoneAction.getFromValue(pbMZ.getActionType()), pbMZ.getActionParam());
        }
        if (pbMZ.hasExtra1()) {
            setExtra1(pbMZ.getExtra1());
        }
        if (pbMZ.hasExtra2()) {
            setExtra2(pbMZ.getExtra2());
        }
        if (pbMZ.hasExtra3()) {
            setExtra3(pbMZ.getExtra3());
        }
        if (pbMZ.hasExtra4()) {
            setExtra4(pbMZ.getExtra4());
        }
        if (pbMZ.hasExtra5()) {
            setExtra5(pbMZ.getExtra5());
        }
        if (pbMZ.hasFExtra1()) {
            setFExtra1(pbMZ.getFExtra1());
        }
        if (pbMZ.hasDispExtra1()) {
            setDispExtra1(pbMZ.getDispExtra1());
        }
        if (pbMZ.hasDispExtra2()) {
            setDispExtra2(pbMZ.getDispExtra2());
        }
        if (pbMZ.hasDispExtra3()) {
            setDispExtra3(pbMZ.getDispExtra3());
        }
        if (pbMZ.hasDispFExtra1()) {
            setDispFExtra1(pbMZ.getDispFExtra1());
        }
        // These run after setExtra2, so explicit P1/P2 in the message replace any points parsed
        // from extra2.
        if (pbMZ.hasP1()) {
            p1 = new Position(pbMZ.getMapId(), pbMZ.getP1().getX(), pbMZ.getP1().getY());
        }
        if (pbMZ.hasP2()) {
            p2 = new Position(pbMZ.getMapId(), pbMZ.getP2().getX(), pbMZ.getP2().getY());
        }

        if (pbMZ.hasPMax()) {
            pMax = pbMZ.getPMax();
        }
        // This runs after setExtra3, so an explicit width in the message replaces one parsed from
        // extra3.
        if (pbMZ.hasPushProductWidth()) {
            pushProductWidth = pbMZ.getPushProductWidth();
        }
        if (pbMZ.hasNbShelves()) {
            nbShelves = pbMZ.getNbShelves();
        }
    }

    public int getId() {
        return zoneId;
    }

    public String getGuid() {
        return guid;
    }

    public String getLabel() {
        return label;
    }

    public int getType() {
        return type;
    }

    public Position getCenter() {
        return center;
    }

    public int getMapId() {
        // Falls back to -1 when there is no center; both constructors assign center.
        return center != null ? center.getMapID() : -1;
    }

    public int getZ() {
        return layer;
    }

    public int getZoomMin() {
        return zoomMin;
    }

    public int getZoomMax() {
        return zoomMax;
    }

    public List<PointF> getPolygon() {
        return polygon;
    }
    
    public List<TileIndex> getTileIndex() {
        return tileIndex;
    }

    public EZoneAction getActionType() {
        return actionType;
    }

    public String getActionParam() {
        return actionParam;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public String getComments() {
        return comments;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * The type and its parameter are always replaced as a pair.
     */
    public void setActionParam(final EZoneAction aActionType, final String aActionParam) {
        actionType = aActionType;
        actionParam = aActionParam;
    }

    public String getExtra1() {
        return extra1;
    }

    public void setExtra1(final String extra1) {
        this.extra1 = extra1;
        // Fills the label only when none exists, using the text before the first ';'. For example,
        // "Shoes;Dept 4" gives "Shoes". An input made only of separators, such as ";;", splits to
        // an empty array, so the label stays null.
        if (this.extra1 != null && label == null) {
            final String[] split = this.extra1.split(";");
            if (split.length > 0) {
                label = split[0];
            }
        }
    }

    public String getExtra2() {
        return extra2;
    }

    public void setExtra2(final String extra2) {
        this.extra2 = extra2;
        // Parses "x1,y1;x2,y2" only when p1 or p2 is missing. For example, "1.5,2;3,4" gives p1
        // (1.5, 2) and p2 (3, 4) on center's map. It needs center to be set first.
        if (this.extra2 != null && (p1 == null || p2 == null)) {
            final String[] splitPoints = this.extra2.split(";");
            // The input must have exactly two ';' segments; any other count leaves both points as
            // they were.
            if (splitPoints.length == 2) {
                try {
                    final String[] splitP1 = splitPoints[0].split(",");
                    if (splitP1.length == 2) {
                        // Each point is parsed on its own. A bad number logs a message and leaves
                        // that point unchanged, while the other point can still be set. An
                        // existing p1 is overwritten even when only p2 was missing.
                        try {
                            p1 = new Position(center.getMapID(), Float.parseFloat(splitP1[0]),
                                    Float.parseFloat(splitP1[1]));
                        } catch (final NumberFormatException e) {
                            Log.d(TAG, "An error occured while parsing P1.");
                        }
                    }
                    final String[] splitP2 = splitPoints[1].split(",");
                    if (splitP2.length == 2) {
                        try {
                            p2 = new Position(center.getMapID(), Float.parseFloat(splitP2[0]),
                                    Float.parseFloat(splitP2[1]));
                        } catch (final NumberFormatException e) {
                            Log.d(TAG, "An error occured while parsing P2.");
                        }
                    }
                } catch (final NumberFormatException e) {
                    p1 = null;
                    p2 = null;
                }
            }
        }
    }

    public String getExtra3() {
        return extra3;
    }

    public void setExtra3(String extra3) {
        this.extra3 = extra3;
        // Parses ';'-separated fields only while pushProductWidth is still -1. The second field
        // turns shelving on when it is 1, and the third field is the width. For example,
        // "a;1;12.5" gives shelving true and width 12.5, while "a;0" gives shelving false and
        // keeps the width at -1.
        if ((this.extra3 != null) && (pushProductWidth == -1)) {
            final String[] splitPoints = this.extra3.split(";");
            // Display shelving
            if (splitPoints.length > 1) {
                try {
                    // This replaces the type-2 default set in the protobuf constructor; only the
                    // value 1 turns shelving on.
                    displayShelving = (Integer.parseInt(splitPoints[1]) == 1);
                } catch (final NumberFormatException e) {
                    Log.d(TAG, "An error occured while parsing DisplayShelving.");
                    displayShelving = false;
                }
            }
            // Custom push product width
            if (splitPoints.length > 2) {
                try {
                    pushProductWidth = Float.parseFloat(splitPoints[2]);
                } catch (final NumberFormatException e) {
                    Log.d(TAG, "An error occured while parsing CustomWidth.");
                    // A bad width becomes 0, which also stops later setExtra3 calls from parsing
                    // again, because they require -1.
                    pushProductWidth = 0;
                }
            }
        }
    }

    public String getExtra4() {
        return extra4;
    }

    public void setExtra4(String extra4) {
        this.extra4 = extra4;
    }

    public String getExtra5() {
        return extra5;
    }

    public void setExtra5(String extra5) {
        this.extra5 = extra5;
    }

    public Float getFExtra1() {
        return fExtra1;
    }

    /**
     * The primitive argument is boxed into the Float field.
     */
    public void setFExtra1(float fExtra1) {
        this.fExtra1 = fExtra1;
    }

    public String getDispExtra1() {
        return dispExtra1;
    }

    public void setDispExtra1(String dispExtra1) {
        this.dispExtra1 = dispExtra1;
    }

    public String getDispExtra2() {
        return dispExtra2;
    }

    public void setDispExtra2(String dispExtra2) {
        this.dispExtra2 = dispExtra2;
    }

    public String getDispExtra3() {
        return dispExtra3;
    }

    public void setDispExtra3(String dispExtra3) {
        this.dispExtra3 = dispExtra3;
    }

    public Float getDispFExtra1() {
        return dispFExtra1;
    }

    public void setDispFExtra1(float dispFExtra1) {
        this.dispFExtra1 = dispFExtra1;
    }

    public Position getP1() {
        return p1;
    }

    public Position getP2() {
        return p2;
    }

    public boolean isDisplayShelving() {
        return displayShelving;
    }

    public int getNbShelves() {
        return nbShelves;
    }
    
    public int getPMax() {
        return pMax;
    }

    public float getPushProductWidth() {
        // Returns -1 when neither extra3 nor the message supplied a width.
        return pushProductWidth;
    }

}
