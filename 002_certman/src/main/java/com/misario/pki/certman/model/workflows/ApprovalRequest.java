package com.misario.pki.certman.model.workflows;

import com.misario.pki.certman.model.certs.CertManCertificate;
import com.misario.pki.certman.model.certs.api.CertificateRequestApi;
import com.misario.pki.certman.model.certs.api.RevokeCertificateApi;

import java.util.Date;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

// A Mongo document for an approval request on a certificate request or certificate revocation.
// It contains both the approval request data and the actual request data to either issue or revoke
// the cert.
@Document(collection = "approvals")
public class ApprovalRequest {

    /**
     * These texts are saved as they are in approvedStatus. Changing one leaves existing documents
     * holding the old text, which no longer matches.
     */
    public static String STATUS_APPROVED = "Approved";
    public static String STATUS_DENIED = "Denied";
    public static String STATUS_AWAITING_APPROVAL = "Awaiting Approval";

    /**
     * Mapped to the document's _id. Left null on a new request so MongoDB assigns one when it is
     * first saved.
     */
    @Id
    private String id; // internal db id
    private String workflowId; // used to find workflow to do the actions
    private String workflowName; // used in summary
    private String onAction; // the cert request or revocation action that started this
    private String approvalFromType; // User/team etc
    /**
     * Same names and types as the approver fields on Workflow. The arrays are held by reference,
     * not copied.
     */
    private String[] approveUserIds; // the ids of the approving users
    private String[] approveTeamIds; // the ids of the approving teams
    private String approvedStatus; // awaiting approval/approved/denied
    /**
     * Both the Date and its string form are stored. Nothing here derives one from the other, so
     * each setter must be called.
     */
    private Date timeRaised;   // when request was received
    private String timeRaisedStr;
    /**
     * The same pairing applies here: the Date and its string are set separately and can disagree.
     */
    private Date timeApprovedOrDenied; // when request was actioned (approved or denied)
    private String timeApprovedOrDeniedStr;
    private String approvedOrRejectedByUserName;     // who approved or denied
    private String comments;         // optional comments of user
    private String requestingUserName; // user who raised request
    /**
     * Boxed, so documents saved without it read back as null. Unboxing it unchecked throws
     * NullPointerException.
     */
    private Boolean requestFromCsr;  // true if coming from a CSR request
    /**
     * This and the following fields are package-private rather than private. They are still mapped
     * and saved as document fields.
     */
    String csrGeneratorName;         // used if from a CSR
    CertificateRequestApi requestData;
                      // the actual request data is held here rather than looked up from the
                      // original request object
    RevokeCertificateApi revokeRequestData;
    String requestedDn; // if certificate, the dn
    String requestedIssuerName; // if certificate, the issuer
    /**
     * Saved as an embedded copy inside the approval document, not as a reference. Later changes to
     * the stored certificate do not show here.
     */
    CertManCertificate certToRevoke;

    public String getId() {
        return id;
    }

    public String getWorkflowId() {
        return workflowId;
    }

    public String getWorkflowName() {
        return workflowName;
    }

    public String getOnAction() {
        return onAction;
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

    public String getApprovedStatus() {
        return approvedStatus;
    }

    public Date getTimeRaised() {
        return timeRaised;
    }

    public String getTimeRaisedStr() {
        return timeRaisedStr;
    }

    public Date getTimeApprovedOrDenied() {
        return timeApprovedOrDenied;
    }

    public String getTimeApprovedOrDeniedStr() {
        return timeApprovedOrDeniedStr;
    }

    public String getApprovedOrRejectedByUserName() {
        return approvedOrRejectedByUserName;
    }

    public String getComments() {
        return comments;
    }

    public String getRequestingUserName() {
        return requestingUserName;
    }

    public Boolean getRequestFromCsr() {
        return requestFromCsr;
    }

    public String getCsrGeneratorName() {
        return csrGeneratorName;
    }

    public CertificateRequestApi getRequestData() {
        return requestData;
    }

    public RevokeCertificateApi getRevokeRequestData() {
        return revokeRequestData;
    }

    public String getRequestedDn() {
        return requestedDn;
    }

    public String getRequestedIssuerName() {
        return requestedIssuerName;
    }

    public CertManCertificate getCertToRevoke() {
        return certToRevoke;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setWorkflowId(final String workflowId) {
        this.workflowId = workflowId;
    }

    public void setWorkflowName(final String workflowName) {
        this.workflowName = workflowName;
    }

    public void setOnAction(final String onAction) {
        this.onAction = onAction;
    }

    public void setApprovalFromType(final String approvalFromType) {
        this.approvalFromType = approvalFromType;
    }

    /**
     * Keeps the caller's array without copying, so later changes to it show up in this object.
     */
    public void setApproveUserIds(final String[] approveUserIds) {
        this.approveUserIds = approveUserIds;
    }

    public void setApproveTeamIds(final String[] approveTeamIds) {
        this.approveTeamIds = approveTeamIds;
    }

    public void setApprovedStatus(final String approvedStatus) {
        this.approvedStatus = approvedStatus;
    }

    public void setTimeRaised(final Date timeRaised) {
        this.timeRaised = timeRaised;
    }

    public void setTimeRaisedStr(final String timeRaisedStr) {
        this.timeRaisedStr = timeRaisedStr;
    }

    public void setTimeApprovedOrDenied(final Date timeApprovedOrDenied) {
        this.timeApprovedOrDenied = timeApprovedOrDenied;
    }

    public void setTimeApprovedOrDeniedStr(final String timeApprovedOrDeniedStr) {
        this.timeApprovedOrDeniedStr = timeApprovedOrDeniedStr;
    }

    public void setApprovedOrRejectedByUserName(final String approvedOrRejectedByUserName) {
        this.approvedOrRejectedByUserName = approvedOrRejectedByUserName;
    }

    public void setComments(final String comments) {
        this.comments = comments;
    }

    public void setRequestingUserName(final String requestingUserName) {
        this.requestingUserName = requestingUserName;
    }

    public void setRequestFromCsr(final Boolean requestFromCsr) {
        this.requestFromCsr = requestFromCsr;
    }

    public void setCsrGeneratorName(final String csrGeneratorName) {
        this.csrGeneratorName = csrGeneratorName;
    }


    public void setRequestData(final CertificateRequestApi requestData) {
        this.requestData = requestData;
    }

    public void setRevokeRequestData(final RevokeCertificateApi revokeRequestData) {
        this.revokeRequestData = revokeRequestData;
    }

    public void setRequestedDn(final String requestedDn) {
        this.requestedDn = requestedDn;
    }

    public void setRequestedIssuerName(final String requestedIssuerName) {
        this.requestedIssuerName = requestedIssuerName;
    }

    public void setCertToRevoke(final CertManCertificate certToRevoke) {
        this.certToRevoke = certToRevoke;
    }
}
