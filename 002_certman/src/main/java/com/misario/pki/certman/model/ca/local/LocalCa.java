/*
 * Holds a CertAuthority record in the certissuers MongoDB collection that refers by id strings to
 * a local CA configuration and to a certificate profile. Its accessors store and return these ids
 * without checks.
 */
package com.misario.pki.certman.model.ca.local;

import com.misario.pki.certman.model.ca.CertAuthority;

import org.springframework.data.mongodb.core.mapping.Document;

// represents a local CA instance
@Document(collection="certissuers")
public class LocalCa extends CertAuthority {

    private String localCaConfigId;
    private String certProfileId;


    public String getLocalCaConfigId() {
        return localCaConfigId;
    }
    public void setLocalCaConfigId(String localCaConfigId) {
        this.localCaConfigId = localCaConfigId;
    }

    public String getCertProfileId() {
        return certProfileId;
    }
    public void setCertProfileId(String certProfileId) {
        this.certProfileId = certProfileId;
    }
}
