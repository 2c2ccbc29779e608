/*
 * Int codes for where revocation status comes from, with display names.
 */
package com.misario.pki.certman.model.ocsp;

public class StatusSourceLocation {
    public static final int DATABASE = 0;
    public static final int CRLFILE = 1;
    public static final int CRLURL = 2;
    public static final int CRLLDAP = 3;

    /**
     * Maps each code to a label, so 2 gives "CRL http URL"; any other value, such as 7 or -1,
     * gives "Unknown".
     */
    public static String AsString(int statusSourceId){
        switch(statusSourceId){
            case (DATABASE):
                return "Database";
            case (CRLFILE):
                return "CRL Filename";
            case (CRLURL):
                return "CRL http URL";
            case (CRLLDAP):
                return "CRL ldap URL";
            default:
                return "Unknown";
        }
    }
}
