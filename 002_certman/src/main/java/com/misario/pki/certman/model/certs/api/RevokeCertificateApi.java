/*
 * Holds a revocation request. Its fields are read through getters, and only the issuer name and
 * serial number can be changed after the object is built.
 */
package com.misario.pki.certman.model.certs.api;

/**
 * Names the certificate to revoke by certId, or by issuer (caId or caName) and serial number.
 * reason is a RevocationReasons text.
 */
public class RevokeCertificateApi {
    private String caId;
    private String caName;
    private String certId;
    private String serialNumber;
    private String reason;

    public String getCaId() {return caId;}
    public String getCaName() {return caName;}
    public String getCertId() {return certId;}
    public String getSerialNumber() {return serialNumber;}
    public String getReason() {return reason;}
    /**
     * These two setters let code fill in the CA name and serial number when a request names the
     * certificate by certId alone.
     */
    public void setCaName(String caName) {this.caName = caName;}
    public void setSerialNumber(String serialNumber) {this.serialNumber = serialNumber;}
}
