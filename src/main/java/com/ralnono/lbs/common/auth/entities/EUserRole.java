/*
 * Maps numeric role codes to user roles and answers feature-permission questions for each role.
 * Each permission method switches on the stored integer code, not on the constant, so the codes
 * given to the constants and the cases in getFromValue must stay aligned. Most permission checks
 * answer true for every role; only the two fingerprint checks tell roles apart.
 */
package com.ralnono.lbs.common.auth.entities;

public enum EUserRole
{
    /**
     * These numbers are the codes read back by getFromValue from JSON and protobuf data, so
     * changing one changes how stored and received roles are read.
     */
    DEFAULT(0), CLIENT(1), ADMIN(2), INTEGRATOR(3);

    private int value;

    private EUserRole(int aValue)
    {
        value = aValue;
    }

    public int getValue()
    {
        return value;
    }

    /**
     * Converts a code back to its constant; any code outside 0 to 3, for example 7 or -1, falls
     * back to DEFAULT rather than failing.
     */
    public static EUserRole getFromValue(int aValue)
    {
        switch (aValue)
        {
            case 0:
                return DEFAULT;

            case 1:
                return CLIENT;

            case 2:
                return ADMIN;

            case 3:
                return INTEGRATOR;

            default:
                return DEFAULT;
        }
    }

    /**
     * True only for ADMIN (2) and INTEGRATOR (3); CLIENT falls through to the default branch, and
     * DEFAULT (0) lands there too, so both get false.
     */
    public boolean hasAccessToFingerprint()
    {
        switch (value)
        {
            case 2:
            case 3:
                return true;
            case 1:
            default:
                return false;
        }
    }

    /**
     * Every branch returns true, so all four roles, DEFAULT included, get location access; meetme,
     * catalog, settings, advanced settings and measures below follow the same pattern.
     */
    public boolean hasAccessToLocation()
    {
        switch (value)

        {
            case 1:
                return true;
            case 2:
                return true;
            case 3:
                return true;
            default:
                return true;
        }

    }

    public boolean hasAccessToMeetme()
    {
        switch (value)

        {
            case 1:
                return true;
            case 2:
                return true;
            case 3:
                return true;
            default:
                return true;
        }

    }

    public boolean hasAccessToCatalog()
    {
        switch (value)

        {
            case 1:
                return true;
            case 2:
                return true;
            case 3:
                return true;
            default:
                return true;
        }

    }

    public boolean hasAccessToAdvancedSettings()
    {
        switch (value)
        {
            case 2:
                return true;
            case 1:
                return true;
            case 3:
                return true;
            default:
                return true;
        }

    }

    /**
     * Narrower than hasAccessToFingerprint: only ADMIN (2) gets true, so INTEGRATOR has
     * fingerprint access without its advanced settings.
     */
    public boolean hasAccessToFingerprintAdvancedSettings()
    {
        switch (value)
        {
            case 2:
                return true;
            default:
                return false;
        }

    }

    public boolean hasAccessToSettings()
    {
        switch (value)
        {
            case 1:
                return true;
            case 2:
                return true;
            case 3:
                return true;
                
            default:
                return true;

        }
    }

    public boolean hasAccessToMeasures()
    {
        switch (value)
        {
            case 1:
                return true;
            case 2:
                return true;
            case 3:
                return true;
            default:
                return true;

        }
    }
}
