/*
 * Checked exception carrying the workflow name as its message and the id of the pending request,
 * so a caller can report both.
 */
package com.misario.pki.certman.model.workflows;

/**
 * Thrown when a workflow holds an operation for approval. The message is the workflow's name.
 */
public class AwaitingApprovalException extends Exception {
    private final String requestId;

    public AwaitingApprovalException(String workflowName, String requestId) {
        super(workflowName);
        this.requestId = requestId;
    }

    public String getRequestId() {
        return requestId;
    }
}
