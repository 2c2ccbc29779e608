/*
 * REST endpoints under /approval for listing, approving and rejecting approval requests. Each
 * method hands its work straight to ApprovalService. Those that act for a person take the name
 * from UserUtils.GetLoggedInUsername, not from the request path or body.
 */
package com.misario.pki.certman.controller;

import com.misario.pki.certman.model.workflows.ApprovalRequest;
import com.misario.pki.certman.service.ApprovalService;
import com.misario.pki.certman.utils.UserUtils;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value="/approval")
public class ApprovalController {

    @Autowired
    ApprovalService approvalService;

    @Operation(summary = "Get all Approvals", hidden=false)
    @GetMapping("")
    public List<ApprovalRequest> getAllApprovals( ) {
        // Returns every approval request without filtering by user.
        return approvalService.getAllApprovals();
    }

    @Operation(summary = "Returns all requests for the current user", hidden=false)
    @GetMapping("/myrequests")
    public List<ApprovalRequest> getAllRequestsForLoggedInUser( ) {
        // Only the logged-in username is passed; the service decides which requests belong to that
        // user.
        return approvalService.findAllApprovalsForUser(UserUtils.GetLoggedInUsername());
    }

    @Operation(summary = "Returns all requests awaiting approval for the current user", hidden=false)
    @GetMapping("/myrequests/{approvalstatus}")
    public List<ApprovalRequest> getRequestsForLoggedInUser(@PathVariable(value = "approvalstatus") String approvalstatus) {
        // The status path segment is passed through as raw text, so which values match is decided
        // entirely by the service.
        return approvalService.findAllAwaitingApprovalForUser(UserUtils.GetLoggedInUsername(), approvalstatus);
    }

    @Operation(summary = "Returns all requests awaiting the current users approval", hidden=false)
    @GetMapping("/requestsawaitingmyapproval")
    public List<ApprovalRequest> awaitingMyApproval() {
        // The set of requests this user may act on is worked out by ApprovalService from the
        // username alone.
        return approvalService.requestsAwaitingApprovalByUser(UserUtils.GetLoggedInUsername());
    }

    @Operation(summary = "Approves a request", hidden=false)
    @PostMapping("/{id}/approve/{comments}")
    public ApprovalRequest approve(
            @PathVariable(value = "id") String id,
            @PathVariable(value = "comments") String comments) {
        // The comments travel as a path segment, so the caller must URL-encode them and a request
        // without that segment does not match this mapping.
        return approvalService.approveRequest(UserUtils.GetLoggedInUsername(), id, comments);
    }

    @Operation(summary = "Approves a request", hidden=false)
    @PostMapping("/{id}/reject/{comments}")
    public ApprovalRequest reject(
            @PathVariable(value = "id") String id,
            @PathVariable(value = "comments") String comments) {
        // The rejecting user is the logged-in one; as with approve, the comments come from the
        // path.
        return approvalService.rejectRequest(UserUtils.GetLoggedInUsername(), id, comments);
    }

    @Operation(summary = "Returns the name and email address of all users who can approve this request", hidden=false)
    @GetMapping("/{id}/approvalusers")
    public List<String> getUsersWhoCanApprove( @PathVariable(value = "id") String requestId) {

        // The request ID is passed unchanged; the approvers' names and emails are gathered by
        // ApprovalService.
        return approvalService.usersWhoCanApproveRequest(requestId);
    }

    @Operation(summary = "Returns the team name all teams who can approve this request", hidden=false)
    @GetMapping("/{id}/approvalteams")
    public List<String> getTeamsWhoCanApprove( @PathVariable(value = "id") String requestId) {

        return approvalService.teamsWhoCanApproveRequest(requestId);
    }




}
