/*
 * A stored team with its access and e-mail settings, all read and written through plain accessors
 * that store and return values as given.
 */
package com.misario.pki.certman.model.users;

import com.misario.pki.certman.model.DbCollections;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A team of users. internalGroup ADMIN makes its members administrators; authorisedCas holds the
 * ids of the issuers its members may use.
 */
@Document(collection = DbCollections.TEAMS)
public class CertManTeam {
    @Id
    private String id;
    private String name;
    private String description;
    /**
     * Comma separated addresses or ranges; empty allows any address.
     */
    private String ipWhiteList;
    /**
     * A String compared as text, so a value spelled differently from ADMIN does not confer the
     * admin role.
     */
    private String internalGroup;
    /**
     * Boxed, so null can be told apart from false.
     */
    private Boolean dontSendEmailsOnIssue;
    /**
     * Boxed like dontSendEmailsOnIssue, so null and false stay distinct.
     */
    private Boolean dontSendReminderEmails;
    /**
     * Arrays are stored and returned by reference, so changing a returned array changes the team.
     */
    private String[] authorisedCas;
    private String[] adminUsernames;
    /**
     * Stored here alongside the team's other settings; nothing in this class reads it.
     */
    private String[] adGroups;

    public String getId() {return id;}
    public String getName() {return name;}
    public String getDescription() {return description;}
    public String getIpWhiteList() {return ipWhiteList;}
    public String getInternalGroup() {return internalGroup;}
    public Boolean getDontSendEmailsOnIssue() {return dontSendEmailsOnIssue;}
    public Boolean getDontSendReminderEmails() {return dontSendReminderEmails;}
    public String[] getAuthorisedCas() {return authorisedCas;}
    public String[] getAdminUsernames() {return adminUsernames;}
    public String[] getAdGroups() {return adGroups;}

    /**
     * Unlike most documents here, the id can be set, so a team can be saved under a chosen id.
     */
    public void setId(String id) {this.id = id;}
    public void setName(String name) {this.name = name;}
    public void setDescription(String description) {this.description = description;}
    public void setIpWhiteList(String ipWhiteList) {this.ipWhiteList = ipWhiteList;}
    public void setInternalGroup(String internalGroup) {this.internalGroup = internalGroup;}
    public void setDontSendEmailsOnIssue(Boolean dontSendEmailsOnIssue) {this.dontSendEmailsOnIssue = dontSendEmailsOnIssue;}
    public void setDontSendReminderEmails(Boolean dontSendReminderEmails) {this.dontSendReminderEmails = dontSendReminderEmails;}
    public void setAuthorisedCas(String[] authorisedCas) {this.authorisedCas = authorisedCas;}
    public void setAdminUsernames(String[] adminUsernames) {this.adminUsernames = adminUsernames;}
    public void setAdGroups(String[] adGroups) {this.adGroups = adGroups;}
}
