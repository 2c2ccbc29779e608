/*
 * A plain mutable holder with no logic of its own. Each private field has a getter and setter that
 * store and return the reference exactly as given, with no checks, copies or defaults beyond
 * Java's. KCertAuthority's factories fill it, mostly through their Result helper. The
 * KCertAuthority constructor reads back the certificate and either the PKCS#12 data and password
 * or the key store settings and key reference. Nothing here enforces which group of fields is set
 * for a given keyStoreType.
 */
package com.misario.ca;

import com.misario.ca.algs.KAlgDetails;

import java.security.cert.X509Certificate;
import java.time.LocalDateTime;

/**
 * The state of a local CA: certman fills it from its stored CA (with the key store's settings and
 * clear password) to build a KCertAuthority, and every KCertAuthority factory returns one.
 * keyStoreType is SOFTWARE, PKCS11, AZUREKEYVAULT or GOOGLEKMS (any letter case); the key is
 * either in p12B64Data (under keyStorePassword) or on that store, referred to by
 * ezSignPrivateKeyData.
 */
public class KCaConfig {
    /**
     * Selects the key algorithm and hash. KCertAuthority passes it to the key store to get the
     * signer for everything the CA signs, so it must match the CA's key.
     */
    private KAlgDetails algorithm;
    private String friendlyName;
    /**
     * Supplies the issuer name and authority key identifier of everything this CA signs, and the
     * KCertAuthority constructor needs it.
     */
    private X509Certificate caCertificate;
    /**
     * Result fills this from the certificate's subject in RFC 2253 string form. It mirrors
     * caCertificate, and the signing code never reads it back.
     */
    private String subjectDn;
    private String issuerDn;
    /**
     * When this is non-null and non-empty, the KCertAuthority constructor loads the key from it
     * and ignores the key store settings. Result also fills it from the key store's getP12.
     */
    private String p12B64Data;
    /**
     * This is read only when p12B64Data is used, to open that PKCS#12.
     */
    private String keyStorePassword;
    /**
     * Result converts the certificate's notBefore and notAfter in the JVM's default time zone, so
     * the same certificate gives different values on hosts in other zones.
     */
    private LocalDateTime validFrom;
    private LocalDateTime validTo;
    /**
     * The caIssuers URLs written into the AIA of everything this CA signs; null is treated as
     * none.
     */
    private String[] issuerAuthorityInformationAccess;
    /**
     * OCSP URLs for the AIA; a profile that ignores CDP and OCSP leaves these out along with the
     * CDPs.
     */
    private String[] ocspAuthorityInformationAccess;
    /**
     * Each entry becomes one URI distribution point in what this CA issues; null or empty adds no
     * CDP extension.
     */
    private String[] crlDistributionPoints;
    /**
     * The key reference comes from the key store's getKeyData and is passed back to loadKey when
     * the CA is rebuilt. It is unused when p12B64Data is set.
     */
    private String ezSignPrivateKeyData;
    private boolean awaitingCertFromCsr;
    /**
     * Holds the full PEM text, BEGIN and END lines included, that GenerateSubCaCsr writes.
     */
    private String b64CsrData;
    private String keyStoreType;
    private String pkcs11Library;
    /**
     * This defaults to 0 when never set, which cannot be told apart from an explicit slot 0. The
     * Boolean below stays null until set.
     */
    private int pkcs11Slot;
    private Boolean pkcsllUseModuleProtection;
    private String pkcs11HsmModel;
    /**
     * The Azure Key Vault and Google KMS settings from here down are stored as given, without
     * validation.
     */
    private String azureKeyVaultClientId;
    private String azureKeyVaultName;
    private String azureKeyVaultTenantId;
    private String googleKmsJsonCredentialString;
    private String googleKmsKeyRing;
    private String googleKmsLocation;
    private String googleKmsProject;

    public KAlgDetails getAlgorithm() { return algorithm; }

    public void setAlgorithm(KAlgDetails algorithm) { this.algorithm = algorithm; }

    public String getFriendlyName() { return friendlyName; }

    public void setFriendlyName(String friendlyName) { this.friendlyName = friendlyName; }

    public X509Certificate getCaCertificate() { return caCertificate; }

    public void setCaCertificate(X509Certificate caCertificate) { this.caCertificate = caCertificate; }

    public String getSubjectDn() { return subjectDn; }

    public void setSubjectDn(String subjectDn) { this.subjectDn = subjectDn; }

    public String getIssuerDn() { return issuerDn; }

    public void setIssuerDn(String issuerDn) { this.issuerDn = issuerDn; }

