/*
 * Implements a signing channel on top of a key token. It reads per-channel settings from the
 * properties under channel.N., generates key pairs and PKCS#10 requests, and produces CMS (PKCS#7)
 * or raw signatures. It verifies them by checking the cryptography, building a certificate path to
 * a root held in the channel's key store, applying path restrictions and running the configured
 * revocation checker. The constructor must call loadProperties first, because the token,
 * revocation type and flags it sets feed the key store, path builder and revocation checker
 * created after it. Signing funnels through signHashedDataWithAlgorithm and verification through
 * verifyHashedDataWithAlgorithm, which both switch on the internal algorithm id (RSA, ECDSA or one
 * of three ML-DSA levels). The path builder is shared mutable state, so the methods that build
 * paths run under a lock on this.
 */
package com.misario.ezsign.channels;

import com.misario.ezsign.KEzSignException;
import com.misario.ezsign.KPathException;
import com.misario.ezsign.KRevocationException;
import com.misario.ezsign.KSigningException;
import com.misario.ezsign.KTokenException;
import com.misario.ezsign.KVerificationException;
import com.misario.ezsign.log.KSigLog;
import com.misario.ezsign.path.KPathBuilder;
import com.misario.ezsign.path.PathRestrictions;
import com.misario.ezsign.revcheck.KAnyRevChecker;
import com.misario.ezsign.revcheck.KCrlChecker;
import com.misario.ezsign.revcheck.KNoRevChecker;
import com.misario.ezsign.revcheck.KOcspChecker;
import com.misario.ezsign.revcheck.KRevocationChecker;
import com.misario.ezsign.tokens.KSoftwareToken;
import com.misario.ezsign.tokens.objects.EzKeyPair;
import com.misario.ezsign.tokens.objects.EzKeyPairAndCsr;
import com.misario.ezsign.tokens.objects.KKeyPair;
import com.misario.ezsign.tokens.objects.KObject;
import com.misario.ezsign.utils.KAlgorithmUtils;
import com.misario.ezsign.utils.KCertUtils;
import com.misario.ezsign.utils.KConvert;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.RFC4519Style;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.DefaultCMSSignatureEncryptionAlgorithmFinder;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.SimpleAttributeTableGenerator;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.Store;

/**
 * Apart from signatureType, the two bypass flags and the signing key id, which have setters, every
 * setting is fixed once the constructor has read the properties.
 */
public class KPkiChannel extends KChannel {

    /**
     * Holds the revocation checker keyword from channel.N.revocationChecker.type. On an enabled
     * channel loadProperties replaces the empty initial value, defaulting to NONE, before
     * createRevocationChecker compares it.
     */
    String m_revCheckType = "";
    KRevocationChecker m_revChecker;
    /**
     * Stays null on a disabled channel, because the constructor returns before creating it.
     */
    KPathBuilder m_pathBuilder = null;
    /**
     * Key store object id that selects the signing private key and, through getCertObj, the signer
     * certificate. getCertsToInclude throws KPathException when it is null or empty, so PKCS7
     * signing and getPkcs12 fail until it is set.
     */
    String m_signingKeyId;
    /**
     * Internal KAlgorithmUtils id of the digest. It is used for content hashing, CSR hashing, the
     * DigestInfo built for RSA tokens and the algorithm id in key matching.
     */
    int m_signatureHash = KAlgorithmUtils.SHA256;
    /**
     * Chooses which certificates getCertsToInclude returns for a PKCS7 signature; getPkcs12
     * ignores it by passing getAll = true.
     */
    CertsToInclude m_certsToInclude = CertsToInclude.ALLEXCEPTROOT;
    private SignatureType signatureType = SignatureType.PKCS7;
    /**
     * Parameters for new key pairs: algorithm id, RSA modulus size and EC curve name. Only the
     * field matching the algorithm is read by generateKeyPair.
     */
    KKeyParams m_keyParams = new KKeyParams();
    boolean m_includeContent = false;
    /**
     * When true, PKCS7 signing signs the hash of a signed-attribute set that carries the content
     * digest, instead of signing the content digest directly.
     */
    boolean m_includeSignedAttribs = true;
    /**
     * Verification setting: when true, a CMS signer info without signed attributes is rejected in
     * getHashOfSignedAttributes.
     */
    boolean m_signedAttributesRequired = false;
    /**
     * Set only through setBypassRevocationCheck; while true, checkRevocation logs a warning and
     * checks nothing.
     */
    boolean m_bypassRevocationCheck = false;
    /**
     * Set only through setBypassPathBuild; while true, raw and CMS verification use a one-element
     * path holding just the signer certificate.
     */
    boolean m_bypassPathBuild = false;
    /**
     * Filled by loadProperties from the channel's properties and applied to every built path by
     * check().
     */
    PathRestrictions m_pathRestrictions = new PathRestrictions();
    /**
     * When true, checkWeakHash rejects any algorithm name outside its prefix allow-list.
     */
    boolean m_denyWeakSignatureHash = true;
    /**
     * Passed to the key store before it loads objects; the loadProperties log line says that when
     * false no keys or certificates are retained.
     */
    boolean m_storeObjectsToDisk = true;

    /**
     * SIGNERONLY adds no certificates beyond the signer that getCertsToInclude always starts with;
     * ALL replaces the list with the whole built path.
     */
    enum CertsToInclude {
        ALLEXCEPTROOT,
        SIGNERONLY,
        ALL
    };

    public enum SignatureType {
        PKCS7,
        RAW
    };

    /**
     * Configuration keywords. Every comparison against them uses compareToIgnoreCase or
     * equalsIgnoreCase, so "crl" and "CRL" select the same option.
     */
    String ANY_REV_CHECK_STR = "ANY";
    String CRL_REVCHECK_STR = "CRL";
    String OCSP_REV_CHECK_STR = "OCSP";
    String NO_REV_CHECK_STR = "NONE";
    String ALLCERTS_STR = "ALL";
    String ALLEXCEPTROOTCERTS_STR = "ALLEXCEPTROOT";
    String SIGNERONLYCERTS_STR = "SIGNERONLY";
    String NOCERTS_STR = "NONE";
    String SIG_PKCS7_STR = "PKCS7";
    String SIG_RAW_STR = "RAW";

    /**
     * Prefixes for subject alternative name entries. They are matched with case-sensitive
     * startsWith, so an entry such as "dns:host" matches none of them and is dropped without an
     * error.
     */
    String SAN_TYPE_DNS = "DNS:";
    String SAN_TYPE_IP = "IP:";
    String SAN_TYPE_EMAIL = "EMAIL:";
    String SAN_TYPE_URI = "URI:";
    String SAN_TYPE_UPN = "UPN:";

    public SignatureType getSignatureType() {
        return signatureType;
    }

    /**
     * Public so callers can switch between CMS and raw output after construction. A null value
     * makes the switch in signData throw NullPointerException.
     */
    public void setSignatureType(KPkiChannel.SignatureType signatureType) {
        this.signatureType = signatureType;
    }

    /**
     * Order matters: properties and token first, then the key store (which needs the token), then
     * the path builder seeded from the key store, and the revocation checker last because it
     * receives both.
     */
    public KPkiChannel(String keyStoreRoot, String channelName, int channelNum, Properties props, String masterPassword) throws KEzSignException, KTokenException {
        m_name = channelName;
        m_props = props;
        m_keyStoreRoot = keyStoreRoot;

        this.loadProperties(channelNum, masterPassword);

        // A disabled channel returns here with no key store, path builder or revocation checker.
        if (!m_enabled)
            return;

        String channelPath = m_keyStoreRoot + "/" + m_name;
        m_channelKeyStore = new KChannelKeyStore(channelName, channelPath, m_token);
        m_channelKeyStore.setStoreObjectsToDisk(m_storeObjectsToDisk);
        // Objects must be loaded before loadCertsIntoPathBuilder, which reads every certificate
        // from this key store.
        m_channelKeyStore.loadObjects();

        m_pathBuilder = new KPathBuilder(m_props, channelNum);
        loadCertsIntoPathBuilder();
        createRevocationChecker(channelNum);
    }

    /**
     * Reads the channel.N.*, channel.N.signature.* and channel.N.verify.* keys in a fixed order.
     * The token is created before anything else that needs it. checkAsymmetricSupport runs only
     * after the hash and key parameters are known, so a token that cannot handle them stops
     * construction. Unknown hash or algorithm names throw, while unknown includeCerts or type
     * values only log and fall back.
     */
    private void loadProperties(int channelNum, String masterPassword) throws KEzSignException, KTokenException {
        KSigLog.LogDebug("Loading properties for channel " + m_name + "...");

        String enabledStr = getProperty("channel." + channelNum + ".enabled", false, "true");
        // Only the text "true", in any case, enables the channel, and an absent property defaults
        // to "true"; a value such as "yes" or "1" disables it.
        m_enabled = enabledStr.compareToIgnoreCase("true") == 0;
        KSigLog.LogDebug("Enabled = " + m_enabled);
        if (!m_enabled)
            return;

        String propStartStr = "channel." + channelNum + ".";

        String storeObjectsToDiskStr = getProperty(propStartStr + "saveObjectsToDisk", false, "true");
        m_storeObjectsToDisk = storeObjectsToDiskStr.compareToIgnoreCase("true") == 0;
        if (!m_storeObjectsToDisk)
            KSigLog.LogDebug("saveObjectsToDisk = " + m_storeObjectsToDisk + ". No keys or certificates will be retained");

        // tokenType is read with the flag set to true and no default. createToken sets m_token,
        // which the key store, checkers and the final support check all use.
        String tokenType = getProperty(propStartStr + "tokenType", true, "");
        createToken(tokenType, channelNum, masterPassword);
        KSigLog.LogDebug("Created token type = " + tokenType);

        //Signature settings
        propStartStr = "channel." + channelNum + ".signature.";

        // An empty default leaves signing unusable until setAsSigningCertificate supplies an id.
        m_signingKeyId = getProperty(propStartStr + "keyId", false, "");
        KSigLog.LogDebug("Signing key ID = " + m_signingKeyId);
        String hashAlg = getProperty(propStartStr + "hash", false, "SHA256");
        // Unlike includeCerts and type, an unrecognised hash name is not defaulted:
        // setSignatureHash throws KEzSignException and the channel fails to construct.
        setSignatureHash(hashAlg);
        KSigLog.LogDebug("Signature hash = " + hashAlg);
        String includeCertsStr = getProperty(propStartStr + "includeCerts", false, this.ALLEXCEPTROOTCERTS_STR);
        setCertsToInclude(includeCertsStr);
        KSigLog.LogDebug("Include certs = " + includeCertsStr);
        String includeContentStr = getProperty(propStartStr + "includeContent", false, "false");
        m_includeContent = includeContentStr.compareToIgnoreCase("true") == 0;
        KSigLog.LogDebug("Include content = " + m_includeContent);
        String includeSignedAttribsStr = getProperty(propStartStr + "includeSignedAttribs", false, "true");
        m_includeSignedAttribs = includeSignedAttribsStr.compareToIgnoreCase("true") == 0;
        KSigLog.LogDebug("Include signed attributes = " + m_includeSignedAttribs);
        String signatureTypeStr = getProperty(propStartStr + "type", false, this.SIG_PKCS7_STR);
        setSignatureType(signatureTypeStr);
        KSigLog.LogDebug("Signature type = " + signatureTypeStr);

        //Signature Generation Key Settings
        String keySizeStr = getProperty(propStartStr + "keySize", false, "2048");
        // A non-numeric keySize throws NumberFormatException, which is unchecked and leaves the
        // constructor uncaught.
        this.m_keyParams.rsaKeySize = Integer.parseInt(keySizeStr);
        KSigLog.LogDebug("Signature key size = " + this.m_keyParams.rsaKeySize);

        // Used only when the algorithm resolves to ECDSA.
        this.m_keyParams.eccCurve = getProperty(propStartStr + "ecc.curve", false, "secp256r1");


        String signatureAlgorithmStr = getProperty(propStartStr + "algorithm", false, KAlgorithmUtils.RSA_STR);
        // An empty algorithm name falls back to RSA with an error log, while a name
        // KAlgorithmUtils does not know throws.
        this.m_keyParams.algorithm = getSignatureAlgorithmId(signatureAlgorithmStr);
        KSigLog.LogDebug("Signature algorithm = " + signatureAlgorithmStr);

        //Revocation checker
        this.m_revCheckType = getProperty("channel." + channelNum + ".revocationChecker.type", false, this.NO_REV_CHECK_STR);

        //verification settings
        propStartStr = "channel." + channelNum + ".verify.";

        // Defaults to "true", so signatures without signed attributes are rejected unless this is
        // set to something other than "true".
        String signedAttribsRequiredStr = getProperty(propStartStr + "signedAttribsRequired", false, "true");
        m_signedAttributesRequired = signedAttribsRequiredStr.compareToIgnoreCase("true") == 0;
        KSigLog.LogDebug("Signed attributes required = " + m_signedAttributesRequired);

        // Defaults to "true", so checkWeakHash is active unless disabled explicitly.
        String denyWeakHashStr = getProperty(propStartStr + "denyWeakSignatureHash", false, "true");
        m_denyWeakSignatureHash = denyWeakHashStr.compareToIgnoreCase("true") == 0;
        KSigLog.LogDebug("Deny weak signature hash = " + m_denyWeakSignatureHash);

        //Check that the token configuration is valid
        m_token.checkAsymmetricSupport(m_signatureHash, this.m_keyParams);

        //Initialise and load the subject/issuer path restrictions
        m_pathRestrictions.loadProperties(channelNum, m_props);
    }

