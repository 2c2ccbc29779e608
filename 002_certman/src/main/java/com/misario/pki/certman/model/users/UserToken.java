/*
 * Maps one session token document in the tokens collection: the token string, its idle deadline,
 * the owning username and the client address. After construction only expiry can change, through
 * setExpiry, and the no-argument constructor lets the mapping layer build instances.
 */
package com.misario.pki.certman.model.users;

import com.misario.pki.certman.model.DbCollections;

import java.util.Date;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A signed-in session's token. expiry is the idle deadline, moved on by each use.
 */
@Document(collection = DbCollections.TOKENS)
public class UserToken {
    /**
     * Left null by the constructors; Spring Data assigns a generated id on the first save.
     */
    @Id
    private String id;
    private String token;
    private Date expiry;
    private String username;
    private String ipAddress;

    public UserToken() {
    }

    public UserToken(String token, Date expiry, String username, String ipAddress) {
        this.token = token;
        this.expiry = expiry;
        this.username = username;
        this.ipAddress = ipAddress;
    }

    public String getToken() {return token;}
    public Date getExpiry() {return expiry;}
    public void setExpiry(Date expiry) {this.expiry = expiry;}
}
