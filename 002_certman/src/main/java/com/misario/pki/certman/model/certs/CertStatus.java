/*
 * Maps certificate status codes to lower-case names and back. toString turns 1 to 4 into active,
 * revoked, retired or renewed, and any other number into "unknown". toInt matches those four names
 * ignoring case, so "Revoked" from CertManCertificate.getStatus gives 2, while "Expired" gives
 * UNKNOWN (-1).
 */
package com.misario.pki.certman.model.certs;

@SuppressWarnings("unused")
public class CertStatus {
    public static final int ACTIVE = 1;
    public static final String ACTIVE_STR = "active";
    public static final int REVOKED = 2;
    public static final String REVOKED_STR = "revoked";
    public static final int RETIRED = 3;
    public static final String RETIRED_STR = "retired";
    public static final int RENEWED = 4;
    public static final String RENEWED_STR = "renewed";
    public static final int UNKNOWN = -1;

    public static String toString(int statusInt){
        switch (statusInt){
            case ACTIVE:
                return ACTIVE_STR;
            case REVOKED:
                return REVOKED_STR;
            case RETIRED:
                return RETIRED_STR;
            case RENEWED:
                return RENEWED_STR;
            default:
                return "unknown";
        }
    }

    /**
     * statusStr must not be null, since compareToIgnoreCase is called on it.
     */
    public static int toInt(String statusStr){
        if (statusStr.compareToIgnoreCase(ACTIVE_STR) == 0) return ACTIVE;
        if (statusStr.compareToIgnoreCase(REVOKED_STR) == 0) return REVOKED;
        if (statusStr.compareToIgnoreCase(RETIRED_STR) == 0) return RETIRED;
        if (statusStr.compareToIgnoreCase(RENEWED_STR) == 0) return RENEWED;
        return UNKNOWN;
    }
}
