/*
 * Holds an id and a reason as strings, each set and read through plain accessors, with no checks
 * on either value.
 */
package com.misario.pki.certman.model.ca.local.api;

public class RevokeLocalCaApi {

    private String id;

    private String reason;

    public String getId() {
        return id;
    }

    public String getReason() {
        return reason;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setReason(final String reason) {
        this.reason = reason;
    }
}
