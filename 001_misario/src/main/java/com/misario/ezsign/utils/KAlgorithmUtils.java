/*
 * Translates between three forms of signature and digest algorithm identity: small integer ids
 * defined here, text names, and ASN.1 object identifiers. Five HashMaps filled once in the static
 * initializer hold the translations, and no method writes to them afterwards. Lookups by id or
 * name throw NoSuchAlgorithmException when nothing matches, while OID-to-name lookup falls back to
 * the dotted OID string. Combined names such as SHA256WITHRSA are built by joining a hash name and
 * a signature name with "with", and split again at "WITH". The certificate helpers use that split
 * on a certificate's signature OID to choose an RSA or EC content verifier, or to return RSA or
 * ECDSA as an internal id.
 */
package com.misario.ezsign.utils;

import com.misario.ezsign.KEzSignException;

import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcECContentVerifierProviderBuilder;
import org.bouncycastle.operator.bc.BcRSAContentVerifierProviderBuilder;

public class KAlgorithmUtils {

    /**
     * OID to display name, mixing key OIDs (rsaEncryption gives RSA), digest OIDs (id_sha256 gives
     * SHA-256) and combined signature OIDs (sha256WithRSAEncryption gives SHA256WITHRSA); the
     * certificate helpers split these names at WITH, so a combined entry must keep that shape.
     */
    private static HashMap<ASN1ObjectIdentifier, String> algorithmNameFromOid = new HashMap<ASN1ObjectIdentifier, String>();
    /**
     * Name to OID; every key is upper case because GetAlgorithmIdFromString upper-cases its
     * argument before the lookup, so a mixed-case key added here could never be found.
     */
    private static HashMap<String, ASN1ObjectIdentifier> algorithmOidFromName = new HashMap<String, ASN1ObjectIdentifier>();
    /**
     * Internal id to canonical name; hash names keep their dash, for example 103 gives SHA-256.
     */
    private static HashMap<Integer, String> algorithmNameFromInternalId = new HashMap<>();
    /**
     * Name to internal id, matched exactly after trimming, so case matters; SHA-2 names are
     * accepted with and without the dash.
     */
    private static HashMap<String, Integer> internalIdFromAlgorithmName = new HashMap<>();
    /**
     * OID to internal id; many OIDs collapse onto one id, for example rsaEncryption and every RSA
     * signature OID all give RSA, so the digest part of a signature OID is not kept.
     */
    private static HashMap<ASN1ObjectIdentifier, Integer> internalIdFromOid = new HashMap<>();

    /**
     * Turned into an ASN1ObjectIdentifier three times in the static initializer and registered as
     * the key OID for ECDSA in both directions; since the maps are built once during class
     * initialization, reassigning this non-final field later does not change them.
     */
    public static String ECC_OID = "1.2.840.10045.2.1";

    /**
     * Used only for the name-to-OID direction; the reverse maps key ML-DSA on the library's
     * NISTObjectIdentifiers constants instead.
     */
    public static String ML_DSA_44_OID = "2.16.840.1.101.3.4.3.17";
    public static String ML_DSA_65_OID = "2.16.840.1.101.3.4.3.18";
    public static String ML_DSA_87_OID = "2.16.840.1.101.3.4.3.19";

    /**
     * Reachable only through the SHA512WITHML-DSA-44/65/87 names in algorithmOidFromName; no map
     * resolves these OIDs back to a name or id.
     */
    public static String HASH_ML_DSA_44_OID = "2.16.840.1.101.3.4.3.32";
    public static String HASH_ML_DSA_65_OID = "2.16.840.1.101.3.4.3.33";
    public static String HASH_ML_DSA_87_OID = "2.16.840.1.101.3.4.3.34";

    /* Our internal IDs for signature algorithms */
    public static final int RSA = 1;

    public static final int ECDSA = 2;
    public static final int MLDSA_44 = 10;
    public static final int MLDSA_65 = 11;
    public static final int MLDSA_87 = 12;
    public static final int AES = 100;
    /**
     * The five signature ids; GetAlgorithmIdFromInternalHashAndSignatureIds combines a hash only
     * with RSA and ECDSA, and any other id here goes straight to its own OID.
     */
    public static final int[] SupportedSignatureAlgorithms = {
        RSA, ECDSA, MLDSA_44, MLDSA_65, MLDSA_87
    };


    /**
     * SHA-1 and SHA-2 ids sit at 100 to 105 and SHA3 ids start at 108;
     * GetAlgorithmIdFromInternalHashAndSignatureIds tests hashAlg <= SHA512 to decide whether to
     * drop the dash from the name, so that ordering must hold. SHA512_224 and SHA512_256 have no
     * name entry, so GetStringFromInternalId throws for them.
     */
    public static final int SHA1 = 100;
    public static final int SHA224 = 102;
    public static final int SHA256 = 103;
    public static final int SHA384 = 104;
    public static final int SHA512 = 105;
    public static final int SHA512_224 = 106;
    public static final int SHA512_256 = 107;
    public static final int SHA3_224 = 108;
    public static final int SHA3_256 = 109;
    public static final int SHA3_384 = 110;
    public static final int SHA3_512 = 111;

