/*
 * Carries the system settings as a plain mutable object: the no-argument constructor fills a fixed
 * set of defaults, while the other copies every value out of a CertManSettings. Each field then
 * has a getter and a setter that store values as given, and no setter checks ranges.
 */
package com.misario.pki.certman.model.users.api;

import com.misario.pki.certman.model.CertManSettings;

/**
 * API object to represent the current settings.
 */
public class CertManSettingsApi {
    /**
     * Public, static and not final, so any code can reassign it; the no-argument constructor reads
     * its value at construction time, so a change affects only objects built afterwards.
     */
    public static String VERSION = "1.0";

    private String version;
    private int templateRequestTimeoutMilliSecs;
    private int certRequestTimeoutMilliSecs;
    private int responsePollIntervalMilliSecs;
    private int apiKeyTotalLifetimeSecs;
    private int apiKeyInactiveTimeoutSecs;
    /**
     * Boxed Integer unlike the other numbers, so callers must test for null before unboxing, or
     * the arithmetic throws NullPointerException.
     */
    private Integer privateKeyRetentionPeriodMinutes; //may be null
    /**
     * An int code rather than a boolean; the default constructor sets it to
     * CertManSettings.USERS_SEE_OWN_CERTS.
     */
    private int usersCanSeeCerts;
    private int maxUserFailedPasswordAttempts;
    private int failedAdminLoginDelaySecs;
    private int passwordMinChars;
    private int passwordMinNumbers;
    private int passwordMinUpperCase;
    private int passwordMinLowerCase;
    private int passwordMinSpecialChars;

    /**
     * Defaults: template and certificate requests each time out after 10000 ms, that is 10
     * seconds, which at the 500 ms poll interval spans 20 intervals; API keys live at most 86400
     * s, that is 24 hours, with a 900 s, that is 15 minute, inactivity timeout.
     */
    public CertManSettingsApi() {
        this.version = VERSION;
        this.templateRequestTimeoutMilliSecs = 10000;
        this.certRequestTimeoutMilliSecs = 10000;
        this.responsePollIntervalMilliSecs = 500;
        this.apiKeyTotalLifetimeSecs = 86400;
        this.apiKeyInactiveTimeoutSecs = 900;
        this.privateKeyRetentionPeriodMinutes = null;
        this.usersCanSeeCerts = CertManSettings.USERS_SEE_OWN_CERTS;
        // Five failed password attempts and a 60 second delay after a failed admin login are the
        // default limits.
        this.maxUserFailedPasswordAttempts = 5;
        this.failedAdminLoginDelaySecs = 60;
        // Passwords default to at least 6 characters; the four class minimums start at 0, a count
        // any password meets.
        this.passwordMinChars = 6;
        this.passwordMinNumbers = 0;
        this.passwordMinUpperCase = 0;
        this.passwordMinLowerCase = 0;
        this.passwordMinSpecialChars = 0;
    }

    /**
     * Copies field by field from the stored settings, taking version from them rather than from
     * VERSION; a null argument throws NullPointerException at the first getter call.
     */
    public CertManSettingsApi(CertManSettings settings) {
        this.version = settings.getVersion();
        this.templateRequestTimeoutMilliSecs = settings.getTemplateRequestTimeoutMilliSecs();
        this.certRequestTimeoutMilliSecs = settings.getCertRequestTimeoutMilliSecs();
        this.responsePollIntervalMilliSecs = settings.getResponsePollIntervalMilliSecs();
        this.apiKeyTotalLifetimeSecs = settings.getApiKeyTotalLifetimeSecs();
        this.apiKeyInactiveTimeoutSecs = settings.getApiKeyInactiveTimeoutSecs();
        // Carries the value over as is, so a null retention period stays null here.
        this.privateKeyRetentionPeriodMinutes = settings.getPrivateKeyRetentionPeriodMinutes();
        this.usersCanSeeCerts = settings.getUsersCanSeeCerts();
        this.maxUserFailedPasswordAttempts = settings.getMaxUserFailedPasswordAttempts();
        this.failedAdminLoginDelaySecs = settings.getFailedAdminLoginDelaySecs();
        this.passwordMinChars = settings.getPasswordMinChars();
        this.passwordMinNumbers = settings.getPasswordMinNumbers();
        this.passwordMinUpperCase = settings.getPasswordMinUpperCase();
        this.passwordMinLowerCase = settings.getPasswordMinLowerCase();
        this.passwordMinSpecialChars = settings.getPasswordMinSpecialChars();
    }

