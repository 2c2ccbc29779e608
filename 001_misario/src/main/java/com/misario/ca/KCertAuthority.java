/*
 * Creates, imports and runs local CAs with BouncyCastle. The static factories put a key in a
 * KCaKeyStore and produce or accept the CA certificate. All of them, except the CSR step, pack the
 * outcome into a KCaConfig through Result. An instance wraps one such config plus its loaded key
 * store and is the only way to sign. Sub CAs, end-entity certificates and CRLs all go through the
 * same private helpers. Their issuer name, authority key identifier, URLs and signature therefore
 * always come from this CA's certificate and config. Setting up a sub CA through a CSR takes two
 * calls in order: GenerateSubCaCsr first, then ImportSubCaResponse once the parent returns a
 * certificate.
 */
package com.misario.ca;

import com.misario.ca.algs.KAlgDetails;
import com.misario.ca.keystores.KCaKeyStore;
import com.misario.ca.keystores.KPkcs12KeyStore;

import java.io.StringWriter;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.RFC4519Style;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * A local CA. The static factories create or import a CA and return its KCaConfig; an instance,
 * built from a KCaConfig, signs sub CAs, certificates from CSRs and CRLs with the CA's key. DNs are
 * read and written in RFC 2253 order (e.g. "CN=My CA,O=My Org,C=GB", encoded C first).
 */
public class KCertAuthority {
    /**
     * One shared generator is used for every serial number this class creates.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    static {
        // Registers BouncyCastle once per JVM. The CSR verifier in issueCert asks for the provider
        // by the name "BC", so it must be present before any instance signs.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * Kept for the algorithm and the CDP and AIA values used at signing time. It is held by
     * reference, so later changes to the config affect this instance.
     */
    private final KCaConfig m_config;
    private final X509Certificate m_caCert;
    /**
     * Holds the CA's private key, and every signature goes through it via signer().
     */
    private final KCaKeyStore m_keyStore;

    /**
     * The key is taken from p12B64Data when the config has one, else from the key store by
     * ezSignPrivateKeyData.
     */
    public KCertAuthority(KCaConfig config) throws Exception {
        m_config = config;
        m_caCert = config.getCaCertificate();
        // A non-empty PKCS#12 takes precedence, and the key store type and key reference are then
        // ignored. loadP12 must run before this store can sign.
        if (config.getP12B64Data() != null && !config.getP12B64Data().isEmpty()) {
            KPkcs12KeyStore p12 = new KPkcs12KeyStore(config.getKeyStorePassword());
            p12.loadP12(config.getP12B64Data());
            m_keyStore = p12;
        } else {
            // Without a PKCS#12, the store is chosen from the config's settings. loadKey must then
            // run with the stored key reference before any signing.
            m_keyStore = KCaKeyStore.FromConfig(config);
            m_keyStore.loadKey(config.getEzSignPrivateKeyData());
        }
    }

    /**
     * @return a random positive serial number of 127 bits.
     */
    public static BigInteger GenerateSerialNumber() {
        // BigInteger(127, RANDOM) can return zero, so adding one keeps the serial above zero, as
        // X.509 serial numbers must be positive.
        return new BigInteger(127, RANDOM).add(BigInteger.ONE);
    }

    /**
     * Generates the key in ks and self-signs the CA certificate.
     *
     * @param pathLength -1 for no path length constraint.
     */
    public static KCaConfig CreateRoot(String friendlyName, String subjectDn, KAlgDetails alg, int lifetimeInDays, String[] cdps,
            String[] ocspUrls, String[] issuerUrls, int pathLength, String[] policies, KCaKeyStore ks) throws Exception {
        // The key must be generated first, because both the certificate's public key and the
        // self-signing ContentSigner come from ks.
        ks.generateKeyPair(alg);
        // A null issuer makes BuildCaCert use the subject as the issuer name and the new key for
        // the AKI, so the result is self-signed under alg.
        X509Certificate cert = BuildCaCert(subjectDn, ks.getPublicKey(), null, lifetimeInDays, pathLength, policies, ks.getContentSigner(alg));
        return Result(friendlyName, alg, cert, cdps, ocspUrls, issuerUrls, ks);
    }