    /**
     * These two ids have names in both name maps but no OID entry, so GetAlgorithmIdFromInternalId
     * throws for them after the name is found.
     */
    public static final int SHA3_KE218 = 112;
    public static final int SHA3_KE256 = 113;




    /**
     * The certificate helpers test the text after WITH with startsWith against RSA_STR first and
     * ECDSA_STR second; ECDSA does not start with RSA, so the order does not misroute either name.
     */
    public static String RSA_STR = "RSA";
    public static String ECDSA_STR = "ECDSA";
    public static String MLDSA_44_STR = "ML-DSA-44";
    public static String MLDSA_65_STR = "ML-DSA-65";
    public static String MLDSA_87_STR = "ML-DSA-87";

    /**
     * Canonical hash names; these dashed forms are what id-to-name and OID-to-name lookups return.
     */
    public static final String SHA1_STR = "SHA-1";
    public static final String SHA224_STR = "SHA-224";
    public static final String SHA256_STR = "SHA-256";
    public static final String SHA384_STR = "SHA-384";
    public static final String SHA512_STR = "SHA-512";

    /**
     * Dashless spellings, registered only in internalIdFromAlgorithmName so that
     * GetInternalIdFromString accepts both SHA256 and SHA-256 as 103.
     */
    public static final String SHA1_ALT_STR = "SHA1";
    public static final String SHA224_ALT_STR = "SHA224";
    public static final String SHA256_ALT_STR = "SHA256";
    public static final String SHA384_ALT_STR = "SHA384";
    public static final String SHA512_ALT_STR = "SHA512";

    public static final String SHA3_224_STR = "SHA3-224";
    public static final String SHA3_256_STR = "SHA3-256";
    public static final String SHA3_384_STR = "SHA3-384";
    public static final String SHA3_512_STR = "SHA3-512";

    /**
     * Same text as the SHA3 names above, so their puts in the static initializer overwrite
     * existing keys with the same ids and leave the map unchanged.
     */
    public static final String SHA3_224_ALT_STR = "SHA3-224";
    public static final String SHA3_256_ALT_STR = "SHA3-256";
    public static final String SHA3_384_ALT_STR = "SHA3-384";
    public static final String SHA3_512_ALT_STR = "SHA3-512";

    public static final String SHA3_KE218_STR = "SHA3-KE218";
    public static final String SHA3_KE256_STR = "SHA3-KE256";


    /**
     * Combined hash-and-signature names, all upper case to match the upper-casing lookup in
     * GetAlgorithmIdFromString; a caller may pass SHA256withRSA and still hit SHA256WITHRSA.
     */
    public static final String SHA1WITHRSA_STR = "SHA1WITHRSA";
    public static final String SHA256WITHRSA_STR = "SHA256WITHRSA";
    public static final String SHA224WITHRSA_STR = "SHA224WITHRSA";
    public static final String SHA384WITHRSA_STR = "SHA384WITHRSA";
    public static final String SHA512WITHRSA_STR = "SHA512WITHRSA";

    public static final String SHA3_224WITHRSA_STR = "SHA3-224WITHRSA";
    public static final String SHA3_256WITHRSA_STR = "SHA3-256WITHRSA";
    public static final String SHA3_384WITHRSA_STR = "SHA3-384WITHRSA";
    public static final String SHA3_512WITHRSA_STR = "SHA3-512WITHRSA";

    public static final String SHA1WITHECDSA_STR = "SHA1WITHECDSA";
    public static final String SHA224WITHECDSA_STR = "SHA224WITHECDSA";
    public static final String SHA256WITHECDSA_STR = "SHA256WITHECDSA";
    public static final String SHA384WITHECDSA_STR = "SHA384WITHECDSA";
    public static final String SHA512WITHECDSA_STR = "SHA512WITHECDSA";

    public static final String SHA3_224WITHECDSA_STR = "SHA3-224WITHECDSA";
    public static final String SHA3_256WITHECDSA_STR = "SHA3-256WITHECDSA";
    public static final String SHA3_384WITHECDSA_STR = "SHA3-384WITHECDSA";
    public static final String SHA3_512WITHECDSA_STR = "SHA3-512WITHECDSA";

    /**
     * ML-DSA combined names appear only as keys of algorithmOidFromName, so they resolve to an OID
     * but never come back out of an OID lookup.
     */
    public static final String SHA512WITHMLDSA44_STR = "SHA512WITHML-DSA-44";
    public static final String SHA512WITHMLDSA65_STR = "SHA512WITHML-DSA-65";
    public static final String SHA512WITHMLDSA87_STR = "SHA512WITHML-DSA-87";


