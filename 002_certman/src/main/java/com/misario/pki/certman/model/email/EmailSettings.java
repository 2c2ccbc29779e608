package com.misario.pki.certman.model.email;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * This class contains the email server and notification details
 */

@Document(collection = "emailsettings")
public class EmailSettings
{
    /** Mongo ID of the email settings object */
    @Id
    private String id;

    /** The address of the email server */
    private String mailServerHost;

    /** The port to use to connect to the email server */
    private String mailServerPort;

    /** The email server requires authentication */
    private Boolean mailServerRequiresAuth;

    /** The username to use to authenticate to the email server */
    private String mailServerUsername;

    /** The password to use to authenticate to the email server */
    private String mailServerPassword;

    /** The protocol to use to communicate with the email server */
    private String mailServerProtocol;

    /** Whether to use TLS when connecting to the mail server */
    private Boolean mailServerUseTls;

    /** Whether to output debug data when communicating with the mail server */
    private Boolean mailServerDebug;

    /** The email address that messages will come from */
    private String fromEmailAddress;

    /** The subject line for issuance notification messages*/
    private String certIssuedMessageSubject;

    /** The subject line for certificate expiry notification messages */
    private String certExpiringMessageSubject;

    /** The subject line for new password notification messages */
    private String newPasswordMessageSubject;

    /** Whether to send notification messages on certificate issuance */
    private Boolean sendEmailsOnCertIssue;

    /** The email addresses to include on cert issuance messages */
    private String[] certIssuedCcEmailAddresses;

    /** Whether to send notification messages on certificate expiry */
    private Boolean sendEmailsOnCertExpiring;

    /** The email addresses to include on cert expiry messages */
    private String[] certExpiringCcEmailAddresses;

    /** The reminder days before a cert expires */
    private int[] expiryReminderDays;

    /** Whether to send messages as HTML */
    private Boolean sendAsHtml;

    /** The template to use for issued certificate notification messages */
    private String certIssuedEmailBodyTemplate;

    /** The template to use for certificate expiry notification messages */
    private String certExpiringEmailBodyTemplate;

    /** The template to use for new password messages */
    private String newPasswordEmailBodyTemplate;

    /** The template to use for approved cert request messages */
    private String certRequestApprovedEmailBodyTemplate;

    /** The template to use for approved certificate revocation request messages */
    private String certRevocationRequestApprovedEmailBodyTemplate;

    /** The template to use for rejected cert request messages */
    private String certRequestRejectedEmailBodyTemplate;

    /** The system URL to include in emails */
    private String systemUrl;

    /** Whether to resend failed emails */
    private Boolean resendFailedEmails;

    /** The time in ms to wait between attempts to resend failed emails */
    private long timeInMsBetweenResends;

    /**
     * A new object leaves every field null or zero. Boolean flags are null rather than false, the
     * address and reminder-day arrays are null, and timeInMsBetweenResends is 0.
     */
    public EmailSettings() {
    }

    public String getMailServerHost() {
        return mailServerHost;
    }

    public void setMailServerHost(String mailServerHost) {
        this.mailServerHost = mailServerHost;
    }

    /**
     * The port is held as text, so it must be parsed before use; nothing here checks that it is
     * numeric.
     */
    public String getMailServerPort() {
        return mailServerPort;
    }

    public void setMailServerPort(String mailServerPort) {
        this.mailServerPort = mailServerPort;
    }

    /**
     * Null unless set; unboxing a null flag throws NullPointerException.
     */
    public Boolean getMailServerRequiresAuth() {
        return mailServerRequiresAuth;
    }

    public void setMailServerRequiresAuth(Boolean mailServerRequiresAuth) {
        this.mailServerRequiresAuth = mailServerRequiresAuth;
    }

    public String getMailServerUsername() {
        return mailServerUsername;
    }

    public void setMailServerUsername(String mailServerUsername) {
        this.mailServerUsername = mailServerUsername;
    }

    /**
     * Returns the password exactly as stored; this class does no encoding of its own.
     */
    public String getMailServerPassword() {
        return this.mailServerPassword;
    }

    /**
     * Declares Exception although the body only assigns, so every caller must catch or rethrow it.
     */
    public void setMailServerPassword(String mailServerPassword) throws Exception {
        this.mailServerPassword = mailServerPassword;
    }

    public String getMailServerProtocol() {
        return mailServerProtocol;
    }

    public void setMailServerProtocol(String mailServerProtocol) {
        this.mailServerProtocol = mailServerProtocol;
    }

    public Boolean getMailServerUseTls() {
        return mailServerUseTls;
    }

    public void setMailServerUseTls(Boolean mailServerUseTls) {
        this.mailServerUseTls = mailServerUseTls;
    }

    public Boolean getMailServerDebug() {
        return mailServerDebug;
    }

    public void setMailServerDebug(Boolean mailServerDebug) {
        this.mailServerDebug = mailServerDebug;
    }

    public String getFromEmailAddress() {
        return fromEmailAddress;
    }

    public void setFromEmailAddress(String fromEmailAddress) {
        this.fromEmailAddress = fromEmailAddress;
    }

    public String getCertIssuedMessageSubject() {
        return certIssuedMessageSubject;
    }

    public void setCertIssuedMessageSubject(String certIssuedMessageSubject) {
        this.certIssuedMessageSubject = certIssuedMessageSubject;
    }

    public Boolean getSendEmailsOnCertIssue() {
        return sendEmailsOnCertIssue;
    }

