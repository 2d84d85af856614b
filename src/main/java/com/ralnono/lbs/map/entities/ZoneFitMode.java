/*
 * Decodes integer fit-mode codes: 1 gives FIT_TO_SCREEN, 2 gives POSITION, and any other value
 * falls back to UNKNOWN.
 */
package com.ralnono.lbs.map.entities;

public enum ZoneFitMode {
    UNKNOWN, FIT_TO_SCREEN, POSITION;

    public static ZoneFitMode fromValue(final int aValue) {
        switch (aValue) {
            case 1:
                return FIT_TO_SCREEN;
            case 2:
                return POSITION;
            default:
                return UNKNOWN;
        }
    }
}