    static {
        // Id-to-name entries cover the five signature ids and every hash id that has a name,
        // including the two SHA3_KE ids.
        algorithmNameFromInternalId.put(RSA, RSA_STR);
        algorithmNameFromInternalId.put(ECDSA, ECDSA_STR);
        algorithmNameFromInternalId.put(MLDSA_44, MLDSA_44_STR);
        algorithmNameFromInternalId.put(MLDSA_65, MLDSA_65_STR);
        algorithmNameFromInternalId.put(MLDSA_87, MLDSA_87_STR);
        algorithmNameFromInternalId.put(SHA1, SHA1_STR);
        algorithmNameFromInternalId.put(SHA224, SHA224_STR);
        algorithmNameFromInternalId.put(SHA256, SHA256_STR);
        algorithmNameFromInternalId.put(SHA384, SHA384_STR);
        algorithmNameFromInternalId.put(SHA512, SHA512_STR);
        algorithmNameFromInternalId.put(SHA3_224, SHA3_224_STR);
        algorithmNameFromInternalId.put(SHA3_256, SHA3_256_STR);
        algorithmNameFromInternalId.put(SHA3_384, SHA3_384_STR);
        algorithmNameFromInternalId.put(SHA3_512, SHA3_512_STR);
        algorithmNameFromInternalId.put(SHA3_KE218, SHA3_KE218_STR);
        algorithmNameFromInternalId.put(SHA3_KE256, SHA3_KE256_STR);

        // Name-to-id entries add the dashless SHA-2 spellings; later puts with an identical key
        // would replace earlier ones, which is harmless here because the ids match.
        internalIdFromAlgorithmName.put(RSA_STR, RSA);
        internalIdFromAlgorithmName.put(ECDSA_STR, ECDSA);
        internalIdFromAlgorithmName.put(MLDSA_44_STR, MLDSA_44);
        internalIdFromAlgorithmName.put(MLDSA_65_STR, MLDSA_65);
        internalIdFromAlgorithmName.put(MLDSA_87_STR, MLDSA_87);
        internalIdFromAlgorithmName.put(SHA1_STR, SHA1);
        internalIdFromAlgorithmName.put(SHA224_STR, SHA224);
        internalIdFromAlgorithmName.put(SHA256_STR, SHA256);
        internalIdFromAlgorithmName.put(SHA384_STR, SHA384);
        internalIdFromAlgorithmName.put(SHA512_STR, SHA512);
        internalIdFromAlgorithmName.put(SHA1_ALT_STR, SHA1);
        internalIdFromAlgorithmName.put(SHA224_ALT_STR, SHA224);
        internalIdFromAlgorithmName.put(SHA256_ALT_STR, SHA256);
        internalIdFromAlgorithmName.put(SHA384_ALT_STR, SHA384);
        internalIdFromAlgorithmName.put(SHA512_ALT_STR, SHA512);
        internalIdFromAlgorithmName.put(SHA3_224_STR, SHA3_224);
        internalIdFromAlgorithmName.put(SHA3_256_STR, SHA3_256);
        internalIdFromAlgorithmName.put(SHA3_384_STR, SHA3_384);
        internalIdFromAlgorithmName.put(SHA3_512_STR, SHA3_512);
        internalIdFromAlgorithmName.put(SHA3_224_ALT_STR, SHA3_224);
        internalIdFromAlgorithmName.put(SHA3_256_ALT_STR, SHA3_256);
        internalIdFromAlgorithmName.put(SHA3_384_ALT_STR, SHA3_384);
        internalIdFromAlgorithmName.put(SHA3_512_ALT_STR, SHA3_512);
        internalIdFromAlgorithmName.put(SHA3_KE218_STR, SHA3_KE218);
        internalIdFromAlgorithmName.put(SHA3_KE256_STR, SHA3_KE256);




        // Key OIDs, RSA and ECDSA signature OIDs, and plain digest OIDs all land here; a signature
        // OID gives only the signature id, while a digest OID gives a hash id.
        internalIdFromOid.put(NISTObjectIdentifiers.id_ml_dsa_44, MLDSA_44);
        internalIdFromOid.put(NISTObjectIdentifiers.id_ml_dsa_65, MLDSA_65);
        internalIdFromOid.put(NISTObjectIdentifiers.id_ml_dsa_87, MLDSA_87);

        internalIdFromOid.put(PKCSObjectIdentifiers.rsaEncryption, RSA);
        internalIdFromOid.put(PKCSObjectIdentifiers.sha256WithRSAEncryption, RSA);
        internalIdFromOid.put(PKCSObjectIdentifiers.sha224WithRSAEncryption, RSA);
        internalIdFromOid.put(PKCSObjectIdentifiers.sha384WithRSAEncryption, RSA);
        internalIdFromOid.put(PKCSObjectIdentifiers.sha512WithRSAEncryption, RSA);
        internalIdFromOid.put(NISTObjectIdentifiers.id_rsassa_pkcs1_v1_5_with_sha3_224, RSA);
        internalIdFromOid.put(NISTObjectIdentifiers.id_rsassa_pkcs1_v1_5_with_sha3_256, RSA);
        internalIdFromOid.put(NISTObjectIdentifiers.id_rsassa_pkcs1_v1_5_with_sha3_384, RSA);
        internalIdFromOid.put(NISTObjectIdentifiers.id_rsassa_pkcs1_v1_5_with_sha3_512, RSA);

        internalIdFromOid.put(new ASN1ObjectIdentifier(ECC_OID), ECDSA);
        internalIdFromOid.put(X9ObjectIdentifiers.ecdsa_with_SHA224, ECDSA);
        internalIdFromOid.put(X9ObjectIdentifiers.ecdsa_with_SHA256, ECDSA);
        internalIdFromOid.put(X9ObjectIdentifiers.ecdsa_with_SHA384, ECDSA);
        internalIdFromOid.put(X9ObjectIdentifiers.ecdsa_with_SHA512, ECDSA);
        internalIdFromOid.put(NISTObjectIdentifiers.id_ecdsa_with_sha3_224, ECDSA);
        internalIdFromOid.put(NISTObjectIdentifiers.id_ecdsa_with_sha3_256, ECDSA);
        internalIdFromOid.put(NISTObjectIdentifiers.id_ecdsa_with_sha3_384, ECDSA);
        internalIdFromOid.put(NISTObjectIdentifiers.id_ecdsa_with_sha3_512, ECDSA);

        internalIdFromOid.put(NISTObjectIdentifiers.id_sha224, SHA224);
        internalIdFromOid.put(NISTObjectIdentifiers.id_sha256, SHA256);
        internalIdFromOid.put(NISTObjectIdentifiers.id_sha384, SHA384);
        internalIdFromOid.put(NISTObjectIdentifiers.id_sha512, SHA512);

        internalIdFromOid.put(NISTObjectIdentifiers.id_sha3_224, SHA3_224);
        internalIdFromOid.put(NISTObjectIdentifiers.id_sha3_256, SHA3_256);
        internalIdFromOid.put(NISTObjectIdentifiers.id_sha3_384, SHA3_384);
        internalIdFromOid.put(NISTObjectIdentifiers.id_sha3_512, SHA3_512);

        internalIdFromOid.put(OIWObjectIdentifiers.idSHA1, SHA1);


        // OID-to-name entries; RSA and ECDSA key OIDs give bare names, while signature OIDs give
        // combined names that contain WITH.
        algorithmNameFromOid.put(PKCSObjectIdentifiers.rsaEncryption, RSA_STR);
        algorithmNameFromOid.put(new ASN1ObjectIdentifier(ECC_OID), ECDSA_STR);
        algorithmNameFromOid.put(NISTObjectIdentifiers.id_ml_dsa_44, MLDSA_44_STR);
        algorithmNameFromOid.put(NISTObjectIdentifiers.id_ml_dsa_65, MLDSA_65_STR);
        algorithmNameFromOid.put(NISTObjectIdentifiers.id_ml_dsa_87, MLDSA_87_STR);
        algorithmNameFromOid.put(NISTObjectIdentifiers.id_sha224, SHA224_STR);
        algorithmNameFromOid.put(NISTObjectIdentifiers.id_sha256, SHA256_STR);
        algorithmNameFromOid.put(NISTObjectIdentifiers.id_sha384, SHA384_STR);
        algorithmNameFromOid.put(NISTObjectIdentifiers.id_sha512, SHA512_STR);

        algorithmNameFromOid.put(NISTObjectIdentifiers.id_sha3_224, SHA3_224_STR);
        algorithmNameFromOid.put(NISTObjectIdentifiers.id_sha3_256, SHA3_256_STR);
        algorithmNameFromOid.put(NISTObjectIdentifiers.id_sha3_384, SHA3_384_STR);
        algorithmNameFromOid.put(NISTObjectIdentifiers.id_sha3_512, SHA3_512_STR);

        algorithmNameFromOid.put(OIWObjectIdentifiers.idSHA1, SHA1_STR);

        algorithmNameFromOid.put(NISTObjectIdentifiers.id_hash_ml_dsa_44_with_sha512, "??");


        algorithmNameFromOid.put(PKCSObjectIdentifiers.sha1WithRSAEncryption, SHA1WITHRSA_STR);
        algorithmNameFromOid.put(PKCSObjectIdentifiers.sha224WithRSAEncryption, SHA224WITHRSA_STR);
        algorithmNameFromOid.put(PKCSObjectIdentifiers.sha256WithRSAEncryption, SHA256WITHRSA_STR);
        algorithmNameFromOid.put(PKCSObjectIdentifiers.sha384WithRSAEncryption, SHA384WITHRSA_STR);
        algorithmNameFromOid.put(PKCSObjectIdentifiers.sha512WithRSAEncryption, SHA512WITHRSA_STR);
        algorithmNameFromOid.put(NISTObjectIdentifiers.id_rsassa_pkcs1_v1_5_with_sha3_224, SHA3_224WITHRSA_STR);
        algorithmNameFromOid.put(NISTObjectIdentifiers.id_rsassa_pkcs1_v1_5_with_sha3_256, SHA3_256WITHRSA_STR);
        algorithmNameFromOid.put(NISTObjectIdentifiers.id_rsassa_pkcs1_v1_5_with_sha3_384, SHA3_384WITHRSA_STR);
        algorithmNameFromOid.put(NISTObjectIdentifiers.id_rsassa_pkcs1_v1_5_with_sha3_512, SHA3_512WITHRSA_STR);

        algorithmNameFromOid.put(X9ObjectIdentifiers.ecdsa_with_SHA1, SHA1WITHECDSA_STR);
        algorithmNameFromOid.put(X9ObjectIdentifiers.ecdsa_with_SHA224, SHA224WITHECDSA_STR);
        algorithmNameFromOid.put(X9ObjectIdentifiers.ecdsa_with_SHA256, SHA256WITHECDSA_STR);
        algorithmNameFromOid.put(X9ObjectIdentifiers.ecdsa_with_SHA384, SHA384WITHECDSA_STR);
        algorithmNameFromOid.put(X9ObjectIdentifiers.ecdsa_with_SHA512, SHA512WITHECDSA_STR);
        algorithmNameFromOid.put(NISTObjectIdentifiers.id_ecdsa_with_sha3_224, SHA3_224WITHECDSA_STR);
        algorithmNameFromOid.put(NISTObjectIdentifiers.id_ecdsa_with_sha3_256, SHA3_256WITHECDSA_STR);
        algorithmNameFromOid.put(NISTObjectIdentifiers.id_ecdsa_with_sha3_384, SHA3_384WITHECDSA_STR);
        algorithmNameFromOid.put(NISTObjectIdentifiers.id_ecdsa_with_sha3_512, SHA3_512WITHECDSA_STR);






        // Name-to-OID entries; SHA-1 and the SHA-2 names map to digest OIDs, combined names to
        // signature OIDs, and the three ML-DSA names to OIDs built from the string fields above.
        algorithmOidFromName.put(RSA_STR, PKCSObjectIdentifiers.rsaEncryption);
        algorithmOidFromName.put(ECDSA_STR, new ASN1ObjectIdentifier(ECC_OID));
        algorithmOidFromName.put(MLDSA_44_STR, new ASN1ObjectIdentifier(ML_DSA_44_OID));
        algorithmOidFromName.put(MLDSA_65_STR, new ASN1ObjectIdentifier(ML_DSA_65_OID));
        algorithmOidFromName.put(MLDSA_87_STR, new ASN1ObjectIdentifier(ML_DSA_87_OID));
        algorithmOidFromName.put(SHA512WITHMLDSA44_STR, new ASN1ObjectIdentifier(HASH_ML_DSA_44_OID));
        algorithmOidFromName.put(SHA512WITHMLDSA65_STR, new ASN1ObjectIdentifier(HASH_ML_DSA_65_OID));
        algorithmOidFromName.put(SHA512WITHMLDSA87_STR, new ASN1ObjectIdentifier(HASH_ML_DSA_87_OID));

        algorithmOidFromName.put(SHA224_STR, NISTObjectIdentifiers.id_sha224);
        algorithmOidFromName.put(SHA256_STR, NISTObjectIdentifiers.id_sha256);
        algorithmOidFromName.put(SHA384_STR, NISTObjectIdentifiers.id_sha384);
        algorithmOidFromName.put(SHA512_STR, NISTObjectIdentifiers.id_sha512);
        algorithmOidFromName.put(SHA3_224_STR, NISTObjectIdentifiers.id_sha3_224);
        algorithmOidFromName.put(SHA3_256_STR, NISTObjectIdentifiers.id_sha3_256);
        algorithmOidFromName.put(SHA3_384_STR, NISTObjectIdentifiers.id_sha3_384);
        algorithmOidFromName.put(SHA3_512_STR, NISTObjectIdentifiers.id_sha3_512);
        algorithmOidFromName.put(SHA1_STR, OIWObjectIdentifiers.idSHA1);

        algorithmOidFromName.put(SHA1WITHRSA_STR, PKCSObjectIdentifiers.sha1WithRSAEncryption);
        algorithmOidFromName.put(SHA224WITHRSA_STR, PKCSObjectIdentifiers.sha224WithRSAEncryption);
        algorithmOidFromName.put(SHA256WITHRSA_STR, PKCSObjectIdentifiers.sha256WithRSAEncryption);
        algorithmOidFromName.put(SHA384WITHRSA_STR, PKCSObjectIdentifiers.sha384WithRSAEncryption);
        algorithmOidFromName.put(SHA512WITHRSA_STR, PKCSObjectIdentifiers.sha512WithRSAEncryption);
        algorithmOidFromName.put(SHA3_224WITHRSA_STR, NISTObjectIdentifiers.id_rsassa_pkcs1_v1_5_with_sha3_224);
        algorithmOidFromName.put(SHA3_256WITHRSA_STR, NISTObjectIdentifiers.id_rsassa_pkcs1_v1_5_with_sha3_256);
        algorithmOidFromName.put(SHA3_384WITHRSA_STR, NISTObjectIdentifiers.id_rsassa_pkcs1_v1_5_with_sha3_384);
        algorithmOidFromName.put(SHA3_512WITHRSA_STR, NISTObjectIdentifiers.id_rsassa_pkcs1_v1_5_with_sha3_512);

        algorithmOidFromName.put(SHA1WITHECDSA_STR, X9ObjectIdentifiers.ecdsa_with_SHA1);
        algorithmOidFromName.put(SHA224WITHECDSA_STR, X9ObjectIdentifiers.ecdsa_with_SHA224);
        algorithmOidFromName.put(SHA256WITHECDSA_STR, X9ObjectIdentifiers.ecdsa_with_SHA256);
        algorithmOidFromName.put(SHA384WITHECDSA_STR, X9ObjectIdentifiers.ecdsa_with_SHA384);
        algorithmOidFromName.put(SHA512WITHECDSA_STR, X9ObjectIdentifiers.ecdsa_with_SHA512);
        algorithmOidFromName.put(SHA3_224WITHECDSA_STR, NISTObjectIdentifiers.id_ecdsa_with_sha3_224);
        algorithmOidFromName.put(SHA3_256WITHECDSA_STR, NISTObjectIdentifiers.id_ecdsa_with_sha3_256);
        algorithmOidFromName.put(SHA3_384WITHECDSA_STR, NISTObjectIdentifiers.id_ecdsa_with_sha3_384);
        algorithmOidFromName.put(SHA3_512WITHECDSA_STR, NISTObjectIdentifiers.id_ecdsa_with_sha3_512);
    }

