package com.ralnono.lbs.map.utils;

/**
 * Map helpers
 */
public class MapUtils {

    /**
     * @param aN a size
     * @return the smallest power of two greater than or equal to aN
     */
    public static int closestTwoPower(int aN) {
        int power = 1;
        while (power < aN) {
            power <<= 1;
        }
        return power;
    }
}
