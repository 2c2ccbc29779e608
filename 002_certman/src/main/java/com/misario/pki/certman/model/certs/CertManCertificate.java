/*
 * Models one X.509 certificate in the certificates collection. It keeps the PEM text along with
 * values parsed from it, so they can be read and queried without parsing again. Both parsing
 * constructors decode the PEM and pass the result to setFieldsFromCert, which fills in subject,
 * issuer, validity, usages, extensions and key details through CertUtils. They then mark the
 * record as not renewed, not revoked and tracking expiry, and start its history with a CREATED
 * event. Later changes go through the setters and addHistoryEvent, while getDaysToExpiry and
 * getStatus work out their values from validTo and the flags at the moment they are called.
 */
package com.misario.pki.certman.model.certs;

import com.misario.pki.certman.model.ca.CertAuthority;
import com.misario.pki.certman.model.ca.local.LocalCaConfig;
import com.misario.pki.certman.model.users.CertManTeam;
import com.misario.pki.certman.model.users.CertManUser;
import com.misario.pki.certman.utils.CertUtils;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.minidev.json.annotate.JsonIgnore;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "certificates")
@SuppressWarnings("unused")
public class CertManCertificate {
    @Id
    private String id;
    /**
     * Id of the issuing CertAuthority. getIssuerId/setIssuerId and getCaId/setCaId all read and
     * write this one field.
     */
    private String caId;
    private String localCaId;
    /**
     * Id of the CertificateRequest this certificate answers. It is set only when a request is
     * passed to the full constructor.
     */
    private String csrId;

    private String pemCert;
    private String commonName;
    private String subjectDn;
    private String issuerDn;
    private String issuerCertId;
    private String serialNumber;
    private String signatureAlgorithm;
    private String hashAlgorithm;
    private List<String> keyUsages;
    private List<String> enhancedKeyUsages;
    private List<String> subjectAlternativeNames;

    /**
     * Indexed copies of notBefore and notAfter. validTo drives both getDaysToExpiry and getStatus.
     */
    @Indexed
    private Date validFrom;
    @Indexed
    private Date validTo;
    /**
     * Text forms of the two dates, in the yyyy-MM-dd HH:mm:ss pattern and the JVM default time
     * zone.
     */
    private String validFromStr;
    private String validToStr;

    private String ownerUserId;
    private String ownerUsername;
    @Indexed
    private String teamId;

    /**
     * These Boolean objects are set to false by the parsing constructors. On a record built with
     * the no-argument constructor, they stay null until they are set.
     */
    private Boolean renewed;
    private String renewedByCertId;
    private String renewsCertId;

    private Boolean revoked;

    private List<CertHistory> history;

    private String extraDetails;
    private String[] extraEmails;

    private Boolean trackExpiry;

    private Boolean isCa;
    private Boolean isRootCa;

    private Boolean hasKeyData;

    /**
     * May be null; getImported reports null as false.
     */
    private Boolean imported;
    private Date importTime;

    private List<String> aias;
    private List<String> cdps;
    private String thumbprint;
    private List<String> policies;

    /**
     * At most one of keySize and eccCurve is filled in, depending on the key algorithm that
     * setFieldsFromCert detects.
     */
    private String keySize;
    private String eccCurve;
    private String msTemplateName;

    private boolean dnFromCsrWasReversed;

    /**
     * Leaves every field null, and the primitive dnFromCsrWasReversed false. Nothing is parsed,
     * and history stays null.
     */
    public CertManCertificate(){
    }

    @JsonIgnore
    public CertManCertificate(String pemCert){
        // The PEM is decoded exactly as passed. Only the stored copy goes through
        // AddHeaderAndFooter. Owner, team and CA ids stay null in this constructor.
        X509Certificate cert = CertUtils.GetCertFromPem(pemCert);
        this.pemCert = CertUtils.AddHeaderAndFooter(pemCert);
        setFieldsFromCert(cert);
        setRenewed(false);
        this.revoked = false;
        this.trackExpiry = true;

        history = new ArrayList<>();
        history.add(new CertHistory(CertEvents.CREATED, "Certificate created from PEM data"));
    }