    /**
     * Trims surrounding spaces but keeps case, so "SHA-256" and "SHA256" both return 103 while
     * "sha256" throws; a null name fails on trim with a NullPointerException before the lookup.
     */
    public static int GetInternalIdFromString(String algName) throws NoSuchAlgorithmException {

        Integer internalId = internalIdFromAlgorithmName.get(algName.trim());
        if (internalId == null) {
            throw new NoSuchAlgorithmException("The algorithm string: " + algName + " is not known");
        }
        return internalId.intValue();
    }

    /**
     * Only ids put in the static initializer resolve; for example 101, 106 and 107 throw
     * NoSuchAlgorithmException.
     */
    public static String GetStringFromInternalId(int id) throws NoSuchAlgorithmException {
        String algName = algorithmNameFromInternalId.get(id);
        if (algName == null) {
            throw new NoSuchAlgorithmException("The internal algorithm ID: " + id + " is not known");
        }
        return algName;
    }

    /**
     * Goes through the name: 103 gives SHA-256, which resolves to the SHA-256 digest OID with no
     * parameters, and 2 gives ECDSA and the ECC_OID key OID; an id whose name has no OID entry
     * throws from the second step.
     */
    public static AlgorithmIdentifier GetAlgorithmIdFromInternalId(int id) throws NoSuchAlgorithmException {
        String algName = KAlgorithmUtils.GetStringFromInternalId(id);
        return GetAlgorithmIdFromString(algName);
    }

