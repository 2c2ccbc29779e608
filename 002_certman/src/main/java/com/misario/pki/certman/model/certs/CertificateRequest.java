/*
 * Records one certificate signing request in the certificaterequests collection. It holds the
 * target CA, the CSR text, when and by whom it was requested, the team, and the id of the CSR
 * generator. The constructor is the only place dn is derived, by passing the CSR to
 * CertUtils.DnFromCsr. setCsr does not work out dn again, so changing the CSR alone leaves the old
 * dn in place.
 */
package com.misario.pki.certman.model.certs;

import com.misario.pki.certman.utils.CertUtils;

import java.util.Date;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "certificaterequests")
@SuppressWarnings("unused")
public class CertificateRequest {
    @Id
    private String id;

    private String caId;
    private String csrGeneratorId;
    private String dn;
    private String csr;
    private Date requestTime;
    private String requestedByUserId;
    private String teamId;

    /**
     * No no-argument constructor is declared, so every instance is built from these six values.
     */
    public CertificateRequest(String caId, String csr, Date requestTime, String requestedByUserId, String teamId, String csrGeneratorId) {
        this.caId = caId;
        // dn comes only from the CSR text. No argument supplies it directly.
        this.dn = CertUtils.DnFromCsr(csr);
        this.csr = csr;
        this.requestTime = requestTime;
        this.requestedByUserId = requestedByUserId;
        this.teamId = teamId;
        this.csrGeneratorId = csrGeneratorId;
    }

    /* Getters */
    public String getId() {return this.id;}
    public String getCaId() {return this.caId;}
    public String getDn() {return this.dn;}
    public String getCsr() {return this.csr;}
    public Date getRequestTime() {return this.requestTime;}
    public String getRequestedByUserId() {return this.requestedByUserId;}
    public String getTeamId() {return this.teamId;}

    /* Setters */
    public void setId(String id) {this.id = id;}
    public void setCaId(String caId) {this.caId = caId;}
    public void setDn(String dn) {this.dn = dn;}
    public void setCsr(String csr) {this.csr = csr;}
    public void setRequestTime(Date requestTime) {this.requestTime = requestTime;}
    public void setRequestedByUserId(String requestedByUserId) {this.requestedByUserId = requestedByUserId;}
    public void setTeamId(String teamId) {this.teamId = teamId;}

    /* CSR generator */
    public String getCsrGeneratorId() {return this.csrGeneratorId;}
    public void setCsrGeneratorId(String csrGeneratorId) {this.csrGeneratorId = csrGeneratorId;}
}