    /**
     * Overwrites only the fields derived from the certificate. Ownership, flags and history are
     * left alone, which is why each constructor sets those itself.
     */
    private void setFieldsFromCert(X509Certificate cert) {

        this.isCa = CertUtils.IsCertificateCA(cert);
        this.validFrom = cert.getNotBefore();
        this.validTo = cert.getNotAfter();

        // Built on each call rather than shared, because SimpleDateFormat holds mutable state
        // while it formats.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        this.validFromStr = format.format(this.validFrom);
        this.validToStr = format.format(this.validTo);

        this.subjectDn = CertUtils.GetSubjectDn(cert);
        this.commonName = CertUtils.GetCommonName(cert);
        this.issuerDn = CertUtils.GetIssuerDn(cert);
        this.serialNumber = CertUtils.GetSerialNumberAsHex(cert);
        this.signatureAlgorithm = CertUtils.GetCertificateEncryptionAlgorithm(cert);
        this.hashAlgorithm = CertUtils.GetCertificateDigestAlgorithm(cert);
        this.keyUsages = CertUtils.GetKeyUsageAsList(cert);
        this.enhancedKeyUsages = CertUtils.GetEnhancedKeyUsageAsList(cert);
        this.subjectAlternativeNames = CertUtils.GetSubjectAltNamesAsList(cert);
        this.thumbprint = CertUtils.GetThumbprint(cert);
        // Arrays.asList wraps the returned array in a fixed-size list, so calling add or remove on
        // policies later throws UnsupportedOperationException.
        this.policies = Arrays.asList(CertUtils.GetPolicies(cert));
        this.aias = CertUtils.GetAias(cert);
        this.cdps = CertUtils.GetCdps(cert);
        this.isRootCa = CertUtils.IsCertificateRoot(cert);

        // The key details depend on the algorithm name: "RSA" fills keySize, "EC" fills eccCurve,
        // and any other name leaves both null.
        String certAlg = CertUtils.GetCertAlg(cert);
        if ("RSA".equals(certAlg)) {
            this.keySize = CertUtils.GetCertRsaKeySize(cert);
        }
        if ("EC".equals(certAlg)) {
            this.eccCurve = CertUtils.GetCertEcCurveName(cert);
        }
    }

    // Creates the record for a Local CA's own certificate
    @JsonIgnore
    public CertManCertificate(LocalCaConfig ca, CertManUser user){
        // Delegates with no CA, request, team or extra emails, so caId, csrId and teamId stay
        // null. The history message is built from the user's name and the CA's name.
        this(null, ca.getCaCetificatePem(), null, user, null, "CA certificate added by Certdog", null, "CA Certificate imported by Certdog when user '" + user.getUsername() + "' created Local CA '" + ca.getName() + "'");
    }

    @JsonIgnore
    public CertManCertificate(CertAuthority ca, String pemCert, CertificateRequest request, CertManUser user, CertManTeam team, String extraDetails, String[] extraEmails, String historyMessage){

        if (ca != null){
            this.caId = ca.getId();
        }
        if (request != null){
            this.csrId = request.getId();
        }
        this.pemCert = pemCert;
        this.ownerUserId = user.getId();
        this.ownerUsername = user.getUsername();
        this.teamId = team != null ? team.getId() : null;

        X509Certificate cert = CertUtils.GetCertFromPem(this.pemCert);
        setFieldsFromCert(cert);

        this.extraDetails = extraDetails;
        this.extraEmails = extraEmails;

        setRenewed(false);
        this.revoked = false;
        this.trackExpiry = true;

        // A fresh list replaces any earlier history, so CREATED is always the first entry.
        history = new ArrayList<>();
        history.add(new CertHistory(CertEvents.CREATED, historyMessage));
    }