    /**
     * Returns null for null input instead of throwing; a non-null string is parsed as a dotted OID
     * and the identifier carries no parameters.
     */
    public static AlgorithmIdentifier GetAlgorithmIdFromOidString(String oid) {
        return oid == null ? null : new AlgorithmIdentifier(new ASN1ObjectIdentifier(oid));
    }

    public static String GetStringFromAsn1Oid(ASN1ObjectIdentifier id) {
        String algName = algorithmNameFromOid.get(id);
        if (algName == null) {
            return id.getId();
        }
        return algName;
    }

    /**
     * Reads only the OID, so any parameters in the identifier make no difference to the name
     * returned.
     */
    public static String GetStringFromAlgorithmId(AlgorithmIdentifier id) {
        return GetStringFromAsn1Oid(id.getAlgorithm());
    }

    /**
     * Builds the identifier with its parameters field absent; use the two-argument form to get an
     * explicit DER NULL.
     */
    public static AlgorithmIdentifier GetAlgorithmIdFromString(String algorithmName) throws NoSuchAlgorithmException {
        return GetAlgorithmIdFromString(algorithmName, false);

    }

    /**
     * Upper-cases the name but does not trim it, so "sha256withrsa" matches while " SHA256WITHRSA"
     * throws; null or empty throws before the lookup.
     */
    public static AlgorithmIdentifier GetAlgorithmIdFromString(String algorithmName, boolean includeNullParam) throws NoSuchAlgorithmException {
        if (algorithmName == null || algorithmName.length() <= 0) {
            throw new NoSuchAlgorithmException("No algorithm specified");
        }

        ASN1ObjectIdentifier asn1Alg = algorithmOidFromName.get(algorithmName.toUpperCase());
        if (asn1Alg == null) {
            throw new NoSuchAlgorithmException("The supplied algorithm name: " + algorithmName + " is not supported");
        }

        AlgorithmIdentifier algId = null;
        if (includeNullParam) {
            // DERNull.INSTANCE encodes the parameters as an explicit ASN.1 NULL, which is a
            // different encoding from leaving the field absent.
            algId = new AlgorithmIdentifier(asn1Alg, DERNull.INSTANCE);
        }
        else {
            algId = new AlgorithmIdentifier(asn1Alg);
        }

        return algId;
    }

