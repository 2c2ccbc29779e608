/*
 * Queries ApprovalRequest documents in MongoDB by requesting user name and approval status, with
 * Spring Data deriving each query from the method name.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.workflows.ApprovalRequest;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface ApprovalRepository extends MongoRepository<ApprovalRequest, String> {
    List<ApprovalRequest> findAllByRequestingUserName(String requestingUserName);
    List<ApprovalRequest> findAllByRequestingUserNameAndApprovedStatus(String requestingUserName, String approvedStatus);
    List<ApprovalRequest> findAllByApprovedStatus(String status);
    /**
     * IgnoreCase applies only to onAction, so approvedStatus must still match exactly, case
     * included.
     */
    List<ApprovalRequest> findAllByApprovedStatusAndOnActionIgnoreCase(String approvedStatus, String onAction);
}
