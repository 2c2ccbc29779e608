/*
 * A single history entry whose date is stamped when either constructor runs and has no setter.
 */
package com.misario.pki.certman.model.certs;

import java.util.Date;

/**
 * One entry of a certificate's history: a CertEvents name, its details and when it happened.
 */
public class CertHistory {
    private String event;
    private String details;
    /**
     * Also set by the no-argument constructor, so an entry built without arguments still carries
     * its creation time.
     */
    private Date date = new Date();

    public CertHistory() {
    }

    public CertHistory(String event, String details) {
        this.event = event;
        this.details = details;
    }

    public String getEvent() {return event;}
    public String getDetails() {return details;}
    public Date getDate() {return date;}
}
