/*
 * Checks group names against the two allowed local group labels, ignoring case, so "admin" or
 * "User" match; a null name throws NullPointerException.
 */
package com.misario.pki.certman.model.users;

public class LocalUserGroups {
    //What local User groups are allowed
    public static String ADMIN_GROUP = "ADMIN";
    public static String USER_GROUP = "USER";

    /**
     * Reads the static fields at call time, and since they are not final, reassigning one changes
     * what every check accepts.
     */
    public static boolean InGroups(String groupName) {
        return groupName.compareToIgnoreCase(ADMIN_GROUP) == 0 ||
                groupName.compareToIgnoreCase(USER_GROUP) == 0;
    }

    public static String GetGroupNames() {
        return ADMIN_GROUP + " or " + USER_GROUP;
    }

    public static boolean IsAdmin(String groupName) {
        return groupName.compareToIgnoreCase(ADMIN_GROUP) == 0;
    }

    public static boolean IsUser(String groupName) {
        return groupName.compareToIgnoreCase(USER_GROUP) == 0;
    }
}
