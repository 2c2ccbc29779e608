/*
 * An abstract description of a CA's key type and hash, extended by KRsaAlg and KEcdsaAlg, which
 * FromCertificate builds. Hash names are normalised through KAlgorithmUtils's internal IDs: a name
 * maps to an ID and back to a canonical string. Both the support check and FromCertificate rely on
 * this round trip. getSignatureAlgorithmName joins the hash with the subclass's algorithm name to
 * form the signature name that signers are built from.
 */
package com.misario.ca.algs;

import com.misario.ezsign.tokens.KToken;
import com.misario.ezsign.tokens.objects.KKeyPair;
import com.misario.ezsign.utils.KAlgorithmUtils;

import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;

/**
 * The key algorithm and hash of a CA. The hash name is kept as given (for example "SHA256" or
 * "SHA-256") and resolved through KAlgorithmUtils when signing.
 */
public abstract class KAlgDetails {
    public static final String RSA = "RSA";
    public static final String EC = "ECDSA";
    /**
     * Canonical dashed names; a hash counts as supported only if its normalised form is in this
     * list.
     */
    static final List<String> SUPPORTED_HASHES = List.of("SHA-256", "SHA-384", "SHA-512");

    /**
     * Stored exactly as the subclass passes it, without normalising.
     */
    final String m_hashAlgorithm;

    KAlgDetails(String hashAlgorithm) {
        m_hashAlgorithm = hashAlgorithm;
    }

    /**
     * Accepts the dashed and undashed forms, e.g. "SHA-384" and "SHA384". Null is not supported.
     */
    public static boolean IsHashAlgorithmSupported(String hashAlgorithm) {
        try {
            // The round trip through the internal ID maps aliases to one canonical name before the
            // lookup. An unknown name throws inside and yields false.
            return SUPPORTED_HASHES.contains(KAlgorithmUtils.GetStringFromInternalId(KAlgorithmUtils.GetInternalIdFromString(hashAlgorithm)));
        } catch (Exception e) {
            return false;
        }
    }

    public static String GetSupportedHashAlgs() {
        return String.join(", ", SUPPORTED_HASHES);
    }

    /**
     * The algorithm of an existing CA: key size or curve from its key, hash from its signature.
     */
    public static KAlgDetails FromCertificate(X509Certificate cert) throws Exception {
        // The hash part is taken from the certificate's signature algorithm name, then normalised
        // the same way.
        String hash = KAlgorithmUtils.GetHashStringFromAlgorithmAndHashName(cert.getSigAlgName());
        hash = KAlgorithmUtils.GetStringFromInternalId(KAlgorithmUtils.GetInternalIdFromString(hash));
        if (cert.getPublicKey() instanceof RSAPublicKey rsaKey) {
            // The key size is the modulus bit length, for example 2048 for a 2048-bit key.
            return new KRsaAlg(rsaKey.getModulus().bitLength(), hash);
        }
        // For EC keys, the curve OID is read from the SubjectPublicKeyInfo algorithm parameters,
        // which assumes a named curve rather than explicit parameters.
        ASN1ObjectIdentifier curveOid = ASN1ObjectIdentifier.getInstance(
                SubjectPublicKeyInfo.getInstance(cert.getPublicKey().getEncoded()).getAlgorithm().getParameters());
        String curve = SECNamedCurves.getName(curveOid);
        // SEC names are tried first, then the wider ECNamedCurveTable. A curve known to neither
        // gives a null name.
        return new KEcdsaAlg(curve != null ? curve : ECNamedCurveTable.getName(curveOid), hash);
    }

    /**
     * @return {@link #RSA} ("RSA") or {@link #EC} ("ECDSA").
     */
    public abstract String getAlgorithmName();

    public String getHashAlgorithmName() {
        return m_hashAlgorithm;
    }

    /**
     * @return the KAlgorithmUtils hash ID, e.g. 103 for SHA-256.
     */
    public int getHashId() throws NoSuchAlgorithmException {
        return KAlgorithmUtils.GetInternalIdFromString(m_hashAlgorithm);
    }

    /**
     * @return the BouncyCastle signature name, e.g. SHA256WITHRSA or SHA3-256WITHECDSA.
     */
    public String getSignatureAlgorithmName() throws NoSuchAlgorithmException {
        int hashId = getHashId();
        String hash = KAlgorithmUtils.GetStringFromInternalId(hashId);
        // Relies on the SHA-2 IDs being no greater than KAlgorithmUtils.SHA512. Their dashes are
        // dropped, so SHA-256 becomes SHA256, while higher IDs keep theirs.
        if (hashId <= KAlgorithmUtils.SHA512) {
            hash = hash.replace("-", "");
        }
        return hash + "WITH" + getAlgorithmName();
    }

    /**
     * Generates a key pair in software (BouncyCastle).
     */
    public abstract KeyPair generateKeyPair() throws Exception;

    /**
     * Generates a key pair on the token under the label keyId.
     */
    public abstract KKeyPair generateKeyPair(KToken token, String keyId) throws Exception;
}
