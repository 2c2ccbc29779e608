/*
 * A request record read by a Microsoft CA's agents. The requester fills it through setters and
 * later reads the outcome through the getters. An issue request uses csr; a revoke request uses
 * serialNumberToRevoke and revocationReason.
 */
package com.misario.pki.certman.model.message;

import com.misario.pki.certman.model.DbCollections;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A request to a Microsoft CA's agents: issue from csr or revoke a serial number (RequestType).
 * The agent answers by setting status to "completed" (with pemCertificate for an issue) or
 * "failed" (with message).
 */
@Document(collection = DbCollections.CERTIFICATES_REQ_MSGS)
public class CertificateReqMsg {
    @Id
    private String id;
    private String caId;
    /**
     * The agents that may pick up the request.
     */
    private String[] agentIds;
    private String csr;
    /**
     * A plain int code, 0 until set.
     */
    private int requestType;
    private String requestingUser;
    private String serialNumberToRevoke;
    private String revocationReason;
    /**
     * Starts as "not-started", so a new request reads as pending until an agent changes it.
     */
    private String status = "not-started";
    /**
     * Only read here, with no setter, because the agent writes it into the stored document.
     */
    private String pemCertificate;
    private String message;

    public String getId() {return id;}
    public int getRequestType() {return requestType;}
    public String getStatus() {return status;}
    public String getPemCertificate() {return pemCertificate;}
    public String getMessage() {return message;}

    public void setCaId(String caId) {this.caId = caId;}
    public void setAgentIds(String[] agentIds) {this.agentIds = agentIds;}
    public void setCsr(String csr) {this.csr = csr;}
    public void setRequestType(int requestType) {this.requestType = requestType;}
    public void setRequestingUser(String requestingUser) {this.requestingUser = requestingUser;}
    public void setSerialNumberToRevoke(String serialNumberToRevoke) {this.serialNumberToRevoke = serialNumberToRevoke;}
    public void setRevocationReason(String revocationReason) {this.revocationReason = revocationReason;}
}
