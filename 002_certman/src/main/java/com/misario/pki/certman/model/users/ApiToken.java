/*
 * Models an API token stored in the MongoDB collection "apitokens", keeping tokenHash plus
 * creation and expiry both as Date values and as separate strings that nothing here keeps in step.
 * The raw token sits in its own field, marked with a JsonIgnore annotation, and the copy
 * constructor leaves it and the id behind, so a copy carries only the hash and metadata.
 */
package com.misario.pki.certman.model.users;

import java.util.Date;

import net.minidev.json.annotate.JsonIgnore;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "apitokens")
public class ApiToken {
    /**
     * Holds the document key; it stays null on new or copied objects, in which case Spring Data
     * MongoDB generates one when the document is inserted.
     */
    @Id
    private String id;
    private String name;
    private Date createdOn;
    private String createdOnStr;
    private Date expiry;
    private String expiryStr;
    private String username;
    private String userId;

    private String tokenHash;

    /**
     * Package-private and excluded from the copy constructor, so getToken returns null unless
     * setToken was called on this same instance.
     */
    @JsonIgnore
    String token;


    public ApiToken() {
    }

    /**
     * Copies every field except id and token; the Date objects are shared with the source, not
     * cloned, so changing one in place changes both.
     */
    public ApiToken(ApiToken apiToken) {
        this.name = apiToken.getName();
        this.createdOn = apiToken.getCreatedOn();
        this.createdOnStr = apiToken.getCreatedOnStr();
        this.expiry = apiToken.getExpiry();
        this.expiryStr = apiToken.getExpiryStr();
        this.username = apiToken.getUsername();
        this.userId = apiToken.getUserId();
        this.tokenHash = apiToken.getTokenHash();
    }


    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public String getCreatedOnStr() {
        return createdOnStr;
    }

    public Date getExpiry() {
        return expiry;
    }

    public String getExpiryStr() {
        return expiryStr;
    }

    public String getUsername() {
        return username;
    }

    public String getUserId() {
        return userId;
    }

    public String getTokenHash() {
        return tokenHash;
    }

    public String getToken() {
        return token;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setCreatedOn(final Date createdOn) {
        this.createdOn = createdOn;
    }

    public void setCreatedOnStr(final String createdOnStr) {
        this.createdOnStr = createdOnStr;
    }

    public void setExpiry(final Date expiry) {
        this.expiry = expiry;
    }

    public void setExpiryStr(final String expiryStr) {
        this.expiryStr = expiryStr;
    }

    public void setUsername(final String username) {
        this.username = username;
    }

    public void setUserId(final String userId) {
        this.userId = userId;
    }

    public void setTokenHash(final String tokenHash) {
        this.tokenHash = tokenHash;
    }

    public void setToken(final String token) {
        this.token = token;
    }
}