    /**
     * Logs only when turning the bypass on; turning it off just clears the flag.
     */
    public void setBypassRevocationCheck(boolean bypassRevCheck)
    {
        if (bypassRevCheck)
            KSigLog.LogDebug("By-passing revocation checking.  The certificates being validated may be REVOKED!");

        m_bypassRevocationCheck = bypassRevCheck;
    }

    /**
     * Only raw and CMS signature verification consult this flag; verifyPath always builds the
     * path.
     */
    public void setBypassPathBuild(boolean bypassPathBuild)
    {
        if (bypassPathBuild)
            KSigLog.LogDebug("By-passing path building.  The certificates being validated may not be trusted!");

        m_bypassPathBuild = bypassPathBuild;
    }

    /**
     * Every certificate in the channel key store, CA or end entity, is handed to the path builder
     * as trusted. An exception is logged rather than thrown, so construction continues with
     * whatever was added before the failure.
     */
    private void loadCertsIntoPathBuilder() {
        try {
            ArrayList<X509Certificate> allCerts = m_channelKeyStore.getAllCertificates();
            for (X509Certificate c : allCerts)
                m_pathBuilder.addTrustedCert(c);
        }
        catch (Exception e) {
            KSigLog.LogError("There was an error whilst loading certificates into the path builder. " + e.getMessage());
        }
    }

    /**
     * An unknown value logs an error and falls back to ALLEXCEPTROOT rather than failing
     * construction.
     */
    private void setCertsToInclude(String certsToInclude) {
        if (certsToInclude.compareToIgnoreCase(this.ALLCERTS_STR) == 0)
            m_certsToInclude = CertsToInclude.ALL;
        else if (certsToInclude.compareToIgnoreCase(this.ALLEXCEPTROOTCERTS_STR) == 0)
            m_certsToInclude = CertsToInclude.ALLEXCEPTROOT;
        else if (certsToInclude.compareToIgnoreCase(this.SIGNERONLYCERTS_STR) == 0)
            m_certsToInclude = CertsToInclude.SIGNERONLY;
        else {
            KSigLog.LogError("Unknown option specified for includeCerts option: " + certsToInclude + " defaulting to ALLEXCEPTROOT");
            m_certsToInclude = CertsToInclude.ALLEXCEPTROOT;
        }
    }

    /**
     * An unknown value logs an error and falls back to PKCS7.
     */
    private void setSignatureType(String signatureType) {
        if (signatureType.compareToIgnoreCase(this.SIG_PKCS7_STR) == 0) {
            this.setSignatureType(SignatureType.PKCS7);
        }
        else if (signatureType.compareToIgnoreCase(this.SIG_RAW_STR) == 0) {
            this.setSignatureType(SignatureType.RAW);
        }
        else {
            KSigLog.LogError("Unknown option specified for signature type option: " + signatureType + " defaulting to PKCS7");
            this.setSignatureType(SignatureType.PKCS7);
        }
    }

    /**
     * Converts a configured algorithm name into the internal id. Null or empty gives RSA, and a
     * name KAlgorithmUtils rejects is rethrown as KEzSignException carrying the same message.
     */
    private int getSignatureAlgorithmId(String signatureAlg) throws KEzSignException {
        if ((signatureAlg == null) || (signatureAlg.length() == 0))
        {
            KSigLog.LogError("No signature algorithm specified. Defaulting to RSA");
            return KAlgorithmUtils.RSA;
        }

        try {
            return KAlgorithmUtils.GetInternalIdFromString(signatureAlg);
        }
        catch (NoSuchAlgorithmException algEx) {
            throw new KEzSignException(algEx.getMessage());
        }
    }

    /**
     * Stores the internal digest id. NoSuchAlgorithmException from an unknown name becomes
     * KEzSignException, which aborts loadProperties.
     */
    private void setSignatureHash(String hashAlg) throws KEzSignException {
        try {
            m_signatureHash = KAlgorithmUtils.GetInternalIdFromString(hashAlg);
        }
        catch (NoSuchAlgorithmException algEx) {
            throw new KEzSignException(algEx.getMessage());
        }
    }

    /**
     * Chooses the checker class by keyword; any unknown keyword throws, so a typo stops channel
     * construction. The ANY and OCSP checkers also receive the token and key store, CRL gets only
     * the path builder, and NONE gets only the properties.
     */
    private void createRevocationChecker(int channelNum) throws KEzSignException {
        if (m_revCheckType.equalsIgnoreCase(this.ANY_REV_CHECK_STR))
            m_revChecker = new KAnyRevChecker(m_props, channelNum, m_token, m_channelKeyStore, m_pathBuilder);
        else if (m_revCheckType.equalsIgnoreCase(this.CRL_REVCHECK_STR))
            m_revChecker = new KCrlChecker(m_props, channelNum, m_pathBuilder);
        else if (m_revCheckType.equalsIgnoreCase(this.OCSP_REV_CHECK_STR))
            m_revChecker = new KOcspChecker(m_props, channelNum, m_token, m_channelKeyStore, m_pathBuilder);
        else if (m_revCheckType.equalsIgnoreCase(this.NO_REV_CHECK_STR))
            m_revChecker = new KNoRevChecker(m_props, channelNum);
        else
            throw new KEzSignException("Initialising channel " + this.m_name + ".  The revocation checker type specified " + m_revCheckType + " is not recognised.  Must be " +
                                this.CRL_REVCHECK_STR + ", or " +
                                this.OCSP_REV_CHECK_STR + ", or " +
                                this.NO_REV_CHECK_STR + ", or " +
                                this.ANY_REV_CHECK_STR + " only.");

        KSigLog.LogDebug("Created revocation type = " + m_revCheckType);
    }

    /**
     * Builds a signature AlgorithmIdentifier from the channel hash and key algorithm. Hyphens are
     * stripped from the hash name except for SHA3 names, so a name of SHA-256 becomes SHA256 and
     * forms SHA256withRSA, while SHA3-256 stays SHA3-256withRSA. The parameters are always
     * replaced with DER NULL.
     */
    private AlgorithmIdentifier getAlgorithmIdentifier() throws NoSuchAlgorithmException {

        String hashAlg = KAlgorithmUtils.GetStringFromInternalId(m_signatureHash);
        if (!hashAlg.startsWith("SHA3-"))
            hashAlg = hashAlg.replaceAll("-", "");

        String encAlg = KAlgorithmUtils.GetStringFromInternalId(m_keyParams.algorithm);

        AlgorithmIdentifier sigAlgId = KAlgorithmUtils.GetAlgorithmIdFromString(hashAlg + "with" + encAlg);
        return new AlgorithmIdentifier(sigAlgId.getAlgorithm(), DERNull.INSTANCE);
    }


    /**
     * Turns a signature algorithm name into a digest name by splitting after the third character
     * of the part before "with": SHA256withRSA gives SHA256, then SHA-256. A name without "with",
     * or whose digest part is shorter than three characters, throws
     * StringIndexOutOfBoundsException.
     */
    private String getHashAlgFromSignatureAlg(String signatureAlg) {
        String digestName = signatureAlg.substring(0, signatureAlg.indexOf("with"));
        String firstPart = digestName.substring(0, 3);
        String secondPart = digestName.substring(3);
        return firstPart + "-" + secondPart;
    }

    /**
     * Produces a signed PKCS#10 request. The DER-encoded CertificationRequestInfo (subject, public
     * key and the SAN attribute set) is what gets signed. The signature algorithm id written into
     * the request comes from the channel hash and key algorithm, so it must agree with the hashing
     * done below.
     */
    private PKCS10CertificationRequest buildRequest(X500Name subject, SubjectPublicKeyInfo publicKeyInfo, KObject privKey, List<String> subjectAltNames) throws Exception {
        DERSet sans = getSubjectAltNames(subjectAltNames);
        CertificationRequestInfo info = new CertificationRequestInfo(subject, publicKeyInfo, sans);

        //Hash the request for signing (RSA and ECC only)
        byte[] encodedReq = info.getEncoded("DER");
        byte[] hashedRequest = encodedReq; //default for ML-DSA
        // RSA and ECDSA keys sign a digest computed with the channel hash, because the token's raw
        // signing expects pre-hashed input. ML-DSA keys receive the full encoded request, since
        // ML-DSA processes the whole message itself.
        if (privKey.algorithm() == KAlgorithmUtils.RSA || privKey.algorithm() == KAlgorithmUtils.ECDSA) {
            hashedRequest = getDigest(KAlgorithmUtils.GetStringFromInternalId(m_signatureHash), encodedReq);
        }

        //Sign the hashed request using the private key
        byte[] signature = signHashedDataWithAlgorithm(hashedRequest, privKey);

        //Return the whole CertificationRequest
        return new PKCS10CertificationRequest(new CertificationRequest(
                info, KAlgorithmUtils.GetAlgorithmIdFromInternalHashAndSignatureIds(m_signatureHash, m_keyParams.algorithm), new DERBitString(signature)
        ));
    }