    /**
     * Parses the key's encoded form as a SubjectPublicKeyInfo and returns its algorithm
     * identifier, parameters included; any parse failure is wrapped with the original exception as
     * the cause.
     */
    protected static AlgorithmIdentifier getAlgorithmIdFromPublicKey(PublicKey key) throws KEzSignException {
        try {
            ASN1InputStream aIn = new ASN1InputStream(key.getEncoded());
            SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(aIn.readObject());
            return info.getAlgorithm();
        } catch (Exception e) {
            throw new KEzSignException("Subject public key cannot be decoded.", e);
        }        
    }

    /**
     * For RSA or ECDSA, builds a combined name and resolves it. Example: hashAlg 103 and RSA give
     * SHA-256, then SHA256, then SHA256withRSA, which resolves to sha256WithRSAEncryption and is
     * returned with DER NULL parameters. With 110 and ECDSA the name stays SHA3-384withECDSA and
     * the ECDSA-with-SHA3-384 OID is returned with no parameters. For any other signature id,
     * hashAlg is ignored.
     */
    public static AlgorithmIdentifier GetAlgorithmIdFromInternalHashAndSignatureIds(int hashAlg, int signatureAlg) throws NoSuchAlgorithmException {
        if ((signatureAlg != KAlgorithmUtils.RSA) && (signatureAlg != KAlgorithmUtils.ECDSA)) {
            //Example ML-DSA algorithms
            return GetAlgorithmIdFromInternalId(signatureAlg);
        }

        // Unknown hash ids throw here; a signature id such as RSA passed as hashAlg passes this
        // step, since 1 <= SHA512 and the name is RSA, but RSAwithRSA then fails the lookup below.
        String hashAlgStr = KAlgorithmUtils.GetStringFromInternalId(hashAlg);
        //Remove the dash.  SHA-512 -> SHA512
        if (hashAlg <= KAlgorithmUtils.SHA512) {
            hashAlgStr = hashAlgStr.replaceAll("-", "");
        }

        String encAlgStr = KAlgorithmUtils.GetStringFromInternalId(signatureAlg);
        // The mixed-case "with" is fine because GetAlgorithmIdFromString upper-cases the whole
        // name before looking it up.
        AlgorithmIdentifier algId = KAlgorithmUtils.GetAlgorithmIdFromString(hashAlgStr + "with" + encAlgStr);

        // The result is rebuilt with an explicit DER NULL parameter for RSA combinations. ECDSA
        // combinations keep the parameters field absent.
        if (signatureAlg == KAlgorithmUtils.ECDSA) {
            return algId;
        }
        return new AlgorithmIdentifier(algId.getAlgorithm(), DERNull.INSTANCE);

    }