    public String getP12B64Data() { return p12B64Data; }

    public void setP12B64Data(String p12B64Data) { this.p12B64Data = p12B64Data; }

    public String getKeyStorePassword() { return keyStorePassword; }

    public void setKeyStorePassword(String keyStorePassword) { this.keyStorePassword = keyStorePassword; }

    public LocalDateTime getValidFrom() { return validFrom; }

    public void setValidFrom(LocalDateTime validFrom) { this.validFrom = validFrom; }

    public LocalDateTime getValidTo() { return validTo; }

    public void setValidTo(LocalDateTime validTo) { this.validTo = validTo; }

    /**
     * The array getters return the stored array itself, not a copy, so a caller who edits it
     * changes this config.
     */
    public String[] getIssuerAuthorityInformationAccess() { return issuerAuthorityInformationAccess; }

    public void setIssuerAuthorityInformationAccess(String[] issuerAuthorityInformationAccess) { this.issuerAuthorityInformationAccess = issuerAuthorityInformationAccess; }

    public String[] getOcspAuthorityInformationAccess() { return ocspAuthorityInformationAccess; }

    public void setOcspAuthorityInformationAccess(String[] ocspAuthorityInformationAccess) { this.ocspAuthorityInformationAccess = ocspAuthorityInformationAccess; }

    public String[] getCrlDistributionPoints() { return crlDistributionPoints; }

    public void setCrlDistributionPoints(String[] crlDistributionPoints) { this.crlDistributionPoints = crlDistributionPoints; }

    public String getEzSignPrivateKeyData() { return ezSignPrivateKeyData; }

    public void setEzSignPrivateKeyData(String ezSignPrivateKeyData) { this.ezSignPrivateKeyData = ezSignPrivateKeyData; }

    public void setAwaitingCertFromCsr(boolean awaitingCertFromCsr) { this.awaitingCertFromCsr = awaitingCertFromCsr; }

    public String getB64CsrData() { return b64CsrData; }

    public void setB64CsrData(String b64CsrData) { this.b64CsrData = b64CsrData; }

    public String getKeyStoreType() { return keyStoreType; }

    public void setKeyStoreType(String keyStoreType) { this.keyStoreType = keyStoreType; }

    public String getPkcs11Library() { return pkcs11Library; }

    public void setPkcs11Library(String pkcs11Library) { this.pkcs11Library = pkcs11Library; }

    public int getPkcs11Slot() { return pkcs11Slot; }

    public void setPkcs11Slot(int pkcs11Slot) { this.pkcs11Slot = pkcs11Slot; }

    public Boolean getPkcsllUseModuleProtection() { return pkcsllUseModuleProtection; }

    public void setPkcsllUseModuleProtection(Boolean pkcsllUseModuleProtection) { this.pkcsllUseModuleProtection = pkcsllUseModuleProtection; }

    public String getPkcs11HsmModel() { return pkcs11HsmModel; }

    public void setPkcs11HsmModel(String pkcs11HsmModel) { this.pkcs11HsmModel = pkcs11HsmModel; }

    public String getAzureKeyVaultClientId() { return azureKeyVaultClientId; }

    public void setAzureKeyVaultClientId(String azureKeyVaultClientId) { this.azureKeyVaultClientId = azureKeyVaultClientId; }

    public String getAzureKeyVaultName() { return azureKeyVaultName; }

    public void setAzureKeyVaultName(String azureKeyVaultName) { this.azureKeyVaultName = azureKeyVaultName; }

    public String getAzureKeyVaultTenantId() { return azureKeyVaultTenantId; }

    public void setAzureKeyVaultTenantId(String azureKeyVaultTenantId) { this.azureKeyVaultTenantId = azureKeyVaultTenantId; }

    public String getGoogleKmsJsonCredentialString() { return googleKmsJsonCredentialString; }

    public void setGoogleKmsJsonCredentialString(String googleKmsJsonCredentialString) { this.googleKmsJsonCredentialString = googleKmsJsonCredentialString; }

    public String getGoogleKmsKeyRing() { return googleKmsKeyRing; }

    public void setGoogleKmsKeyRing(String googleKmsKeyRing) { this.googleKmsKeyRing = googleKmsKeyRing; }

    public String getGoogleKmsLocation() { return googleKmsLocation; }

    public void setGoogleKmsLocation(String googleKmsLocation) { this.googleKmsLocation = googleKmsLocation; }

    public String getGoogleKmsProject() { return googleKmsProject; }

    public void setGoogleKmsProject(String googleKmsProject) { this.googleKmsProject = googleKmsProject; }
}
