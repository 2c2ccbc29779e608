/*
 * A stored PKCS#12 for one certificate, linked to it by certId.
 */
package com.misario.pki.certman.model.keys;

import com.misario.pki.certman.model.DbCollections;

import java.util.Date;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * The PKCS#12 made here for a certificate, kept until expiry. Its password is encrypted under
 * the data key.
 */
@Document(collection = DbCollections.CERT_KEYSTORES)
public class CertKeyStoreEntry {
    @Id
    private String id;
    /**
     * Write-only here: it is set when the entry is saved and has no getter, so lookups by
     * certificate go through the store query.
     */
    private String certId;
    private String p12Data;
    private String encryptedPassword;
    /**
     * The point after which the entry is no longer kept.
     */
    private Date expiry;

    public String getP12Data() {return p12Data;}
    public String getEncryptedPassword() {return encryptedPassword;}
    public Date getExpiry() {return expiry;}

    public void setCertId(String certId) {this.certId = certId;}
    public void setP12Data(String p12Data) {this.p12Data = p12Data;}
    public void setEncryptedPassword(String encryptedPassword) {this.encryptedPassword = encryptedPassword;}
    public void setExpiry(Date expiry) {this.expiry = expiry;}
}
