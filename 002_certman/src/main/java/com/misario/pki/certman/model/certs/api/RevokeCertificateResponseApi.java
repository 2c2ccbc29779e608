/*
 * Reports the result of a revocation request: the certificate id, a status string and a request
 * id. It defines two status constants and offers a default constructor plus one that sets all
 * fields.
 */
package com.misario.pki.certman.model.certs.api;

public class RevokeCertificateResponseApi {
    /**
     * These constants are the status values the class itself names, but status accepts any string.
     */
    public static String STATUS_REVOKED = "Revoked";
    public static String STATUS_PENDING_APPROVAL = "Pending Approval";

    private String id;
    private String status;
    private String requestId;

    /**
     * The default status is Revoked, while id and requestId stay null until they are set.
     */
    public RevokeCertificateResponseApi() {
        this.status = STATUS_REVOKED;
    }

    /**
     * The status is stored as passed, and it is not checked against the two constants.
     */
    public RevokeCertificateResponseApi(String id, String status, String requestId) {
        this.id = id;
        this.status = status;
        this.requestId = requestId;
    }


    // Getters
    public String getId() { return id; }
    public String getStatus() { return status; }
    public String getRequestId() { return requestId; }

    // Setters
    public void setId(final String id) { this.id = id; }
    public void setStatus(final String status) { this.status = status; }
    public void setRequestId(final String requestId) { this.requestId = requestId; }

}