    /* Methods */

    @JsonIgnore
    public float getDaysToExpiry(){
        Date now = new Date();
        long difference = this.validTo.getTime() - now.getTime();
        return difference / (24 * 60 * 60 * 1000f);
    }

    @JsonIgnore
    public void addHistoryEvent(String event, String details){
        // Creates the list on demand, because history is null on an object built with the
        // no-argument constructor.
        if (history == null) {history = new ArrayList<>();}
        history.add(new CertHistory(event, details));
    }

    /* Getters */
    public String getId() {return this.id;}
    public String getIssuerId() {return this.caId;}
    public String getCaId() {return this.caId;}
    public String getCsrId() {return this.csrId;}
    public String getPemCert() {return this.pemCert;}
    public String getSubjectDn() {return this.subjectDn;}
    public String getIssuerDn() {return this.issuerDn;}
    public String getSerialNumber() {return this.serialNumber;}
    public String getSignatureAlgorithm() {return this.signatureAlgorithm;}
    public String getHashAlgorithm() {return this.hashAlgorithm;}
    public List<String> getKeyUsages() {return this.keyUsages;}
    public List<String> getEnhancedKeyUsages() {return this.enhancedKeyUsages;}
    public List<String> getSubjectAlternativeNames() {return this.subjectAlternativeNames;}
    public Date getValidFrom() {return this.validFrom;}
    public Date getValidTo() {return this.validTo;}
    public String getOwnerUserId() {return this.ownerUserId;}
    public String getOwnerUsername() {return this.ownerUsername;}
    public String getValidFromStr() {return validFromStr;}
    public String getValidToStr() {return validToStr;}
    public List<CertHistory> getHistory() {return this.history;}
    public String getExtraDetails() {return this.extraDetails;}
    public String[] getExtraEmails() {return this.extraEmails;}
    public String getCommonName() {return this.commonName;}
    public String getTeamId() {return this.teamId;}
    public Boolean getTrackExpiry() {return this.trackExpiry;}
    public Boolean getIsCa() {return this.isCa;}
    public Boolean getRevoked() {return this.revoked;}
    public Boolean getRenewed() {return this.renewed;}
    public String getLocalCaId() {return this.localCaId;}
    public String getIssuerCertId() {return this.issuerCertId;}
    public Boolean getHasKeyData() {return this.hasKeyData;}
    public String getRenewedByCertId() {return this.renewedByCertId;}
    public String getRenewsCertId() {return this.renewsCertId;}
    /**
     * A null imported flag is reported as false, so callers never receive null here.
     */
    public Boolean getImported() {
        return imported == null ? false : imported;
    }
    public Date getImportTime() {return this.importTime;}
    public List<String> getAias() {return this.aias;}
    public List<String> getCdps() {return this.cdps;}
    public String getThumbprint() {return this.thumbprint;}
    public List<String> getPolicies() {return this.policies;}
    public String getKeySize() {return this.keySize;}
    public String getEccCurve() {return this.eccCurve;}
    public String getMsTemplateName() {return this.msTemplateName;}
    /**
     * A primitive, so it reads false when it was never set.
     */
    public boolean getDnFromCsrWasReversed() {return this.dnFromCsrWasReversed;}

