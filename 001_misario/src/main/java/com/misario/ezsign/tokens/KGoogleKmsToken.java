/*
 * Wraps a Google Cloud KMS key ring as a signing token, so the rest of the signing code can
 * create, list, sign with, encrypt with and destroy keys held there. The constructor reads the
 * project, location, key ring and credential properties, then builds the KMS client and confirms
 * that the key ring can be reached, so a bad configuration fails at construction. Keys are passed
 * around as KObject values: objectId() holds the KMS crypto key id and data() holds the key
 * version string. Those two values, together with the configured project, location and ring, name
 * every remote key this class works on. Every remote call goes through the single
 * m_googleKmsClient, which disconnect() shuts down.
 */
package com.misario.ezsign.tokens;

import com.misario.ezsign.KEzSignException;
import com.misario.ezsign.KSigningException;
import com.misario.ezsign.KTokenException;
import com.misario.ezsign.channels.KKeyParams;
import com.misario.ezsign.log.KSigLog;
import com.misario.ezsign.tokens.objects.KKeyPair;
import com.misario.ezsign.tokens.objects.KObject;
import com.misario.ezsign.utils.KAlgorithmUtils;
import com.misario.ezsign.utils.KConvert;
import com.misario.shaded.google.common.collect.Lists;
import com.misario.shaded.googleapi.gax.core.FixedCredentialsProvider;
import com.misario.shaded.googleapi.gax.rpc.NotFoundException;
import com.misario.shaded.googleapi.gax.rpc.PermissionDeniedException;
import com.misario.shaded.googleauth.oauth2.GoogleCredentials;
import com.misario.shaded.googlecloud.kms.v1.AsymmetricSignRequest;
import com.misario.shaded.googlecloud.kms.v1.AsymmetricSignResponse;
import com.misario.shaded.googlecloud.kms.v1.CryptoKey;
import com.misario.shaded.googlecloud.kms.v1.CryptoKeyName;
import com.misario.shaded.googlecloud.kms.v1.CryptoKeyVersion;
import com.misario.shaded.googlecloud.kms.v1.CryptoKeyVersionName;
import com.misario.shaded.googlecloud.kms.v1.CryptoKeyVersionTemplate;
import com.misario.shaded.googlecloud.kms.v1.DecryptResponse;
import com.misario.shaded.googlecloud.kms.v1.Digest;
import com.misario.shaded.googlecloud.kms.v1.EncryptResponse;
import com.misario.shaded.googlecloud.kms.v1.GetPublicKeyRequest;
import com.misario.shaded.googlecloud.kms.v1.KeyManagementServiceClient;
import com.misario.shaded.googlecloud.kms.v1.KeyManagementServiceSettings;
import com.misario.shaded.googlecloud.kms.v1.KeyRing;
import com.misario.shaded.googlecloud.kms.v1.KeyRingName;
import com.misario.shaded.googlecloud.kms.v1.ProtectionLevel;
import com.misario.shaded.googlecloud.kms.v1.PublicKey;
import com.misario.shaded.protobuf.ByteString;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class KGoogleKmsToken extends KToken {

    //Google Configuration
    String m_projectId = "pkcloud";
    /**
     * The values given here are replaced in the constructor, which throws if project, location or
     * key ring is missing or empty. These defaults therefore never outlive a successful
     * construction.
     */
    String m_locationId = "europe-west2";
    String m_keyringName = "keyring-2";
    String m_credentialFile = "";
    /**
     * Read only when no credential file is configured; if a file is given, this stays at its empty
     * initial value.
     */
    String m_jsonCredentialString = "";
    /**
     * Every key found by getAllPrivateKeys is recorded with this version, not with the version KMS
     * reports for that key. For example, with the property unset, each listed key gets version
     * "1".
     */
    String m_keyImportVersion = "1";
    /**
     * Never null after construction, because it is read with an empty-string default. createClient
     * relies on that when it calls isEmpty().
     */
    String m_endpoint = "";
    public static String HSM_PROTECTION_STR = "HSM";
    public static String SOFTWARE_PROTECTION_STR = "SOFTWARE";

    /**
     * Applies only to asymmetric keys made by generateGoogleKmsKeyPair. generateAESKey always asks
     * for HSM, whatever is configured here.
     */
    ProtectionLevel m_keyProtectionLevel = ProtectionLevel.HSM;
    /**
     * Created by createClient during construction and released by disconnect. Every other method
     * dereferences it and assumes construction succeeded.
     */
    KeyManagementServiceClient m_googleKmsClient = null;
    public static String TOKEN_PROP_NAME = "googleKms";
    /**
     * Recorded as the version of every newly generated key pair and AES key, and used as the
     * fallback for keyImportVersion.
     */
    public static String DEFAULT_KEY_VERSION = "1";

    /**
     * Each setting is read from a property named propStartStr() followed by "googleKms." and a
     * suffix such as "project" or "keyRing", so one Properties object can configure several
     * channels. Project, location, key ring and one credential source are required and raise
     * KTokenException when missing. Key import version and protection level fall back to defaults
     * with a debug log. The last step contacts KMS, so a reachable service and valid credentials
     * are needed before the constructor can return.
     */
    public KGoogleKmsToken(Properties props, int channelNum, String masterPassword) throws KTokenException {

        super(props, channelNum, masterPassword);

        String propName = this.propStartStr() + TOKEN_PROP_NAME + ".project";
        m_projectId = props.getProperty(propName);
        if (m_projectId == null || m_projectId.length() == 0) {
            throw new KTokenException(propName + " - No project name has been specified.  " +
                "This is required for a Google KMS token.");
        }

        propName = this.propStartStr() + TOKEN_PROP_NAME + ".location";
        m_locationId = props.getProperty(propName);
        if (m_locationId == null || m_locationId.length() == 0) {
            throw new KTokenException(propName + " - No location has been specified.  " +
                "This is required for a Google KMS token.");
        }

        propName = this.propStartStr() + TOKEN_PROP_NAME + ".keyRing";
        m_keyringName = props.getProperty(propName);
        if (m_keyringName == null || m_keyringName.length() == 0) {
            throw new KTokenException(propName + " - No key ring has been specified.  " +
                "This is required for a Google KMS token.");
        }

        propName = this.propStartStr() + TOKEN_PROP_NAME + ".keyImportVersion";
        m_keyImportVersion = props.getProperty(propName);
        if (m_keyImportVersion == null || m_keyImportVersion.length() == 0) {
            KSigLog.LogDebug("GoogleKMS Token: No keyVersion specified. Defaulting to version 1");
            m_keyImportVersion = DEFAULT_KEY_VERSION;
        }

        // Matching ignores case, so "hsm", "Software" and "SOFTWARE" are all accepted. Any other
        // value does not raise an error: it is logged at debug level and HSM is used.
        propName = this.propStartStr() + TOKEN_PROP_NAME + ".keyProtectionLevel";
        String protectionLevel = props.getProperty(propName);
        if (protectionLevel == null || protectionLevel.length() == 0) {
            KSigLog.LogDebug("GoogleKMS Token: No keyProtectionLevel specified. Defaulting to HSM");
            m_keyProtectionLevel = ProtectionLevel.HSM;
        } else {
            if( protectionLevel.equalsIgnoreCase(HSM_PROTECTION_STR)) {
                KSigLog.LogDebug("GoogleKMS Token: keyProtectionLevel: HSM");
                m_keyProtectionLevel = ProtectionLevel.HSM;
            } else if( protectionLevel.equalsIgnoreCase(SOFTWARE_PROTECTION_STR)) {
                KSigLog.LogDebug("GoogleKMS Token: keyProtectionLevel: SOFTWARE");
                m_keyProtectionLevel = ProtectionLevel.SOFTWARE;
            } else {
                KSigLog.LogDebug("GoogleKMS Token: The value for keyProtectionLevel specified: " + protectionLevel +
                    " was not recognised. Can only be HSM or SOFTWARE. Defaulting to HSM");
                m_keyProtectionLevel = ProtectionLevel.HSM;
            }
        }

        // Optional service endpoint (host:port). Left empty, the client's default endpoint is used.
        m_endpoint = props.getProperty(this.propStartStr() + TOKEN_PROP_NAME + ".endpoint", "");

        // A credential file takes precedence over a JSON string. The string property is only read,
        // and only required, when the file property is missing or empty.
        propName = this.propStartStr() + TOKEN_PROP_NAME + ".credentialFile";
        m_credentialFile = props.getProperty(propName);
        if (m_credentialFile == null || m_credentialFile.length() == 0) {
            propName = this.propStartStr() + TOKEN_PROP_NAME + ".jsonCredentialString";
            m_jsonCredentialString = props.getProperty(propName);
            if (m_jsonCredentialString == null || m_jsonCredentialString.length() == 0) {
                throw new KTokenException(propName + " - No credential file or JSON credential string have been specified.  " +
                    "One of these is required for a Google KMS token.");
            }
        } else {
            // Only existence is checked here. A file that exists but cannot be opened or parsed is
            // reported later by createClient.
            File jsonCreds = new File(m_credentialFile);
            if (!jsonCreds.exists()) {
                throw new KTokenException(propName + " - A credential file was specified but the file either does not exist or cannot be accessed. " +
                    "The filename specified must contain the full path to the json file containing the Google KMS credentials. Path specified: " +
                    m_credentialFile);
            }
        }

        // Runs last, because createClient reads every field set above.
        initialise();

    }

    private void initialise() throws KTokenException {
        // The client must exist before the key ring lookup, since checkKeyRingExists calls through
        // m_googleKmsClient.
        createClient();
        checkKeyRingExists();
    }

    private void checkKeyRingExists() throws KTokenException {
        // Built by hand in the KMS resource format; for project p, location l and ring r this
        // gives "projects/p/locations/l/keyRings/r".
        String keyRingPath = "projects/" + m_projectId + "/locations/" + m_locationId + "/keyRings/" + m_keyringName;

        try {
            KeyRing kr = m_googleKmsClient.getKeyRing(keyRingPath);
            // The plain Exception thrown here is caught by the last catch below and rethrown as a
            // KTokenException with its message.
            if (kr == null) {
                throw new Exception("No key ring was returned when searching for key ring " +
                    m_keyringName + " in location " + m_locationId + " Path searched: " + keyRingPath);
            }
        } catch (PermissionDeniedException permissionDeniedEx) {
            throw new KTokenException("The credentials specified do not have permissions to obtain details about the key ring. " +
                "Check the documentation for details on the permissions required. Error: " + permissionDeniedEx.getMessage());
        } catch (NotFoundException notFoundEx) {
            throw new KTokenException("Key ring " + m_keyringName + " could not be found in this region. " +
                "Path searched: " + keyRingPath +
                " Error: " + notFoundEx.getMessage());
        } catch (Exception e){
            throw new KTokenException("There was an error obtaining details about the key ring: " + m_keyringName +
                " Error: " + e.getMessage());
        }
    }

    private void createClient() throws KTokenException {

        // Tracks which credential source was used, only so the catch block below can word its
        // error message to match.
        boolean credsPassedAsFile = true;
        InputStream credsInputStream = null;
        // This test matches the constructor's choice. When no file is given, the constructor has
        // already ensured the JSON string is non-empty.
        if ((m_credentialFile == null) || (m_credentialFile.isEmpty())) {
            credsPassedAsFile = false;
            try {
                byte[] credentialBytes = m_jsonCredentialString.getBytes(StandardCharsets.UTF_8);
                credsInputStream = new ByteArrayInputStream(credentialBytes);
            } catch (Exception e) {
                throw new KTokenException("A credential string was specified but the data provided could not be parsed. " +
                    "Check the data is formatted correctly");
            }
        } else {
            try {
                credsInputStream = new FileInputStream(m_credentialFile);
            } catch (FileNotFoundException e) {
                throw new KTokenException("A credential file was specified but the file either does not exist or cannot be accessed. " +
                    "The filename specified must contain the full path to the json file containing the Google KMS credentials. Path specified: " +
                    m_credentialFile);
            }
        }

        try {
            // The credentials are scoped to the cloud-platform OAuth scope. The client gets them
            // through a fixed provider, so it uses exactly these credentials rather than looking
            // them up from the environment.
            GoogleCredentials credentials = GoogleCredentials.fromStream(credsInputStream)
                .createScoped(Lists.newArrayList("https://www.googleapis.com/auth/cloud-platform"));
            KeyManagementServiceSettings.Builder settingsBuilder = KeyManagementServiceSettings.newBuilder()
                .setCredentialsProvider(FixedCredentialsProvider.create(credentials));
            // An endpoint override is applied only when one is configured; otherwise the builder
            // keeps the client library's default endpoint.
            if (!m_endpoint.isEmpty()) {
                settingsBuilder.setEndpoint(m_endpoint);
            }
            KeyManagementServiceSettings keyManagementServiceSettings = settingsBuilder.build();
            m_googleKmsClient = KeyManagementServiceClient.create(keyManagementServiceSettings);
            if (m_googleKmsClient == null) {
                throw new Exception("Unable to create the client from the provided credentails");
            }
        } catch (Exception e) {
            String errorMsg = "";
            if (credsPassedAsFile) {
                errorMsg = "A credential file was specified but there was a problem whilst reading the contents. " +
                    "Check that the contents are json formatted and it contains the correct Google KMS credentials. " +
                    "Credentials file specified: " + m_credentialFile + ". " + e.getMessage();
            } else {
                errorMsg = "Credentials were specified as a string but there was a problem whilst processing. " +
                    "Check the string is correctly formatted. " + e.getMessage();
            }
            throw new KTokenException(errorMsg);
        }
    }

    /**
     * Checks a requested configuration against what this token can create, before any key is made.
     * The hash must be SHA256 or SHA512, RSA sizes must be 2048, 3072 or 4096, and EC curves must
     * be secp256r1 or secp384r1, compared without regard to case. For example, RSA with 1024 bits
     * throws, naming the configured size. MLDSA_44 and MLDSA_87 are rejected, while every other
     * algorithm value, MLDSA_65 included, passes without a further check.
     */
    @Override
    public void checkAsymmetricSupport(int signatureHash, KKeyParams keyParams) throws KTokenException {
        if( (signatureHash != KAlgorithmUtils.SHA256) && (signatureHash != KAlgorithmUtils.SHA512) ) {
            throw new KTokenException("Google Kms only supports a hash algorithm of SHA-256 and SHA-512");
        }
        if (keyParams.algorithm == KAlgorithmUtils.RSA) {
            if( (keyParams.rsaKeySize != 2048) && (keyParams.rsaKeySize != 3072) && (keyParams.rsaKeySize != 4096) ) {
                throw new KTokenException("Google Kms only supports RSA key sizes of 2048. 3072 and 4096. " +
                    "A key size of " + keyParams.rsaKeySize + " is configured");
            }
        }
        else if (keyParams.algorithm == KAlgorithmUtils.ECDSA) {
            if( (keyParams.eccCurve.compareToIgnoreCase("secp384r1") != 0) &&
                (keyParams.eccCurve.compareToIgnoreCase("secp256r1") != 0)) {
                throw new KTokenException("Google Kms only supports ECDSA curves secp256r1 and secp384r1. " +
                    "Curve " + keyParams.eccCurve + " is configured");
            }
        } else if( (keyParams.algorithm == KAlgorithmUtils.MLDSA_44)
            || (keyParams.algorithm == KAlgorithmUtils.MLDSA_87) ) {
            throw new KTokenException("Google Kms only supports ML-DSA-65. "
                + keyParams.algorithm + " is configured");
        }
    }

    /**
     * Only 256-bit keys pass, so a request for 128 throws. generateAESKey calls this first, which
     * means no remote key is created for an unsupported size.
     */
    @Override
    public void checkSymmetricSupport(int keySize) throws KTokenException {
        if (keySize != 256) {
            throw new KTokenException("Google Kms only supports 256 bit AES keys. " +
                "A key size of " + keySize + " is configured");
        }
    }

    /**
     * Maps the algorithm KMS reports for a public key to the name passed to
     * KeyFactory.getInstance. All RSA signing variants, PKCS#1 and PSS alike, map to "RSA", both
     * EC signing curves map to "EC", and ML-DSA-65 maps to "MLDSA". Decrypt-only RSA, symmetric,
     * unspecified and any enum constant not listed here throw, so only signing keys can be loaded.
     */
    private String getKeyTypeString(PublicKey publicKey) throws Exception {
        String keyTypeStr;
        CryptoKeyVersion.CryptoKeyVersionAlgorithm alg=publicKey.getAlgorithm();
        switch ( alg ) {
            case CRYPTO_KEY_VERSION_ALGORITHM_UNSPECIFIED:
            case UNRECOGNIZED:
                throw new Exception("The key algorithm was unspecified or unrecognised");
            case GOOGLE_SYMMETRIC_ENCRYPTION:
                throw new Exception("The key algorithm is a symmetric algorithm. Expecting asymmetric for PKI operations");
            case RSA_DECRYPT_OAEP_2048_SHA256:
            case RSA_DECRYPT_OAEP_3072_SHA256:
            case RSA_DECRYPT_OAEP_4096_SHA256:
                throw new Exception("The key algorithm supports decryption but sign is required");
            case RSA_SIGN_PKCS1_2048_SHA256:
            case RSA_SIGN_PKCS1_3072_SHA256:
            case RSA_SIGN_PKCS1_4096_SHA256:
            case RSA_SIGN_PSS_2048_SHA256:
            case RSA_SIGN_PSS_3072_SHA256:
            case RSA_SIGN_PSS_4096_SHA256:
                keyTypeStr = "RSA";
                break;
            case EC_SIGN_P256_SHA256:
            case EC_SIGN_P384_SHA384:
                keyTypeStr = "EC";
                break;
            case PQ_SIGN_ML_DSA_65:
                keyTypeStr = "MLDSA";
                break;
            default:
                throw new Exception("The key algorithm " + alg + " was not recognised");
        }
        return keyTypeStr;
    }

    /**
     * Fetches the public half of the key version named by objectId() and data(), and turns it into
     * a java.security.PublicKey through the Bouncy Castle provider "BC". ML-DSA keys and all other
     * keys are decoded along different paths, described below. Any failure, whether remote,
     * decoding or provider related, is rethrown as KEzSignException carrying only the original
     * message.
     */
    @Override
    public java.security.PublicKey getPublicKey(KObject publicKeyObject) throws KEzSignException {
        if (publicKeyObject == null)
            throw new KEzSignException("Could not get public key as the key object was null");

        try {
            CryptoKeyVersionName keyVersionName= CryptoKeyVersionName.of(m_projectId, m_locationId, m_keyringName,
                publicKeyObject.objectId(), publicKeyObject.data());
            com.misario.shaded.googlecloud.kms.v1.PublicKey publicKey=null;

            if( (publicKeyObject.algorithm() == KAlgorithmUtils.MLDSA_44) ||
                (publicKeyObject.algorithm() == KAlgorithmUtils.MLDSA_65) ||
                (publicKeyObject.algorithm() == KAlgorithmUtils.MLDSA_87) ) {

                // ML-DSA keys are requested in the NIST_PQC format, which returns the raw key
                // bytes. The other keys use the plain name overload, which provides the PEM text
                // used in the else branch below.
                GetPublicKeyRequest request = GetPublicKeyRequest.newBuilder()
                    .setName(keyVersionName.toString())
                    .setPublicKeyFormat(com.misario.shaded.googlecloud.kms.v1.PublicKey.PublicKeyFormat.NIST_PQC)
                    .build();
                publicKey = m_googleKmsClient.getPublicKey( request );
            } else {
                publicKey = m_googleKmsClient.getPublicKey( keyVersionName );
            }

            //These keys are read from the raw key data rather than from PEM
            if( (publicKeyObject.algorithm() == KAlgorithmUtils.MLDSA_44) ||
                (publicKeyObject.algorithm() == KAlgorithmUtils.MLDSA_65) ||
                (publicKeyObject.algorithm() == KAlgorithmUtils.MLDSA_87) ) {

                byte[] rawMlDsaBytes = publicKey.getPublicKey().getData().toByteArray();

                // The raw bytes carry no algorithm information. Wrapping them in a
                // SubjectPublicKeyInfo with the ML-DSA-65 OID produces the X.509 encoding that
                // X509EncodedKeySpec expects. This OID is used for every ML-DSA branch.
                AlgorithmIdentifier algId =
                    new AlgorithmIdentifier(NISTObjectIdentifiers.id_ml_dsa_65);

                SubjectPublicKeyInfo spki =
                    new SubjectPublicKeyInfo(algId, rawMlDsaBytes);

                KeyFactory kf = KeyFactory.getInstance("ML-DSA", "BC");
                return kf.generatePublic(new X509EncodedKeySpec(spki.getEncoded()));

            } else {
                // Removing the PEM header, footer and newlines leaves only the Base64 body. That
                // body decodes to a DER SubjectPublicKeyInfo, which is why X509EncodedKeySpec can
                // read it directly.
                String pubKeyPem = publicKey.getPem();
                pubKeyPem = pubKeyPem.replace("-----BEGIN PUBLIC KEY-----", "");
                pubKeyPem = pubKeyPem.replace("-----END PUBLIC KEY-----", "");
                pubKeyPem = pubKeyPem.replace("\n", "");

                byte[] pubKeyBytes = KConvert.B64StringToBytes(pubKeyPem);
                KeyFactory factory = KeyFactory.getInstance(getKeyTypeString(publicKey), "BC");
                return factory.generatePublic(new X509EncodedKeySpec(pubKeyBytes));
            }
        } catch (Exception e) {
            throw new KEzSignException("Could not get public key. Error: " + e.getMessage());
        }
    }

    /**
     * Always selects the PKCS#1 v1.5 SHA-256 signing variant, never PSS. For example, 3072 gives
     * RSA_SIGN_PKCS1_3072_SHA256, and 1024 throws before any remote call is made.
     */
    private CryptoKeyVersion.CryptoKeyVersionAlgorithm getGoogleRsaAlgorithm(int keySize) throws KEzSignException {
        if (keySize == 2048) {
            return CryptoKeyVersion.CryptoKeyVersionAlgorithm.RSA_SIGN_PKCS1_2048_SHA256;
        } else if (keySize == 3072) {
            return CryptoKeyVersion.CryptoKeyVersionAlgorithm.RSA_SIGN_PKCS1_3072_SHA256;
        } else if (keySize == 4096) {
            return CryptoKeyVersion.CryptoKeyVersionAlgorithm.RSA_SIGN_PKCS1_4096_SHA256;
        } else {
            throw new KEzSignException("Google KMS only supports key sizes of 2048, 3072 or 4096. Key size requested was " + keySize);
        }
    }

    /**
     * The curve fixes the digest KMS expects: secp384r1 gives P-384 with SHA-384, and secp256r1
     * gives P-256 with SHA-256. Matching ignores case, and any other name throws.
     */
    private CryptoKeyVersion.CryptoKeyVersionAlgorithm getGoogleEcdsaAlgorithm(String curveName) throws KEzSignException {
        if (curveName.compareToIgnoreCase("secp384r1") == 0) {
            return CryptoKeyVersion.CryptoKeyVersionAlgorithm.EC_SIGN_P384_SHA384;
        } else if (curveName.compareToIgnoreCase("secp256r1") == 0) {
            return CryptoKeyVersion.CryptoKeyVersionAlgorithm.EC_SIGN_P256_SHA256;
        } else {
            throw new KEzSignException("Curve: " + curveName + " is not supported by Google KMS" );
        }
    }

    /**
     * Creates a crypto key with the ASYMMETRIC_SIGN purpose in the configured ring. Its first
     * version follows the template's protection level and algorithm. Both KObjects share keyId and
     * DEFAULT_KEY_VERSION and differ only in type, so later calls resolve them to the same KMS key
     * version. Because KMS key ids are unique within a ring, reusing an existing keyId makes
     * createCryptoKey fail. Every failure, including an interrupted sleep, is rethrown as
     * KEzSignException with its message.
     */
    public KKeyPair generateGoogleKmsKeyPair(String keyId, CryptoKeyVersion.CryptoKeyVersionAlgorithm alg, int internalAlgId)
        throws KEzSignException {
        try {
            KeyRingName keyRingName = KeyRingName.of(m_projectId, m_locationId, m_keyringName);

            CryptoKey key = CryptoKey.newBuilder()
                .setPurpose(CryptoKey.CryptoKeyPurpose.ASYMMETRIC_SIGN)
                .setVersionTemplate(
                    CryptoKeyVersionTemplate.newBuilder()
                        .setProtectionLevel(m_keyProtectionLevel)
                        .setAlgorithm(alg))
                .build();
            m_googleKmsClient.createCryptoKey(keyRingName, keyId, key);

            KKeyPair kp=new KKeyPair( new KObject(keyId, KObject.KObjectType.PUBLICKEY, DEFAULT_KEY_VERSION, internalAlgId),
                new KObject(keyId, KObject.KObjectType.PRIVATEKEY, DEFAULT_KEY_VERSION, internalAlgId) );

            //Short wait after creating the key
            Thread.sleep(3000);

            KSigLog.LogDebug("GoogleKMS Token: Key pair created OK");
            return kp;
       } catch (Exception e2) {
           throw new KEzSignException(e2.getMessage());
        }
    }

    @Override
    public KKeyPair generateRsaKeyPair(int keySize, String keyId) throws KEzSignException {
        KSigLog.LogDebug("GoogleKMS Token: Generating the key pair of length " + keySize + " with ID " + keyId + "...");
        // The size is mapped before the remote call, so an unsupported size throws without
        // creating anything.
        return generateGoogleKmsKeyPair(keyId, getGoogleRsaAlgorithm(keySize), KAlgorithmUtils.RSA);
    }

    @Override
    public KKeyPair generateEcKeyPair(String curveName, String keyId) throws KEzSignException {
        KSigLog.LogDebug("GoogleKMS Token: Generating EC key pair using curve " + curveName + " with ID " + keyId + "...");
        // An unknown curve throws in getGoogleEcdsaAlgorithm, before anything is created in KMS.
        return generateGoogleKmsKeyPair(keyId, getGoogleEcdsaAlgorithm(curveName), KAlgorithmUtils.ECDSA);
    }

    @Override
    public KKeyPair generateMldsaKeyPair(int algorithmId, String keyId) throws KEzSignException {
        KSigLog.LogDebug("GoogleKMS Token: Generating ML-DSA-65 key pair with ID " + keyId + "...");
        // The algorithmId argument does not affect the result: the key is always created as
        // ML-DSA-65 and recorded as MLDSA_65. checkAsymmetricSupport is where the 44 and 87
        // variants are rejected.
        return generateGoogleKmsKeyPair(keyId, CryptoKeyVersion.CryptoKeyVersionAlgorithm.PQ_SIGN_ML_DSA_65, KAlgorithmUtils.MLDSA_65);
    }

    @Override
    public ArrayList<KObject> getAllPrivateKeys() throws KTokenException {
        ArrayList<KObject> privateKeys = new ArrayList<>();
        // iterateAll on the paged response fetches further pages as the loop advances, so every
        // crypto key in the ring is visited, not just the first page.
        KeyManagementServiceClient.ListCryptoKeysPagedResponse resp = m_googleKmsClient.listCryptoKeys("projects/" +
            m_projectId + "/locations/" + m_locationId + "/keyRings/" + m_keyringName);
        for (CryptoKey k : resp.iterateAll()) {
            //Skip unspecified and symmetric key algorithms
            int algValue = k.getVersionTemplate().getAlgorithmValue();
            // The test uses the template's raw enum number. Keys whose value is 0, 1 or 18 are
            // left out of the list entirely and are not logged.
            if ((algValue != 1) &&
                (algValue != 0) &&
                (algValue != 18)) {

                //The id is the last part of the full path name
                String fullPathName = k.getName();
                String[] parts = null;

                try {
                    parts = fullPathName.split("/");
                } catch (Exception e) {
                    KSigLog.LogError("There was an error obtaining the details of a private key. This key will not be imported.  " +
                        e.getMessage());
                }

                String id;

                // KMS key names look like "projects/p/locations/l/keyRings/r/cryptoKeys/sign1", so
                // the last segment, "sign1", is taken as the id. A name with no slash is used
                // whole.
                if ((parts == null) || (parts.length <= 1)) {
                    id = fullPathName;
                } else {
                    id = parts[parts.length - 1];
                }

                //The configured import version is used as the key version
                KObject privateKey = null;
                // Enum values 12 and 13 are recorded with internal algorithm 2, the EC id.
                // ML-DSA-65 keys are recorded with 11, and everything else with 1.
                if ((algValue == 12) ||
                    (algValue == 13)) {
                    privateKey = new KObject(id, KObject.KObjectType.PRIVATEKEY, m_keyImportVersion, KAlgorithmUtils.ECDSA);
                } else if (k.getVersionTemplate().getAlgorithm() == CryptoKeyVersion.CryptoKeyVersionAlgorithm.PQ_SIGN_ML_DSA_65) {
                    privateKey = new KObject(id, KObject.KObjectType.PRIVATEKEY, m_keyImportVersion, KAlgorithmUtils.MLDSA_65);
                } else {
                    privateKey = new KObject(id, KObject.KObjectType.PRIVATEKEY, m_keyImportVersion, KAlgorithmUtils.RSA);
                }
                privateKeys.add(privateKey);
                KSigLog.LogEvent("Found key: " + fullPathName);
            }
        }

        return privateKeys;
    }

    /**
     * Derives the public keys from the private key list, one per private key, with the same id and
     * version. Only algorithms 2 and 11 are kept; every other algorithm becomes 1.
     */
    @Override
    public ArrayList<KObject> getAllPublicKeys() throws KTokenException {
        // Each call lists the ring again through getAllPrivateKeys. The result is always a
        // non-null list, empty when the ring holds no matching keys.
        ArrayList<KObject> privateKeys=getAllPrivateKeys();
        ArrayList<KObject> publicKeys=new ArrayList<KObject>();
        if( privateKeys != null && privateKeys.size()>0) {
            for( KObject o: privateKeys) {
                if (o.algorithm() == KAlgorithmUtils.ECDSA) {
                    publicKeys.add(new KObject(o.objectId(), KObject.KObjectType.PUBLICKEY, o.data(), KAlgorithmUtils.ECDSA));
                } else if (o.algorithm() == KAlgorithmUtils.MLDSA_65) {
                    publicKeys.add(new KObject(o.objectId(), KObject.KObjectType.PUBLICKEY, o.data(), KAlgorithmUtils.MLDSA_65));
                } else {
                    publicKeys.add(new KObject(o.objectId(), KObject.KObjectType.PUBLICKEY, o.data(), KAlgorithmUtils.RSA));
                }
            }
        }
        return publicKeys;
    }

    @Override
    public ArrayList<X509Certificate> getAllCertificates() throws KTokenException {
        // Returns a new empty list on every call and logs the notice each time.
        ArrayList<X509Certificate> certs = new ArrayList<>();
        KSigLog.LogEvent("Certificates are not stored in Google KMS. Any existing certificates will need to be re-imported");
        return certs;
    }

    /**
     * data() is the key version. For ids 10 to 12 the bytes are sent unchanged as data for KMS to
     * sign. For all other keys they are sent as a SHA-256, SHA-384 or SHA-512 Digest chosen by
     * their length, so the caller must pass exactly the hash bytes.
     */
    @Override
    public byte[] signHashedDataRaw(byte[] data, KObject key) throws KSigningException {
        // The key version is rebuilt from objectId() and data() on every call. Any failure,
        // including a missing key or a wrong version, is rethrown as KSigningException with its
        // message.
        try {
            CryptoKeyVersionName keyVersionName=CryptoKeyVersionName.of(m_projectId, m_locationId, m_keyringName,
                key.objectId(), key.data());

            if( (key.algorithm() == KAlgorithmUtils.MLDSA_44) ||
                (key.algorithm() == KAlgorithmUtils.MLDSA_65) ||
                (key.algorithm() == KAlgorithmUtils.MLDSA_87) ) {

                // For ML-DSA, the bytes go in the request's data field, so KMS signs them as given
                // rather than treating them as a digest.
                AsymmetricSignRequest request = AsymmetricSignRequest.newBuilder()
                    .setName(keyVersionName.toString())
                    .setData(ByteString.copyFrom(data))
                    .build();

                AsymmetricSignResponse response = m_googleKmsClient.asymmetricSign(request);
                return response.getSignature().toByteArray();

            } else {
                // The digest field is chosen only by length: 48 bytes go to sha384 and 64 bytes to
                // sha512. Any other length, such as a 32-byte SHA-256 hash, goes to sha256.
                Digest.Builder digestBuilder = Digest.newBuilder();
                if (data.length == 48) {
                    digestBuilder.setSha384(ByteString.copyFrom(data));
                } else if (data.length == 64) {
                    digestBuilder.setSha512(ByteString.copyFrom(data));
                } else {
                    digestBuilder.setSha256(ByteString.copyFrom(data));
                }
                Digest digest = digestBuilder.build();
                AsymmetricSignResponse result = m_googleKmsClient.asymmetricSign(keyVersionName, digest);
                return result.getSignature().toByteArray();
            }
        } catch (Exception e) {
            throw new KSigningException("There was an error signing the data: " + e.getMessage());
        }
    }

    /**
     * Destroys only the version given by data(), not the crypto key itself. No exception is caught
     * here, so client exceptions reach the caller unchanged.
     */
    public void deleteKey( KObject key ) {
        CryptoKeyVersionName keyVersionName= CryptoKeyVersionName.of(m_projectId, m_locationId, m_keyringName,
            key.objectId(), key.data());
        m_googleKmsClient.destroyCryptoKeyVersion(keyVersionName);
    }

    @Override
    public byte[] generateRandomBytes(int numBytes) throws KEzSignException {
        // Always throws, whatever the argument, so callers must get random bytes from another
        // source.
        throw new KEzSignException("generateRandomBytes has not been implemented for this token type");
    }

    @Override
    public KObject generateAESKey(int keySize, String keyId) throws KEzSignException, KTokenException {
        // Runs before any remote call, so a size other than 256 throws KTokenException and nothing
        // is created.
        checkSymmetricSupport(keySize);
        KSigLog.LogDebug("GoogleKMS Token: Generating AES key of size " + keySize + " bytes, with ID " + keyId + "...");
        try {
            KeyRingName keyRingName = KeyRingName.of(m_projectId, m_locationId, m_keyringName);

            //Key size is fixed at 256 bits for google kms keys
            CryptoKey key =
                CryptoKey.newBuilder()
                    .setPurpose(CryptoKey.CryptoKeyPurpose.ENCRYPT_DECRYPT)
                    .setVersionTemplate(
                        CryptoKeyVersionTemplate.newBuilder()
                            .setProtectionLevel(ProtectionLevel.HSM)
                            .setAlgorithm(CryptoKeyVersion.CryptoKeyVersionAlgorithm.GOOGLE_SYMMETRIC_ENCRYPTION))
                    .build();
            m_googleKmsClient.createCryptoKey(keyRingName, keyId, key);
            // The requested size is stored in the object as a decimal string, for example "256",
            // next to DEFAULT_KEY_VERSION.
            KObject keyObj=new KObject(keyId, KObject.KObjectType.SECRETKEY, DEFAULT_KEY_VERSION,
                Integer.toString(keySize), KAlgorithmUtils.AES);
            KSigLog.LogDebug("GoogleKMS Token: AES Key created OK");
            return keyObj;
        } catch (Exception e2) {
            throw new KEzSignException(e2.getMessage());
        }
    }

    @Override
    public void deleteAESKey(KObject key) throws KEzSignException {
        try {
            CryptoKeyVersionName keyVersionName = CryptoKeyVersionName.of(m_projectId, m_locationId, m_keyringName,
                key.objectId(), key.data());

            // Like deleteKey, this targets only the version in data(). The version name that KMS
            // returns is what gets logged.
            CryptoKeyVersion response =
                m_googleKmsClient.destroyCryptoKeyVersion(keyVersionName);
            KSigLog.LogDebug("GoogleKMS Token: Destroyed AES Key " + response.getName() + " OK");
        } catch (Exception e2) {
            throw new KEzSignException(e2.getMessage());
        }
    }

    @Override
    public byte[] encryptData(KObject key, byte[] clearData) throws KEzSignException {
        try {
            // The name has no version, so KMS encrypts with the key's primary version and ignores
            // data().
            CryptoKeyName keyName= CryptoKeyName.of(m_projectId, m_locationId, m_keyringName,
                key.objectId());
            EncryptResponse response= m_googleKmsClient.encrypt(keyName, ByteString.copyFrom(clearData));
            return response.getCiphertext().toByteArray();
        } catch (Exception e) {
            throw new KEzSignException(e.getMessage());
        }
    }

    @Override
    public byte[] decryptData(KObject key, byte[] encryptedData) throws KEzSignException {
        try {
            // No version is given; KMS reads the key version from the ciphertext itself, so data()
            // has no effect here either.
            CryptoKeyName keyName= CryptoKeyName.of(m_projectId, m_locationId, m_keyringName,
                key.objectId());
            DecryptResponse response= m_googleKmsClient.decrypt(keyName, ByteString.copyFrom(encryptedData));
            return response.getPlaintext().toByteArray();
        } catch (Exception e) {
            throw new KEzSignException(e.getMessage());
        }
    }

    @Override
    public boolean needsDigestInfo() {
        // signHashedDataRaw expects the bare hash and picks the Digest field from its length, so
        // no DigestInfo wrapping is wanted.
        return false;
    }

    @Override
    public void disconnect() {
        // Closes the client, forces shutdown, then waits up to five seconds for termination. Any
        // exception from the wait, including interruption, is swallowed, so disconnect never
        // throws for it.
        if( m_googleKmsClient != null ) {
            m_googleKmsClient.close();
            m_googleKmsClient.shutdownNow();
            try {
                m_googleKmsClient.awaitTermination(5, TimeUnit.SECONDS);
            } catch( Exception e) {
            }
        }
    }
}
