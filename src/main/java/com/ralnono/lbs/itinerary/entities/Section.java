package com.ralnono.lbs.itinerary.entities;

/**
 * Local class for sections
 * @hide
 */
public class Section {
	
    /**
     * Unique ID
     */
    public final String id;
    /**
     * Position of section s.x
     */
    public final double x;
    /**
     * Position of section s.y
     */
    public final double y;
    /**
     * Position of section s.z
     */
    public final double z;
    /**
     * Map id
     */
    public final int mapID;
    /**
     * Type of edge
     */
    public final int edgeType;
    
    public Section(String aID, int aMapID, double aX, double aY, double aZ,
            int aEdgeType) {
        super();
        this.id = aID;
        this.mapID = aMapID;
        this.x = aX;
        this.y = aY;
        this.z = aZ;
        this.edgeType = aEdgeType;
    }

    @Override
    public String toString() {
        return "Section(" + mapID + ", " + x + ", " + y + ", " + z + ")";
    }

}