    /* Setters */
    public void setId(String id) {this.id = id;}
    public void setIssuerId(String caId) {this.caId = caId;}
    public void setCaId(String caId) {this.caId = caId;}
    public void setCsrId(String csrId) {this.csrId = csrId;}
    public void setPemCert(String pemCert) {this.pemCert = pemCert;}
    public void setSubjectDn(String subjectDn) {this.subjectDn = subjectDn;}
    public void setIssuerDn(String issuerDn) {this.issuerDn = issuerDn;}
    public void setSerialNumber(String serialNumber) {this.serialNumber = serialNumber;}
    public void setSignatureAlgorithm(String signatureAlgorithm) {this.signatureAlgorithm = signatureAlgorithm;}
    public void setHashAlgorithm(String hashAlgorithm) {this.hashAlgorithm = hashAlgorithm;}
    public void setKeyUsages(List<String> keyUsages) {this.keyUsages = keyUsages;}
    public void setEnhancedKeyUsages(List<String> enhancedKeyUsages) {this.enhancedKeyUsages = enhancedKeyUsages;}
    public void setSubjectAlternativeNames(List<String> subjectAlternativeNames) {this.subjectAlternativeNames = subjectAlternativeNames;}
    public void setValidFrom(Date validFrom) {this.validFrom = validFrom;}
    public void setValidTo(Date validTo) {this.validTo = validTo;}
    public void setOwnerUserId(String ownerUserId) {this.ownerUserId = ownerUserId;}
    public void setOwnerUsername(String ownerUsername) {this.ownerUsername = ownerUsername;}
    public void setValidFromStr(String validFromStr) {this.validFromStr = validFromStr;}
    public void setValidToStr(String validToStr) {this.validToStr = validToStr;}
    public void setHistory(List<CertHistory> history) {this.history = history;}
    public void setExtraDetails(String extraDetails) {this.extraDetails = extraDetails;}
    public void setExtraEmails(String[] extraEmails) {this.extraEmails = extraEmails;}
    public void setCommonName(String commonName) {this.commonName = commonName;}
    public void setTeamId(String teamId) {this.teamId = teamId;}
    public void setTrackExpiry(Boolean trackExpiry) {this.trackExpiry = trackExpiry;}
    public void setIsCa(Boolean isCa) {this.isCa = isCa;}
    public void setRevoked(Boolean revoked) {this.revoked = revoked;}
    public void setRenewed(Boolean renewed) {this.renewed = renewed;}
    public void setLocalCaId(String localCaId) {this.localCaId = localCaId;}
    public void setIssuerCertId(String issuerCertId) {this.issuerCertId = issuerCertId;}
    public void setHasKeyData(Boolean hasKeyData) {this.hasKeyData = hasKeyData;}
    public void setRenewedByCertId(String renewedByCertId) {this.renewedByCertId = renewedByCertId;}
    public void setRenewsCertId(String renewsCertId) {this.renewsCertId = renewsCertId;}
    public void setImported(Boolean imported) {this.imported = imported;}
    public void setImportTime(Date importTime) {this.importTime = importTime;}
    public void setAias(List<String> aias) {this.aias = aias;}
    public void setCdps(List<String> cdps) {this.cdps = cdps;}
    public void setThumbprint(String thumbprint) {this.thumbprint = thumbprint;}
    public void setPolicies(List<String> policies) {this.policies = policies;}
    public void setKeySize(String keySize) {this.keySize = keySize;}
    public void setEccCurve(String eccCurve) {this.eccCurve = eccCurve;}
    public void setMsTemplateName(String msTemplateName) {this.msTemplateName = msTemplateName;}
    public void setDnFromCsrWasReversed(boolean dnFromCsrWasReversed) {this.dnFromCsrWasReversed = dnFromCsrWasReversed;}
    /**
     * Exposes the isRootCa field under the property name rootCa.
     */
    public Boolean getRootCa() { return isRootCa; }
    public void setRootCa(Boolean rootCa) { isRootCa = rootCa; }

    /**
     * Checks run in a fixed order: revoked, then expired, then renewed, and otherwise Active. So a
     * revoked certificate past validTo still reports Revoked, and a renewed one past validTo
     * reports Expired. Reading revoked and renewed unboxes them, so both need values before this
     * is called.
     */
    public String getStatus() {
        if (this.revoked) return "Revoked";
        if (getValidTo().before(new Date())) return "Expired";
        if (this.renewed) return "Renewed";
        return "Active";
    }
}
