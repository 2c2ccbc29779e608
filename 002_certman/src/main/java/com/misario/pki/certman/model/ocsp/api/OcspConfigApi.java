/*
 * Holds the settings of one OCSP responder configuration as a plain bean with a getter and setter
 * per field and no logic, validation or defaults beyond Java's own. Values pass through unchanged:
 * each setter stores its argument and each getter returns it, so arrays are shared with the caller
 * rather than copied. Primitive fields read false or 0 until set, while enabled, being a Boolean,
 * and every String or array field read null.
 */
package com.misario.pki.certman.model.ocsp.api;

public class OcspConfigApi {
    /**
     * Left without an access modifier, like name, signingCertDn, enabled, requestsMustBeSigned and
     * respectNonce, so code in this package can read and write it directly without going through
     * the accessors.
     */
    String id;
    String name;
    String signingCertDn;
    /**
     * Boxed rather than primitive, so it can be null, meaning unset, and a caller unboxing
     * getEnabled() into a boolean gets a NullPointerException in that case.
     */
    Boolean enabled;
    /**
     * Stored as the array reference passed to setHostnames, so later changes to that array, or to
     * the one getHostnames returns, alter this configuration too.
     */
    private String[] hostnames;
    /**
     * Connection details for a certdog service, kept as plain strings; nothing here checks the URL
     * form or that all three are given together.
     */
    private String certdogUrl;
    private String certdogUsername;
    private String certdogPassword;
    private String issuerId;
    /**
     * Primitive flags such as this default to false when never set, so an omitted value reads as
     * off.
     */
    boolean requestsMustBeSigned;
    boolean respectNonce;
    /**
     * The three caching fields are independent values here; nothing in this class requires
     * cacheResponsesForMinutes to be positive or ties it to cacheResponsesUntilExpired.
     */
    private boolean cacheResponses;
    private boolean cacheResponsesUntilExpired;
    private int cacheResponsesForMinutes;
    private String keyStoreId;
    private String localCaId;
    private String caCertificatePem;
    /**
     * Key and signing parameters are free-form strings, including keySize, so a value such as
     * "2048" is kept as text and is not parsed or checked against curveName here.
     */
    private String signatureAlgorithm;
    private String keySize;
    private String curveName;
    private String hashAlgorithm;
    private boolean autoRenewSigningCert;
    /**
     * A plain int percentage with no range check, so values below 0 or above 100 are stored as
     * given.
     */
    private int signingCertRenewPercentBeforeExpiry;
    /**
     * An int code whose values are not defined in this class; any int is accepted.
     */
    private int statusSourceLocation;
    /**
     * The three CRL locations are separate optional strings; this class does not require any of
     * them to match statusSourceLocation.
     */
    private String crlFilename;
    private String crlLdapUrl;
    private String crlHttpUrl;
    /**
     * The time fields carry their unit in the name: statusSourceRefreshSecs and
     * nextUpdatePeriodSeconds are ints in seconds, while timeSkewSeconds is a long.
     */
    private int statusSourceRefreshSecs;
    private int nextUpdatePeriodSeconds;
    private long timeSkewSeconds;
    private boolean recordStatistics;
    /**
     * signingCertificateId and renewSigningCertificate sit beside signingCertDn and
     * autoRenewSigningCert as separate values; setting one does not update the other.
     */
    private String signingCertificateId;
    private boolean renewSigningCertificate;
    private boolean bypassIssuerCheck;
    private String caName;
    /**
     * A free-form string, not an enumeration, so any text is stored.
     */
    private String returnForNotIssued;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSigningCertDn() {
        return signingCertDn;
    }

    /**
     * May return null when enabled was never set.
     */
    public Boolean getEnabled() {
        return enabled;
    }

    public String[] getHostnames() {
        return hostnames;
    }

    public String getCertdogUrl() {
        return certdogUrl;
    }

    public String getCertdogUsername() {
        return certdogUsername;
    }

    public String getCertdogPassword() {
        return certdogPassword;
    }

    public String getIssuerId() {
        return issuerId;
    }

    public boolean isRequestsMustBeSigned() {
        return requestsMustBeSigned;
    }

    public boolean isRespectNonce() {
        return respectNonce;
    }

    public boolean isCacheResponses() {
        return cacheResponses;
    }

    public boolean isCacheResponsesUntilExpired() {
        return cacheResponsesUntilExpired;
    }

    public int getCacheResponsesForMinutes() {
        return cacheResponsesForMinutes;
    }

    public String getKeyStoreId() {
        return keyStoreId;
    }

    public String getLocalCaId() {
        return localCaId;
    }

    public String getCaCertificatePem() {
        return caCertificatePem;
    }

    public String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    public String getKeySize() {
        return keySize;
    }

    public String getCurveName() {
        return curveName;
    }

    public String getHashAlgorithm() {
        return hashAlgorithm;
    }

    public boolean isAutoRenewSigningCert() {
        return autoRenewSigningCert;
    }

    public int getSigningCertRenewPercentBeforeExpiry() {
        return signingCertRenewPercentBeforeExpiry;
    }

    public int getStatusSourceLocation() {
        return statusSourceLocation;
    }

    public String getCrlFilename() {
        return crlFilename;
    }

