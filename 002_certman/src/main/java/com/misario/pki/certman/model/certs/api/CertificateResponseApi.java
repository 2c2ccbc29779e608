/*
 * The reply to a certificate request, in one of two shapes: an issued result with id, PEM and
 * optional PKCS#12, or a status with the id of the request it is waiting on.
 */
package com.misario.pki.certman.model.certs.api;

import com.misario.pki.certman.model.certs.CertManCertificate;

/**
 * The answer to a certificate request: the issued certificate (with its PKCS#12 when the keys
 * were made here), or the approval request it waits on.
 */
public class CertificateResponseApi {
    /**
     * Public static but not final, as in RevokeCertificateResponseApi.
     */
    public static String STATUS_ISSUED = "Issued";
    public static String STATUS_PENDING_APPROVAL = "Pending Approval";

    private String id;
    private String pemCert;
    private String p12Data;
    private String status;
    private String requestId;

    public CertificateResponseApi(CertManCertificate c) {
        // Builds the issued shape from a stored certificate with no PKCS#12, because p12Data is
        // null.
        this(c.getId(), c.getPemCert(), null);
    }

    public CertificateResponseApi(String id, String pemCert, String p12B64) {
        this.id = id;
        this.pemCert = pemCert;
        this.p12Data = p12B64;
        // Every call to this constructor marks the response as issued, whatever its arguments.
        this.status = STATUS_ISSUED;
    }

    /**
     * The pending shape leaves id, pemCert and p12Data null, so a reader must check status before
     * using them.
     */
    public CertificateResponseApi(String status, String requestId) {
        this.status = status;
        this.requestId = requestId;
    }

    public String getId() {return id;}
    public String getPemCert() {return pemCert;}
    public String getP12Data() {return p12Data;}
    public String getStatus() {return status;}
    public String getRequestId() {return requestId;}
}