    /**
     * Generates the key in subCaKs and signs the sub CA certificate with this CA. The certificate
     * carries this CA's CDP and AIA; the URLs passed are the new CA's own.
     */
    public KCaConfig issueSubCa(String friendlyName, String subjectDn, KAlgDetails alg, int lifetimeInDays, String[] cdps,
            String[] ocspUrls, String[] issuerUrls, int pathLength, String[] policies, KCaKeyStore subCaKs) throws Exception {
        // Only subCaKs gets a new key. The certificate is signed by this CA's own key and
        // algorithm through signer(), so alg sets the sub CA's key and later signatures, not this
        // one.
        subCaKs.generateKeyPair(alg);
        X509Certificate cert = BuildCaCert(subjectDn, subCaKs.getPublicKey(), this, lifetimeInDays, pathLength, policies, signer());
        // cdps, ocspUrls and issuerUrls go into the new config for what the sub CA issues later;
        // they do not appear in its own certificate.
        return Result(friendlyName, alg, cert, cdps, ocspUrls, issuerUrls, subCaKs);
    }

    /**
     * Generates the key in ks and a PKCS#10 for it. The result holds the name, algorithm, URLs,
     * key reference and the PEM CSR.
     */
    public static KCaConfig GenerateSubCaCsr(String friendlyName, String subjectDn, KAlgDetails alg, String[] cdps,
            String[] ocspUrls, String[] issuerUrls, KCaKeyStore ks) throws Exception {
        ks.generateKeyPair(alg);
        // The CSR is self-signed with the new key so that the parent can verify the requester
        // holds it.
        PKCS10CertificationRequest csr = new JcaPKCS10CertificationRequestBuilder(new X500Name(RFC4519Style.INSTANCE, subjectDn), ks.getPublicKey()).build(ks.getContentSigner(alg));
        StringWriter pem = new StringWriter();
        // Try-with-resources closes and flushes the PEM writer into the StringWriter before its
        // text is read.
        try (JcaPEMWriter writer = new JcaPEMWriter(pem)) {
            writer.writeObject(csr);
        }
        // There is no certificate or validity yet, so Result cannot be used. The CA stays
        // incomplete until ImportSubCaResponse runs.
        KCaConfig result = new KCaConfig();
        result.setFriendlyName(friendlyName);
        result.setAlgorithm(alg);
        result.setCrlDistributionPoints(cdps);
        result.setOcspAuthorityInformationAccess(ocspUrls);
        result.setIssuerAuthorityInformationAccess(issuerUrls);
        // Storing the key reference lets ImportSubCaResponse reopen the same key later.
        result.setEzSignPrivateKeyData(ks.getKeyData());
        result.setB64CsrData(pem.toString());
        return result;
    }

    /**
     * Completes a CA made by GenerateSubCaCsr with the certificate issued for its CSR.
     */
    public static KCaConfig ImportSubCaResponse(KCaConfig current, X509Certificate issuedCert) throws Exception {
        // The key store is rebuilt from the stored settings, because the one that made the CSR is
        // not kept.
        KCaKeyStore ks = KCaKeyStore.FromConfig(current);
        ks.loadKey(current.getEzSignPrivateKeyData());
        // A certificate whose public key differs from the stored key, such as one issued for a
        // different CSR, is rejected before anything is returned.
        if (!ks.keyMatches(issuedCert, current.getAlgorithm())) {
            throw new Exception("The certificate is not for this CA's key");
        }
        // The URLs chosen at CSR time carry over unchanged.
        return Result(current.getFriendlyName(), current.getAlgorithm(), issuedCert, current.getCrlDistributionPoints(),
                current.getOcspAuthorityInformationAccess(), current.getIssuerAuthorityInformationAccess(), ks);
    }

    /**
     * Makes a CA of an existing CA certificate whose key is in ks.
     */
    public static KCaConfig ImportCaFromKeyStore(String name, X509Certificate caCert, String[] cdps, String[] ocspUrls,
            String[] issuerUrls, KCaKeyStore ks) throws Exception {
        // The algorithm and hash come from the certificate itself, not from the caller.
        KAlgDetails alg = KAlgDetails.FromCertificate(caCert);
        // Runs before Result, so ks refers to the certificate's key when Result reads its key data
        // and PKCS#12.
        ks.findKeyForCert(caCert, alg);
        return Result(name, alg, caCert, cdps, ocspUrls, issuerUrls, ks);
    }

