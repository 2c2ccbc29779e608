/*
 * String constants for OCSP certificate statuses plus a check that a name is one of them.
 */
package com.misario.pki.certman.model.ocsp;

public class OcspStatus {
    public static final String GOODSTR = "good";
    public static final String REVOKEDSTR = "revoked";
    public static final String UNKNOWNSTR = "unknown";

    /**
     * Compares case-insensitively, so "GOOD" and "Revoked" return true while "ok" returns false; a
     * null argument throws NullPointerException.
     */
    public static boolean StatusOk(String statusName) {
        if (statusName.compareToIgnoreCase(GOODSTR) == 0)
            return true;

        if (statusName.compareToIgnoreCase(REVOKEDSTR) == 0)
            return true;

        if (statusName.compareToIgnoreCase(UNKNOWNSTR) == 0)
            return true;

        return false;
    }
}
