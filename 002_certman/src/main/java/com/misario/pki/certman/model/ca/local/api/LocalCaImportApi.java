/*
 * Carries the inputs for importing a local CA: a name, key store data and its password as strings,
 * a CA certificate, a key store id, and CRL and access URL settings. It has only getters and
 * setters, with no parsing or validation. Unlike LocalCaConfigApi, it holds no policies,
 * serial-number, online or revoked settings.
 */
package com.misario.pki.certman.model.ca.local.api;

public class LocalCaImportApi
{
    private String name;

    /**
     * Kept as a plain string. Nothing here decodes it or checks that it matches p12Password.
     */
    private String p12B64Data;

    private String p12Password;

    private String caCertificate;

    private String keyStoreId;

    private String[] crlDistributionPoints;

    private String[] authInfoAccessOcspUrls;

    private String[] authInfoAccessIssuerUrls;

    /**
     * The primitive fields default to false and 0 when never set, and the arrays default to null.
     */
    private boolean generateCrl;

    private int crlLifetimeMinutes;

    private int crlGenerationMinutes;

    private String crlFilename;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getP12B64Data()
    {
        return p12B64Data;
    }

    public void setP12B64Data(String p12B64Data)
    {
        this.p12B64Data = p12B64Data;
    }

    public String getP12Password()
    {
        return p12Password;
    }

    /**
     * The parameter is named password but is stored in p12Password.
     */
    public void setP12Password(String password)
    {
        this.p12Password = password;
    }

    public String[] getCrlDistributionPoints() {
        return crlDistributionPoints;
    }

    public void setCrlDistributionPoints(String[] crlDistributionPoints) {
        this.crlDistributionPoints = crlDistributionPoints;
    }

    public String[] getAuthInfoAccessOcspUrls() {
        return authInfoAccessOcspUrls;
    }

    public void setAuthInfoAccessOcspUrls(String[] authInfoAccessOcspUrls) {
        this.authInfoAccessOcspUrls = authInfoAccessOcspUrls;
    }

    public String[] getAuthInfoAccessIssuerUrls() {
        return authInfoAccessIssuerUrls;
    }

    public void setAuthInfoAccessIssuerUrls(String[] authInfoAccessIssuerUrls) {
        this.authInfoAccessIssuerUrls = authInfoAccessIssuerUrls;
    }

    /**
     * Returns a primitive, so an unset value reads false rather than null.
     */
    public boolean getGenerateCrl() {
        return generateCrl;
    }

    public void setGenerateCrl(boolean generateCrl) {
        this.generateCrl = generateCrl;
    }

    public int getCrlLifetimeMinutes() {
        return crlLifetimeMinutes;
    }

    public void setCrlLifetimeMinutes(int crlLifetimeMinutes) {
        this.crlLifetimeMinutes = crlLifetimeMinutes;
    }

    public int getCrlGenerationMinutes() {
        return crlGenerationMinutes;
    }

    public void setCrlGenerationMinutes(int crlGenerationMinutes) {
        this.crlGenerationMinutes = crlGenerationMinutes;
    }

    public String getCrlFilename() {
        return crlFilename;
    }

    public void setCrlFilename(String crlFilename) {
        this.crlFilename = crlFilename;
    }

    public String getKeyStoreId() {
        return keyStoreId;
    }

    public void setKeyStoreId(String keyStoreId) {
        this.keyStoreId = keyStoreId;
    }

    public String getCaCertificate() {
        return caCertificate;
    }

    public void setCaCertificate(String caCertificate) {
        this.caCertificate = caCertificate;
    }
}
