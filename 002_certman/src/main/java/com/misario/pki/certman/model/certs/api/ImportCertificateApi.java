/*
 * Carries what is needed to import an existing certificate: the encoded certificate, an optional
 * CSR, the owner and team, the issuer reference, revocation details and free-text extra
 * information. The data is stored exactly as supplied, with no parsing or checks.
 */
package com.misario.pki.certman.model.certs.api;

import java.util.Date;

public class ImportCertificateApi {
    private String certData;
    private String ownerUserId;
    private String teamId;
    /**
     * A Boolean wrapper, so null can mean that the revocation status was not supplied.
     */
    private Boolean revoked;
    /**
     * Together with revocationReason, this is only meaningful when revoked is true, and nothing
     * here keeps the three values consistent.
     */
    private Date revocationTime;
    private String revocationReason;
    private String csrData;
    private String certIssuerId;
    /**
     * A template name, held only as a String.
     */
    private String msTemplateName;
    private String extraInfo;

    public String getCertData() {
        return certData;
    }

    public void setCertData(String certData) {
        this.certData = certData;
    }

    public String getOwnerUserId() {
        return ownerUserId;
    }

    public void setOwnerUserId(String ownerUserId) {
        this.ownerUserId = ownerUserId;
    }

    public String getTeamId() {
        return teamId;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public Boolean getRevoked() {
        return revoked;
    }

    public void setRevoked(Boolean revoked) {
        this.revoked = revoked;
    }

    public Date getRevocationTime() {
        return revocationTime;
    }

    public void setRevocationTime(Date revocationTime) {
        this.revocationTime = revocationTime;
    }

    public String getCsrData() {
        return csrData;
    }

    public void setCsrData(String csrData) {
        this.csrData = csrData;
    }

    public String getCertIssuerId() {
        return certIssuerId;
    }

    public void setCertIssuerId(String certIssuerId) {
        this.certIssuerId = certIssuerId;
    }

    public String getRevocationReason() {
        return revocationReason;
    }

    public void setRevocationReason(String revocationReason) {
        this.revocationReason = revocationReason;
    }

    public String getMsTemplateName() {
        return msTemplateName;
    }

    public void setMsTemplateName(String msTemplateName) {
        this.msTemplateName = msTemplateName;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }
}
