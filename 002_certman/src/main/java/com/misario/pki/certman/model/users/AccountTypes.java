/*
 * Names the two integer account type codes, LOCAL (0) and ACTIVEDIRECTORY (1), for display, and
 * returns "Unknown" for any other value, such as 2.
 */
package com.misario.pki.certman.model.users;

public class AccountTypes {
    public static final int LOCAL = 0;
    public static final int ACTIVEDIRECTORY = 1;

    public static String name (int accountType) {
        switch (accountType) {
            case AccountTypes.LOCAL:
                return "Local";
            case AccountTypes.ACTIVEDIRECTORY:
                return "Active Directory";
            default:
                return "Unknown";
        }
    }
}
