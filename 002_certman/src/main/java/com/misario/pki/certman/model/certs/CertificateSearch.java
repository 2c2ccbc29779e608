/*
 * Search filters that the code only reads. There are no setters or constructors, so every field
 * stays null unless it is filled from outside the class.
 */
package com.misario.pki.certman.model.certs;

import java.util.Date;

/**
 * Certificate search filters; a null or empty value leaves its filter out. status is "revoked",
 * "active" or "renewed".
 */
public class CertificateSearch {
    /**
     * The four date fields form two ranges, a From and a To bound for each validity date.
     */
    private Date validFromFrom;
    private Date validFromTo;
    private Date validToFrom;
    private Date validToTo;
    private String subjectDn;
    private String issuerDn;
    private String ownerUsername;
    private String serialNum;
    /**
     * Compared as text, so any value other than the three listed ones matches no known status.
     */
    private String status;
    private String teamId;
    private String extraInfo;

    public Date getValidFromFrom() {return validFromFrom;}
    public Date getValidFromTo() {return validFromTo;}
    public Date getValidToFrom() {return validToFrom;}
    public Date getValidToTo() {return validToTo;}
    public String getSubjectDn() {return subjectDn;}
    public String getIssuerDn() {return issuerDn;}
    public String getOwnerUsername() {return ownerUsername;}
    public String getSerialNum() {return serialNum;}
    public String getStatus() {return status;}
    public String getTeamId() {return teamId;}
    public String getExtraInfo() {return extraInfo;}
}
