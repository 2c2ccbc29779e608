/*
 * Holds two strings, a certificate and an issuer certificate, set and read through plain
 * accessors. Nothing checks their format, and each stays null until its setter runs.
 */
package com.misario.pki.certman.model.ca.local.api;

public class LocalCaAcceptCsrResponse
{
    private String certificate;

    private String issuerCertificate;

    public String getCertificate()
    {
        return certificate;
    }

    public void setCertificate(String certificate)
    {
        this.certificate = certificate;
    }

    public String getIssuerCertificate()
    {
        return issuerCertificate;
    }

    public void setIssuerCertificate(String issuerCertificate)
    {
        this.issuerCertificate = issuerCertificate;
    }
}
