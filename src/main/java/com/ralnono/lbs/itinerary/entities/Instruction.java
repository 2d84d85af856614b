package com.ralnono.lbs.itinerary.entities;

import android.graphics.RectF;

import java.util.ArrayList;

/**
 * Local class for instruction
 * @hide
 */
public class Instruction {

    /**
     * Unique ID
     */
    public final String id;

    /**
     * Information
     */
    public String information;

    /**
     * Leght of instruction in meters
     */
    public final int lengthInMeter;

    /**
     * Distance to destination in meters
     */
    public final int distanceToDestInMeter;

    /**
     * Time in seconde of instruction
     */
    public final int timeInSeconde;

    /**
     * Time to destination in seconds
     */
    public final int timeToDestInSeconde;

    /**
     * Bounding rect of this Instruction
     */
    public final RectF boundingRect;

    /**
     * Map ID
     */
    public final int mapID;

    /**
     * Sections in Instruction
     */
    public final ArrayList<Section> steps;

    /**
     * Picture info URL
     */
    public final String pictureUrl;

    /**
     * Overlay info URL
     */
    public final String overlayUrl;

    /**
     * Constructor
     *
     * @param aID ID
     * @param aInformation information
     * @param aLengthInMeter lenght of instruction in meters
     * @param aTimeInSeconde time when on the instruction
     * @param aBoundingRect bounding rect
     * @param aMapID Map ID
     * @param aSteps sections
     * @param aPictureUrl picture information URL
     * @param aOverlayUrl overlay information URL
     */
    public Instruction(String aID, String aInformation, int aLengthInMeter, int aDistanceToDestInMeter, int aTimeInSeconde, int aTimeToDestInSeconde, RectF aBoundingRect, int aMapID, Section[] aSteps, String aPictureUrl, String aOverlayUrl) {
        super();
        id = aID;
        information = aInformation;
        lengthInMeter = aLengthInMeter;
        distanceToDestInMeter = aDistanceToDestInMeter;
        timeInSeconde = aTimeInSeconde;
        timeToDestInSeconde = aTimeToDestInSeconde;
        boundingRect = aBoundingRect;
        mapID = aMapID;
        pictureUrl = aPictureUrl;
        overlayUrl = aOverlayUrl;
        steps = new ArrayList<Section>(aSteps.length);
        for (Section _s : aSteps) {
            steps.add(_s);
        }

    }

    /**
     * Check whether instruction has picture
     *
     * @return true if available
     */
    public boolean hasPicture()
    {
        if (pictureUrl != null && pictureUrl.length() > 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Check whether instruction has overlay
     *
     * @return true if available
     */
    public boolean hasOverlay()
    {
        if (overlayUrl != null && overlayUrl.length() > 0)
        {
            return true;
        }
        return false;
    }

    public Section getSection(int _index) {
        if (steps != null && ((_index >= 0) && (_index < steps.size())))
            return steps.get(_index);
        return null;
    }

    public Section getLastSection() {
        if (steps != null)
            return steps.get(steps.size() - 1);
        return null;
    }

    @Override
    public String toString() {
        String _str = "Instruction: " + id;
        if (steps != null) {
            for (int i = 0; i < steps.size(); i++) {
                _str = _str + "\n " + steps.get(i).toString();
            }
        }
        return _str;
    }

    public boolean isMapChange() {
        if ((steps.size() == 2) && (getSection(1).mapID != mapID)) {
            return true;
        }
        return false;
    }
}
