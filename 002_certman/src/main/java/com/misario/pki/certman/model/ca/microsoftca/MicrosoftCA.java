/*
 * Extends CertAuthority with four more values saved in the certissuers collection: a configuration
 * string, a template name, a credential id and an array of agents. Each is a plain field behind a
 * getter and setter with no checks, so nulls and empty values are kept exactly as given.
 */
package com.misario.pki.certman.model.ca.microsoftca;

import com.misario.pki.certman.model.ca.CertAuthority;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "certissuers")
@SuppressWarnings("unused")
public class MicrosoftCA extends CertAuthority {
    private String msConfig;
    private String template;
    private String credentialId;
    /**
     * The setter keeps the caller's array reference and the getter returns that same reference, so
     * a change made through either side shows up in the record.
     */
    private String[] agents;

    @SuppressWarnings("unused")
    public String getMsConfig() {
        return msConfig;
    }

    @SuppressWarnings("unused")
    public void setMsConfig(String msConfig) {
        this.msConfig = msConfig;
    }

    @SuppressWarnings("unused")
    public String getTemplate() {
        return template;
    }

    @SuppressWarnings("unused")
    public void setTemplate(String template) {
        this.template = template;
    }

    @SuppressWarnings("unused")
    public String getCredentialId() {
        return credentialId;
    }

    @SuppressWarnings("unused")
    public void setCredentialId(String credentialId) {
        this.credentialId = credentialId;
    }

    @SuppressWarnings("unused")
    public String[] getAgents() {
        return agents;
    }

    @SuppressWarnings("unused")
    public void setAgents(String[] agents) {
        this.agents = agents;
    }
}