    public String getCrlLdapUrl() {
        return crlLdapUrl;
    }

    public String getCrlHttpUrl() {
        return crlHttpUrl;
    }

    public int getStatusSourceRefreshSecs() {
        return statusSourceRefreshSecs;
    }

    public int getNextUpdatePeriodSeconds() {
        return nextUpdatePeriodSeconds;
    }

    public long getTimeSkewSeconds() {
        return timeSkewSeconds;
    }

    public boolean isRecordStatistics() {
        return recordStatistics;
    }

    public String getSigningCertificateId() {
        return signingCertificateId;
    }

    public boolean isRenewSigningCertificate() {
        return renewSigningCertificate;
    }

    public boolean isBypassIssuerCheck() {
        return bypassIssuerCheck;
    }

    public String getCaName() {
        return caName;
    }

    public String getReturnForNotIssued() {
        return returnForNotIssued;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setSigningCertDn(final String signingCertDn) {
        this.signingCertDn = signingCertDn;
    }

    /**
     * Accepts null, which leaves enabled unset rather than false.
     */
    public void setEnabled(final Boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Keeps the caller's array itself, not a copy.
     */
    public void setHostnames(final String[] hostnames) {
        this.hostnames = hostnames;
    }

    public void setCertdogUrl(final String certdogUrl) {
        this.certdogUrl = certdogUrl;
    }

    public void setCertdogUsername(final String certdogUsername) {
        this.certdogUsername = certdogUsername;
    }

    public void setCertdogPassword(final String certdogPassword) {
        this.certdogPassword = certdogPassword;
    }

    public void setIssuerId(final String issuerId) {
        this.issuerId = issuerId;
    }

    public void setRequestsMustBeSigned(final boolean requestsMustBeSigned) {
        this.requestsMustBeSigned = requestsMustBeSigned;
    }

    public void setRespectNonce(final boolean respectNonce) {
        this.respectNonce = respectNonce;
    }

    public void setCacheResponses(final boolean cacheResponses) {
        this.cacheResponses = cacheResponses;
    }

    public void setCacheResponsesUntilExpired(final boolean cacheResponsesUntilExpired) {
        this.cacheResponsesUntilExpired = cacheResponsesUntilExpired;
    }

    public void setCacheResponsesForMinutes(final int cacheResponsesForMinutes) {
        this.cacheResponsesForMinutes = cacheResponsesForMinutes;
    }

    public void setKeyStoreId(final String keyStoreId) {
        this.keyStoreId = keyStoreId;
    }

    public void setLocalCaId(final String localCaId) {
        this.localCaId = localCaId;
    }

    public void setCaCertificatePem(final String caCertificatePem) {
        this.caCertificatePem = caCertificatePem;
    }

    public void setSignatureAlgorithm(final String signatureAlgorithm) {
        this.signatureAlgorithm = signatureAlgorithm;
    }

    public void setKeySize(final String keySize) {
        this.keySize = keySize;
    }

    public void setCurveName(final String curveName) {
        this.curveName = curveName;
    }

    public void setHashAlgorithm(final String hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    public void setAutoRenewSigningCert(final boolean autoRenewSigningCert) {
        this.autoRenewSigningCert = autoRenewSigningCert;
    }

    public void setSigningCertRenewPercentBeforeExpiry(final int signingCertRenewPercentBeforeExpiry) {
        this.signingCertRenewPercentBeforeExpiry = signingCertRenewPercentBeforeExpiry;
    }

    public void setStatusSourceLocation(final int statusSourceLocation) {
        this.statusSourceLocation = statusSourceLocation;
    }

    public void setCrlFilename(final String crlFilename) {
        this.crlFilename = crlFilename;
    }

    public void setCrlLdapUrl(final String crlLdapUrl) {
        this.crlLdapUrl = crlLdapUrl;
    }

    public void setCrlHttpUrl(final String crlHttpUrl) {
        this.crlHttpUrl = crlHttpUrl;
    }

    public void setStatusSourceRefreshSecs(final int statusSourceRefreshSecs) {
        this.statusSourceRefreshSecs = statusSourceRefreshSecs;
    }

    public void setNextUpdatePeriodSeconds(final int nextUpdatePeriodSeconds) {
        this.nextUpdatePeriodSeconds = nextUpdatePeriodSeconds;
    }

    /**
     * Takes a long, unlike the other second counts, so values past Integer.MAX_VALUE fit.
     */
    public void setTimeSkewSeconds(final long timeSkewSeconds) {
        this.timeSkewSeconds = timeSkewSeconds;
    }

    public void setRecordStatistics(final boolean recordStatistics) {
        this.recordStatistics = recordStatistics;
    }

    public void setSigningCertificateId(final String signingCertificateId) {
        this.signingCertificateId = signingCertificateId;
    }

    public void setRenewSigningCertificate(final boolean renewSigningCertificate) {
        this.renewSigningCertificate = renewSigningCertificate;
    }

    public void setBypassIssuerCheck(final boolean bypassIssuerCheck) {
        this.bypassIssuerCheck = bypassIssuerCheck;
    }

    public void setCaName(final String caName) {
        this.caName = caName;
    }

    public void setReturnForNotIssued(final String returnForNotIssued) {
        this.returnForNotIssued = returnForNotIssued;
    }
}
