package com.ralnono.lbs.map.render;

public enum EZoneAction {

    /**
     * Zone Action zoom in to specific zoom level.
     */
    ZOOM_IN,

    /**
     * Zone Action zoom out to specific zoom level.
     */
    ZOOM_OUT,

    /**
     * Zone Action display the parent map of the current displayed map.
     */
    DISPLAY_PARENT_MAP,

    /**
     * Zone Action display the children map at specific zoom level from a Zone.
     */
    DISPLAY_CHILD_MAP,

    /**
     * Zone action if the Zone have a display content type Zone.
     */
    DISPLAY_CONTENT,

    /**
     * Zone action if the Zone did not have any related action.
     */
    UNKNOWN;

    /**
     * Return the zone action
     *
     * @param aActionType The ZoneAction value type which correspond with the enum
     * @return The zone action corresponding to the aActionType value.
     */
    public static EZoneAction getFromValue(final int aActionType) {
        EZoneAction zoneAction;
        switch (aActionType) {
            case 1:
                zoneAction = ZOOM_IN;
                break;
            case 2:
                zoneAction = ZOOM_OUT;
                break;
            case 3:
                zoneAction = DISPLAY_PARENT_MAP;
                break;
            case 4:
                zoneAction = DISPLAY_CHILD_MAP;
                break;
            case 5:
                zoneAction = DISPLAY_CONTENT;
                break;
            default:
                zoneAction = UNKNOWN;
                break;
        }
        return zoneAction;
    }
}
