/*
 * Holds the settings of a CA key store and its one current key, and turns that key into a
 * BouncyCastle ContentSigner. Subclass constructors fill m_props through setProperty, and getToken
 * then builds the token lazily from those properties, so every property must be set before the
 * first token call. A key becomes current through generateKeyPair, loadKey or findKeyForCert, and
 * getKeyData, keyMatches and getContentSigner all act on that key. FromConfig picks the subclass
 * from the configured store type.
 */
package com.misario.ca.keystores;

import com.misario.ca.KCaConfig;
import com.misario.ca.algs.KAlgDetails;
import com.misario.ezsign.KTokenException;
import com.misario.ezsign.channels.KContentSigner;
import com.misario.ezsign.tokens.KToken;
import com.misario.ezsign.tokens.objects.KKeyPair;
import com.misario.ezsign.tokens.objects.KObject;
import com.misario.ezsign.utils.KAlgorithmUtils;
import com.misario.ezsign.utils.KConvert;
import com.misario.ezsign.utils.KEncrypt;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.UUID;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.ContentVerifier;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.RuntimeOperatorException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

/**
 * Where a CA's key lives. A store holds one current key: the one generated, loaded or found last.
 * The token stores sign through an ezsign token that is created on first use, so the constructors
 * only keep their settings. The key reference (getKeyData) is the token's private key object.
 */
public abstract class KCaKeyStore {
    /**
     * Makes a token from its properties, e.g. KPkcs11Token::new.
     */
    interface TokenFactory {
        /**
         * channelNum selects which channel.N.token. properties are read; this class always passes
         * 1, matching PROP_START.
         */
        KToken create(Properties props, int channelNum, String masterPassword) throws KTokenException;
    }

    static final String PROP_START = "channel.1.token.";

    final String m_password;
    PublicKey m_publicKey;
    final Properties m_props = new Properties();
    private final TokenFactory m_tokenFactory;
    /**
     * Created by getToken on its first call and reused for the life of the store.
     */
    private KToken m_token;
    /**
     * The current private key object; it stays null until generateKeyPair, loadKey or
     * findKeyForCert sets it.
     */
    private KObject m_key;

    KCaKeyStore(String password, TokenFactory tokenFactory) {
        m_password = password;
        m_tokenFactory = tokenFactory;
    }

    /**
     * Rebuilds the store a CA's key is on from its config. The type names are those of certman's
     * key stores, in any letter case.
     */
    public static KCaKeyStore FromConfig(KCaConfig config) throws Exception {
        String pwd = config.getKeyStorePassword();
        // Upper-casing lets e.g. "pkcs11" and "Pkcs11" select the same case; a null type throws a
        // NullPointerException before the switch.
        switch (config.getKeyStoreType().toUpperCase()) {
            case "SOFTWARE":
                return new KPkcs12KeyStore(pwd);
            case "PKCS11":
                return new KPkcs11KeyStore(pwd, config.getPkcs11Library(), config.getPkcs11Slot(), config.getPkcsllUseModuleProtection(), config.getPkcs11HsmModel());
            case "AZUREKEYVAULT":
                return new KAzureKeyVaultKeyStore(pwd, config.getAzureKeyVaultClientId(), config.getAzureKeyVaultTenantId(), config.getAzureKeyVaultName());
            case "GOOGLEKMS":
                return new KGoogleKmsKeyStore(pwd, config.getGoogleKmsProject(), config.getGoogleKmsLocation(), config.getGoogleKmsKeyRing(), config.getGoogleKmsJsonCredentialString());
            default:
                throw new Exception("The key store type " + config.getKeyStoreType() + " is not supported");
        }
    }

    /**
     * Sets channel.1.token.name, leaving out values that are not given.
     */
    void setProperty(String name, Object value) {
        // Skipping null keeps optional settings out of the properties, so the token sees them as
        // absent rather than as the text "null".
        if (value != null) {
            m_props.setProperty(PROP_START + name, value.toString());
        }
    }

    /**
     * The token password must be ciphertext under a master password, so a random one is used for
     * this token only.
     */
    KToken getToken() throws Exception {
        if (m_token == null) {
            // A fresh random master password encrypts the store password into the password
            // property, and the same master password goes to the factory so the token can decrypt
            // it. The property must be written before create reads the properties.
            String masterPassword = UUID.randomUUID().toString();
            m_props.setProperty(PROP_START + "password", new KEncrypt(masterPassword).encryptData(m_password));
            m_token = m_tokenFactory.create(m_props, 1, masterPassword);
        }
        return m_token;
    }

    public PublicKey getPublicKey() {
        return m_publicKey;
    }

    /**
     * Generates a new key pair for alg, which becomes the current key.
     */
    public void generateKeyPair(KAlgDetails alg) throws Exception {
        // The "ca-" prefix plus a random UUID gives each generated key a new ID on the token.
        KKeyPair kp = alg.generateKeyPair(getToken(), "ca-" + UUID.randomUUID());
        m_key = kp.getPrivate();
        // The public half is read back from the token as a JCA key, so getPublicKey works the same
        // for every token type.
        m_publicKey = getToken().getPublicKey(kp.getPublic());
    }

