/*
 * Describes a partial update to a certificate's attributes: links to its CA, CSR, issuer, owner,
 * team and renewal chain, status flags and import details. Every flag is a Boolean wrapper and the
 * class omits null fields from JSON. Together these let a sender include only the attributes it
 * wants changed.
 */
package com.misario.pki.certman.model.certs.api;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * With no collection given, Spring Data derives the collection name from the class name.
 */
@Document
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ChangeCertAttribsApi {

    private String caId;
    private String localCaId;
    private String csrId;
    private String issuerCertId;
    private String ownerUserId;
    private String ownerUsername;
    private String teamId;
    /**
     * Wrapper type so null can mean "not specified"; a primitive would default to false and would
     * always be serialised.
     */
    private Boolean active;
    private Boolean renewed;
    /**
     * renewedByCertId points forward to the replacing certificate, and renewsCertId points back to
     * the one it replaces.
     */
    private String renewedByCertId;
    private String renewsCertId;
    private Boolean revoked;
    private String extraDetails;
    private String[] extraEmails;
    private Boolean trackExpiry;
    /**
     * Exposed through getCa and setCa, so the bean property is "ca" and not "isCa".
     */
    private Boolean isCa;
    private Boolean hasKeyData;
    private Boolean imported;
    /**
     * Stored as a java.util.Date, which holds an instant in time without any time zone.
     */
    private Date importTime;

    public String getCaId() {
        return caId;
    }

    public void setCaId(String caId) {
        this.caId = caId;
    }

    public String getLocalCaId() {
        return localCaId;
    }

    public void setLocalCaId(String localCaId) {
        this.localCaId = localCaId;
    }

    public String getCsrId() {
        return csrId;
    }

    public void setCsrId(String csrId) {
        this.csrId = csrId;
    }

    public String getIssuerCertId() {
        return issuerCertId;
    }

    public void setIssuerCertId(String issuerCertId) {
        this.issuerCertId = issuerCertId;
    }

    public String getOwnerUserId() {
        return ownerUserId;
    }

    public void setOwnerUserId(String ownerUserId) {
        this.ownerUserId = ownerUserId;
    }

    public String getOwnerUsername() {
        return ownerUsername;
    }

    public void setOwnerUsername(String ownerUsername) {
        this.ownerUsername = ownerUsername;
    }

    public String getTeamId() {
        return teamId;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public Boolean getRenewed() {
        return renewed;
    }

    public void setRenewed(Boolean renewed) {
        this.renewed = renewed;
    }

    public String getRenewedByCertId() {
        return renewedByCertId;
    }

    public void setRenewedByCertId(String renewedByCertId) {
        this.renewedByCertId = renewedByCertId;
    }

    public String getRenewsCertId() {
        return renewsCertId;
    }

    public void setRenewsCertId(String renewsCertId) {
        this.renewsCertId = renewsCertId;
    }

    public Boolean getRevoked() {
        return revoked;
    }

    public void setRevoked(Boolean revoked) {
        this.revoked = revoked;
    }

    public String getExtraDetails() {
        return extraDetails;
    }

    public void setExtraDetails(String extraDetails) {
        this.extraDetails = extraDetails;
    }

    public String[] getExtraEmails() {
        return extraEmails;
    }

    /**
     * The array reference is stored as given, with no copy.
     */
    public void setExtraEmails(String[] extraEmails) {
        this.extraEmails = extraEmails;
    }

    public Boolean getTrackExpiry() {
        return trackExpiry;
    }

    public void setTrackExpiry(Boolean trackExpiry) {
        this.trackExpiry = trackExpiry;
    }

    public Boolean getCa() {
        return isCa;
    }

    public void setCa(Boolean ca) {
        isCa = ca;
    }

    public Boolean getHasKeyData() {
        return hasKeyData;
    }

    public void setHasKeyData(Boolean hasKeyData) {
        this.hasKeyData = hasKeyData;
    }

    public Boolean getImported() {
        return imported;
    }

    public void setImported(Boolean imported) {
        this.imported = imported;
    }

    public Date getImportTime() {
        return importTime;
    }

    public void setImportTime(Date importTime) {
        this.importTime = importTime;
    }
}
