package com.misario.pki.certman.model.workflows;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Saved in the workflows collection. onAction, doAction and approvalFromType hold the exact
 * display strings below, so changing a constant's text stops saved workflows from matching it.
 */
@Document(collection = "workflows")
public class Workflow {

    /*
        A workflow describes an action that can be performed on some event
        (typically a certificate request or revoke request).

        A workflow has an 'ON' action, the action that starts the workflow.

        The workflow is then given optional WHERE clause options.

        It then has a single DO action, such as sending an email,
        obtaining approval, calling a custom class or running a command.

     */

    //-----------------------------------------------
    // List of all the options for 'on action'
    public static final String ON_ACTION_CERT_REQUESTED = "Certificate Requested";
    /**
     * onAction is a plain String, so nothing in this class limits it to these values.
     */
    public static final String ON_ACTION_CERT_REVOKE_REQUESTED = "Certificate Revocation Requested";
    public static final String ON_ACTION_CERT_ISSUED = "Certificate Issued";
    public static final String ON_ACTION_CERT_REVOKED = "Certificate Revoked";
    public static final String ON_ACTION_CERT_DELETED = "Certificate Deleted";
    public static final String ON_ACTION_CERT_IMPORTED = "Certificate Imported";

    //-----------------------------------------------
    //List of all the options for 'do action'
    public static final String DO_ACTION_SEND_EMAIL = "Send Email";
    /**
     * Per the field comments, only Obtain Approval uses approvalFromType and the approver id
     * arrays. Send Email, Call Custom Class and Run Command each use their own field.
     */
    public static final String DO_ACTION_OBTAIN_APPROVAL = "Obtain Approval";
    public static final String DO_ACTION_CALL_CLASS = "Call Custom Class";
    public static final String DO_ACTION_RUN_COMMAND = "Run Command";

    //-----------------------------------------------
    // approval from options
    public static final String APPROVAL_FROM_USER = "User";
    public static final String APPROVAL_FROM_TEAM = "Team";
    public static final String APPROVAL_FROM_ANY_ADMIN = "Any Admin";



    @Id
    private String id;

    /**
     * Boxed, so a document saved without it reads back as null. Unboxing it unchecked throws
     * NullPointerException.
     */
    private Boolean enabled;
    private String name;
    private String description;
    private String onAction; // the ON <action> THEN

    // optional where
    private String[] whereTeamIds;  //WHERE the owning team is one of
    /**
     * These where fields are independent. Setting one does not clear or check the others.
     */
    private String[] whereIssuerIds; // WHERE the issuer is one of
    private String[] whereUserIds; // WHERE the requester is one of
    /**
     * Kept as raw regular expression text. Nothing in this class checks that it compiles.
     */
    private String whereDnMatchesRegEx; // WHERE the dn matches a reg ex
    /**
     * Independent of customDecisionClass: the class name is kept even when this flag is false or
     * null.
     */
    private Boolean useCustomDecisionClass;  // WHERE a custom decision class is used
    private String customDecisionClass; // fully qualified java class name of the decision class

    // one only do action
    private String doAction;

    /**
     * Fields for the actions not chosen in doAction are not cleared when doAction changes, so
     * stale values can remain stored.
     */
    private String[] emailAddresses; //if send email
    private String customActionClass; //if calling java class
    private String command; //if running command
    //approval needed from if approval
    private String approvalFromType; // type of obtain approval from <user/team/any-admin>
    /**
     * The approver arrays are stored and returned by reference, without copying.
     */
    private String[] approveUserIds; // the users approval needed from
    private String[] approveTeamIds; // the teams approval needed from


    public String getId() {
        return id;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getOnAction() {
        return onAction;
    }

    public String[] getWhereTeamIds() {
        return whereTeamIds;
    }

    public String[] getWhereIssuerIds() {
        return whereIssuerIds;
    }

    public String[] getWhereUserIds() {
        return whereUserIds;
    }

    public String getWhereDnMatchesRegEx() {
        return whereDnMatchesRegEx;
    }

    public Boolean getUseCustomDecisionClass() {
        return useCustomDecisionClass;
    }

    public String getCustomDecisionClass() {
        return customDecisionClass;
    }

    public String getDoAction() {
        return doAction;
    }

    public String[] getEmailAddresses() {
        return emailAddresses;
    }

    public String getCustomActionClass() {
        return customActionClass;
    }

    public String getCommand() {
        return command;
    }

    public String getApprovalFromType() {
        return approvalFromType;
    }

    public String[] getApproveUserIds() {
        return approveUserIds;
    }

    public String[] getApproveTeamIds() {
        return approveTeamIds;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setEnabled(final Boolean enabled) {
        this.enabled = enabled;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public void setOnAction(final String onAction) {
        this.onAction = onAction;
    }

    public void setWhereTeamIds(final String[] whereTeamIds) {
        this.whereTeamIds = whereTeamIds;
    }

    public void setWhereIssuerIds(final String[] whereIssuerIds) {
        this.whereIssuerIds = whereIssuerIds;
    }

    public void setWhereUserIds(final String[] whereUserIds) {
        this.whereUserIds = whereUserIds;
    }

    public void setWhereDnMatchesRegEx(final String whereDnMatchesRegEx) {
        this.whereDnMatchesRegEx = whereDnMatchesRegEx;
    }

    public void setUseCustomDecisionClass(final Boolean useCustomDecisionClass) {
        this.useCustomDecisionClass = useCustomDecisionClass;
    }

    public void setCustomDecisionClass(final String customDecisionClass) {
        this.customDecisionClass = customDecisionClass;
    }

    public void setDoAction(final String doAction) {
        this.doAction = doAction;
    }

    public void setEmailAddresses(final String[] emailAddresses) {
        this.emailAddresses = emailAddresses;
    }

    public void setCustomActionClass(final String customActionClass) {
        this.customActionClass = customActionClass;
    }

    public void setCommand(final String command) {
        this.command = command;
    }

    public void setApprovalFromType(final String approvalFromType) {
        this.approvalFromType = approvalFromType;
    }

    public void setApproveUserIds(final String[] approveUserIds) {
        this.approveUserIds = approveUserIds;
    }

    public void setApproveTeamIds(final String[] approveTeamIds) {
        this.approveTeamIds = approveTeamIds;
    }
}
