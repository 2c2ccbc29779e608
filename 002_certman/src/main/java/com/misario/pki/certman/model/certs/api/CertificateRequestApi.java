/*
 * Carries the data for a certificate request: the CA and issuer, the subject DN or a CSR, the
 * team, subject alternative names, an optional PKCS#12 password and extra contact details. It is a
 * plain holder with no validation, and the fields may be left null.
 */
package com.misario.pki.certman.model.certs.api;

import org.springframework.data.annotation.Id;

public class CertificateRequestApi {
    @Id
    private String id;
    private String caName;
    private String issuerName;
    private String issuerId;
    private String dn;
    private String teamName;
    private String teamId;
    private String csr;
    /**
     * The setter stores the caller's array reference directly, so later changes to that array show
     * up here.
     */
    private String[] subjectAltNames;
    private String csrGeneratorName;
    private String csrGeneratorId;
    /**
     * Held as a plain String in memory and returned unchanged by its getter.
     */
    private String p12Password;
    private String extraInfo;
    private String [] extraEmails;
    /**
     * A primitive, so it defaults to false when it is never set, and a missing value cannot be
     * told apart from false.
     */
    private boolean reverseCsrDn;

    /**
     * The getter is named with "get" rather than "is", and it still exposes the bean property
     * "reverseCsrDn".
     */
    public boolean getReverseCsrDn() {
        return reverseCsrDn;
    }

    // Getters
    public String getId() { return id; }
    public String getCaName() { return caName; }
    public String getIssuerName() { return issuerName; }
    public String getIssuerId() { return issuerId; }
    public String getDn() { return dn; }
    public String getTeamName() { return teamName; }
    public String getTeamId() { return teamId; }
    public String getCsr() { return csr; }
    public String[] getSubjectAltNames() { return subjectAltNames; }
    public String getCsrGeneratorName() { return  csrGeneratorName; }
    public String getCsrGeneratorId() { return csrGeneratorId; }
    public String getP12Password() { return p12Password; }
    public String getExtraInfo() { return extraInfo; }
    public String[] getExtraEmails() { return extraEmails; }

    // Setters
    public void setId(final String id) { this.id = id; }
    public void setCaName(final String caName) { this.caName = caName; }
    public void setIssuerName(final String issuerName) { this.issuerName = issuerName; }
    public void setIssuerId(final String issuerId) { this.issuerId = issuerId; }
    public void setDn(final String dn) { this.dn = dn; }
    public void setTeamName(final String teamName) { this.teamName = teamName; }
    public void setTeamId(final String teamId) { this.teamId = teamId; }
    public void setCsr(final String csr) { this.csr = csr; }
    public void setSubjectAltNames(final String[] subjectAltNames) { this.subjectAltNames = subjectAltNames; }
    public void setCsrGeneratorName(final String csrGeneratorName) { this.csrGeneratorName = csrGeneratorName; }
    public void setCsrGeneratorId(final String csrGeneratorId) { this.csrGeneratorId = csrGeneratorId; }
    public void setP12Password(final String p12Password) { this.p12Password = p12Password; }
    public void setExtraInfo(final String extraInfo) { this.extraInfo = extraInfo; }
    public void setExtraEmails(final String[] extraEmails) { this.extraEmails = extraEmails; }
    public void setReverseCsrDn(final boolean reverseCsrDn) { this.reverseCsrDn = reverseCsrDn; }
}
