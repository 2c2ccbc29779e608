/*
 * Persists a locally managed certificate authority as a MongoDB document in the localca collection
 * and turns it into the KCaConfig that the signing library consumes. The API constructor fills a
 * new record from a LocalCaConfigApi request. It replaces missing lists and flags with defaults
 * and seeds the CRL bookkeeping. getCaConfig then merges the stored settings with a KeyStoreEntry:
 * it decrypts the key store password and, for Google KMS, the JSON credentials, and copies
 * provider-specific fields chosen by the key store type. getAlgorithm picks RSA or ECDSA details
 * from the stored algorithm strings, and the plain accessors read and update single fields.
 */
package com.misario.pki.certman.model.ca.local;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.misario.ca.KCaConfig;
import com.misario.ca.algs.KAlgDetails;
import com.misario.ca.algs.KEcdsaAlg;
import com.misario.ca.algs.KRsaAlg;
import com.misario.pki.certman.model.ca.local.api.LocalCaConfigApi;
import com.misario.pki.certman.model.keystore.KeyStoreEntry;
import com.misario.pki.certman.security.Crypto;
import com.misario.pki.certman.utils.CertUtils;

import java.math.BigInteger;
import java.time.LocalDateTime;
import java.util.Date;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

/**
 * Field initialisers below are the values seen by any instance built through the no-argument
 * constructor. The API constructor overwrites most of them with request values.
 */
@Document(collection = "localca")
public class LocalCaConfig {

    @Id
    private String id;
    private String keyStoreId;
    private String name;
    private String friendlyName;
    private String signatureAlgorithm;
    private String hashAlgorithm;
    private String keySize;
    private String curveName;
    private String subjectDn;
    private String issuerDn;
    /**
     * The API constructor replaces this 365-day default with the request's lifetime, whatever that
     * value is.
     */
    private int lifetimeInDays =  365;
    private LocalDateTime validFrom;
    private LocalDateTime validTo;
    /**
     * Key store data in base64, handed unchanged to KCaConfig by getCaConfig.
     */
    private String p12B64Data;
    /**
     * PEM text of the CA certificate. getCaConfig parses it only while awaitingCertFromCsr is
     * false.
     */
    private String caCetificatePem;
    private String caCertificateId;
    private boolean rootCa;
    private String issuerId;
    /**
     * The CSR in base64 and the flag marking the CA as waiting for a certificate issued from that
     * CSR. While the flag is true, getCaConfig leaves the CA certificate unset but passes both
     * values on.
     */
    private String b64CsrData;
    private boolean awaitingCertFromCsr = false;
    private String[] crlDistributionPoints;
    private String[] authInfoAccessOcspUrls;
    private String[] authInfoAccessIssuerUrls;
    /**
     * The -1 default holds only for instances built without the API constructor, which copies the
     * request's path length instead.
     */
    private int pathLength = -1;
    private boolean generateCrl;
    private int crlLifetimeMinutes;
    private int crlGenerationMinutes;
    private String crlFilename;
    /**
     * The API constructor seeds these two CRL bookkeeping values: the epoch as the last generation
     * time and 1 as the last CRL number.
     */
    private Date lastCrlGenerationTime;
    private int lastCrlNumber;
    private String ezSignPrivateKeyData;
    private String[] policies;
    /**
     * These wrapper types can hold null. sequentialSerialNumbers and firstSerialNumber start as
     * null on the no-argument path. firstSerialNumber is not set by either constructor, so it
     * stays null until setFirstSerialNumber is called.
     */
    private Boolean sequentialSerialNumbers;
    private BigInteger firstSerialNumber;
    private Boolean online = true;
    private Boolean revoked = false;

    public LocalCaConfig() {}

