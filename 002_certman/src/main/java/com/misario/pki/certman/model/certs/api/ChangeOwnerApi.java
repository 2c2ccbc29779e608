/*
 * Holds the pair of IDs needed to move one certificate to another owning user.
 */
package com.misario.pki.certman.model.certs.api;

import org.springframework.data.mongodb.core.mapping.Document;

@Document
public class ChangeOwnerApi {
    private String certId;
    private String toUserId;

    public String getCertId() {
        return certId;
    }

    public void setCertId(String certId) {
        this.certId = certId;
    }

    public String getToUserId() {
        return toUserId;
    }

    public void setToUserId(String toUserId) {
        this.toUserId = toUserId;
    }
}
