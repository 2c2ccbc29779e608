/*
 * Runs the approval workflow for certificate issuance and revocation requests stored as
 * ApprovalRequest records. requestsAwaitingApprovalByUser decides which awaiting requests a user
 * may act on: any admin, listed users, or members of listed teams, but never the requester.
 * approveRequest and rejectRequest act only on an ID found in that list. Approval goes through
 * approved(), which issues or revokes via CertificateService, adds a history event to the
 * certificate, emails the requester, and only then marks the request approved. Rejection only
 * records the decision and emails the requester. The remaining methods read, add, update or delete
 * approval records and list who may approve.
 */
package com.misario.pki.certman.service;

import com.misario.pki.certman.model.certs.CertManCertificate;
import com.misario.pki.certman.model.certs.api.CertificateRequestApi;
import com.misario.pki.certman.model.certs.api.CertificateResponseApi;
import com.misario.pki.certman.model.certs.api.RevokeCertificateApi;
import com.misario.pki.certman.model.certs.api.RevokeCertificateResponseApi;
import com.misario.pki.certman.model.users.CertManTeam;
import com.misario.pki.certman.model.users.CertManUser;
import com.misario.pki.certman.model.workflows.ApprovalRequest;
import com.misario.pki.certman.repositories.ApprovalRepository;
import com.misario.pki.certman.security.Crypto;
import com.misario.pki.certman.utils.DataUtils;
import com.misario.pki.certman.utils.KLogger;
import com.misario.pki.certman.utils.UserUtils;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

@Service
public class ApprovalService {
    @Autowired
    ApprovalRepository approvalRepo;
    @Autowired
    CertificateService certificateService;
    @Autowired
    EmailService emailService;
    @Autowired
    MongoUserDetailsService userService;
    @Autowired
    TeamsService teamsService;

    public List<ApprovalRequest> getAllApprovals() {
        // Non-admins get 401 before any data is read.
        if (!UserUtils.LoggedInUserIsAdmin()) {
            throw new ResponseStatusException(
                    HttpStatus.UNAUTHORIZED, "Only administrators can obtain all approvals");
        }
        return approvalRepo.findAll();
    }

    public ApprovalRequest getApproval(String id) {
        Optional<ApprovalRequest> approval = approvalRepo.findById(id);
        if (approval.isPresent()) {
            return approval.get();
        } else {
            // A missing ID is reported as 422 rather than 404.
            throw new ResponseStatusException(
                    HttpStatus.UNPROCESSABLE_ENTITY, "There is no Approval with ID " + id);
        }
    }

    public List<ApprovalRequest> getActiveRevokeApprovalForCert(CertManCertificate cert) {
        // Only awaiting requests whose action is "Certificate Revocation Requested" (ignoring
        // case) are fetched; these are then narrowed to those whose certToRevoke has the same ID
        // as cert.
        List<ApprovalRequest> approvals = approvalRepo.findAllByApprovedStatusAndOnActionIgnoreCase(ApprovalRequest.STATUS_AWAITING_APPROVAL, "Certificate Revocation Requested");
        return approvals.stream().filter(app -> app.getCertToRevoke() != null && app.getCertToRevoke().getId().equals(cert.getId())).collect(Collectors.toList());
    }