    /**
     * Names both identifiers through GetStringFromAlgorithmId and strips every dash from the hash
     * name only. Example: id_sha256 with rsaEncryption gives SHA256withRSA, and id_sha3_256 with
     * rsaEncryption gives SHA3256withRSA. An unregistered OID contributes its dotted string, and a
     * combined signature OID contributes its whole combined name.
     */
    public static String GetStringFromHashAndSignatureAlgorithmId(AlgorithmIdentifier hashAlg, AlgorithmIdentifier signatureAlg) {
        String hashName = GetStringFromAlgorithmId(hashAlg).replaceAll("-", "");
        return hashName + "with" + KAlgorithmUtils.GetStringFromAlgorithmId(signatureAlg);
    }


    /**
     * The string must be a dotted OID, not a name; it is parsed into an ASN1ObjectIdentifier and
     * then looked up in internalIdFromOid.
     */
    public static int GetInternalIdFromSignatureAlgorithmIdString(String sigAlgId) throws NoSuchAlgorithmException {
        return GetInternalIdFromAsn1Oid(new ASN1ObjectIdentifier(sigAlgId));
    }


    /**
     * Returns only ids registered in internalIdFromOid: RSA or ECDSA for key and signature OIDs,
     * ML-DSA ids for the ML-DSA OIDs, and hash ids for digest OIDs. Any other OID throws
     * NoSuchAlgorithmException.
     */
    public static int GetInternalIdFromAsn1Oid(ASN1ObjectIdentifier objId) throws NoSuchAlgorithmException {
        if (!internalIdFromOid.containsKey(objId)) {
            throw new NoSuchAlgorithmException("The algorithm ID: " + objId.toString() + " is not recognised as a valid encryption algorithm");
        }

        return internalIdFromOid.get(objId).intValue();
    }


