/*
 * Mutable Spring Data MongoDB document holding one OCSP responder configuration, stored in the
 * ocspconfigs collection. It groups fields for the responder's signing certificate and key
 * settings, the source revocation status is read from, response timing and caching, connection
 * details for a remote service, and who created it. The class has a no-arg constructor plus plain
 * getters and setters. It does no validation, sets no defaults beyond Java's and links no fields
 * together, so any rule between fields, such as which CRL location matches the status source, has
 * to be kept by the code that fills and reads it.
 */
package com.misario.pki.certman.model.ocsp;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "ocspconfigs")
public class OcspConfig {
	/**
	 * Spring Data maps this to _id and lets MongoDB generate a value on insert when it is null.
	 */
	@Id
	private String id;

	/**
	 * Boxed Boolean, so getEnabled returns null until set; unboxing that null into a boolean
	 * throws NullPointerException.
	 */
	private Boolean enabled;

	/**
	 * This field and signingCertDn, requestsMustBeSigned and respectNonce have package access, so
	 * code in the same package can bypass the setters.
	 */
	String name;

	String signingCertDn;

	/**
	 * The getter and setter pass this array reference through unchanged, so changing the returned
	 * or supplied array changes this object's hostnames.
	 */
	private String[] hostnames;

	/**
	 * Primitive long that reads 0 when never set or when missing from the stored document.
	 */
	private long lastUpdateEpoch;

	private String certdogUrl;
	private String certdogUsername;
	/**
	 * Held and returned as given; this class neither encrypts nor decrypts the value.
	 */
	private String certdogEncryptedPassword;

	private String issuerId;

	/**
	 * This flag and respectNonce are primitives, so they read false unless set.
	 */
	boolean requestsMustBeSigned;

	boolean respectNonce;

	/**
	 * PEM text is kept as a string and never parsed here, so a malformed certificate is only found
	 * by whatever decodes it.
	 */
	private String signingCertificatePem;

	private String signingCertificateId;

	private String caCertificatePem;

	private String ezSignPrivateKeyData;

	private String keyStoreId;

	private String signatureAlgorithm;

	/**
	 * Kept as a String rather than a number, so numeric use needs parsing, and Integer.parseInt
	 * throws NumberFormatException on non-numeric text.
	 */
	private String keySize;

	private String curveName;

	private String hashAlgorithm;

	private String localCaId;

	/**
	 * This flag and renewSigningCertificate are set independently; nothing here keeps them in
	 * step.
	 */
	private boolean autoRenewSigningCert;

	/**
	 * No range check: values below 0 or above 100 are stored unchanged.
	 */
	private int signingCertRenewPercentBeforeExpiry;

	/**
	 * StatusSourceLocation in this package defines 0 to 3, and nothing here restricts the field to
	 * those values. An unset field reads 0, the same as DATABASE, which
	 * StatusSourceLocation.AsString renders as "Database".
	 */
	private int statusSourceLocation;

	/**
	 * This CRL filename and the LDAP and HTTP URLs below are stored side by side, so all three may
	 * be filled whatever statusSourceLocation says.
	 */
	private String crlFilename;

	private String crlLdapUrl;

	private String crlHttpUrl;

	/**
	 * The refresh and next-update periods are ints, while timeSkewSeconds is a long, so an int
	 * second count tops out at 2147483647.
	 */
	private int statusSourceRefreshSecs;

	private int nextUpdatePeriodSeconds;

	private long timeSkewSeconds;

	/**
	 * The three cache settings are independent fields; this class sets no precedence between
	 * caching until expiry and caching for a number of minutes.
	 */
	private boolean cacheResponses;

	private boolean cacheResponsesUntilExpired;

	private int cacheResponsesForMinutes;

	private boolean recordStatistics;

	/**
	 * The four created ids are plain strings with no reference check against other documents.
	 */
	private String createdUserId;

	private String createdTeamId;

	private String createdIssuerId;

	private String createdProfileId;

	private boolean renewSigningCertificate;

	private boolean bypassIssuerCheck;

	private String caName;

	/**
	 * A free string; OcspStatus.StatusOk can test whether it is good, revoked or unknown, but
	 * nothing here applies that check.
	 */
	private String returnForNotIssued;

