/*
 * Records one certificate revoked by a local CA as a MongoDB document in the localcarevokedcerts
 * collection. The record links to its CA through localCaConfigId and to the certificate through
 * certId and its serial number. The full constructor stores the revocation reason twice: as the
 * given text and as the integer that RevocationReasons.ReasonAsInt derives from it. The plain
 * setters change single fields.
 */
package com.misario.pki.certman.model.ca.local;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.misario.pki.certman.model.certs.RevocationReasons;

import java.util.Date;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "localcarevokedcerts")
public class LocalCaRevokedCert {

    @Id
    private String id;
    private String localCaConfigId;
    private String serialNumber;
    private String reasonString;
    private int reason;
    private Date dateRevoked;
    private String revokedByUserId;
    private String certId;

    /**
     * Leaves every field at its Java default: reason is 0 and all other fields are null.
     */
    public LocalCaRevokedCert() {

    }

    @JsonIgnore
    public LocalCaRevokedCert(String localCaConfigId, String serialNumber, String reason, String revokedByUserId, Date revocationDate, String certId) {
        this.localCaConfigId = localCaConfigId;
        this.serialNumber = serialNumber;
        this.setReasonString(reason);
        this.reason = RevocationReasons.ReasonAsInt(reason);
        this.revokedByUserId = revokedByUserId;
        this.dateRevoked = revocationDate;
        this.certId = certId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLocalCaConfigId() {
        return localCaConfigId;
    }

    public void setLocalCaConfigId(String localCaConfigId) {
        this.localCaConfigId = localCaConfigId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public int getReason() {
        return reason;
    }

    public void setReason(int reason) {
        this.reason = reason;
    }

    public Date getDateRevoked() {
        return dateRevoked;
    }

    public void setDateRevoked(Date dateRevoked) {
        this.dateRevoked = dateRevoked;
    }

    public String getRevokedByUserId() {
        return revokedByUserId;
    }

    public void setRevokedByUserId(String revokedByUserId) {
        this.revokedByUserId = revokedByUserId;
    }

    public String getCertId() {
        return certId;
    }

    public void setCertId(String certId) {
        this.certId = certId;
    }

    public String getReasonString() {
        return reasonString;
    }

    public void setReasonString(String reasonString) {
        this.reasonString = reasonString;
    }
}
