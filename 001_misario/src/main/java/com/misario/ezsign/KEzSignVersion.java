package com.misario.ezsign;

/**
 * This reports the version of the KEzSign library
 *
 */
public class KEzSignVersion {

    /**
     * gets the current KEzSign library version number
     */
    public static String Get() {
        // Hard-coded, so every call returns this same version string.
        return "4.5.2";
    }
}
