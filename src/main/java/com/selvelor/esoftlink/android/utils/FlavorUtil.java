package com.selvelor.esoftlink.android.utils;

/**
 * Ensure getting the desired value for the current flavor.
 */
public class FlavorUtil {

    /**
     * Fixed values for this build: always the French market, never the Belgian one.
     */
    public static boolean isFrMarket() {
        return true;
    }

    public static boolean isBeMarket() {
        return false;
    }
}