    /**
     * Copies a creation request into a new record. id, validity dates, certificate PEM,
     * certificate id, key store data and CSR fields stay at their defaults here. friendlyName is
     * taken from the request's name.
     */
    public LocalCaConfig(LocalCaConfigApi conf) throws Exception {
        this.keyStoreId = conf.getKeyStoreId();
        this.name = conf.getName();
        this.friendlyName = conf.getName();
        this.signatureAlgorithm = conf.getSignatureAlgorithm();
        this.hashAlgorithm = conf.getHashAlgorithm();
        this.keySize = conf.getKeySize();
        this.curveName = conf.getCurveName();
        // subjectDn goes through CertUtils.RemoveSpacesFromDN, but issuerDn takes the request's DN
        // as given, so the two stored strings can differ.
        this.subjectDn = CertUtils.RemoveSpacesFromDN(conf.getSubjectDn());
        this.issuerDn = conf.getSubjectDn();
        this.lifetimeInDays = conf.getLifetimeInDays();
        this.rootCa = conf.isRootCa();
        this.issuerId = conf.getIssuerId();
        // Null arrays from the request become empty arrays. Records built here therefore hand
        // non-null URL, CRL point and policy arrays to getCaConfig and to the getters.
        this.authInfoAccessOcspUrls = conf.getAuthInfoAccessOcspUrls() == null ? new String[0] : conf.getAuthInfoAccessOcspUrls();
        this.authInfoAccessIssuerUrls = conf.getAuthInfoAccessIssuerUrls() == null ? new String[0] : conf.getAuthInfoAccessIssuerUrls();
        this.crlDistributionPoints = conf.getCrlDistributionPoints() == null ? new String[0] : conf.getCrlDistributionPoints();
        this.generateCrl = conf.getGenerateCrl();
        this.crlLifetimeMinutes = conf.getCrlLifetimeMinutes();
        this.crlGenerationMinutes = conf.getCrlGenerationMinutes();
        this.crlFilename = conf.getCrlFilename();
        this.pathLength = conf.getPathLength();
        // The last CRL generation time starts at the epoch (0 ms) rather than null, so reading it
        // on a new record never gives null.
        Date longAgo = new Date();
        longAgo.setTime(0);
        this.lastCrlGenerationTime = longAgo;
        this.lastCrlNumber = 1;
        this.policies = conf.getPolicies() == null ? new String[0] : conf.getPolicies();
        // Null request flags fall back to defaults: sequentialSerialNumbers to false and online to
        // true. The stored fields are therefore non-null after this constructor.
        this.sequentialSerialNumbers = conf.getSequentialSerialNumbers() == null ? false : conf.getSequentialSerialNumbers();
        this.online = conf.getOnline() == null ? true : conf.getOnline();
    }

