/*
 * A stored user and the source of its Spring Security view. getSpringUser turns the password, the
 * enabled flag and the group into a UserDetails, and isAdmin decides admin rights from the group
 * alone. The login-tracking fields are plain values kept here and updated through setters. Both
 * derived methods carry @JsonIgnore, so they stay out of the JSON form.
 */
package com.misario.pki.certman.model.users;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.misario.pki.certman.model.DbCollections;

import java.util.Date;
import java.util.List;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * A user of the system, local (accountType 0) or Active Directory (1). Spring Security gets its
 * view of the user from getSpringUser.
 */
@Document(collection = DbCollections.USERS)
public class CertManUser {
    @Id
    private String id;
    private String username;
    /**
     * A bcrypt hash once stored; Active Directory users have none.
     */
    private String password;
    private String email;
    /**
     * The value that becomes the user's only authority in getSpringUser and that decides isAdmin.
     */
    private String group;
    /**
     * A primitive int code, so an unset value reads as 0, a local account.
     */
    private int accountType;
    /**
     * Ids of the teams the user belongs to, stored by reference as given.
     */
    private String[] teamsIds;
    /**
     * Boxed, so a request that leaves it out (null) leaves the stored value unchanged.
     */
    private Boolean mustChangePassword;
    /**
     * Null counts as disabled in getSpringUser.
     */
    private Boolean enabled;
    /**
     * Primitive counters for failed logins, 0 when unset; this class only stores them and never
     * compares them to any limit.
     */
    private int numFailedLoginAttempts;
    /**
     * A long time value; nothing here compares it to the current time.
     */
    private long nextAllowedLogonTime;
    private String lastLoginIpAddress;
    private Date lastLoginTime;
    private String userMessage;

    public String getId() {return id;}
    public String getUsername() {return username;}
    public String getPassword() {return password;}
    public String getEmail() {return email;}
    public String getGroup() {return group;}
    public int getAccountType() {return accountType;}
    public String[] getTeamsIds() {return teamsIds;}
    public Boolean getMustChangePassword() {return mustChangePassword;}
    /**
     * Boxed for the same reason as mustChangePassword. Named isEnabled, which Jackson does not
     * take for a Boolean getter unless told.
     */
    @JsonProperty("enabled")
    public Boolean isEnabled() {return enabled;}
    public int getNumFailedLoginAttempts() {return numFailedLoginAttempts;}
    public long getNextAllowedLogonTime() {return nextAllowedLogonTime;}
    public String getLastLoginIpAddress() {return lastLoginIpAddress;}
    public Date getLastLoginTime() {return lastLoginTime;}
    public String getUserMessage() {return userMessage;}

    public void setUsername(String username) {this.username = username;}
    public void setPassword(String password) {this.password = password;}
    public void setEmail(String email) {this.email = email;}
    public void setGroup(String group) {this.group = group;}
    public void setAccountType(int accountType) {this.accountType = accountType;}
    public void setTeamsIds(String[] teamsIds) {this.teamsIds = teamsIds;}
    public void setMustChangePassword(Boolean mustChangePassword) {this.mustChangePassword = mustChangePassword;}
    public void setEnabled(Boolean enabled) {this.enabled = enabled;}
    public void setNumFailedLoginAttempts(int numFailedLoginAttempts) {this.numFailedLoginAttempts = numFailedLoginAttempts;}
    public void setNextAllowedLogonTime(long nextAllowedLogonTime) {this.nextAllowedLogonTime = nextAllowedLogonTime;}
    public void setLastLoginIpAddress(String lastLoginIpAddress) {this.lastLoginIpAddress = lastLoginIpAddress;}
    public void setLastLoginTime(Date lastLoginTime) {this.lastLoginTime = lastLoginTime;}
    public void setUserMessage(String userMessage) {this.userMessage = userMessage;}

    @JsonIgnore
    public boolean isAdmin() {
        // A null group is never admin, and in that case IsAdmin is not called at all.
        return group != null && LocalUserGroups.IsAdmin(group);
    }

    /**
     * The ROLE_ prefixed group is the authority the security rules test. A user that is not
     * explicitly enabled is disabled.
     */
    @JsonIgnore
    public UserDetails getSpringUser() {
        // A null password becomes "", because Spring's User constructor rejects a null password.
        // An empty username would still be rejected there. The three true flags mark the account
        // as unexpired, with unexpired credentials and unlocked, so lockout is not expressed here.
        // As an example, group "X" gives authority "ROLE_X", and a null group gives "ROLE_null".
        return new User(username, password == null ? "" : password, Boolean.TRUE.equals(enabled), true, true, true,
                List.of(new SimpleGrantedAuthority("ROLE_" + group)));
    }
}
