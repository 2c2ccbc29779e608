/*
 * A templates request. The requester sets the CA, the agents, the time and the status, and reads
 * the outcome through the getters.
 */
package com.misario.pki.certman.model.message;

import com.misario.pki.certman.model.DbCollections;

import java.util.Date;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A request to a Microsoft CA's agents for its templates. The agent answers by setting status
 * to "completed" (with templates and caCertificates) or "failed" (with message).
 */
@Document(collection = DbCollections.TEMPLATES)
public class MicrosoftTemplatesMsg {
    @Id
    private String id;
    private String caId;
    private String[] agentIds;
    private Date requestTime;
    /**
     * Has no default, unlike CertificateReqMsg, so a request saved without setStatus has a null
     * status.
     */
    private String status;
    private String message;
    /**
     * Only read here, because the agent fills these arrays in the stored document.
     */
    private String[] templates;
    private String[] caCertificates;

    public String getId() {return id;}
    public String getCaId() {return caId;}
    public String getStatus() {return status;}
    public String getMessage() {return message;}
    public String[] getTemplates() {return templates;}
    public String[] getCaCertificates() {return caCertificates;}

    public void setCaId(String caId) {this.caId = caId;}
    public void setAgentIds(String[] agentIds) {this.agentIds = agentIds;}
    public void setRequestTime(Date requestTime) {this.requestTime = requestTime;}
    public void setStatus(String status) {this.status = status;}
}
