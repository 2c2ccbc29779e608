/*
 * Turns a LocalCaConfig into a flat bean of strings, dates, flags and arrays, either through the
 * copy constructor or field by field through setters on an empty instance. The copy constructor
 * branches on whether the source is awaiting a certificate from a CSR. If it is, only the CSR data
 * is carried and every certificate-derived field keeps its default. Otherwise it copies the
 * certificate, issuer, lifetime, validity and path settings, and renders the validity window as
 * text. CRL settings, access URLs, policies and status flags are copied in both cases, and no
 * value is validated.
 */
package com.misario.pki.certman.model.ca.local.api;

import com.misario.pki.certman.model.ca.local.LocalCaConfig;

import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.Date;

public class LocalCaConfigApi
{
    private String id;

    private String keyStoreId;

    private String name;

    private String signatureAlgorithm;

    private String hashAlgorithm;

    private String keySize;

    private String curveName;

    private String subjectDn;

    private String issuerDn;

    /**
     * Stays 0 when the copy constructor takes the CSR branch, because only the other branch copies
     * it.
     */
    private int lifetimeInDays;

    private String caCertificate;

    private String caCertificateId;

    private Date validFrom;

    private Date validTo;

    /**
     * Written only by the copy constructor, from validFrom. setValidFrom does not refresh it, so a
     * caller who changes the Date must set this text as well.
     */
    private String validFromStr;

    private String validToStr;

    private boolean rootCa;

    private String issuerId;

    /**
     * Starts at -1 and keeps that value on the CSR branch and for no-arg instances, because only
     * the non-CSR branch copies the source's path length.
     */
    private int pathLength = -1;

    private String b64CsrData;

    /**
     * Defaults to false. The copy constructor writes it only when the source flag is true.
     */
    private boolean awaitingCertFromCsr = false;

    private String[] crlDistributionPoints;

    private String[] authInfoAccessOcspUrls;

    private String[] authInfoAccessIssuerUrls;

    private boolean generateCrl;

    private int crlLifetimeMinutes;

    private int crlGenerationMinutes;

    private String crlFilename;

    private String[] policies;

    /**
     * Has no initializer, and the copy constructor never assigns it, so it reads null unless
     * setCreateOcspServer is called.
     */
    private Boolean createOcspServer;

    private Boolean sequentialSerialNumbers;

    /**
     * These initial values of true and false only hold for no-arg instances. The copy constructor
     * replaces both with whatever the source getters return.
     */
    private Boolean online = true;

    private Boolean revoked = false;

    /**
     * Leaves every field at its declared default, ready to be filled through the setters.
     */
    public LocalCaConfigApi()
    {
    }