    /**
     * Strips the prefix and requires at least one character after it: "DNS:a" gives "a", while
     * "DNS:" alone (4 characters, fewer than 5) throws.
     */
    private String getSanValue(String type, String fullSan) throws Exception {
        if (fullSan.length() < type.length() + 1)
            throw new Exception(fullSan + " is not a valid subject alternative name");

        return fullSan.substring(type.length());
    }

    /**
     * Turns prefixed strings into a CSR attribute set. Null or empty input gives an empty set, so
     * the request carries no attributes. Otherwise every recognised entry becomes a GeneralName
     * inside a non-critical subjectAltName extension, and that extension is wrapped in an
     * extensionRequest attribute. Any failure, for example an IP value BouncyCastle cannot parse,
     * is rethrown as a plain Exception with a prefixed message.
     */
    private DERSet getSubjectAltNames(List<String> subjectAltNames) throws Exception {
        try {
            //No subject alternative names: return an empty attribute set
            if ((subjectAltNames == null) || (subjectAltNames.isEmpty()))
                return new DERSet();

            //Build up the GeneralNames object
            ArrayList<GeneralName> generalNames = new ArrayList<>();
            // The prefix tests are separate ifs, not else-ifs, but no prefix is a leading part of
            // another, so each entry adds at most one name and unrecognised entries add none.
            for (String san : subjectAltNames) {
                if (san.startsWith(this.SAN_TYPE_DNS))
                    generalNames.add(new GeneralName(GeneralName.dNSName, getSanValue(this.SAN_TYPE_DNS, san)));

                if (san.startsWith(this.SAN_TYPE_EMAIL))
                    generalNames.add(new GeneralName(GeneralName.rfc822Name, getSanValue(this.SAN_TYPE_EMAIL, san)));

                if (san.startsWith(this.SAN_TYPE_IP))
                    generalNames.add(new GeneralName(GeneralName.iPAddress, getSanValue(this.SAN_TYPE_IP, san)));

                if (san.startsWith(this.SAN_TYPE_URI))
                    generalNames.add(new GeneralName(GeneralName.uniformResourceIdentifier, getSanValue(this.SAN_TYPE_URI, san)));

                // UPN values become an otherName: a sequence of the fixed OID written here and an
                // explicitly [0]-tagged UTF8String holding the value.
                if (san.startsWith(this.SAN_TYPE_UPN)) {
                    ASN1EncodableVector otherName = new ASN1EncodableVector();
                    otherName.add(new ASN1ObjectIdentifier("1.3.6.1.4.1.311.20.2.3"));
                    otherName.add(new DERTaggedObject(true, 0, new DERUTF8String(getSanValue(this.SAN_TYPE_UPN, san))));
                    GeneralName gn = new GeneralName(GeneralName.otherName, new DERSequence(otherName));
                    generalNames.add(gn);
                }
            }

            //Build up the extension and add it to the CSR
            ExtensionsGenerator extGen = new ExtensionsGenerator();
            GeneralNames allSans = new GeneralNames(generalNames.toArray(new GeneralName[0]));
            extGen.addExtension(Extension.subjectAlternativeName, false, allSans);

            //Create the attribute object
            Extensions extensions = extGen.generate();
            // The extensionRequest attribute value is a set containing the generated Extensions,
            // which is how a PKCS#10 request carries requested extensions.
            Attribute attribute = new Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, new DERSet(extensions));

            //Add the attribute object to the DERSet and return
            return new DERSet(attribute.toASN1Primitive());
        }
        catch (Exception e) {
            throw new Exception("There was an error adding the subject alternative names to the certificate request. " + e.getMessage());
        }
    }

    /**
     * Verifies a signature over data that has already been prepared by the caller: a content
     * digest, a signed-attributes digest, or fixed test bytes during key matching. hashAlgId is
     * used only in the RSA case, to rebuild the DigestInfo. Failures surface as
     * KVerificationException, and an unknown id throws from the default branch.
     */
    private void verifyHashedDataWithAlgorithm(byte[] signature, byte[] hashedData, PublicKey publicKey, int signatureAlgorithm, AlgorithmIdentifier hashAlgId) throws KVerificationException {
        try {
            Signature verifier = null;
            switch (signatureAlgorithm) {
                case KAlgorithmUtils.RSA:
                    // For RSA the signature is decrypted with the public key and compared to a
                    // freshly encoded DigestInfo, byte for byte, rather than handed to a JCA
                    // Signature.
                    hashedData = KPkiChannel.getEncodedDigestInfo(hashedData, hashAlgId);
                    byte[] digestInfoFromSignature = decryptRsaSignature(signature, publicKey);
                    KSigLog.LogDebug("Verifying Signature. Decrypted the signature with the signer certificate OK");
                    digestsMatch(digestInfoFromSignature, hashedData);
                    KSigLog.LogDebug("Verifying Signature. The provided data verified against the signature OK");
                    break;
                case KAlgorithmUtils.ECDSA:
                    // NONEWithECDSA treats the bytes as an already-computed hash and does not hash
                    // them again, which matches how the token signs ECDSA.
                    verifier = Signature.getInstance("NONEWithECDSA");
                    verifySignature(verifier, signature, hashedData, publicKey);
                    break;
                case KAlgorithmUtils.MLDSA_44: //ML-DSA variants
                case KAlgorithmUtils.MLDSA_65:
                case KAlgorithmUtils.MLDSA_87:
                    // ML-DSA verification needs the BouncyCastle provider registered under "BC";
                    // if it is absent, NoSuchProviderException is mapped to the message below.
                    verifier = Signature.getInstance("ML-DSA", "BC");
                    verifySignature(verifier, signature, hashedData, publicKey);
                    break;
                default:
                    throw new KVerificationException("Algorithm ID " + signatureAlgorithm + " not recognised");
            }
        }

        catch (NoSuchAlgorithmException noAlgEx) {
            throw new KVerificationException("Algorithm ID " + signatureAlgorithm + " not recognised");
        }
        catch (NoSuchProviderException noProvEx) {
            throw new KVerificationException("The required provider was not present on the system ('BC').");
        }
    }

    /**
     * Signs pre-hashed bytes on the token with the given key object, choosing the preparation from
     * the key's algorithm. For ML-DSA the bytes are signed as they are, so callers decide whether
     * they pass a digest or a full message.
     */
    private byte[] signHashedDataWithAlgorithm(byte[] hashedData, KObject privKey) throws KSigningException {
        try {
            int signatureAlg = privKey.algorithm();
            byte[] signature = null;
            switch (signatureAlg) {
                case KAlgorithmUtils.RSA:
                    byte[] dataToSign = null;
                    // Some tokens need the caller to wrap the hash in a DER DigestInfo (built with
                    // a NULL parameter for RSA) before raw RSA signing; others take the bare hash.
                    if (m_token.needsDigestInfo())
                        dataToSign = KPkiChannel.getDigestInfo(hashedData, m_signatureHash, signatureAlg);
                    else
                        dataToSign = hashedData;

                    signature = m_token.signHashedDataRaw(dataToSign, privKey);
                    break;
                case KAlgorithmUtils.ECDSA:
                case KAlgorithmUtils.MLDSA_44: //ML-DSA variants
                case KAlgorithmUtils.MLDSA_65:
                case KAlgorithmUtils.MLDSA_87:
                    signature = m_token.signHashedDataRaw(hashedData, privKey);
                    break;
                default:
                    throw new KSigningException("Algorithm ID " + signatureAlg + " not recognised");
            }
            return signature;
        }
        catch (Exception e) {
            throw new KSigningException("Signing error. " + e.getMessage());
        }
    }

    /**
     * Uses the channel's configured key parameters and no subject alternative names.
     */
    public String generateCSR(String requestedDn) throws KEzSignException {
        return this.generateCSR(m_keyParams, requestedDn);
    }

    public String generateCSR(String requestedDn, List<String> subjectAltNames) throws KEzSignException {
        return this.generateCSR(m_keyParams, requestedDn, subjectAltNames);
    }

    /**
     * Copies the algorithm and curve and overrides only the RSA size; for an ECDSA or ML-DSA
     * channel keySize has no effect because generateKeyPair reads rsaKeySize only for RSA.
     */
    public String generateCSR(int keySize, String requestedDn) throws KEzSignException {
        KKeyParams keyParams = new KKeyParams();
        keyParams.algorithm = m_keyParams.algorithm;
        keyParams.eccCurve = m_keyParams.eccCurve;
        keyParams.rsaKeySize = keySize;
        return this.generateCSR(keyParams, requestedDn);
    }

    /**
     * Generates and stores a key pair with the channel parameters, then resolves the public key
     * object through the token into a JCA PublicKey for the returned wrapper.
     */
    public EzKeyPair generateKeyPair() throws KEzSignException {
        try {
            KKeyPair kp = generateKeyPair(m_keyParams);
            PublicKey publicKey = this.m_token.getPublicKey(kp.getPublic());
            return new EzKeyPair(kp, publicKey);
        }
        catch(Exception e) {
            throw new KEzSignException("There was an error generating the key pair. " + e.getMessage());
        }
    }

    /**
     * Same flow as generateCSR, but it keeps the generated pair and returns it with the PEM
     * request. The public key is fetched from the token again here even though generateKeyPair
     * already fetched it.
     */
    public EzKeyPairAndCsr generateCSRAndKeyPair(String requestedDn, List<String> subjectAltNames) throws KEzSignException {
        EzKeyPairAndCsr csrKeyPair = new EzKeyPairAndCsr();
        try {
            EzKeyPair kp = generateKeyPair();
            PublicKey publicKey = this.m_token.getPublicKey(kp.getKeyPair().getPublic());
            SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(publicKey.getEncoded());

            //Build the CSR and sign with the current token
            PKCS10CertificationRequest req = buildRequest(new X500Name(RFC4519Style.INSTANCE, requestedDn), info, kp.getKeyPair().getPrivate(), subjectAltNames);

            byte[] reqData = req.getEncoded();

            //Base64 encode the PKCS10 request data and format it
            String reqB64 = KConvert.ToBase64String(reqData);
            // Inserts a newline after every full 64-character run. A 130-character string becomes
            // lines of 64, 64 and 2 characters, and the check below then appends the final
            // newline; a 128-character string already ends with one, so nothing is added.
            String parsedReqB64 = reqB64.replaceAll("(.{64})", "$1\n");

            String reqString = "-----BEGIN CERTIFICATE REQUEST-----\n" + parsedReqB64;
            if (!parsedReqB64.endsWith("\n"))
                reqString += "\n";
            reqString += "-----END CERTIFICATE REQUEST-----";

            csrKeyPair.setEzKeyPair(kp);
            csrKeyPair.setB64CsrData(reqString);
            return csrKeyPair;
        }
        catch(Exception e) {
            throw new KEzSignException("There was an error generating the CSR. " + e.getMessage());
        }
    }

    /**
     * Every overload ends here. It generates and stores a new key pair, builds the request signed
     * by its private key, and returns PEM text between BEGIN/END CERTIFICATE REQUEST lines. The DN
     * string is parsed with RFC 4519 attribute names. Any failure, including key generation, is
     * rethrown as KEzSignException with a prefixed message.
     */
    public String generateCSR(KKeyParams keyParams, String requestedDn, List<String> subjectAltNames) throws KEzSignException {
        try {
            KKeyPair kp = generateKeyPair(keyParams);
            PublicKey publicKey = this.m_token.getPublicKey(kp.getPublic());
            SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(publicKey.getEncoded());

            //Build the CSR and sign with the current token
            PKCS10CertificationRequest req = buildRequest(new X500Name(RFC4519Style.INSTANCE, requestedDn), info, kp.getPrivate(), subjectAltNames);

            byte[] reqData = req.getEncoded();

            //Base64 encode the PKCS10 request data and format it
            String reqB64 = KConvert.ToBase64String(reqData);
            // Same 64-character line wrapping as in generateCSRAndKeyPair.
            String parsedReqB64 = reqB64.replaceAll("(.{64})", "$1\n");

            String reqString = "-----BEGIN CERTIFICATE REQUEST-----\n" + parsedReqB64;
            if (!parsedReqB64.endsWith("\n"))
                reqString += "\n";
            reqString += "-----END CERTIFICATE REQUEST-----";
            return reqString;
        }
        catch(Exception e) {
            throw new KEzSignException("There was an error generating the PKCS#10 request. " + e.getMessage());
        }
    }

    public String generateCSR(KKeyParams keyParams, String requestedDn) throws KEzSignException {
        return this.generateCSR(keyParams, requestedDn, null);
    }

    /**
     * Returns the key store's certificate list as a raw ArrayList; failures become
     * KEzSignException.
     */
    public ArrayList getAllCerts() throws KEzSignException {
        try {
            return m_channelKeyStore.getAllCertificates();
        }
        catch (Exception ex) {
            throw new KEzSignException("Could not obtain all certificates from the channel: " + ex.getMessage());
        }
    }

    /**
     * Builds the signer's path through the shared path builder and picks the certificates to
     * embed. Without getAll or ALL, the list starts with the builder's signer, followed for
     * ALLEXCEPTROOT by everything but signer and root. With either ALL or getAll the built path is
     * returned in the builder's order. The lock is needed because getSigner and
     * getAllCertsExceptSignerAndRoot read state left by this buildPath call.
     */
    public X509Certificate[] getCertsToInclude(boolean getAll) throws KPathException {
        synchronized (this) {
            X509Certificate signerCert = null;
            if ((m_signingKeyId == null) || (m_signingKeyId.length() == 0))
                throw new KPathException("Could not obtain signing certificate. No signing key ID has been set");

            try {
                // Any failure looking up the certificate object, including an id with no
                // certificate, becomes a KPathException with a fixed message; the original cause
                // is not kept.
                signerCert = m_channelKeyStore.getCertObj(m_signingKeyId).getCertificate();
            } catch (Exception e) {
                throw new KPathException("Path Build Error: Could not obtain signing certificate from the configured signing key ID");
            }

            ArrayList<X509Certificate> certPath = m_pathBuilder.buildPath(signerCert, true);
            ArrayList<X509Certificate> certsToInclude = new ArrayList<X509Certificate>();
            certsToInclude.add(m_pathBuilder.getSigner());

            //Add any certificates to add to the signature from configuration
            if ((getAll) || (m_certsToInclude == CertsToInclude.ALL)) {
                certsToInclude = certPath;
            }
            else
            {
                if (m_certsToInclude == CertsToInclude.ALLEXCEPTROOT) {
                    ArrayList<X509Certificate> otherCerts = m_pathBuilder.getAllCertsExceptSignerAndRoot();
                    for (X509Certificate c : otherCerts)
                        certsToInclude.add(c);
                }
            }

            X509Certificate[] certArray = new X509Certificate[certsToInclude.size()];
            certsToInclude.toArray(certArray);

            return certArray;
        }
    }

    /**
     * Dispatches on the current signature type. PKCS7 returns an encoded CMS SignedData, RAW
     * returns only the signature bytes.
     */
    public byte[] signData(byte[] dataToSign, boolean dataIsDigest) throws KSigningException {
        switch (this.getSignatureType())
        {
            case PKCS7:
                return this.signDataPkcs7(dataToSign, dataIsDigest);

            case RAW:
                return this.signDataRaw(dataToSign, dataIsDigest);

            default:
                return this.signDataPkcs7(dataToSign, dataIsDigest);
        }
    }

    public byte[] signData(byte[] dataToSign, boolean dataIsDigest, KObject privateKey, int signatureHash) throws KSigningException {
        switch (this.getSignatureType())
        {
            case PKCS7:
                return this.signDataPkcs7(dataToSign, dataIsDigest);

            case RAW:
                return this.signDataRaw(dataToSign, dataIsDigest, privateKey, signatureHash);

            default:
                return this.signDataPkcs7(dataToSign, dataIsDigest);
        }
    }

    /**
     * Builds the three signed attributes, with the signing time taken once here. Because the same
     * table both supplies the bytes hashed for signing and is emitted by
     * SimpleAttributeTableGenerator, the encoded attributes in the output match what was signed.
     */
    private AttributeTable getSignedAttribs(byte[] digestedContent) {
        ASN1EncodableVector signedAttributeTable = new ASN1EncodableVector();
        Attribute attrHash = new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(digestedContent)));
        Attribute attrcontentType = new Attribute(CMSAttributes.contentType, new DERSet(CMSObjectIdentifiers.data));
        Attribute signingTime = new Attribute(CMSAttributes.signingTime, new DERSet(new Time(new Date())));
        signedAttributeTable.add(signingTime);
        signedAttributeTable.add(attrHash);
        signedAttributeTable.add(attrcontentType);
        return new AttributeTable(signedAttributeTable);
    }

    /**
     * Prepares a content signer for the channel's signing key and hash. The private key is looked
     * up by m_signingKeyId on each call, so a change made by setAsSigningCertificate takes effect
     * on the next signature.
     */
    private KContentSigner createSigner() throws KEzSignException {
        KContentSigner signer = new KContentSigner();
        KObject privateKey = m_channelKeyStore.getPrivateKeyObj(m_signingKeyId);
        signer.setSigningKey(privateKey);
        signer.setToken(this.m_token);
        signer.setHashAlgorithm(m_signatureHash);
        return signer;
    }

    /**
     * Like createSigner but with a caller-chosen key and hash; it does not check the signature
     * type.
     */
    public KContentSigner getContentSigner(KObject privateKey, int signatureHash) throws KEzSignException {
        KContentSigner signer = new KContentSigner();
        signer.setSigningKey(privateKey);
        signer.setToken(this.m_token);
        signer.setHashAlgorithm(signatureHash);
        return signer;
    }

    /**
     * Only allowed in RAW mode; in PKCS7 mode it throws before looking up any key.
     */
    public KContentSigner getContentSigner() throws KEzSignException {
        if (this.signatureType != SignatureType.RAW)
            throw new KEzSignException("Unable to create ContentSigner for channel " + this.m_name + " as the channel is not set to generate a RAW signature");

        return createSigner();
    }

    /**
     * Builds a CMS SignedData. The content is hashed unless it already is a digest. Either a
     * digest of the signed attributes or the content digest itself is pre-computed and handed to
     * the token-backed signer. BouncyCastle's generator then assembles the signer info, the chosen
     * certificates and, optionally, the content. The lock covers the path-builder use inside
     * getCertsToInclude.
     */
    private byte[] signDataPkcs7(byte[] dataToSign, boolean dataIsDigest) throws KSigningException {
        //Sign the hash
        synchronized (this) {
            try {
                KSigLog.LogDebug("Generating a PKCS7 signature...");
                CMSSignedDataGenerator signedDataGenerator = new CMSSignedDataGenerator();
                String digestName = KAlgorithmUtils.GetStringFromInternalId(m_signatureHash);
                byte[] digestedContent = hashOriginalData(dataToSign, dataIsDigest, digestName);

                //Get the data to sign.  If we're including signed attributes this will be the digest of them
                //otherwise it will just be the digest of the data commensurate with the hash algorithm
                byte[] bytesToSign = null;
                SignerInfoGeneratorBuilder signerInfoBuilder = null;
                // With signed attributes the signature covers the hash of the DER-encoded
                // attribute set, which contains the messageDigest of the content.
                // setDirectSignature(false) makes the generator emit those same attributes.
                if (m_includeSignedAttribs)
                {
                    AttributeTable signedAttributeTable = getSignedAttribs(digestedContent);
                    ASN1Set attributeSet = new DERSet(signedAttributeTable.toASN1EncodableVector());
                    byte[] signedAttribs = attributeSet.getEncoded();
                    bytesToSign = getDigest(digestName, signedAttribs);

                    signerInfoBuilder = new SignerInfoGeneratorBuilder(new BcDigestCalculatorProvider(), new DefaultCMSSignatureEncryptionAlgorithmFinder())
                            .setDirectSignature(false)
                            .setSignedAttributeGenerator(new SimpleAttributeTableGenerator(signedAttributeTable))
                            .setContentDigest(KAlgorithmUtils.GetAlgorithmIdFromInternalId(this.m_signatureHash));
                }
                else
                {
                    // Without signed attributes the content digest is signed directly, and
                    // setDirectSignature(true) tells the generator to add no attributes.
                    bytesToSign = digestedContent;

                    signerInfoBuilder = new SignerInfoGeneratorBuilder(new BcDigestCalculatorProvider(), new DefaultCMSSignatureEncryptionAlgorithmFinder())
                            .setDirectSignature(true)
                            .setContentDigest(KAlgorithmUtils.GetAlgorithmIdFromInternalId(this.m_signatureHash));
                }

                KContentSigner signer = createSigner();
                signer.setDataToSign(bytesToSign);
                X509Certificate[] certificates = getCertsToInclude(false);

                // The signer identifier is taken from the first certificate, which in the
                // SIGNERONLY and ALLEXCEPTROOT cases is the path builder's signer.
                SignerInfoGenerator signerInfoGenerator = signerInfoBuilder.build(signer, new X509CertificateHolder(certificates[0].getEncoded()));

                signedDataGenerator.addSignerInfoGenerator(signerInfoGenerator);

                //Add all certificates selected.  This is the signer, intermediates and potentially the root
                signedDataGenerator.addCertificates(KCertUtils.CertArrayAsStore(certificates));

                //The content is optional in the signature.  Include it if we've been configured to do so
                CMSSignedData signedData = null;
                // The embedded content is dataToSign as given, so when dataIsDigest is true the
                // encapsulated content is the digest, not the original data. Otherwise the
                // signature is detached.
                if (m_includeContent) {
                    CMSTypedData includedData = new CMSProcessableByteArray(dataToSign);
                    signedData = signedDataGenerator.generate(includedData, true);
                }
                else
                    signedData = signedDataGenerator.generate(new CMSAbsentContent(), false);

                // generate drives the content signer; any error it recorded is turned into an
                // exception here, which the catch below wraps as KSigningException.
                if (!signer.ok())
                    throw new Exception(signer.getErrorMessage());

                KSigLog.LogDebug("Signature generated OK");
                String b64Sig = KConvert.ToBase64String(signedData.getEncoded());
                KSigLog.LogDebug("Signature data: " + b64Sig);
                return signedData.getEncoded();
            } catch (Exception e) {
                throw new KSigningException("There was an error generating the signature. " + e.getMessage());
            }
        }
    }

    /**
     * Produces a bare signature: the content is hashed with the given hash unless it is already a
     * digest, then signed by the key's algorithm. An ML-DSA key therefore signs the digest here
     * rather than the original data.
     */
    private byte[] signDataRaw(byte[] dataToSign, boolean dataIsDigest, KObject privateKey, int signatureHash) throws KSigningException {
        //Sign the hash
        synchronized (this) {
            try {
                KSigLog.LogDebug("Generating a raw signature...");
                String digestAlgorithm = KAlgorithmUtils.GetStringFromInternalId(signatureHash);
                byte[] digestedBytes = hashOriginalData(dataToSign, dataIsDigest, digestAlgorithm);
                byte[] signatureBytes = signHashedDataWithAlgorithm(digestedBytes, privateKey);
                String b64Sig = KConvert.ToBase64String(signatureBytes);
                KSigLog.LogDebug("Signature raw data: " + b64Sig);
                return signatureBytes;
            } catch (Exception e) {
                throw new KSigningException("There was an error generating the raw signature. " + e.getMessage());
            }
        }
    }

    /**
     * Resolves the channel's signing key and uses the channel hash. A KSigningException from the
     * overload is rethrown unchanged, so only key lookup failures get the wrapper message added
     * here.
     */
    private byte[] signDataRaw(byte[] dataToSign, boolean dataIsDigest) throws KSigningException {
        //Sign with the channel's configured signing key
        try {
            KObject privateKey = m_channelKeyStore.getPrivateKeyObj(m_signingKeyId);
            return signDataRaw(dataToSign, dataIsDigest, privateKey, m_signatureHash);
        } catch (KSigningException sigEx) {
            throw sigEx;
        } catch (Exception e) {
            throw new KSigningException("There was an error generating the raw signature. " + e.getMessage());
        }
    }

    /**
     * Exports the signing key and its full certificate path as a base64 PKCS#12, possible only
     * when the token is the software token that can return the PrivateKey itself. The same
     * password protects the key entry and the whole store, and it may not be null or empty.
     */
    public String getPkcs12(String password, String alias)  throws KEzSignException {
        try {
            if (!(m_token instanceof KSoftwareToken))
                throw new Exception("Can only create a PKCS12 from a software key store. Current key store for channel " + this.m_name + " is not software");

            if ((password == null) || (password.length() == 0))
                throw new Exception("Password provided was empty. A password is required to protect the PKCS12");

            KSoftwareToken softToken = (KSoftwareToken) m_token;
            KObject privateKeyObj = m_channelKeyStore.getPrivateKeyObj(m_signingKeyId);
            PrivateKey privateKey = softToken.getPrivateKey(privateKeyObj);

            KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
            pkcs12.load(null,null);

            X509Certificate[] certs = getCertsToInclude(true);
            String certAlias = null;
            // With no alias given, it falls back in order to the first certificate's common name,
            // then its subject DN name, then the DN's toString, then the serial number in decimal,
            // taking the first non-empty value.
            if (alias == null) {
                certAlias = KCertUtils.GetCommonName(certs[0]);
                if ((certAlias == null) || (certAlias.length() == 0))
                    certAlias = certs[0].getSubjectDN().getName();
                if ((certAlias == null) || (certAlias.length() == 0))
                    certAlias = certs[0].getSubjectDN().toString();
                if ((certAlias == null) || (certAlias.length() == 0))
                    certAlias = certs[0].getSerialNumber().toString();
            } else
                certAlias = alias;

            // certs[0] is used as the key's certificate and the array as its chain, so the path
            // builder's order decides the chain order in the file.
            pkcs12.setKeyEntry(certAlias, privateKey, password.toCharArray(), certs);

            ByteArrayOutputStream p12OutStream = new ByteArrayOutputStream();
            pkcs12.store(p12OutStream, password.toCharArray());
            p12OutStream.flush();

            byte[] p12BinaryData = p12OutStream.toByteArray();
            return KConvert.ToBase64String(p12BinaryData);
        }
        catch (Exception e) {
            throw new KEzSignException("There was an error creating the PKCS#12. " + e.getMessage());
        }
    }

    public boolean certHasAssociatedKey(X509Certificate cert)
    {
        return this.m_channelKeyStore.certHasAssociatedKey(cert);
    }

    /**
     * An empty id means the certificate is not yet in the key store; only then is it stored and
     * added to the path builder, so importing the same certificate twice does nothing. Once
     * stored, it also counts as a trusted root in isRootTrusted.
     */
    public void importCertificate(X509Certificate cert) throws KEzSignException {
        if (m_channelKeyStore.getCertificateId(cert).length() == 0) {
            m_channelKeyStore.importCertificate(cert);
            m_pathBuilder.addTrustedCert(cert);
        }
    }

    public String getCertificateId(X509Certificate cert) {
        return m_channelKeyStore.getCertificateId(cert);
    }

    /**
     * Refuses certificates without a private key in this channel, then changes only the in-memory
     * signing key id; the keyId property read at load time is not touched.
     */
    public void setAsSigningCertificate(X509Certificate cert) throws KEzSignException {
        if (!certHasAssociatedKey(cert))
            throw new KEzSignException("Unable to set the certificate with DN: " + cert.getSubjectDN().getName() + " as the signing certificate as it has no associated private key in channel " + this.m_name);

        String certId = getCertificateId(cert);
        m_signingKeyId = certId;
    }

    /**
     * Removes the certificate, and its keys when asked, from the key store. Failures are reported
     * with subject, issuer and the serial number in hex.
     */
    public void deleteCertificate(X509Certificate certToDelete, boolean alsoDeleteKeys) throws KEzSignException {
        try
        {
            m_channelKeyStore.removeCertFromStore(certToDelete, alsoDeleteKeys);
        }
        catch (Exception e)
        {
            throw new KEzSignException("Failed to delete certificate with Subject DN: " + certToDelete.getSubjectDN().getName() +
                                        " Issuer DN: " + certToDelete.getIssuerDN().getName() +
                                        "Serial Number: " + certToDelete.getSerialNumber().toString(16) +
                                        " from channel " + this.m_name +
                                        " (" + e.getMessage() + ")");
        }
    }

    /**
     * Dispatches key generation to the token by algorithm, each pair under a fresh object id from
     * the key store, then saves the public and then the private half to the store. Any failure,
     * including the unimplemented-algorithm case, is rethrown as KEzSignException with only the
     * original message.
     */
    private KKeyPair generateKeyPair(KKeyParams keyParams) throws KEzSignException {
        try {

            KKeyPair keyPair = null;
            switch (keyParams.algorithm) {
                case KAlgorithmUtils.RSA:
                    keyPair = m_token.generateRsaKeyPair(keyParams.rsaKeySize, m_channelKeyStore.generateObjectId());
                    break;
                case KAlgorithmUtils.ECDSA:
                    keyPair = m_token.generateEcKeyPair(keyParams.eccCurve, m_channelKeyStore.generateObjectId());
                    break;
                case KAlgorithmUtils.MLDSA_44: //ML-DSA variants
                case KAlgorithmUtils.MLDSA_65:
                case KAlgorithmUtils.MLDSA_87:
                    keyPair = m_token.generateMldsaKeyPair(keyParams.algorithm, m_channelKeyStore.generateObjectId());
                    break;
                default:
                    throw new KEzSignException("The requested signature algorithm has not been implemented");
            }

            KSigLog.LogEvent("Key pair created OK");

            //Save the object locally
            m_channelKeyStore.saveObjectAndAddToStore(keyPair.getPublic());
            m_channelKeyStore.saveObjectAndAddToStore(keyPair.getPrivate());

            return keyPair;
        }
        catch (Exception e) {
            throw new KEzSignException(e.getMessage());
        }
    }

    /**
     * Combines the signer info's digest algorithm id with its encryption OID, given NULL
     * parameters, into one algorithm name for checkWeakHash.
     */
    private String getSignatureAlgFromSigner(SignerInformation si) {
        AlgorithmIdentifier digestAlgId = si.getDigestAlgorithmID();
        AlgorithmIdentifier encAlgId = new AlgorithmIdentifier(new ASN1ObjectIdentifier(si.getEncryptionAlgOID()), DERNull.INSTANCE);
        return KAlgorithmUtils.GetStringFromHashAndSignatureAlgorithmId(digestAlgId, encAlgId);
    }

    /**
     * Compares a digest with an encoded attribute by skipping a fixed 17-byte prefix. For a
     * 32-byte digest the encoded attribute must be exactly 49 bytes, and bytes 17 to 48 must equal
     * digest bytes 0 to 31. Any other length, an empty input or an exception returns false.
     */
    private boolean digestMatchesEncodedDigest(byte[] contentDigest, byte[] signedAttribsContentDigest) {
        try {
            int numLeadingAsn1Chars = 17;
            if (contentDigest.length + numLeadingAsn1Chars != signedAttribsContentDigest.length)
                return false;

            if (contentDigest.length == 0)
                return false;

            if (signedAttribsContentDigest.length == 0)
                return false;

            //Iterate through the digest and compare byte by byte
            for (int digesti = 0; digesti < contentDigest.length; digesti++) {
                if (contentDigest[digesti] != signedAttribsContentDigest[digesti + numLeadingAsn1Chars])
                    return false;
            }

            //At this point we have a match
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Byte-for-byte comparison that throws on mismatch. RSA callers pass two DigestInfo encodings.
     * If their lengths differ, for example because one omits the NULL parameter, both are parsed
     * as DigestInfo and only the inner hashes are compared. Inputs that cannot be parsed or still
     * differ in length fail with the encoding message. Every failure is rethrown as
     * KVerificationException with the standard prefix.
     */
    private void digestsMatch(byte[] contentDigest, byte[] signatureDigest) throws KVerificationException {
        try {
            if (contentDigest.length != signatureDigest.length){
                //As a guard in case issues with parsing DERNull, parse the DigestInfo instead and compare the digest bytes

                KSigLog.LogWarning("The signature digest infos are different sizes. Provided content digest info length: " +
                        contentDigest.length + ", digest info from signature length: " +
                        signatureDigest.length + ". This could be that the signature has omitted the null parameter from the algorithm identifier as per rfc3279 or another encoding issue. Will attempt to compare hash values as extracted from the digest info...");

                try {
                    ASN1Primitive seq = ASN1Sequence.fromByteArray(signatureDigest);
                    DigestInfo readDi = DigestInfo.getInstance(seq);
                    signatureDigest = readDi.getDigest();

                    seq = ASN1Sequence.fromByteArray(contentDigest);
                    readDi = DigestInfo.getInstance(seq);
                    contentDigest = readDi.getDigest();

                    if (contentDigest.length != signatureDigest.length)
                        throw new Exception();
                }
                catch (Exception e)
                {
                    throw new Exception("The digest info lengths did not match and it was not possible to extract the hash values from the digest info. This is most likely an encoding issue with the signature's digest info");
                }
            }

            if (contentDigest.length == 0)
                throw new Exception("The content digest length was zero");
            if (signatureDigest.length == 0)
                throw new Exception("The decrypted signature digest length was zero");

            //Do the comparison byte by byte
            for (int digesti = 0; digesti < contentDigest.length; digesti++) {
                if (contentDigest[digesti] != signatureDigest[digesti])
                    throw new Exception("The content digest does not match the decrypted signature digest (but lengths are equal)");
            }

            //Passed all checks
        }
        catch (Exception e) {
            throw new KVerificationException("The signature did not verify against the provided data.  The original data may have been altered, there may be encoding differences or the data is corrupt. Error: " + e.getMessage());
        }
    }

    /**
     * Resets the shared builder, adds the caller's extra certificates, builds the path and then
     * requires the root it found to be in the channel key store. Callers must hold the lock on
     * this, since getRoot reads state from this build.
     */
    private ArrayList<X509Certificate> buildPath(X509Certificate signerCert, X509Certificate[] otherCerts) throws KPathException {
        //Init the path builder and build the path
        m_pathBuilder.reset();

        if ((otherCerts != null) && (otherCerts.length > 0)) {
            //Build the path to the trusted root
            for (int c=0; c < otherCerts.length; c++)
                m_pathBuilder.addCert(otherCerts[c]);
        }

        ArrayList<X509Certificate> path = m_pathBuilder.buildPath(signerCert, false);

        if (!isRootTrusted(m_pathBuilder.getRoot())) {
            throw new KPathException("A certificate path was found but the root was not trusted");
        }
        return path;
    }

    /**
     * Same as the array version, but the candidate certificates come from a CMS certificate store.
     */
    private ArrayList<X509Certificate> buildPath(X509Certificate signerCert, Store certs) throws KPathException {
        //Init the path builder and build the path
        m_pathBuilder.reset();

        // A null selector matches every certificate in the BouncyCastle store; certificates that
        // fail conversion are logged and skipped rather than failing the build.
        Collection<X509CertificateHolder> collection = certs.getMatches(null);
        if ((collection != null) && (!collection.isEmpty())) {
            Iterator certi = collection.iterator();
            while (certi.hasNext()) {
                try {
                    X509Certificate cert = new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) certi.next());
                    m_pathBuilder.addCert(cert);
                }
                catch (CertificateException e) {
                    KSigLog.LogWarning("Could not add a certificate to the path builder.  " + e.getMessage());
                }
            }
        }

        ArrayList<X509Certificate> path = m_pathBuilder.buildPath(signerCert, false);

        if (!isRootTrusted(m_pathBuilder.getRoot())) {
            throw new KPathException("A certificate path was found but the root was not trusted");
        }
        return path;
    }

    /**
     * A root is trusted only if it equals a certificate in the channel key store; equality is the
     * X509Certificate comparison of encoded forms. A null root or a key store error gives false.
     */
    private boolean isRootTrusted(X509Certificate rootCert)
    {
        if (rootCert == null)
            return false;

        //Check if the supplied certificate is contained within the channel trust store
        try {
            if (m_channelKeyStore.getAllCertificates().contains(rootCert))
                return true;
            else
                return false;
        }
        catch (KEzSignException e) {
            KSigLog.LogDebug("There was an error whilst checking if the certificate " + rootCert.getSubjectDN().getName() +
                    " Serial Num: " + rootCert.getSerialNumber().toString(16) +
                    " was a root.  Error: " + e.getMessage());
            return false;
        }
    }

    /**
     * MessageDigest.getInstance throws NoSuchAlgorithmException for names the installed providers
     * do not know, which callers map to "not supported" messages.
     */
    private byte[] getDigest(String digestName, byte[] data) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance(digestName);
        digest.update(data);
        return digest.digest();
    }

    /**
     * Delegates to the checker chosen at construction unless the bypass flag is set.
     */
    public void checkRevocation(ArrayList<X509Certificate> certPath) throws KRevocationException {

        if (!this.m_bypassRevocationCheck)
            m_revChecker.checkPath(certPath);
        else
            KSigLog.LogWarning("Revocation check bypassed");
    }

    /**
     * When enabled, accepts only names whose upper-cased form starts with one of the listed
     * prefixes. SHA256WITHRSA passes through SHA2, SHA-256 through SHA-2 and ML-DSA-65 through
     * ML-DSA. SHA1WITHRSA and MD5 are rejected with NoSuchAlgorithmException. When disabled, every
     * name is accepted.
     */
    private void checkWeakHash(String signatureName, String otherText)
    throws NoSuchAlgorithmException {
        if (!m_denyWeakSignatureHash)
            return;

        String upperName = signatureName.toUpperCase();
        if (upperName.startsWith("SHA2") ||
                upperName.startsWith("SHA-2") ||
                upperName.startsWith("SHA3") ||
                upperName.startsWith("SHA-3") ||
                upperName.startsWith("SHA5") ||
                upperName.startsWith("SHA-5") ||
                upperName.startsWith("SHAKE256") ||
                upperName.startsWith("SHA-512") ||
                upperName.startsWith("ML-DSA"))
            return;
        else {
            throw new NoSuchAlgorithmException("Deny Weak Hash is True.  " + otherText + "The algorithm " + signatureName + " is weak and has therefore been rejected.  To permit this algorithm set the denyWeakSignatureHash property to false");
        }
    }

    /**
     * Checks only the signer certificates of a CMS blob: the algorithm strength, a path to a
     * trusted root and the path restrictions. The signature value itself and revocation are not
     * checked here. With several signers each is checked in turn and the path of the last one is
     * returned; an exception from any signer ends the loop.
     */
    public synchronized ArrayList<X509Certificate> verifyPath(byte[] signature) throws KVerificationException, KPathException {
        KSigLog.LogDebug("Verifying Path. Signature Data: " + KConvert.ToBase64String(signature));
        ArrayList<X509Certificate> certPath = null;
        try {
            CMSSignedData cms = new CMSSignedData(signature);

            Store certs = cms.getCertificates();

            SignerInformationStore store = cms.getSignerInfos();
            Collection signers = store.getSigners();
            if ((signers == null) || (signers.isEmpty()))
                throw new KVerificationException("The signature did not contain any signer information.");
            Iterator signersIter = signers.iterator();
            while (signersIter.hasNext()) {
                SignerInformation si = (SignerInformation) signersIter.next();

                // The combined digest and encryption name is checked here, while verifySignature
                // checks just the digest name.
                String signatureAndHashName = getSignatureAlgFromSigner(si);
                checkWeakHash(signatureAndHashName, "Checking signature algorithm. ");

                //Get the signer's certificate
                Collection<X509CertificateHolder> collection = certs.getMatches(si.getSID());
                if ((collection == null) || (collection.isEmpty()))
                    throw new KVerificationException("No signer certificate was included in the signature.");

                X509Certificate signerCert = new JcaX509CertificateConverter().getCertificate(collection.iterator().next());
                KSigLog.LogDebug("Verifying Path. Found signer certificate: " + signerCert.getSubjectDN().toString());

                certPath = buildPath(signerCert, certs);

                //Check the path satisfies any restriction
                m_pathRestrictions.check(certPath);
                KSigLog.LogDebug("Verifying Path. Path validated OK");
            }

            return certPath;
        } catch (CMSException e) {
            throw new KVerificationException("There was an error parsing the signature data" + e.getMessage());
        } catch (CertificateException e) {
            throw new KVerificationException("There was an error obtaining the certificates from signature data. " + e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            throw new KVerificationException("The signature algorithm is not supported. " + e.getMessage());
        }
        catch (NullPointerException e) {
            throw new KVerificationException("The signature did not verify. There was an error parsing the signature");
        }
    }

    /**
     * Builds and checks the path from an end-entity certificate using only the caller's extra
     * certificates, skipping null entries. It always builds, whatever m_bypassPathBuild says, and
     * a NullPointerException while building is reported as a parse error.
     */
    public synchronized ArrayList<X509Certificate> verifyPath(X509Certificate eeCert, X509Certificate[] otherCerts) throws KPathException {
        ArrayList<X509Certificate> certPath = null;
        try {
            KSigLog.LogDebug("Verifying Path. From end entity certificate: " + eeCert.getSubjectDN().toString());
            m_pathBuilder.reset();

            if ((otherCerts != null) && (otherCerts.length > 0)) {
                for (int i=0; i<otherCerts.length; i++)  {
                    if (otherCerts[i] != null)
                        m_pathBuilder.addCert(otherCerts[i]);
                }
            }

            certPath = m_pathBuilder.buildPath(eeCert, false);
            if (!isRootTrusted(m_pathBuilder.getRoot())) {
                throw new KPathException("A certificate path was found but the root was not trusted");
            }

            //Check the path satisfies any restriction
            m_pathRestrictions.check(certPath);
            KSigLog.LogDebug("Verifying Path. Path validated OK");

            return certPath;
        } catch (NoSuchAlgorithmException e) {
            throw new KPathException("The signature algorithm is not supported. " + e.getMessage());
        } catch (NullPointerException e) {
            throw new KPathException("The signature did not verify. There was an error parsing the signature");
        }
    }


    /**
     * Builds and verifies the path first, then runs revocation on it, so an untrusted path fails
     * before any revocation check.
     */
    public ArrayList<X509Certificate> checkRevocation(X509Certificate eeCert, X509Certificate[] otherCerts) throws KPathException, KRevocationException {
        ArrayList<X509Certificate> path = verifyPath(eeCert, otherCerts);
        checkRevocation(path);
        return path;
    }

    /**
     * Returns the input unchanged when it is already a digest; otherwise hashes it with the named
     * algorithm.
     */
    private byte[] hashOriginalData(byte[] contentBytes, boolean dataIsDigest, String digestName) throws NoSuchAlgorithmException {
        byte[] hashedBytes = null;
        if (dataIsDigest)
            hashedBytes = contentBytes;
        else
            hashedBytes = getDigest(digestName, contentBytes);

        return hashedBytes;
    }

    /**
     * Adopts key pairs and certificates that already exist on the token into the channel key
     * store. Pairs are found by signing fixed test bytes with each private key and trying to
     * verify with each public key. The first public key that verifies is saved with its private
     * key and the search moves to the next private key. Private keys with no matching public key,
     * or that fail to sign, are logged and left out. Certificates are imported afterwards through
     * importCertificate, so ones already in the store are skipped.
     */
    public void importExistingObjectsFromHSM() throws KTokenException
    {
        //Get all keys from the token
        ArrayList<KObject> privateKeys = m_token.getAllPrivateKeys();
        KSigLog.LogEvent("Importing from HSM: Found " + privateKeys.size() + " private keys");
        ArrayList<KObject> publicKeys = m_token.getAllPublicKeys();
        KSigLog.LogEvent("Importing from HSM: Found " + publicKeys.size() + " public keys");

        //Get all certificates
        ArrayList<X509Certificate> certificates = m_token.getAllCertificates();
        KSigLog.LogEvent("Importing from HSM: Found " + certificates.size() + " certificates");

        //Iterate through the private keys and try to match with public key
        if (privateKeys.size() > 0)
            KSigLog.LogEvent("Importing from HSM: Matching keys by generating and verifying signatures");

        // Fixed 32-byte test input, passed as if it were a digest. For RSA the same channel hash
        // id is used to wrap it on signing and on verifying, so both DigestInfos agree.
        byte[] dummyData = new byte[]{1,2,3,4,5,6,7,8,9,10,1,2,3,4,5,6,7,8,9,10,10,9,8,7,1,2,3,4,5,6,7,8};
        for (KObject privateKeyObj : privateKeys)
        {
            //Sign the digest
            byte[] signature = null;
            try {
                //Get the algorithm from the private key object
                int sigAlg = privateKeyObj.algorithm();
                signature = signHashedDataWithAlgorithm(dummyData, privateKeyObj);
                for (KObject publicKeyObj : publicKeys) {
                    try {
                        //Verify the signature with the public key
                        PublicKey pubKey = m_token.getPublicKey(publicKeyObj);
                        // Any exception here, such as a wrong key type or a failed comparison,
                        // just means this public key is not the pair; the loop tries the next one.
                        verifyHashedDataWithAlgorithm(signature, dummyData, pubKey, sigAlg, KAlgorithmUtils.GetAlgorithmIdFromInternalId(m_signatureHash));
                        KSigLog.LogEvent("Importing from HSM: Public key with label " + publicKeyObj.objectId() + " matches private key with label " + privateKeyObj.objectId() + " - importing");

                        //If we've not thrown an exception then we've matched.  Therefore import the key pair
                        m_channelKeyStore.saveObjectAndAddToStore(publicKeyObj);
                        m_channelKeyStore.saveObjectAndAddToStore(privateKeyObj);

                        //Carry on to next private key as we've already found a matching public key
                        break;
                    }
                    catch (Exception e) {
                        //These aren't a pair
                        KSigLog.LogDebug("Importing from HSM: Public key " + publicKeyObj.objectId() + " did not match private " + privateKeyObj.objectId());
                    }
                }
            }
            catch (Exception sigEx) {
                KSigLog.LogError("Failed to sign using key with label " + privateKeyObj.objectId() + " " + sigEx.getMessage() + ". Unable to import this key");
            }
        }

        KSigLog.LogEvent("Importing from HSM: Finished importing keys.  Now importing certificates");

        for (X509Certificate cert : certificates) {
            try {
                KSigLog.LogEvent("Importing from HSM: Importing certificate " + cert.getSubjectDN().getName());
                this.importCertificate(cert);
            }
            catch (KEzSignException e) {
                KSigLog.LogError("Could not import certificate " + cert.getSubjectDN().getName() + " " + e.getMessage());
            }
        }
    }

    /**
     * Recovers the DigestInfo from an RSA signature by a public-key decrypt with PKCS#1 v1.5
     * padding. A wrong key or a corrupt signature shows up as a padding or block-size error, each
     * mapped to its own message.
     */
    byte[] decryptRsaSignature(byte[] signature, Key publicKey) throws KVerificationException {
        //Create a cipher attaching the public key
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        }
        catch (NoSuchAlgorithmException e) {
            throw new KVerificationException("The RSA algorithm was not recognised");
        }
        catch (NoSuchPaddingException e) {
            throw new KVerificationException("The padding mechanism is not recognised");
        }
        try {
            cipher.init(Cipher.DECRYPT_MODE, publicKey);
        }
        catch (InvalidKeyException e) {
            throw new KVerificationException("The public key is invalid.  Check it is RSA and is not corrupt. Error: " + e.getMessage());
        }

        //Decrypt the signature
        try {
            return cipher.doFinal(signature);
        }
        catch (IllegalBlockSizeException e) {
            throw new KVerificationException("Could not decrypt signature with the provided public key. The public key is not correct or the signature is corrupt. The signature block size was not correct. Error: " + e.getMessage());
        }
        catch (BadPaddingException e) {
            throw new KVerificationException("Failed to decrypt signature with the provided public key. The public key is not correct, the signature is corrupt or the padding is not PKCS#1. Error: " + e.getMessage());
        }
    }

    /**
     * Same as the Key version but takes the key from a certificate and asks for plain "RSA",
     * leaving mode and padding to the provider's default.
     */
    byte[] decryptRsaSignature(byte[] signature, X509Certificate signerCert) throws KVerificationException {
        //Create a cipher attaching the public key
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("RSA");
        }
        catch (NoSuchAlgorithmException e) {
            throw new KVerificationException("The RSA algorithm was not recognised");
        }
        catch (NoSuchPaddingException e) {
            throw new KVerificationException("The padding mechanism is not recognised");
        }
        try {
            cipher.init(Cipher.DECRYPT_MODE, signerCert.getPublicKey());
        }
        catch (InvalidKeyException e) {
            throw new KVerificationException("The public key obtained from the signer certificate is invalid.  Check it is the correct type RSA/ECC and the signer certificate is not corrupt. Error: " + e.getMessage());
        }

        //Decrypt the signature
        try {
            return cipher.doFinal(signature);
        }
        catch (IllegalBlockSizeException e) {
            throw new KVerificationException("Could not decrypt signature with the signer certificate's public key. The signer certificate is not correct or the signature is corrupt. The signature block size was not correct. Error: " + e.getMessage());
        }
        catch (BadPaddingException e) {
            throw new KVerificationException("Failed to decrypt signature with the signer certificate's public key. The signer certificate is not correct, the signature is corrupt or the padding is not PKCS#1. Error: " + e.getMessage());
        }
    }

    /**
     * DER-style DigestInfo wrapping of a hash under the given algorithm id; these bytes are
     * compared directly against the decrypted RSA signature.
     */
    public static byte[] getEncodedDigestInfo(byte[] hashedData, AlgorithmIdentifier digestAlgId) throws KVerificationException {
        DigestInfo di = new DigestInfo(digestAlgId, hashedData);

        try {
            return di.getEncoded("BER");
        } catch (IOException e) {
            throw new KVerificationException("There was an error creating the DigestInfo from the original hashed data.  Error: " + e.getMessage());
        }
    }

    /**
     * Resolves the hash id to an algorithm id, with a NULL parameter only when the signature
     * algorithm is RSA, then encodes the DigestInfo.
     */
    public static byte[] getDigestInfo(byte[] hashedData, int hashAlg, int signatureAlg) throws KVerificationException {
        try {
            //RSA requires the null parameter in the digest algorithm identifier
            boolean requiresNullParam = (signatureAlg == KAlgorithmUtils.RSA);
            String hashAlgName = KAlgorithmUtils.GetStringFromInternalId(hashAlg);
            AlgorithmIdentifier digestAlgId = KAlgorithmUtils.GetAlgorithmIdFromString(hashAlgName, requiresNullParam);

            return KPkiChannel.getEncodedDigestInfo(hashedData, digestAlgId);
        } catch(Exception e) {
            throw new KVerificationException("There was an error creating the DigestInfo from the original hashed data.  Error: " + e.getMessage());
        }
    }

    /**
     * A null table means nothing to check. Otherwise the attribute under this OID is encoded and
     * its trailing digest must equal the content digest. If the attribute is missing, att is null
     * and the NullPointerException reaches the catch in verifySignature, which reports a parse
     * error.
     */
    private void verifySignedAttributes(AttributeTable signedAttribs, byte[] bytesToVerify) throws KVerificationException {
        if (signedAttribs != null) {
            Attribute att = signedAttribs.get(new ASN1ObjectIdentifier("1.2.840.113549.1.9.4"));
            byte[] messageDigestBytes = new byte[0];
            try {
                messageDigestBytes = att.getEncoded();
            } catch (IOException e) {
                throw new KVerificationException("There was an error obtaining the encoded message digest from the signed attributes.  Encoding may be wrong or the signature may be corrupt.  Error: " + e.getMessage());
            }
            if (!this.digestMatchesEncodedDigest(bytesToVerify, messageDigestBytes))
                throw new KVerificationException("The supplied digest did not match the signature digest data.");
        }
    }

    /**
     * Verifies an ECDSA signature over bytes that are already a hash, using NONEWithECDSA so
     * nothing is hashed again.
     */
    private void verifyEcSignature(byte[] signature, byte[] hashedBytes, PublicKey publicKey) throws KVerificationException {
        try {
            Signature ecdsa = null;
            ecdsa = Signature.getInstance("NONEWithECDSA");

            ecdsa.initVerify(publicKey);
            ecdsa.update(hashedBytes);

            boolean result = ecdsa.verify(signature);

            if (!result)
                throw new KVerificationException("The signature did not verify against the public key");
        } catch (NoSuchAlgorithmException e1) {
            throw new KVerificationException("The ECDSA algorithm was not recognised");
        } catch (InvalidKeyException e2) {
            throw new KVerificationException("The public key obtained from the signer certificate is invalid.  Check it is the correct type RSA/ECC and the signer certificate is not corrupt. Error: " + e2.getMessage());
        } catch (SignatureException e3) {
            throw new KVerificationException(e3.getMessage());
        }
    }

    /**
     * Generic JCA verification with an already created Signature; a false result or a
     * SignatureException both become KVerificationException.
     */
    private void verifySignature(Signature verifier, byte[] signature, byte[] data, PublicKey publicKey) throws KVerificationException {
        try {
            verifier.initVerify(publicKey);
            verifier.update(data);

            boolean result = verifier.verify(signature);

            if (!result)
                throw new KVerificationException("The signature did not verify against the public key");
        } catch (InvalidKeyException e2) {
            throw new KVerificationException("The public key obtained from the signer certificate is invalid.  Check it is the correct type RSA/ECC/ML-DSA etc. and the signer certificate is not corrupt. Error: " + e2.getMessage());
        } catch (SignatureException e3) {
            throw new KVerificationException(e3.getMessage());
        }
    }

    /**
     * A raw ECDSA signature carries no digest algorithm, so undigested content is hashed with the
     * channel's configured hash; a signer that used another hash will not verify.
     */
    private void verifyEcSignature(byte[] signature, byte[] contentBytes, boolean dataIsDigest, X509Certificate signerCert) throws KVerificationException {
        Signature ecdsa = null;
        byte[] hashedData = null;

        try {
            if (dataIsDigest)
                hashedData = contentBytes;
            else {
                String hashAlg = KAlgorithmUtils.GetStringFromInternalId(m_signatureHash);
                hashedData = this.getDigest(hashAlg, contentBytes);
            }

            verifyEcSignature(signature, hashedData, signerCert.getPublicKey());

        }
        catch (NoSuchAlgorithmException e1) {
            throw new KVerificationException("The ECDSA algorithm was not recognised");
        }
    }

    /**
     * Decrypts the signature, reads the hash algorithm from the recovered DigestInfo and checks it
     * against the weak-hash rule. Content that is not already a digest is hashed with that same
     * algorithm, and the two hashes are then compared. Digests of different lengths go to the
     * DigestInfo fallback in digestsMatch, cannot be parsed there, and fail.
     */
    private void verifyRsaSignature(byte[] signature, byte[] contentBytes, boolean dataIsDigest, X509Certificate signerCert) throws KVerificationException {
        byte[] decryptedSignature = decryptRsaSignature(signature, signerCert);
        KSigLog.LogDebug("Verifying Raw Signature. Decrypted the signature with the signer certificate OK");

        try {
            ASN1Sequence diSequence = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(decryptedSignature));
            DigestInfo di = new DigestInfo(diSequence);
            AlgorithmIdentifier algId = di.getAlgorithmId();
            checkWeakHash(KAlgorithmUtils.GetStringFromAlgorithmId(algId), "Checking signature algorithm. ");

            byte[] providedDataHash = contentBytes;
            if (!dataIsDigest)
                providedDataHash = this.getDigest(KAlgorithmUtils.GetStringFromAlgorithmId(algId), contentBytes);

            byte[] digestFromSignature = di.getDigest();

            digestsMatch(providedDataHash, digestFromSignature);

            KSigLog.LogDebug("Verifying Signature. The provided data verified against the signature OK");
        }
        catch (IOException e)
        {
            throw new KVerificationException(e.getMessage());
        }
        catch (NoSuchAlgorithmException e) {
            throw new KVerificationException("The signature algorithm is not supported. " + e.getMessage());
        }
    }

    /**
     * Checks the signature cryptographically first, then the path, the path restrictions and
     * revocation, honouring both bypass flags. The lock guards the shared path builder used by
     * buildPath.
     */
    public void verifyRawSignature(byte[] signature,
                                   byte[] contentBytes,
                                   boolean dataIsDigest,
                                   X509Certificate signerCert,
                                   X509Certificate[] otherCerts) throws KVerificationException, KPathException, KRevocationException {

        synchronized (this) {
            KSigLog.LogDebug("Verifying Raw Signature. Signature Data: " + KConvert.ToBase64String(signature));
            if (dataIsDigest)
                KSigLog.LogDebug("Verifying Raw Signature. Content Data (" + (dataIsDigest ? "digest" : "original data") + "): " + KConvert.BytesToHexStr(contentBytes));

            // The certificate is required because a raw signature carries no certificates. The
            // verifier is picked from the algorithm of the certificate's public key: RSA or EC,
            // and anything else, ML-DSA included, is rejected.
            if (signerCert == null)
                throw new KVerificationException("The signer certificate has not been provided.  The signer certificate is required to verify a raw signature");

            //Get the signature bytes and verify
            String keyAlg = signerCert.getPublicKey().getAlgorithm();
            // Any key algorithm name containing RSA takes the RSA route; only names starting with
            // EC take the ECDSA route.
            if (keyAlg.contains("RSA"))
                this.verifyRsaSignature(signature, contentBytes, dataIsDigest, signerCert);
            else if (keyAlg.startsWith("EC"))
                this.verifyEcSignature(signature, contentBytes, dataIsDigest, signerCert);
            else
                throw new KVerificationException("The signer certificate algorithm " + keyAlg + " is not supported for raw signature verification");

            //Check the certificate path and revocation
            try {
                ArrayList<X509Certificate> certPath;
                // With path building bypassed, the path is just the signer certificate, so
                // restrictions and revocation see a one-element list.
                if (!m_bypassPathBuild)
                    certPath = buildPath(signerCert, otherCerts);
                else
                {
                    KSigLog.LogWarning("Path building bypassed");
                    certPath = new ArrayList<X509Certificate>();
                    certPath.add(signerCert);
                }

                //Check the path satisfies any restriction
                m_pathRestrictions.check(certPath);

                // checkRevocation also tests the bypass flag, so the warning appears at most once
                // per call.
                if (!m_bypassRevocationCheck)
                    this.checkRevocation(certPath);
                else
                    KSigLog.LogWarning("Revocation check bypassed");

                KSigLog.LogDebug("Verifying Raw Signature. Signature validated OK");
            } catch (NoSuchAlgorithmException e) {
                throw new KVerificationException("The signature algorithm is not supported. " + e.getMessage());
            } catch (NullPointerException e) {
                throw new KVerificationException("The signature did not verify. There was an error parsing the signature");
            }
        }
    }

    /**
     * Takes the first certificate in the CMS store whose issuer and serial or key identifier match
     * the signer id.
     */
    private X509Certificate getSignerCert(Store certs, SignerInformation si) throws KVerificationException, CertificateException {
        //Get the signer's certificate
        X509Certificate signerCert;
        Collection<X509CertificateHolder> collection = certs.getMatches(si.getSID());
        if ((collection == null) || (collection.isEmpty()))
            throw new KVerificationException("No signer certificate was included in the signature.");

        signerCert = new JcaX509CertificateConverter().getCertificate(collection.iterator().next());
        return signerCert;
    }

    /**
     * Builds the signer's path from the CMS certificates, or a one-element path when bypassed,
     * then applies the path restrictions.
     */
    private ArrayList<X509Certificate> checkCertificatePath(X509Certificate signerCert, Store certs) throws KPathException, NoSuchAlgorithmException {
        //Build the certificate path unless bypassed
        ArrayList<X509Certificate> certPath = null;
        if (!m_bypassPathBuild)
            certPath = buildPath(signerCert, certs);
        else
        {
            KSigLog.LogWarning("Path building bypassed");
            certPath = new ArrayList<X509Certificate>();
            certPath.add(signerCert);
        }

        //Check the path satisfies any restriction
        m_pathRestrictions.check(certPath);

        return certPath;
    }

    /**
     * Returns the bytes the signer actually signed. Without signed attributes that is the content
     * digest, allowed only when they are not required. With them, the messageDigest attribute must
     * first match the content digest, and the result is the digest of the encoded signed-attribute
     * set.
     */
    private byte[] getHashOfSignedAttributes(SignerInformation si, byte[] bytesToVerify, String digestName) throws IOException, KVerificationException, NoSuchAlgorithmException {
        //If the signature has signed attributes, check the hash value in the signed attributes
        byte[] signedAttributes = si.getEncodedSignedAttributes();
        byte[] digestInfoFromData = null;

        if (signedAttributes == null) {
            if (m_signedAttributesRequired)
                throw new KVerificationException("The signature did not include any signed attributes and the signedAttributesRequired is set to true");

            KSigLog.LogDebug("Verifying Signature. Signature does not include signed attributes");
            digestInfoFromData = bytesToVerify;
        } else {
            this.verifySignedAttributes(si.getSignedAttributes(), bytesToVerify);
            KSigLog.LogDebug("Verifying Signature. Signed attributes Message Digest validated against provided data OK");
            digestInfoFromData = this.getDigest(digestName, signedAttributes);
        }
        return digestInfoFromData;
    }

    /**
     * Fully verifies a CMS signature against supplied content or its digest. For every signer it
     * checks hash strength, finds the signer certificate, rebuilds what was signed, verifies the
     * signature value, then builds and restricts the path and checks revocation. Every signer must
     * pass. Parse, certificate, algorithm, encoding and null-pointer failures are all mapped to
     * KVerificationException, while path and revocation exceptions propagate as they are.
     */
    public void verifySignature(byte[] signature, byte[] contentBytes, boolean dataIsDigest) throws KVerificationException, KPathException, KRevocationException {
        synchronized (this) {
            KSigLog.LogDebug("Verifying Signature. Signature Data: " + KConvert.ToBase64String(signature));
            if (dataIsDigest)
                KSigLog.LogDebug("Verifying Signature. Content Data (" + (dataIsDigest ? "digest" : "original data") + "): " + KConvert.BytesToHexStr(contentBytes));

            CMSSignedData cms = null;
            try {
                cms = new CMSSignedData(signature);

                Store certs = cms.getCertificates();
                SignerInformationStore store = cms.getSignerInfos();
                Collection signers = store.getSigners();
                if ((signers == null) || (signers.isEmpty()))
                    throw new KVerificationException("The signature did not contain any signer information.");
                Iterator signersIter = signers.iterator();
                while (signersIter.hasNext()) {
                    SignerInformation si = (SignerInformation) signersIter.next();
                    // The signer's own digest algorithm, not the channel's, decides both the
                    // weak-hash check and how the content is hashed.
                    String hashAlgName = KAlgorithmUtils.GetStringFromAlgorithmId(si.getDigestAlgorithmID());
                    checkWeakHash(hashAlgName, "Checking signature algorithm. ");

                    //Get the signer's certificate
                    X509Certificate signerCert = getSignerCert(certs, si);
                    KSigLog.LogDebug("Verifying Signature. Found signer certificate: " + signerCert.getSubjectDN().toString());

                    // When dataIsDigest is true the caller must supply a digest made with the
                    // signer's algorithm, since it is used as is.
                    byte[] bytesToVerify = this.hashOriginalData(contentBytes, dataIsDigest, hashAlgName);
                    byte[] digestInfoFromData = this.getHashOfSignedAttributes(si, bytesToVerify, hashAlgName);

                    //Now try to verify the signature
                    int internalEncAlgId = KAlgorithmUtils.GetInternalIdFromSignatureAlgorithmIdString(si.getEncryptionAlgOID());
                    // The encryption OID is mapped to an internal id to choose RSA, ECDSA or
                    // ML-DSA verification, and the signer's digest algorithm id is used to rebuild
                    // the RSA DigestInfo.
                    verifyHashedDataWithAlgorithm(si.getSignature(), digestInfoFromData, signerCert.getPublicKey(), internalEncAlgId, si.getDigestAlgorithmID());

                    //At this point the signature is valid.  Check the certificate path and revocation
                    ArrayList<X509Certificate> certPath = checkCertificatePath(signerCert, certs);
                    // Revocation runs only after the signature and path have both passed.
                    this.checkRevocation(certPath);

                    KSigLog.LogDebug("Verifying Signature. Signature validated OK");
                }
            } catch (CMSException e) {
                throw new KVerificationException("There was an error parsing the signature data. " + e.getMessage());
            } catch (CertificateException e) {
                throw new KVerificationException("There was an error obtaining the certificates from signature data. " + e.getMessage());
            } catch (NoSuchAlgorithmException e) {
                throw new KVerificationException("The signature algorithm is not supported. " + e.getMessage());
            } catch (IOException e) {
                throw new KVerificationException(e.getMessage());
            } catch (NullPointerException e) {
                throw new KVerificationException("The signature did not verify. There was an error parsing the signature");
            }
        }
    }

    /**
     * Finds the token private key matching a certificate by signing the fixed 32-byte test input
     * with each key and verifying with the certificate's public key. The first key that verifies
     * is returned. Keys that fail to sign are logged and skipped, and if none match it throws,
     * giving how many keys were tried.
     */
    public KObject getPrivateKeyForCert(X509Certificate cert) throws KEzSignException {
        //Get all keys from the token
        ArrayList<KObject> privateKeys = null;
        try {
            privateKeys = m_token.getAllPrivateKeys();
        }
        catch (KTokenException e) {
            throw new KEzSignException("Unable to get private keys. " + e.getMessage());
        }

        KSigLog.LogEvent("Importing from HSM: Found " + privateKeys.size() + " private keys");

        //Iterate through the private keys and try to match with the certificate's public key
        if (privateKeys.size() > 0)
            KSigLog.LogEvent("Importing from HSM: Matching keys by generating and verifying signatures");

        byte[] dummyData = new byte[]{1,2,3,4,5,6,7,8,9,10,1,2,3,4,5,6,7,8,9,10,10,9,8,7,1,2,3,4,5,6,7,8};
        for (KObject privateKeyObj : privateKeys)
        {
            //Sign the digest
            byte[] signature = null;
            try {
                //Get the algorithm from the private key object
                int sigAlg = privateKeyObj.algorithm();
                signature = signHashedDataWithAlgorithm(dummyData, privateKeyObj);
                try {
                    //Verify the signature with the public key
                    verifyHashedDataWithAlgorithm(signature, dummyData, cert.getPublicKey(), sigAlg, KAlgorithmUtils.GetAlgorithmIdFromInternalId(m_signatureHash));
                    return privateKeyObj;
                }
                catch (Exception e) {
                    //These aren't a pair
                }

            }
            catch (Exception sigEx) {
                KSigLog.LogError("Failed to sign using key with label " + privateKeyObj.objectId() + " " + sigEx.getMessage() + ". Not matching key to certificate");
            }
        }

        throw new KEzSignException("No key found that matches certificate. Tried " + privateKeys.size() + " private keys");
    }

    /**
     * Disconnects the token; a disabled channel has none. Later token operations depend on it reconnecting.
     */
    @Override
    public void logout() {
        if (m_token != null)
            m_token.disconnect();
    }
}