    public String getVersion() {
        return version;
    }

    /**
     * Overwrites the version taken at construction; nothing ties it back to VERSION.
     */
    public void setVersion(String version) {
        this.version = version;
    }

    public int getTemplateRequestTimeoutMilliSecs() {
        return templateRequestTimeoutMilliSecs;
    }

    public void setTemplateRequestTimeoutMilliSecs(int templateRequestTimeoutMilliSecs) {
        this.templateRequestTimeoutMilliSecs = templateRequestTimeoutMilliSecs;
    }

    public int getCertRequestTimeoutMilliSecs() {
        return certRequestTimeoutMilliSecs;
    }

    public void setCertRequestTimeoutMilliSecs(int certRequestTimeoutMilliSecs) {
        this.certRequestTimeoutMilliSecs = certRequestTimeoutMilliSecs;
    }

    public int getResponsePollIntervalMilliSecs() {
        return responsePollIntervalMilliSecs;
    }

    /**
     * Stored unchecked; a zero or negative interval is accepted here.
     */
    public void setResponsePollIntervalMilliSecs(int responsePollIntervalMilliSecs) {
        this.responsePollIntervalMilliSecs = responsePollIntervalMilliSecs;
    }

    public int getApiKeyTotalLifetimeSecs() {
        return apiKeyTotalLifetimeSecs;
    }

    public void setApiKeyTotalLifetimeSecs(int apiKeyTotalLifetimeSecs) {
        this.apiKeyTotalLifetimeSecs = apiKeyTotalLifetimeSecs;
    }

    public int getApiKeyInactiveTimeoutSecs() {
        return apiKeyInactiveTimeoutSecs;
    }

    public void setApiKeyInactiveTimeoutSecs(int apiKeyInactiveTimeoutSecs) {
        this.apiKeyInactiveTimeoutSecs = apiKeyInactiveTimeoutSecs;
    }

    public Integer getPrivateKeyRetentionPeriodMinutes() {
        return privateKeyRetentionPeriodMinutes;
    }

    /**
     * Accepts null, which returns the field to the value the default constructor gives it.
     */
    public void setPrivateKeyRetentionPeriodMinutes(Integer privateKeyRetentionPeriodMinutes) {
        this.privateKeyRetentionPeriodMinutes = privateKeyRetentionPeriodMinutes;
    }

    public int getUsersCanSeeCerts() {
        return usersCanSeeCerts;
    }

    public void setUsersCanSeeCerts(int usersCanSeeCerts) {
        this.usersCanSeeCerts = usersCanSeeCerts;
    }

    public int getMaxUserFailedPasswordAttempts() {
        return maxUserFailedPasswordAttempts;
    }

    public void setMaxUserFailedPasswordAttempts(int maxUserFailedPasswordAttempts) {
        this.maxUserFailedPasswordAttempts = maxUserFailedPasswordAttempts;
    }

    public int getFailedAdminLoginDelaySecs() {
        return failedAdminLoginDelaySecs;
    }

    public void setFailedAdminLoginDelaySecs(int failedAdminLoginDelaySecs) {
        this.failedAdminLoginDelaySecs = failedAdminLoginDelaySecs;
    }

    public int getPasswordMinChars() {
        return passwordMinChars;
    }

    public void setPasswordMinChars(int passwordMinChars) {
        this.passwordMinChars = passwordMinChars;
    }

    public int getPasswordMinNumbers() {
        return passwordMinNumbers;
    }

    public void setPasswordMinNumbers(int passwordMinNumbers) {
        this.passwordMinNumbers = passwordMinNumbers;
    }

    public int getPasswordMinUpperCase() {
        return passwordMinUpperCase;
    }

    public void setPasswordMinUpperCase(int passwordMinUpperCase) {
        this.passwordMinUpperCase = passwordMinUpperCase;
    }

    public int getPasswordMinLowerCase() {
        return passwordMinLowerCase;
    }

    public void setPasswordMinLowerCase(int passwordMinLowerCase) {
        this.passwordMinLowerCase = passwordMinLowerCase;
    }

    public int getPasswordMinSpecialChars() {
        return passwordMinSpecialChars;
    }

    /**
     * Nothing in this class writes values back to a CertManSettings; changes made through these
     * setters stay on this object.
     */
    public void setPasswordMinSpecialChars(int passwordMinSpecialChars) {
        this.passwordMinSpecialChars = passwordMinSpecialChars;
    }
}