    /**
     * Makes a CA of the first key and certificate in a Base64 PKCS#12. The PKCS#12 is kept as it
     * is, under password.
     */
    public static KCaConfig CreateFromP12(String b64P12, String password, String[] cdps, String[] ocspUrls, String[] issuerUrls) throws Exception {
        KPkcs12KeyStore ks = new KPkcs12KeyStore(password);
        X509Certificate cert = ks.loadP12(b64P12);
        // With a null key store, Result leaves the key reference and PKCS#12 unset. The caller's
        // PKCS#12 is then stored as given, with the store's alias as the friendly name.
        KCaConfig result = Result(ks.getAlias(), KAlgDetails.FromCertificate(cert), cert, cdps, ocspUrls, issuerUrls, null);
        result.setP12B64Data(b64P12);
        return result;
    }

    /**
     * Issues a certificate for the CSR (PEM or bare Base64) under the profile, with the given serial
     * number.
     *
     * @param reverseCsrDn issue to the CSR's subject with its RDNs in reverse order.
     */
    public X509Certificate issueCert(String csrData, KCertProfile profile, boolean reverseCsrDn, BigInteger serialNumber) throws Exception {
        // Strips armour lines such as -----BEGIN CERTIFICATE REQUEST----- and all whitespace, so
        // PEM, bare Base64 and line-wrapped Base64 all decode. Input that is not Base64 makes the
        // decoder throw IllegalArgumentException.
        String b64 = csrData.replaceAll("-----[^-]+-----", "").replaceAll("\\s", "");
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.getDecoder().decode(b64));
        // Proves the requester holds the private key for the public key being certified, before
        // any certificate is built.
        if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("BC").build(csr.getSubjectPublicKeyInfo()))) {
            throw new Exception("The signature on the CSR is not valid");
        }
        X500Name subject = csr.getSubject();
        // For example, a CSR subject encoded C=GB, O=Org, CN=Host is issued as CN=Host, O=Org,
        // C=GB. The RDNs themselves are kept; only their order changes.
        if (reverseCsrDn) {
            List<RDN> rdns = new ArrayList<>(List.of(subject.getRDNs()));
            Collections.reverse(rdns);
            subject = new X500Name(rdns.toArray(new RDN[0]));
        }

        Date now = new Date();
        // Validity starts now. For example, a profile of 525600 minutes ends 525600 × 60000 ms, or
        // 365 days, later. A profile left at 0 gives notAfter equal to notBefore.
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(caName(), serialNumber, now,
                new Date(now.getTime() + profile.m_lifetimeInMinutes * 60000L), subject, csr.getSubjectPublicKeyInfo());
        // A zero mask means no key usage was chosen, so the extension is left out entirely.
        if (profile.m_keyUsage != 0) {
            builder.addExtension(Extension.keyUsage, profile.m_keyUsageCritical, new KeyUsage(profile.m_keyUsage));
        }
        if (profile.m_enhancedKeyUsages.length > 0) {
            builder.addExtension(Extension.extendedKeyUsage, profile.m_ekuCritical, new ExtendedKeyUsage(profile.m_enhancedKeyUsages));
        }
        if (profile.m_includeSansFromCsr) {
            // Only the subjectAlternativeName in each extensionRequest attribute is copied, with
            // its requested criticality. Every other requested extension is dropped.
            for (Attribute attr : csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)) {
                Extension sans = Extensions.getInstance(attr.getAttrValues().getObjectAt(0)).getExtension(Extension.subjectAlternativeName);
                if (sans != null) {
                    builder.addExtension(sans);
                }
            }
        }
        // Basic constraints are always marked critical when the profile sets them.
        if (profile.m_basicConstraints != null) {
            builder.addExtension(Extension.basicConstraints, true, profile.m_basicConstraints);
        }
        if (profile.m_includeOcspNoCheck) {
            builder.addExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nocheck, false, DERNull.INSTANCE);
        }
        // The CA's caIssuers URLs are always added, but the CDP and OCSP only when the profile
        // does not ignore them.
        addCdpAndAia(builder, !profile.m_ignoreCdpAndAiaOcsp);
        addPolicies(builder, profile.m_certPolicies);
        // Custom extensions come after the built-in ones. BouncyCastle rejects an OID that was
        // already added, for example a custom keyUsage when the profile also sets key usages.
        for (Extension ext : profile.m_customExtensions) {
            builder.addExtension(ext);
        }
        // The SKI is derived from the CSR's key, and the AKI points to this CA's key so that
        // chains can be built.
        builder.addExtension(Extension.subjectKeyIdentifier, false, new JcaX509ExtensionUtils().createSubjectKeyIdentifier(csr.getSubjectPublicKeyInfo()));
        builder.addExtension(Extension.authorityKeyIdentifier, false, authorityKeyId());
        return new JcaX509CertificateConverter().getCertificate(builder.build(signer()));
    }

    /**
     * @return a DER X.509 v2 CRL valid from now for crlLifetimeMinutes.
     */
    public byte[] generateCrl(List<KRevokedCert> revokedCerts, int crlNumber, int crlLifetimeMinutes) throws Exception {
        Date now = new Date();
        // The issuer is this CA's encoded name, and thisUpdate is now.
        X509v2CRLBuilder builder = new X509v2CRLBuilder(caName(), now);
        // crlLifetimeMinutes × 60000L is computed in long. For example, 1440 puts nextUpdate
        // 86,400,000 ms, or one day, later.
        builder.setNextUpdate(new Date(now.getTime() + crlLifetimeMinutes * 60000L));
        for (KRevokedCert revoked : revokedCerts) {
            // Entries keep the caller's order and are not checked for duplicate serials.
            builder.addCRLEntry(revoked.m_serialNumber, revoked.m_revocationDate, revoked.m_reason);
        }
        // The CRL number is not tracked here, so each call must be given a number higher than the
        // last.
        builder.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.valueOf(crlNumber)));
        builder.addExtension(Extension.authorityKeyIdentifier, false, authorityKeyId());
        return builder.build(signer()).getEncoded();
    }

    private ContentSigner signer() throws Exception {
        return m_keyStore.getContentSigner(m_config.getAlgorithm());
    }

    private X500Name caName() {
        // Uses the encoded subject rather than a DN string, so the issuer name in issued items
        // matches the CA certificate byte for byte.
        return X500Name.getInstance(m_caCert.getSubjectX500Principal().getEncoded());
    }

    /**
     * The AKI of what this CA signs: its certificate's SKI, or the hash of its key if it has none.
     */
    private AuthorityKeyIdentifier authorityKeyId() throws Exception {
        // getExtensionValue returns the extension value wrapped in an OCTET STRING. The SKI is
        // itself an OCTET STRING, so it is unwrapped twice to reach the key ID bytes.
        byte[] ski = m_caCert.getExtensionValue(Extension.subjectKeyIdentifier.getId());
        if (ski == null) {
            return new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(m_caCert.getPublicKey());
        }
        return new AuthorityKeyIdentifier(ASN1OctetString.getInstance(ASN1OctetString.getInstance(ski).getOctets()).getOctets());
    }

    /**
     * The CA's CDP and AIA (OCSP, only if withCdpAndOcsp, and caIssuers).
     */
    private void addCdpAndAia(X509v3CertificateBuilder builder, boolean withCdpAndOcsp) throws Exception {
        String[] cdps = m_config.getCrlDistributionPoints();
        // A CDP is added only when allowed and at least one URL exists, with each URL as its own
        // distribution point.
        if (withCdpAndOcsp && cdps != null && cdps.length > 0) {
            DistributionPoint[] points = new DistributionPoint[cdps.length];
            for (int i = 0; i < cdps.length; i++) {
                points[i] = new DistributionPoint(new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, cdps[i]))), null, null);
            }
            builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(points));
        }
        List<AccessDescription> aia = new ArrayList<>();
        if (withCdpAndOcsp) {
            addAccess(aia, AccessDescription.id_ad_ocsp, m_config.getOcspAuthorityInformationAccess());
        }
        addAccess(aia, AccessDescription.id_ad_caIssuers, m_config.getIssuerAuthorityInformationAccess());
        // With no URLs at all, no AIA extension is added.
        if (!aia.isEmpty()) {
            builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(aia.toArray(new AccessDescription[0])));
        }
    }

    private static void addAccess(List<AccessDescription> aia, ASN1ObjectIdentifier method, String[] urls) {
        // A null URL array adds nothing.
        for (String url : urls == null ? new String[0] : urls) {
            aia.add(new AccessDescription(method, new GeneralName(GeneralName.uniformResourceIdentifier, url)));
        }
    }

    private static void addPolicies(X509v3CertificateBuilder builder, String[] policies) throws Exception {
        if (policies != null && policies.length > 0) {
            PolicyInformation[] infos = new PolicyInformation[policies.length];
            for (int i = 0; i < policies.length; i++) {
                // Each string must be a dotted OID. A malformed one throws and stops the
                // certificate from being built.
                infos[i] = new PolicyInformation(new ASN1ObjectIdentifier(policies[i]));
            }
            builder.addExtension(Extension.certificatePolicies, false, new CertificatePolicies(infos));
        }
    }

    /**
     * A CA certificate for key, signed by signer: issuer is null for a root (self-signed), else the
     * CA that signs, whose CDP and AIA it carries.
     */
    private static X509Certificate BuildCaCert(String subjectDn, PublicKey key, KCertAuthority issuer, int lifetimeInDays, int pathLength,
            String[] policies, ContentSigner signer) throws Exception {
        X500Name subject = new X500Name(RFC4519Style.INSTANCE, subjectDn);
        JcaX509ExtensionUtils extUtils = new JcaX509ExtensionUtils();
        Date now = new Date();
        // For a sub CA, the issuer name is the parent's encoded subject, not a re-parsed string.
        // Validity is days × 86400000L in long, so 3650 days gives 315,360,000,000 ms without int
        // overflow.
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(issuer == null ? subject : issuer.caName(), GenerateSerialNumber(), now,
                new Date(now.getTime() + lifetimeInDays * 86400000L), subject, SubjectPublicKeyInfo.getInstance(key.getEncoded()));
        // cA=true and critical; a pathLength of -1 means no limit.
        builder.addExtension(Extension.basicConstraints, true, KCertProfile.BasicConstraintsFor(true, pathLength));
        // Critical, and limited to signing certificates and CRLs.
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        builder.addExtension(Extension.subjectKeyIdentifier, false, extUtils.createSubjectKeyIdentifier(key));
        // For a root, the AKI comes from its own key and so equals its SKI. For a sub CA, it is
        // the parent's key identifier.
        builder.addExtension(Extension.authorityKeyIdentifier, false, issuer == null ? extUtils.createAuthorityKeyIdentifier(key) : issuer.authorityKeyId());
        addPolicies(builder, policies);
        // Only sub CA certificates carry a CDP and AIA with OCSP, and these are the parent's URLs.
        if (issuer != null) {
            issuer.addCdpAndAia(builder, true);
        }
        return new JcaX509CertificateConverter().getCertificate(builder.build(signer));
    }

    /**
     * The config of a CA with certificate cert; ks (if given) holds its key.
     */
    private static KCaConfig Result(String friendlyName, KAlgDetails alg, X509Certificate cert, String[] cdps, String[] ocspUrls,
            String[] issuerUrls, KCaKeyStore ks) throws Exception {
        KCaConfig result = new KCaConfig();
        result.setFriendlyName(friendlyName);
        result.setAlgorithm(alg);
        result.setCaCertificate(cert);
        // getName() returns the RFC 2253 string form of each name.
        result.setSubjectDn(cert.getSubjectX500Principal().getName());
        result.setIssuerDn(cert.getIssuerX500Principal().getName());
        result.setValidFrom(LocalDateTime.ofInstant(cert.getNotBefore().toInstant(), ZoneId.systemDefault()));
        result.setValidTo(LocalDateTime.ofInstant(cert.getNotAfter().toInstant(), ZoneId.systemDefault()));
        result.setCrlDistributionPoints(cdps);
        result.setOcspAuthorityInformationAccess(ocspUrls);
        result.setIssuerAuthorityInformationAccess(issuerUrls);
        // A key reference and a PKCS#12 for cert are stored only when a key store is given.
        if (ks != null) {
            result.setEzSignPrivateKeyData(ks.getKeyData());
            result.setP12B64Data(ks.getP12(cert, friendlyName));
        }
        return result;
    }
}