	/**
	 * No-arg constructor leaves every field at its Java default (null, 0 or false), which is also
	 * what fields absent from a stored document read as.
	 */
	public OcspConfig() {
	}

    public String getId() {
		return id;
	}

	/**
	 * May return null; see the enabled field.
	 */
	public Boolean getEnabled() {
		return enabled;
	}

	public String getName() {
		return name;
	}

	public String getSigningCertDn() {
		return signingCertDn;
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public String[] getHostnames() {
		return hostnames;
	}

    public long getLastUpdateEpoch() {return lastUpdateEpoch;}

    public String getCertdogUrl() {
		return certdogUrl;
	}

	public String getCertdogUsername() {
		return certdogUsername;
	}

	public String getCertdogEncryptedPassword() {
		return certdogEncryptedPassword;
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

	public String getSigningCertificatePem() {
		return signingCertificatePem;
	}

	public String getSigningCertificateId() {
		return signingCertificateId;
	}

	public String getCaCertificatePem() {
		return caCertificatePem;
	}

	public String getEzSignPrivateKeyData() {
		return ezSignPrivateKeyData;
	}

	public String getKeyStoreId() {
		return keyStoreId;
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

	public String getLocalCaId() {
		return localCaId;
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

	public boolean isCacheResponses() {
		return cacheResponses;
	}

	public boolean isCacheResponsesUntilExpired() {
		return cacheResponsesUntilExpired;
	}

	public int getCacheResponsesForMinutes() {
		return cacheResponsesForMinutes;
	}

	public boolean isRecordStatistics() {
		return recordStatistics;
	}

	public String getCreatedUserId() {
		return createdUserId;
	}

	public String getCreatedTeamId() {
		return createdTeamId;
	}

	public String getCreatedIssuerId() {
		return createdIssuerId;
	}

	public String getCreatedProfileId() {
		return createdProfileId;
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

	public void setEnabled(final Boolean enabled) {
		this.enabled = enabled;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public void setSigningCertDn(final String signingCertDn) {
		this.signingCertDn = signingCertDn;
	}

	/**
	 * Stores the caller's array reference; a null argument leaves hostnames null.
	 */
	public void setHostnames(final String[] hostnames) {
		this.hostnames = hostnames;
	}

    public void setLastUpdateEpoch(final long lastUpdateEpoch) {this.lastUpdateEpoch = lastUpdateEpoch;}

    public void setCertdogUrl(final String certdogUrl) {
		this.certdogUrl = certdogUrl;
	}

	public void setCertdogUsername(final String certdogUsername) {
		this.certdogUsername = certdogUsername;
	}

	public void setCertdogEncryptedPassword(final String certdogEncryptedPassword) {
		this.certdogEncryptedPassword = certdogEncryptedPassword;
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

	public void setSigningCertificatePem(final String signingCertificatePem) {
		this.signingCertificatePem = signingCertificatePem;
	}

	public void setSigningCertificateId(final String signingCertificateId) {
		this.signingCertificateId = signingCertificateId;
	}

	public void setCaCertificatePem(final String caCertificatePem) {
		this.caCertificatePem = caCertificatePem;
	}

	public void setEzSignPrivateKeyData(final String ezSignPrivateKeyData) {
		this.ezSignPrivateKeyData = ezSignPrivateKeyData;
	}

	public void setKeyStoreId(final String keyStoreId) {
		this.keyStoreId = keyStoreId;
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

	public void setLocalCaId(final String localCaId) {
		this.localCaId = localCaId;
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

	public void setTimeSkewSeconds(final long timeSkewSeconds) {
		this.timeSkewSeconds = timeSkewSeconds;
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

	public void setRecordStatistics(final boolean recordStatistics) {
		this.recordStatistics = recordStatistics;
	}

	public void setCreatedUserId(final String createdUserId) {
		this.createdUserId = createdUserId;
	}

	public void setCreatedTeamId(final String createdTeamId) {
		this.createdTeamId = createdTeamId;
	}

	public void setCreatedIssuerId(final String createdIssuerId) {
		this.createdIssuerId = createdIssuerId;
	}

	public void setCreatedProfileId(final String createdProfileId) {
		this.createdProfileId = createdProfileId;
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
