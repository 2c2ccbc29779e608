/*
 * A stored credential, mapped to the credentials collection. Code reads and writes it through its
 * accessors; id has only a getter and is assigned by the store.
 */
package com.misario.pki.certman.model.creds;

import com.misario.pki.certman.model.DbCollections;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A credential for an issuer or the directory. password is held encrypted under the data key;
 * credentialType is a CaCredentialTypes code.
 */
@Document(collection = DbCollections.CREDENTIALS)
public class CaCredential {
    @Id
    private String id;
    private String name;
    private String username;
    /**
     * Holds ciphertext, so getPassword returns the encrypted form and setPassword must be given an
     * already encrypted value.
     */
    private String password;
    /**
     * A plain int code, defaulting to 0 when never set.
     */
    private int credentialType;

    public String getId() {return id;}
    public String getName() {return name;}
    public String getUsername() {return username;}
    public String getPassword() {return password;}
    public int getCredentialType() {return credentialType;}

    public void setName(String name) {this.name = name;}
    public void setUsername(String username) {this.username = username;}
    public void setPassword(String password) {this.password = password;}
    public void setCredentialType(int credentialType) {this.credentialType = credentialType;}
}