    /**
     * Returns the upper-cased text before the first WITH, for example sha256withRSA gives SHA256
     * and SHA3-256WITHECDSA gives SHA3-256; the error message shows the upper-cased input, and a
     * null argument throws a NullPointerException.
     */
    public static String GetHashStringFromAlgorithmAndHashName(String algorithmName) throws NoSuchAlgorithmException {

        algorithmName = algorithmName.toUpperCase();
        int endOfHashStrIndex = algorithmName.indexOf("WITH");
        if (endOfHashStrIndex == -1) {
            throw new NoSuchAlgorithmException("Invalid format.  Hash and algorithm required e.g. SHA256WITHECDSA, string passed: " + algorithmName);
        }

        return algorithmName.substring(0, endOfHashStrIndex);
    }

    /**
     * When WITH is absent, indexOf gives -1, so the substring starts at index 3. RSA then gives an
     * empty string, ECDSA gives DSA, and ML-DSA-44 gives DSA-44. Any input shorter than three
     * characters without WITH makes substring throw StringIndexOutOfBoundsException.
     */
    public static String GetAlgorithmStringFromAlgorithmAndHashName(String algorithmName) {
        algorithmName = algorithmName.toUpperCase();

        return algorithmName.substring(algorithmName.indexOf("WITH") + 4);
    }

    /**
     * Re-parses the certificate's DER encoding to read the outer signatureAlgorithm field,
     * parameters included; on failure only the message is kept and the cause is not attached.
     */
    public static AlgorithmIdentifier GetSignatureAlgorithmIdFromCertificate(X509Certificate cert) throws KEzSignException {
        try {
            org.bouncycastle.asn1.x509.Certificate basicCert = org.bouncycastle.asn1.x509.Certificate.getInstance(cert.getEncoded());

            return basicCert.getSignatureAlgorithm();
        } catch (Exception e) {
            throw new KEzSignException("Could not obtain algorithm ID from certificate. " + e.getMessage());
        }
    }

    /**
     * Maps the certificate's signature OID to a name and takes the text after WITH: SHA256WITHRSA
     * gives RSA and selects the RSA builder. Both builders are built from this same holder, so the
     * verifier they produce uses the holder's own public key. An ML-DSA OID gives ML-DSA-44 and
     * then DSA-44, matching neither branch, and every failure is rethrown as KEzSignException with
     * only the message kept.
     */
    public static ContentVerifierProvider GetContentVerifierFromCertHolder(X509CertificateHolder cert) throws KEzSignException {

        try {
            AlgorithmIdentifier sig = cert.getSignatureAlgorithm();
            ASN1ObjectIdentifier asn1Oid = sig.getAlgorithm();
            String algorithmAndHashName = KAlgorithmUtils.GetStringFromAsn1Oid(asn1Oid);
            String encryptAlgName = GetAlgorithmStringFromAlgorithmAndHashName(algorithmAndHashName);

            if (encryptAlgName.startsWith(KAlgorithmUtils.RSA_STR)) {
                return new BcRSAContentVerifierProviderBuilder(new DefaultDigestAlgorithmIdentifierFinder()).build(cert);
            }
            else if (encryptAlgName.startsWith(KAlgorithmUtils.ECDSA_STR)) {
                return new BcECContentVerifierProviderBuilder(new DefaultDigestAlgorithmIdentifierFinder()).build(cert);
            }
            else {
                // Thrown inside the try so that the catch below wraps it like any other failure.
                throw new Exception("Algorithm name " + encryptAlgName + " is not known");
            }
        } catch (Exception e) {
            throw new KEzSignException("Could not obtain algorithm ID from certificate. " + e.getMessage());
        }
    }

    /**
     * Uses the same name split as GetContentVerifierFromCertHolder but returns an id instead of a
     * verifier, so the only values it can return are RSA (1) and ECDSA (2); any other signature
     * OID, or a failure while parsing the certificate, throws KEzSignException.
     */
    public static int GetSignatureInternalIdFromCertificate(X509Certificate cert) throws KEzSignException {
        try {
            // Parses the certificate's encoding directly, so this method does not need an
            // X509CertificateHolder.
            org.bouncycastle.asn1.x509.Certificate basicCert = org.bouncycastle.asn1.x509.Certificate.getInstance(cert.getEncoded());

            AlgorithmIdentifier sig = basicCert.getSignatureAlgorithm();
            ASN1ObjectIdentifier asn1Oid = sig.getAlgorithm();
            String algorithmAndHashName = GetStringFromAsn1Oid(asn1Oid);
            String encryptAlgName = GetAlgorithmStringFromAlgorithmAndHashName(algorithmAndHashName);

            if (encryptAlgName.startsWith(KAlgorithmUtils.RSA_STR)) {
                return KAlgorithmUtils.RSA;
            }
            else if (encryptAlgName.startsWith(KAlgorithmUtils.ECDSA_STR)) {
                return KAlgorithmUtils.ECDSA;
            }
            else {
                throw new Exception("Algorithm name " + encryptAlgName + " is not known");
            }
        } catch (Exception e) {
            throw new KEzSignException("Could not obtain algorithm ID from certificate. " + e.getMessage());
        }
    }

}