    public void setSendEmailsOnCertIssue(Boolean sendEmailsOnCertIssue) {
        this.sendEmailsOnCertIssue = sendEmailsOnCertIssue;
    }

    /**
     * The accessor pair is named for Expiry while the field is sendEmailsOnCertExpiring.
     * Bean-style code working through the accessors sees the property as sendEmailsOnCertExpiry.
     */
    public Boolean getSendEmailsOnCertExpiry() {
        return sendEmailsOnCertExpiring;
    }

    public void setSendEmailsOnCertExpiry(Boolean sendEmailsOnCertExpiry) {
        this.sendEmailsOnCertExpiring = sendEmailsOnCertExpiry;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Boolean getSendAsHtml() {
        return sendAsHtml;
    }

    public void setSendAsHtml(Boolean sendAsHtml) {
        this.sendAsHtml = sendAsHtml;
    }

    public String getCertIssuedEmailBodyTemplate() {
        return certIssuedEmailBodyTemplate;
    }

    public void setCertIssuedEmailBodyTemplate(String certIssuedEmailBodyTemplate) {
        this.certIssuedEmailBodyTemplate = certIssuedEmailBodyTemplate;
    }

    public String getCertExpiringMessageSubject() {
        return certExpiringMessageSubject;
    }

    public void setCertExpiringMessageSubject(String certExpiringMessageSubject) {
        this.certExpiringMessageSubject = certExpiringMessageSubject;
    }

    public String getCertExpiringEmailBodyTemplate() {
        return certExpiringEmailBodyTemplate;
    }

    public void setCertExpiringEmailBodyTemplate(String certExpiringEmailBodyTemplate) {
        this.certExpiringEmailBodyTemplate = certExpiringEmailBodyTemplate;
    }

    /**
     * The array is kept and returned as the same instance, so a caller that changes its contents
     * changes these settings. No order, range or duplicate check is made here, and null means no
     * list was set.
     */
    public int[] getExpiryReminderDays() {
        return expiryReminderDays;
    }

    public void setExpiryReminderDays(int[] expiryReminderDays) {
        this.expiryReminderDays = expiryReminderDays;
    }

    /**
     * Stored as given; no URL format check is made here.
     */
    public String getSystemUrl() {
        return systemUrl;
    }

    public void setSystemUrl(String systemUrl) {
        this.systemUrl = systemUrl;
    }

    /**
     * Null unless set; the wait between attempts comes from timeInMsBetweenResends.
     */
    public Boolean getResendFailedEmails() {
        return resendFailedEmails;
    }

    public void setResendFailedEmails(Boolean resendFailedEmails) {
        this.resendFailedEmails = resendFailedEmails;
    }

    /**
     * Milliseconds, 0 on a new object. For a five-minute wait store 300000 (5 × 60 × 1000). No
     * minimum is enforced here.
     */
    public long getTimeInMsBetweenResends() {
        return timeInMsBetweenResends;
    }

    public void setTimeInMsBetweenResends(long timeInMsBetweenResends) {
        this.timeInMsBetweenResends = timeInMsBetweenResends;
    }

    /**
     * Same array instance in and out, as with expiryReminderDays; null when no addresses were set.
     */
    public String[] getCertIssuedCcEmailAddresses() {
        return certIssuedCcEmailAddresses;
    }

    public void setCertIssuedCcEmailAddresses(String[] certIssuedCcEmailAddresses) {
        this.certIssuedCcEmailAddresses = certIssuedCcEmailAddresses;
    }

    /**
     * Same sharing and null rules as the issuance cc list.
     */
    public String[] getCertExpiringCcEmailAddresses() {
        return certExpiringCcEmailAddresses;
    }

    public void setCertExpiringCcEmailAddresses(String[] certExpiringCcEmailAddresses) {
        this.certExpiringCcEmailAddresses = certExpiringCcEmailAddresses;
    }

    public String getNewPasswordMessageSubject() {
        return newPasswordMessageSubject;
    }

    public void setNewPasswordMessageSubject(String newPasswordMessageSubject) {
        this.newPasswordMessageSubject = newPasswordMessageSubject;
    }

    public String getNewPasswordEmailBodyTemplate() {
        return newPasswordEmailBodyTemplate;
    }

    public void setNewPasswordEmailBodyTemplate(String newPasswordEmailBodyTemplate) {
        this.newPasswordEmailBodyTemplate = newPasswordEmailBodyTemplate;
    }

    public String getCertRequestApprovedEmailBodyTemplate() {
        return certRequestApprovedEmailBodyTemplate;
    }

    public void setCertRequestApprovedEmailBodyTemplate(String certRequestApprovedEmailBodyTemplate) {
        this.certRequestApprovedEmailBodyTemplate = certRequestApprovedEmailBodyTemplate;
    }

    public String getCertRequestRejectedEmailBodyTemplate() {
        return certRequestRejectedEmailBodyTemplate;
    }

    public void setCertRequestRejectedEmailBodyTemplate(String certRequestRejectedEmailBodyTemplate) {
        this.certRequestRejectedEmailBodyTemplate = certRequestRejectedEmailBodyTemplate;
    }

    public String getCertRevocationRequestApprovedEmailBodyTemplate() {
        return certRevocationRequestApprovedEmailBodyTemplate;
    }

    public void setCertRevocationRequestApprovedEmailBodyTemplate(String certRevocationRequestApprovedEmailBodyTemplate) {
        this.certRevocationRequestApprovedEmailBodyTemplate = certRevocationRequestApprovedEmailBodyTemplate;
    }
}