    /**
     * Reads every value from localCaConfig, so a null argument throws NullPointerException at the
     * first getter call.
     */
    public LocalCaConfigApi(final LocalCaConfig localCaConfig)
    {
        this.id = localCaConfig.getId();
        this.keyStoreId = localCaConfig.getKeyStoreId();
        this.name = localCaConfig.getName();
        this.signatureAlgorithm = localCaConfig.getSignatureAlgorithm();
        this.hashAlgorithm = localCaConfig.getHashAlgorithm();
        this.keySize = localCaConfig.getKeySize();
        this.curveName = localCaConfig.getCurveName();
        this.subjectDn = localCaConfig.getSubjectDn();
        // In this branch the certificate fields stay at their defaults: null strings and dates, 0
        // days, rootCa false and pathLength -1.
        if (localCaConfig.getAwaitingCertFromCsr())
        {
            this.b64CsrData = localCaConfig.getB64CsrData();
            // Only reached when the source flag is true, so the field ends up equal to the source
            // flag in both branches.
            this.awaitingCertFromCsr = localCaConfig.getAwaitingCertFromCsr();
        }
        else
        {
            // In this branch b64CsrData stays null.
            this.setCaCertificateId(localCaConfig.getCaCertificateId());
            this.issuerDn = localCaConfig.getIssuerDn();
            this.lifetimeInDays = localCaConfig.getLifetimeInDays();
            this.caCertificate = localCaConfig.getCaCetificatePem();
            // Converts the source value through the system default zone. This must run before the
            // formatting below, which reads this.validFrom and would fail on null.
            this.setValidFrom(Date.from(localCaConfig.getValidFrom().atZone(ZoneId.systemDefault()).toInstant()));
            this.setValidTo(Date.from(localCaConfig.getValidTo().atZone(ZoneId.systemDefault()).toInstant()));
            // The pattern gives a four-digit year, month and day, then a 24-hour time to the
            // second, rendered in the default zone. A fresh formatter per construction means no
            // SimpleDateFormat state is shared between instances.
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            this.setValidFromStr(sdf.format(this.validFrom));
            this.setValidToStr(sdf.format(this.validTo));
            this.setRootCa(localCaConfig.isRootCa());
            this.issuerId = localCaConfig.getIssuerId();
            this.pathLength = localCaConfig.getPathLength();
        }
        // From here on, fields are copied whatever the CSR state. The arrays are stored as the
        // getters return them, without copying here.
        this.crlDistributionPoints = localCaConfig.getCrlDistributionPoints();
        this.authInfoAccessOcspUrls = localCaConfig.getAuthInfoAccessOcspUrls();
        this.authInfoAccessIssuerUrls = localCaConfig.getAuthInfoAccessIssuerUrls();
        this.generateCrl = localCaConfig.getGenerateCrl();
        this.crlLifetimeMinutes = localCaConfig.getCrlLifetimeMinutes();
        this.crlGenerationMinutes = localCaConfig.getCrlGenerationMinutes();
        this.crlFilename = localCaConfig.getCrlFilename();
        this.policies = localCaConfig.getPolicies();
        this.sequentialSerialNumbers = localCaConfig.getSequentialSerialNumbers();
        this.online = localCaConfig.getOnline();
        this.revoked = localCaConfig.getRevoked();
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getSignatureAlgorithm()
    {
        return signatureAlgorithm;
    }

    public void setSignatureAlgorithm(String signatureAlgorithm)
    {
        this.signatureAlgorithm = signatureAlgorithm;
    }

    public String getHashAlgorithm()
    {
        return hashAlgorithm;
    }

    public void setHashAlgorithm(String hashAlgorithm)
    {
        this.hashAlgorithm = hashAlgorithm;
    }

    public String getKeySize()
    {
        return keySize;
    }

    public void setKeySize(String keySize)
    {
        this.keySize = keySize;
    }

    public String getCurveName()
    {
        return curveName;
    }

    public void setCurveName(String curveName)
    {
        this.curveName = curveName;
    }

    public String getSubjectDn()
    {
        return subjectDn;
    }

    public void setSubjectDn(String subjectDn)
    {
        this.subjectDn = subjectDn;
    }

    public int getLifetimeInDays()
    {
        return lifetimeInDays;
    }

    public void setLifetimeInDays(int lifetimeInDays)
    {
        this.lifetimeInDays = lifetimeInDays;
    }

    public String getCaCertificate()
    {
        return caCertificate;
    }

    public void setCaCertificate(String caCertificate)
    {
        this.caCertificate = caCertificate;
    }

    public Date getValidFrom()
    {
        return validFrom;
    }

    public void setValidFrom(Date validFrom)
    {
        this.validFrom = validFrom;
    }

    public Date getValidTo()
    {
        return validTo;
    }

    public void setValidTo(Date validTo)
    {
        this.validTo = validTo;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getIssuerId()
    {
        return issuerId;
    }

    public void setIssuerId(String issuerId)
    {
        this.issuerId = issuerId;
    }

    public String[] getCrlDistributionPoints()
    {
        return crlDistributionPoints;
    }

    public void setCrlDistributionPoints(String[] crlDistributionPoints)
    {
        this.crlDistributionPoints = crlDistributionPoints;
    }

    public String[] getAuthInfoAccessOcspUrls()
    {
        return authInfoAccessOcspUrls;
    }

    public void setAuthInfoAccessOcspUrls(String[] authInfoAccessOcspUrls)
    {
        this.authInfoAccessOcspUrls = authInfoAccessOcspUrls;
    }

    public String[] getAuthInfoAccessIssuerUrls()
    {
        return authInfoAccessIssuerUrls;
    }

    public void setAuthInfoAccessIssuerUrls(String[] authInfoAccessIssuerUrls)
    {
        this.authInfoAccessIssuerUrls = authInfoAccessIssuerUrls;
    }

    /**
     * Returns a primitive, so an instance built without a value reads false.
     */
    public boolean getGenerateCrl()
    {
        return generateCrl;
    }

    public void setGenerateCrl(boolean generateCrl)
    {
        this.generateCrl = generateCrl;
    }

    public int getCrlLifetimeMinutes()
    {
        return crlLifetimeMinutes;
    }

    public void setCrlLifetimeMinutes(int crlLifetimeMinutes)
    {
        this.crlLifetimeMinutes = crlLifetimeMinutes;
    }

    public int getCrlGenerationMinutes()
    {
        return crlGenerationMinutes;
    }

    public void setCrlGenerationMinutes(int crlGenerationMinutes)
    {
        this.crlGenerationMinutes = crlGenerationMinutes;
    }

    public String getCrlFilename()
    {
        return crlFilename;
    }

    public void setCrlFilename(String crlFilename)
    {
        this.crlFilename = crlFilename;
    }

    /**
     * Reads false for a CSR-awaiting source, because the flag is only copied in the certificate
     * branch.
     */
    public boolean isRootCa()
    {
        return rootCa;
    }

    public void setRootCa(boolean rootCa)
    {
        this.rootCa = rootCa;
    }

    public String getIssuerDn()
    {
        return issuerDn;
    }

    public void setIssuerDn(String issuerDn)
    {
        this.issuerDn = issuerDn;
    }

    public String getValidFromStr()
    {
        return validFromStr;
    }

    public void setValidFromStr(String validFromStr)
    {
        this.validFromStr = validFromStr;
    }

    public String getValidToStr()
    {
        return validToStr;
    }

    public void setValidToStr(String validToStr)
    {
        this.validToStr = validToStr;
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

    /**
     * Returns -1 when nothing set a path length, which happens on the CSR branch and for no-arg
     * instances.
     */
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

    /**
     * Null unless set explicitly, since no constructor assigns it.
     */
    public Boolean getCreateOcspServer() {
        return createOcspServer;
    }

    public void setCreateOcspServer(Boolean createOcspServer) {
        this.createOcspServer = createOcspServer;
    }

    public Boolean getSequentialSerialNumbers() {
        return sequentialSerialNumbers;
    }

    public void setSequentialSerialNumbers(Boolean sequentialSerialNumbers) {
        this.sequentialSerialNumbers = sequentialSerialNumbers;
    }

    /**
     * Reads true on a no-arg instance. After the copy constructor it returns the source's value.
     */
    public Boolean getOnline() {
        return online;
    }

    public void setOnline(Boolean online) {
        this.online = online;
    }

    public Boolean getRevoked() {
        return revoked;
    }

    public void setRevoked(Boolean revoked) {
        this.revoked = revoked;
    }
}