    public ApprovalRequest addApproval(ApprovalRequest approvalRequest) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // timeRaised must already be set, because it is formatted into the string field before the
        // record is inserted.
        approvalRequest.setTimeRaisedStr(format.format(approvalRequest.getTimeRaised()));
        return approvalRepo.insert(approvalRequest);
    }

    public void deleteApproval(String id) {
        Optional<ApprovalRequest> a = approvalRepo.findById(id);
        if (a.isPresent()) {
            approvalRepo.deleteById(id);
        } else {
            throw new ResponseStatusException(
                    HttpStatus.UNPROCESSABLE_ENTITY, "An Approval with ID " + id + " was not found");
        }
    }

    public ApprovalRequest updateApproval(String id, ApprovalRequest newApprovalRequest) {
        Optional<ApprovalRequest> a = approvalRepo.findById(id);
        if (a.isPresent()) {
            ApprovalRequest currentRequest = a.get();
            // The stored record is merged with the new one by DataUtils.CopyNonNullProperties, and
            // the stored object is what gets saved.
            DataUtils.CopyNonNullProperties(newApprovalRequest, currentRequest);
            return approvalRepo.save(currentRequest);
        } else {
            throw new ResponseStatusException(
                    HttpStatus.UNPROCESSABLE_ENTITY, "An Approval with ID " + id + " was not found");
        }
    }

    private ApprovalRequest approved(ApprovalRequest a, String approverUsername, String comments) throws Exception {
        // The requester's user record is loaded first because the confirmation email at the end
        // goes to their address.
        CertManUser user = userService.loadCertManUserByUsername(a.getRequestingUserName());

        // The requester is already excluded by requestsAwaitingApprovalByUser; this check also
        // guards direct calls.
        if (a.getRequestingUserName().equalsIgnoreCase(approverUsername)) {
            throw new Exception("You cannot approve a request that you made.");
        }

        // Only the exact action "Certificate Requested" (ignoring case) issues a certificate; any
        // other action takes the revocation path and reads getRevokeRequestData().
        if (a.getOnAction().equalsIgnoreCase("Certificate Requested")) {
            //requested
            CertificateRequestApi requestData = a.getRequestData();
            CertificateResponseApi certResponse;
            // A CSR-based request has no P12 password to decrypt, so it goes straight to
            // requestCertFromCsr.
            if (a.getRequestFromCsr()) {
                // request from csr
                certResponse = certificateService.requestCertFromCsr(requestData, false, null, false, a.getRequestingUserName());
            } else {
                // request from sans
                //DECRYPT the password and set it
                try {
                    // The P12 password is stored encrypted on the request and decrypted only here,
                    // just before issuance. On failure, the details go to the log and the caller
                    // gets only a generic message.
                    requestData.setP12Password(Crypto.DecryptPassword(requestData.getP12Password()));
                } catch (Exception e) {
                    KLogger.Write("Whilst attempting to generate the certificate after approval there was an error when attempting to decrypt the P12 password that was supplied by the user. Possible causese are that the master password may not be set correctly, the encypted data has been changed, there was an error generating the AES encryption key or some other crypto error. Details: " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
                    throw new Exception("There was an error processing the approval to issue a certificate. Unable to obtain password to protect the PKCS12/PFX. Contact an administrator who can examine the system logs for this time period.");
                }
                certResponse = certificateService.requestCert(requestData, false, a.getRequestingUserName());
                // The password is blanked after issuance so that the save at the end of this
                // method does not store it.
                a.getRequestData().setP12Password("");
            }
            // The certificate is reloaded by the ID in the response so the history event is added
            // to the stored certificate before it is saved again.
            CertManCertificate cert = certificateService.getCertFromId(certResponse.getId());
            cert.addHistoryEvent("issuance approved", "Approved by '" + approverUsername + "'");
            certificateService.save(cert);

            KLogger.Write("Issuance of certificate (Subject: " + cert.getSubjectDn() + " Serial Number: "+cert.getSerialNumber()+") was approved by user: " + approverUsername,KLogger.LOG_LEVEL_INFO);

            // send out an email to the original requestor to let them know
            emailService.sendApprovedEmail(user.getEmail(), cert, true);

        } else {
            // revocation
            RevokeCertificateApi revokeData = a.getRevokeRequestData();
            RevokeCertificateResponseApi resp = certificateService.revokeCert(revokeData, false, a.getRequestingUserName());

            CertManCertificate revokedCert = certificateService.getCertFromId(resp.getId());
            revokedCert.addHistoryEvent("revocation approved", "Approved by '" + approverUsername + "'");
            certificateService.save(revokedCert);

            // send out an email to the original requestor to let them know
            KLogger.Write("Revocation of certificate (Subject: " + revokedCert.getSubjectDn() + " Serial Number: "+revokedCert.getSerialNumber()+") was approved by user: " + approverUsername,KLogger.LOG_LEVEL_INFO);
            emailService.sendApprovedEmail(user.getEmail(), revokedCert, false);
        }

        // The status and timestamps are set only after the certificate action and email succeed.
        // If any earlier step throws, the request is not saved and stays awaiting approval.
        a.setApprovedStatus(ApprovalRequest.STATUS_APPROVED);
        a.setTimeApprovedOrDenied(new Date());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        a.setTimeApprovedOrDeniedStr(format.format(a.getTimeApprovedOrDenied()));
        a.setApprovedOrRejectedByUserName(approverUsername);
        a.setComments(comments);
        return approvalRepo.save(a);
    }

    /**
     * The search is limited to requests this approver may act on. An ID that exists but was
     * already processed, or belongs to someone else's queue, therefore gives 404.
     */
    private ApprovalRequest getRequestPendingApprovalFromId(String id, String approverUsername) {
        List<ApprovalRequest> requestsWaitingMyApprovalRequest = requestsAwaitingApprovalByUser(approverUsername);
        List<ApprovalRequest> matches = requestsWaitingMyApprovalRequest.stream().filter(a -> a.getId().equals(id)).collect(Collectors.toList());

        if (matches == null || matches.isEmpty()) {
            throw new ResponseStatusException(
                    HttpStatus.NOT_FOUND, "No request was waiting for approval. It may have been processed by another user.");
        } else {
            return matches.get(0);
        }
    }

    public ApprovalRequest rejectRequest(String approverUsername, String id, String comments) {
        // The lookup restricts this to requests the approver is permitted to act on.
        ApprovalRequest requestWaitingMyApproval = getRequestPendingApprovalFromId(id, approverUsername);
        CertManUser requestingUser = userService.loadCertManUserByUsername(requestWaitingMyApproval.getRequestingUserName());
        requestWaitingMyApproval.setApprovedStatus(ApprovalRequest.STATUS_DENIED);
        requestWaitingMyApproval.setTimeApprovedOrDenied(new Date());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        requestWaitingMyApproval.setTimeApprovedOrDeniedStr(format.format(requestWaitingMyApproval.getTimeApprovedOrDenied()));
        requestWaitingMyApproval.setApprovedOrRejectedByUserName(approverUsername);
        // The comments are URL-decoded before storing, but the revocation log message below uses
        // the raw comments argument.
        requestWaitingMyApproval.setComments(URLDecoder.decode(comments, StandardCharsets.UTF_8));
        ApprovalRequest r = approvalRepo.save(requestWaitingMyApproval);

        String msg;
        // Letter case is ignored, as when the workflows are selected. Any other value is treated as
        // a revocation and reads getCertToRevoke().
        boolean certIssued = requestWaitingMyApproval.getOnAction().equalsIgnoreCase("Certificate Requested");
        if (certIssued) {
            msg = "Approval request for certificate with DN: " + r.getRequestedDn() + " was rejected by user: " + approverUsername;
        }
        else {
            msg = "Approval for revocation of certificate with DN: " + r.getCertToRevoke().getSubjectDn() + " and Serial Number: "+ r.getCertToRevoke().getSerialNumber() + " was rejected by user: " + approverUsername + " with reason: " + comments;
        }

        KLogger.Write(msg,KLogger.LOG_LEVEL_INFO);

        // requestedDn is passed for both request kinds; certIssued tells the email which kind it
        // was.
        emailService.sendRejectedEmail(requestingUser.getEmail(), r.getRequestedDn(), certIssued);
        return r;
    }

    /**
     * Returns "username <email>" strings, for example "alice <alice@x>", but only for requests
     * whose type is exactly "User". A different case, an unknown request, or user IDs that no
     * longer resolve give an empty list or are skipped.
     */
    public List<String> usersWhoCanApproveRequest(String approvalId) {
        List<String> userDetails = new ArrayList<>();
        // get the request
        Optional<ApprovalRequest> optReq = approvalRepo.findById(approvalId);
        if (optReq.isPresent()) {
            ApprovalRequest req = optReq.get();
            // Unlike requestsAwaitingApprovalByUser, this comparison is case-sensitive.
            if (req.getApprovalFromType().equals("User")) {
                // get all the users who can approve
                for (String id : req.getApproveUserIds()) {
                    Optional<CertManUser> optUser = userService.findById(id);
                    if (optUser.isPresent()) {
                        userDetails.add(optUser.get().getUsername() + " <" + optUser.get().getEmail() + ">");
                    }
                }
            }
        }
        return userDetails;
    }

    /**
     * Returns team names for requests whose type is exactly "Team"; team IDs that do not resolve
     * are skipped, and an empty list comes back otherwise.
     */
    public List<String> teamsWhoCanApproveRequest(String approvalId) {
        List<String> teamDetails = new ArrayList<>();
        // get the request
        Optional<ApprovalRequest> optReq = approvalRepo.findById(approvalId);
        if (optReq.isPresent()) {
            ApprovalRequest req = optReq.get();

            if (req.getApprovalFromType().equals("Team")) {
                // get all the teams who can approve
                for (String id : req.getApproveTeamIds()) {
                    Optional<CertManTeam> optTeam = teamsService.getTeam(id);
                    if (optTeam.isPresent()) {
                        teamDetails.add(optTeam.get().getName());
                    }
                }
            }
        }
        return teamDetails;
    }

    /**
     * Uses the same permission-limited lookup as rejectRequest. When duplicates are present only
     * the first match is processed, and any exception from approved() is turned into a 422
     * carrying its message.
     */
    public ApprovalRequest approveRequest(String approverUsername, String id, String comments) {
        List<ApprovalRequest> requestsWaitingMyApprovalRequest = requestsAwaitingApprovalByUser(approverUsername);
        List<ApprovalRequest> matches = requestsWaitingMyApprovalRequest.stream().filter(a -> a.getId().equals(id)).collect(Collectors.toList());

        if (matches == null || matches.isEmpty()) {
            throw new ResponseStatusException(
                    HttpStatus.NOT_FOUND, "No request was waiting for approval. It may have been approved by another user.");
        } else {
            // approved the first match
            ApprovalRequest request = matches.get(0);
            try {
                return approved(request, approverUsername, comments);
            } catch (Exception e) {
                throw new ResponseStatusException(
                        HttpStatus.UNPROCESSABLE_ENTITY, "There was an error processing the approval. " +e.getMessage());
            }
        }
    }

    public List<ApprovalRequest> findAllApprovalsForUser(String username) {
        // The username argument is only checked for being non-empty; the query itself uses the
        // logged-in user's name.
        if (DataUtils.StrIsEmpty(username)) {
            throw new ResponseStatusException(
                    HttpStatus.BAD_REQUEST, "Username was not provided. Are you logged in?");
        }
        return approvalRepo.findAllByRequestingUserName(UserUtils.GetLoggedInUsername());
    }

    public List<ApprovalRequest> findAllAwaitingApprovalForUser(String username, String status) {
        if (DataUtils.StrIsEmpty(username)) {
            throw new ResponseStatusException(
                    HttpStatus.BAD_REQUEST, "Username was not provided. Are you logged in?");
        }
        if (DataUtils.StrIsEmpty(status)) {
            throw new ResponseStatusException(
                    HttpStatus.BAD_REQUEST, "Status was not provided.");
        }
        // Status must equal one of the three approval constants, ignoring case, or a 400 is
        // returned.
        if (!status.equalsIgnoreCase(ApprovalRequest.STATUS_APPROVED)
                && !status.equalsIgnoreCase(ApprovalRequest.STATUS_AWAITING_APPROVAL)
                && !status.equalsIgnoreCase(ApprovalRequest.STATUS_DENIED)) {
            throw new ResponseStatusException(
                    HttpStatus.BAD_REQUEST, "Status can only be: '"+ApprovalRequest.STATUS_APPROVED+"', '"+
                    ApprovalRequest.STATUS_DENIED+"' or '"+ApprovalRequest.STATUS_AWAITING_APPROVAL);
        }
        // As above, the logged-in user's name is queried rather than the username argument.
        return approvalRepo.findAllByRequestingUserNameAndApprovedStatus(UserUtils.GetLoggedInUsername(), status);
    }

    public List<ApprovalRequest> requestsAwaitingApprovalByUser(String username) {

        List<ApprovalRequest> requestsAwaitingApprovalRequest = new ArrayList<>();
        // Every awaiting request is loaded and filtered in memory against this user's admin flag,
        // ID and team memberships.
        List<ApprovalRequest> allWaitingApprovalRequests = approvalRepo.findAllByApprovedStatus(ApprovalRequest.STATUS_AWAITING_APPROVAL);

        // The user and team lookups are done once, outside the loop.
        CertManUser user = userService.loadCertManUserByUsername(username);
        List<CertManTeam> usersTeams = teamsService.getTeamsForUsername(username);

        for (ApprovalRequest a : allWaitingApprovalRequests) {
            // Requests raised by this user are skipped whatever the approval type, ignoring case.
            if (!username.equalsIgnoreCase(a.getRequestingUserName())) { //can't approve request for certificate for yourself, must be another user with the required permissions

                // "Any Admin" requests are listed only for admins; for anyone else they are
                // dropped.
                if (a.getApprovalFromType().equalsIgnoreCase("Any Admin") && user.isAdmin()) {
                    requestsAwaitingApprovalRequest.add(a);
                } else if (a.getApprovalFromType().equalsIgnoreCase("User")) {
                    if (a.getApproveUserIds() != null
                            && Arrays.asList(a.getApproveUserIds()).contains(user.getId())) {
                        requestsAwaitingApprovalRequest.add(a);
                    }
                } else if (a.getApprovalFromType().equalsIgnoreCase("Team")) {
                    // The request is added once for each of the user's teams that is listed. A
                    // user in two listed teams therefore sees it twice, which approveRequest
                    // tolerates by taking the first match.
                    for (CertManTeam t : usersTeams) {
                        if (a.getApprovalFromType().equalsIgnoreCase("Team")
                                && a.getApproveTeamIds() != null
                                && Arrays.asList(a.getApproveTeamIds()).contains(t.getId())) {
                            requestsAwaitingApprovalRequest.add(a);
                        }
                    }
                }
            }
        }
        return requestsAwaitingApprovalRequest;
    }
}
