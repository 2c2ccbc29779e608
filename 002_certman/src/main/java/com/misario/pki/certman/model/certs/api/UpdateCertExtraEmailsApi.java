/*
 * Carries a certificate id and the array of extra e-mail addresses for it.
 */
package com.misario.pki.certman.model.certs.api;

public class UpdateCertExtraEmailsApi {
    private String id;
    private String[] extraEmails;

    public String getId() {return id;}
    public String[] getExtraEmails() {return extraEmails;}
}
