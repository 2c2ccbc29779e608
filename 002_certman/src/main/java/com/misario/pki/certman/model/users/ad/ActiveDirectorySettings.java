/*
 * Maps the single stored directory configuration, which is read and written field by field through
 * plain getters and setters. The search credential is held only as the id of a stored credential,
 * not as a username and password.
 */
package com.misario.pki.certman.model.users.ad;

import com.misario.pki.certman.model.DbCollections;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * The directory users sign in against: its URL, the credential to search it with, where users
 * and groups live, and the search limits (timeLimit in milliseconds).
 */
@Document(collection = DbCollections.AD_SETTINGS)
public class ActiveDirectorySettings {
    @Id
    private String id;
    private String url;
    /**
     * Holds an id that refers to a separately stored credential, so the settings and that
     * credential are linked by this value only.
     */
    private String credentialId;
    private String userBase;
    private String groupBase;
    /**
     * Both limits are primitive ints, so a document without them reads back as 0.
     */
    private int countLimit;
    private int timeLimit;

    public String getId() {return id;}
    public String getUrl() {return url;}
    public String getCredentialId() {return credentialId;}
    public String getUserBase() {return userBase;}
    public String getGroupBase() {return groupBase;}
    public int getCountLimit() {return countLimit;}
    public int getTimeLimit() {return timeLimit;}

    public void setUrl(String url) {this.url = url;}
    public void setCredentialId(String credentialId) {this.credentialId = credentialId;}
    public void setUserBase(String userBase) {this.userBase = userBase;}
    public void setGroupBase(String groupBase) {this.groupBase = groupBase;}
    public void setCountLimit(int countLimit) {this.countLimit = countLimit;}
    public void setTimeLimit(int timeLimit) {this.timeLimit = timeLimit;}
}
