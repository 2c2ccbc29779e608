/*
 * Holds a CertAuthority record in the certissuers MongoDB collection that adds one string
 * identifier, digiCertId, read and written through plain accessors.
 */
package com.misario.pki.certman.model.ca.digicert;

import com.misario.pki.certman.model.ca.CertAuthority;

import org.springframework.data.mongodb.core.mapping.Document;

// represents a DigiCert CA
@Document(collection="certissuers")
public class DigiCertCA extends CertAuthority {

    private String digiCertId;

    public String getDigiCertId() { return digiCertId;  }
    public void setDigiCertId(String digiCertId) { this.digiCertId = digiCertId; }
}
