/*
 * A Spring Data MongoDB document, stored in the "dashboardsettings" collection, that holds one
 * Boolean display flag per dashboard widget plus the document id. Every flag starts as true, so a
 * newly constructed object turns every widget on until a setter switches one off. The getters and
 * setters only read and assign fields, with no validation. The flags are boxed Booleans, so a
 * setter can store null; a caller that unboxes that null into a primitive boolean gets a
 * NullPointerException.
 */
package com.misario.pki.certman.model.dashboard;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * This class contains the settings required for the Certman dashboard
 */

@Document(collection = "dashboardsettings")
public class DashboardSettings
{
    /**
     * Annotated as the document key; it is null on a new object, and Spring Data MongoDB generates
     * an ObjectId string for it when such an object is first saved.
     */
    @Id
    private String id;

    /**
     * Plain field initialisers supply the true defaults, so construction alone enables every
     * widget.
     */
    Boolean showAllCerts = true;
    Boolean showAllActiveCerts = true;
    Boolean showAllRevokedCerts = true;
    Boolean showAllExpiredCerts = true;
    /**
     * The 30-day and 7-day flags are independent, so either can be on while the other is off.
     */
    Boolean showCertsExpiringIn30Days = true;
    Boolean showCertsExpiringIn7Days = true;
    Boolean showCertsIssuedMonthly = true;
    Boolean showCertsExpiringWeekly = true;
    /**
     * The last four flags, for hash, algorithm, key size and issuer, each control a separate
     * breakdown and share no state with the count flags above.
     */
    Boolean showCertsByHash = true;
    Boolean showCertsByAlg = true;
    Boolean showCertsByKeySize = true;
    Boolean showCertsByIssuers = true;

    public String getId() {
        return id;
    }

    public Boolean getShowAllCerts() {
        return showAllCerts;
    }

    public Boolean getShowAllActiveCerts() {
        return showAllActiveCerts;
    }

    public Boolean getShowAllRevokedCerts() {
        return showAllRevokedCerts;
    }

    public Boolean getShowAllExpiredCerts() {
        return showAllExpiredCerts;
    }

    public Boolean getShowCertsExpiringIn30Days() {
        return showCertsExpiringIn30Days;
    }

    public Boolean getShowCertsExpiringIn7Days() {
        return showCertsExpiringIn7Days;
    }

    public Boolean getShowCertsIssuedMonthly() {
        return showCertsIssuedMonthly;
    }

    public Boolean getShowCertsExpiringWeekly() {
        return showCertsExpiringWeekly;
    }

    public Boolean getShowCertsByHash() {
        return showCertsByHash;
    }

    public Boolean getShowCertsByAlg() {
        return showCertsByAlg;
    }

    public Boolean getShowCertsByKeySize() {
        return showCertsByKeySize;
    }

    public Boolean getShowCertsByIssuers() {
        return showCertsByIssuers;
    }

    /**
     * Setting an id that matches a stored document makes a later repository save replace that
     * document instead of inserting a new one.
     */
    public void setId(final String id) {
        this.id = id;
    }

    /**
     * Accepts null as well as true or false, because the parameter is a boxed Boolean.
     */
    public void setShowAllCerts(final Boolean showAllCerts) {
        this.showAllCerts = showAllCerts;
    }

    public void setShowAllActiveCerts(final Boolean showAllActiveCerts) {
        this.showAllActiveCerts = showAllActiveCerts;
    }

    public void setShowAllRevokedCerts(final Boolean showAllRevokedCerts) {
        this.showAllRevokedCerts = showAllRevokedCerts;
    }

    public void setShowAllExpiredCerts(final Boolean showAllExpiredCerts) {
        this.showAllExpiredCerts = showAllExpiredCerts;
    }

    public void setShowCertsExpiringIn30Days(final Boolean showCertsExpiringIn30Days) {
        this.showCertsExpiringIn30Days = showCertsExpiringIn30Days;
    }

    public void setShowCertsExpiringIn7Days(final Boolean showCertsExpiringIn7Days) {
        this.showCertsExpiringIn7Days = showCertsExpiringIn7Days;
    }

    public void setShowCertsIssuedMonthly(final Boolean showCertsIssuedMonthly) {
        this.showCertsIssuedMonthly = showCertsIssuedMonthly;
    }

    public void setShowCertsExpiringWeekly(final Boolean showCertsExpiringWeekly) {
        this.showCertsExpiringWeekly = showCertsExpiringWeekly;
    }

    public void setShowCertsByHash(final Boolean showCertsByHash) {
        this.showCertsByHash = showCertsByHash;
    }

    public void setShowCertsByAlg(final Boolean showCertsByAlg) {
        this.showCertsByAlg = showCertsByAlg;
    }

    public void setShowCertsByKeySize(final Boolean showCertsByKeySize) {
        this.showCertsByKeySize = showCertsByKeySize;
    }

    public void setShowCertsByIssuers(final Boolean showCertsByIssuers) {
        this.showCertsByIssuers = showCertsByIssuers;
    }
}
