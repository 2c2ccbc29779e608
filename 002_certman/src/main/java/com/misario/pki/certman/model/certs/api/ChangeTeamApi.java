/*
 * Holds the pair of IDs needed to move one certificate to another team.
 */
package com.misario.pki.certman.model.certs.api;

import org.springframework.data.mongodb.core.mapping.Document;

@Document
public class ChangeTeamApi {
    private String certId;
    private String toTeamId;

    public String getCertId() {
        return certId;
    }

    public void setCertId(String certId) {
        this.certId = certId;
    }

    public String getToTeamId() {
        return toTeamId;
    }

    public void setToTeamId(String toTeamId) {
        this.toTeamId = toTeamId;
    }
}
