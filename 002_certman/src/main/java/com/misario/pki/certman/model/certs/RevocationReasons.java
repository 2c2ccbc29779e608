/*
 * Defines the revocation reasons as lower-case names paired with integer codes 0 to 6, and turns
 * names into codes. get returns the shared list in code order, so each reason's index equals its
 * code; for example, index 1 is "key compromise". ReasonAsInt matches names exactly and with case,
 * so null or any unmatched name, including "Key Compromise", falls back to 0.
 */
package com.misario.pki.certman.model.certs;

import java.util.ArrayList;
import java.util.List;

public class RevocationReasons {
    public static final String UNSPECIFIED = "unspecified";
    public static final int UNSPECIFIED_INT = 0;
    public static final String KEY_COMPROMISE = "key compromise";
    public static final int KEY_COMPROMISE_INT = 1;
    public static final String CA_COMPROMISE = "ca compromise";
    public static final int CA_COMPROMISE_INT = 2;
    public static final String AFFILIATION_CHANGED = "affiliation changed";
    public static final int AFFILIATION_CHANGED_INT = 3;
    public static final String SUPERSEDED = "superseded";
    public static final int SUPERSEDED_INT = 4;
    public static final String CESSATION_OF_OPERATION = "cessation of operation";
    public static final int CESSATION_OF_OPERATION_INT = 5;
    public static final String CERTIFICATE_HOLD = "hold";
    public static final int CERTIFICATE_HOLD_INT = 6;


    /**
     * Filled once when the class loads, by the instance initializer of an anonymous ArrayList
     * subclass. The adds must stay in the same order as the _INT codes, or indexes and codes will
     * drift apart.
     */
    static ArrayList<String> reasons = new ArrayList<String>(){{
        add(UNSPECIFIED);
        add(KEY_COMPROMISE);
        add(CA_COMPROMISE);
        add(AFFILIATION_CHANGED);
        add(SUPERSEDED);
        add(CESSATION_OF_OPERATION);
        add(CERTIFICATE_HOLD);
    }};

    /**
     * Returns the static list itself, not a copy, so every caller shares the one instance and any
     * change made through it.
     */
    public static List<String> get(){
        return reasons;
    }

    public static int ReasonAsInt(String reason) {
        if (reason == null) return UNSPECIFIED_INT;
        switch (reason) {
            case UNSPECIFIED:
                return UNSPECIFIED_INT;
            case KEY_COMPROMISE:
                return KEY_COMPROMISE_INT;
            case CA_COMPROMISE:
                return CA_COMPROMISE_INT;
            case AFFILIATION_CHANGED:
                return AFFILIATION_CHANGED_INT;
            case SUPERSEDED:
                return SUPERSEDED_INT;
            case CESSATION_OF_OPERATION:
                return CESSATION_OF_OPERATION_INT;
            case CERTIFICATE_HOLD:
                return CERTIFICATE_HOLD_INT;
        }
        // Reached when a non-null name matches none of the cases.
        return UNSPECIFIED_INT;
    }
}