    /**
     * @return the reference to the current key, kept by certman as ezSignPrivateKeyData.
     */
    public String getKeyData() throws Exception {
        // A key without a curve, e.g. an RSA key, gets an empty curve field, which loadKey turns
        // back into null.
        String curveName = m_key.getCurveName() == null ? "" : m_key.getCurveName();
        // Format: Base64 of the object ID, Base64 of the key data, the decimal algorithm ID and
        // Base64 of the curve, joined by commas. Base64 never contains a comma, so loadKey can
        // split on it.
        return String.join(",", b64(m_key.objectId()), b64(m_key.data()), String.valueOf(m_key.algorithm()), b64(curveName));
    }

    /**
     * Makes the key that getKeyData described the current key.
     */
    public void loadKey(String keyData) throws Exception {
        // The limit -1 keeps a trailing empty curve field, so fields[3] exists for RSA keys too.
        String[] fields = keyData.split(",", -1);
        String curveName = fromB64(fields[3]);
        // Only the reference is rebuilt; nothing is checked against the token until the key is
        // used to sign.
        m_key = new KObject(fromB64(fields[0]), KObject.KObjectType.PRIVATEKEY, fromB64(fields[1]), -1L,
                curveName.isEmpty() ? null : curveName, Integer.parseInt(fields[2]));
    }

    /**
     * Makes the private key that signs for cert the current key. Each key on the token signs test
     * data until one verifies with the certificate's public key.
     */
    public void findKeyForCert(X509Certificate cert, KAlgDetails alg) throws Exception {
        // Each private key on the token is tried by signing; a key that throws, e.g. one of
        // another algorithm, is skipped.
        for (KObject key : getToken().getAllPrivateKeys()) {
            m_key = key;
            try {
                if (keyMatches(cert, alg)) {
                    return;
                }
            } catch (Exception e) {
                // not this key
            }
        }
        // When no key matches, the current key stays the last one tried, or stays unchanged if the
        // token has no private keys.
        throw new Exception("No key in the key store matches the CA certificate");
    }

    /**
     * @return true if the current key signs data that cert's public key verifies.
     */
    public boolean keyMatches(X509Certificate cert, KAlgDetails alg) throws Exception {
        // Any fixed bytes work, as long as the same bytes go to both signer and verifier.
        byte[] testData = "CA key test".getBytes(StandardCharsets.UTF_8);
        ContentSigner signer = getContentSigner(alg);
        signer.getOutputStream().write(testData);
        byte[] signature = signer.getSignature();
        // The verifier uses the signer's own algorithm identifier with the certificate's public
        // key, so a key from a different pair fails to verify and a key of the wrong type throws.
        ContentVerifier verifier = new JcaContentVerifierProviderBuilder().setProvider("BC").build(cert.getPublicKey()).get(signer.getAlgorithmIdentifier());
        verifier.getOutputStream().write(testData);
        return verifier.verify(signature);
    }

    /**
     * A signer with the current key: the data is hashed here and the token signs the hash.
     */
    public ContentSigner getContentSigner(KAlgDetails alg) throws Exception {
        // The identifier comes from alg's signature algorithm name and is what
        // getAlgorithmIdentifier reports for the signer returned below.
        AlgorithmIdentifier algId = new DefaultSignatureAlgorithmIdentifierFinder().find(alg.getSignatureAlgorithmName());
        KContentSigner tokenSigner = new KContentSigner();
        tokenSigner.setToken(getToken());
        tokenSigner.setSigningKey(m_key);
        tokenSigner.setHashAlgorithm(alg.getHashId());
        // The digest uses the same hash as the token signer, so the hash handed to the token
        // matches the identifier that callers see.
        MessageDigest digest = MessageDigest.getInstance(KAlgorithmUtils.GetStringFromInternalId(alg.getHashId()));
        return new ContentSigner() {
            // Collects everything written to the output stream; it is hashed in one go when the
            // signature is asked for.
            final ByteArrayOutputStream m_data = new ByteArrayOutputStream();

            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return algId;
            }

            public OutputStream getOutputStream() {
                return m_data;
            }

            public byte[] getSignature() {
                // digest() resets the MessageDigest, so each call hashes the whole buffer afresh.
                tokenSigner.setDataToSign(digest.digest(m_data.toByteArray()));
                byte[] signature = tokenSigner.getSignature();
                // KContentSigner records errors instead of throwing, so the error is checked here
                // and raised as the runtime exception that BouncyCastle operators use.
                if (!tokenSigner.ok()) {
                    throw new RuntimeOperatorException(tokenSigner.getErrorMessage());
                }
                return signature;
            }
        };
    }

    /**
     * @return the key and cert as a Base64 PKCS#12 under the store password, or null where the key
     *         cannot leave the store.
     */
    public String getP12(X509Certificate cert, String alias) throws Exception {
        // Token stores return null because the key stays on the token; KPkcs12KeyStore overrides
        // this.
        return null;
    }

    private static String b64(String s) {
        return KConvert.ToBase64String(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String fromB64(String s) {
        return new String(KConvert.B64StringToBytes(s), StandardCharsets.UTF_8);
    }
}