    @JsonIgnore
    public KCaConfig getCaConfig(KeyStoreEntry keyStore) {
        KCaConfig caConfig = new KCaConfig();
        caConfig.setAlgorithm(getAlgorithm());
        caConfig.setFriendlyName(friendlyName);
        // Parsing is skipped while awaiting a certificate from a CSR, so the CA certificate stays
        // unset in that state.
        if (!awaitingCertFromCsr) caConfig.setCaCertificate(CertUtils.GetCertFromPem(caCetificatePem));
        caConfig.setSubjectDn(subjectDn);
        caConfig.setIssuerDn(issuerDn);
        caConfig.setP12B64Data(p12B64Data);
        // A password that fails to decrypt surfaces as HTTP 422 (UNPROCESSABLE_ENTITY), with the
        // underlying exception message appended.
        try {
            caConfig.setKeyStorePassword(Crypto.DecryptPassword(keyStore.getPassword()));
        } catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "There was an error decrypting the keystore password. " + e.getMessage());
        }
        caConfig.setValidFrom(validFrom);
        caConfig.setValidTo(validTo);
        caConfig.setIssuerAuthorityInformationAccess(authInfoAccessIssuerUrls);
        caConfig.setOcspAuthorityInformationAccess(authInfoAccessOcspUrls);
        caConfig.setCrlDistributionPoints(crlDistributionPoints);
        caConfig.setEzSignPrivateKeyData(ezSignPrivateKeyData);
        caConfig.setAwaitingCertFromCsr(awaitingCertFromCsr);
        caConfig.setB64CsrData(getB64CsrData());
        // The key store type decides which extra settings are copied. The comparisons ignore case,
        // so "pkcs11" matches "PKCS11". A type matching none of the three branches gets only the
        // common fields set above.
        caConfig.setKeyStoreType(keyStore.getKeyStoreType());
        if (caConfig.getKeyStoreType().equalsIgnoreCase("PKCS11")) {
            caConfig.setPkcs11Library(keyStore.getPkcs11Library());
            caConfig.setPkcs11Slot(keyStore.getPkcs11Slot());
            caConfig.setPkcsllUseModuleProtection(keyStore.getPkcsllUseModuleProtection());
            caConfig.setPkcs11HsmModel(keyStore.getPkcs11HsmModel());
        }
        if (caConfig.getKeyStoreType().equalsIgnoreCase("AZUREKEYVAULT")) {
            caConfig.setAzureKeyVaultClientId(keyStore.getAzureKeyVaultClientId());
            caConfig.setAzureKeyVaultName(keyStore.getAzureKeyVaultName());
            caConfig.setAzureKeyVaultTenantId(keyStore.getAzureKeyVaultTenantId());
        }
        if (caConfig.getKeyStoreType().equalsIgnoreCase("GOOGLEKMS")) {
            // Google KMS credentials are decrypted with the same Crypto.DecryptPassword call as
            // the key store password. A failure here also becomes HTTP 422, and the remaining KMS
            // fields are then not copied.
            try {
                String clearJsonCreds = Crypto.DecryptPassword(keyStore.getGoogleKmsJsonCredentialString());
                caConfig.setGoogleKmsJsonCredentialString(clearJsonCreds);
            } catch (Exception e) {
                throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "There was an error decrypting the Google KMS credentials. " + e.getMessage());
            }
            caConfig.setGoogleKmsKeyRing(keyStore.getGoogleKmsKeyRing());
            caConfig.setGoogleKmsLocation(keyStore.getGoogleKmsLocation());
            caConfig.setGoogleKmsProject(keyStore.getGoogleKmsProject());
        }

        return caConfig;
    }

    /**
     * Chooses RSA only when signatureAlgorithm equals KAlgDetails.RSA exactly, because compareTo
     * is case-sensitive. Any other value yields ECDSA with curveName. For RSA, keySize must hold a
     * decimal integer: "2048" becomes 2048, and other text makes Integer.parseInt throw
     * NumberFormatException. A null signatureAlgorithm throws NullPointerException.
     */
    @JsonIgnore
    public KAlgDetails getAlgorithm() {
        if (signatureAlgorithm.compareTo(KAlgDetails.RSA) == 0) {
            return new KRsaAlg(Integer.parseInt(keySize), hashAlgorithm);
        }
        else {
            return new KEcdsaAlg(curveName, hashAlgorithm);
        }
    }

    public String getSubjectDn() {
        return subjectDn;
    }

    public void setSubjectDn(String subjectDn) {
        this.subjectDn = subjectDn;
    }

    public String getIssuerDn() {
        return issuerDn;
    }

    public void setIssuerDn(String issuerDn) {
        this.issuerDn = issuerDn;
    }

    public LocalDateTime getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(LocalDateTime validFrom) {
        this.validFrom = validFrom;
    }

    public LocalDateTime getValidTo() {
        return validTo;
    }

    public void setValidTo(LocalDateTime validTo) {
        this.validTo = validTo;
    }

    public String getP12B64Data() {
        return p12B64Data;
    }

    public void setP12B64Data(String p12B64Data) {
        this.p12B64Data = p12B64Data;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getLifetimeInDays() {
        return lifetimeInDays;
    }

    public void setLifetimeInDays(int lifetimeInDays) {
        this.lifetimeInDays = lifetimeInDays;
    }

    public String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    public void setSignatureAlgorithm(String signatureAlgorithm) {
        this.signatureAlgorithm = signatureAlgorithm;
    }

    public String getHashAlgorithm() {
        return hashAlgorithm;
    }

    public void setHashAlgorithm(String hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    public String getKeySize() {
        return keySize;
    }

    public void setKeySize(String keySize) {
        this.keySize = keySize;
    }

    public String getCurveName() {
        return curveName;
    }

    public void setCurveName(String curveName) {
        this.curveName = curveName;
    }

    public String getCaCetificatePem() {
        return caCetificatePem;
    }

    public void setCaCetificatePem(String caCetificatePem) {
        this.caCetificatePem = caCetificatePem;
    }

    public boolean isRootCa() {
        return rootCa;
    }

    public void setRootCa(boolean rootCa) {
        this.rootCa = rootCa;
    }

    public String getIssuerId() {
        return issuerId;
    }

    public void setIssuerId(String issuerId) {
        this.issuerId = issuerId;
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

    public Date getLastCrlGenerationTime() {
        return lastCrlGenerationTime;
    }

    public void setLastCrlGenerationTime(Date lastCrlGenerationTime) {
        this.lastCrlGenerationTime = lastCrlGenerationTime;
    }

    public int getLastCrlNumber() {
        return lastCrlNumber;
    }

    public void setLastCrlNumber(int lastCrlNumber) {
        this.lastCrlNumber = lastCrlNumber;
    }

    public String getCaCertificateId() {
        return caCertificateId;
    }

    public void setCaCertificateId(String caCertificateId) {
        this.caCertificateId = caCertificateId;
    }

    public String getKeyStoreId() {
        return keyStoreId;
    }

    public void setKeyStoreId(String keyStoreId) {
        this.keyStoreId = keyStoreId;
    }

    public String getEzSignPrivateKeyData() {
        return ezSignPrivateKeyData;
    }

    public void setEzSignPrivateKeyData(String ezSignPrivateKeyData) {
        this.ezSignPrivateKeyData = ezSignPrivateKeyData;
    }

    public String getB64CsrData() {
        return b64CsrData;
    }

    public void setB64CsrData(String b64CsrData) {
        this.b64CsrData = b64CsrData;
    }

    public boolean getAwaitingCertFromCsr() {
        return awaitingCertFromCsr;
    }

    public void setAwaitingCertFromCsr(boolean awaitingCertFromCsr) {
        this.awaitingCertFromCsr = awaitingCertFromCsr;
    }

    public int getPathLength() {
        return pathLength;
    }

    public void setPathLength(int pathLength) {
        this.pathLength = pathLength;
    }

    public String[] getPolicies() {
        return policies;
    }

    public void setPolicies(String[] policies) {
        this.policies = policies;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    /**
     * Can return null for records not built through the API constructor, so callers that unbox it
     * to a boolean need a null check first.
     */
    public Boolean getSequentialSerialNumbers() {
        return sequentialSerialNumbers;
    }

    public void setSequentialSerialNumbers(Boolean sequentialSerialNumbers) {
        this.sequentialSerialNumbers = sequentialSerialNumbers;
    }

    public BigInteger getFirstSerialNumber() { return firstSerialNumber; }

    public void setFirstSerialNumber(BigInteger firstSerialNumber) { this.firstSerialNumber = firstSerialNumber; }

    public Boolean getOnline() {
        return online;
    }

    public void setOnline(Boolean online) {
        this.online = online;
    }

    /**
     * Starts as false and neither constructor sets it, so it changes only through this setter or a
     * value already stored in the document.
     */
    public Boolean getRevoked() {
        return revoked;
    }

    public void setRevoked(Boolean revoked) {
        this.revoked = revoked;
    }
}
