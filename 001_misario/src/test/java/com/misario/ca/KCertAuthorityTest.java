/*
 * Exercises the local CA end to end on PKCS#12 key stores. One path creates a root, issues a sub
 * CA, issues an end-entity certificate under a detailed profile and signs a CRL. The other makes a
 * sub CA from a CSR, imports its response and reloads the result from PKCS#12. Between steps each
 * CA is reopened through stored, which builds a new KCaConfig from the created one. This proves a
 * CA works from its saved fields and a password alone, not from the object that created it. Checks
 * use the JDK certificate API plus Bouncy Castle parsing of the extension bytes.
 */
package com.misario.ca;

import static org.junit.jupiter.api.Assertions.*;

import com.misario.ca.algs.KEcdsaAlg;
import com.misario.ca.algs.KRsaAlg;
import com.misario.ca.keystores.KPkcs12KeyStore;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.jupiter.api.Test;

/**
 * The local CA on SOFTWARE (PKCS#12) key stores, driven the way certman drives it: every CA is
 * rebuilt from a KCaConfig holding what certman stores.
 */
class KCertAuthorityTest {
    static final String PWD = "store-pwd";

    /** The KCaConfig certman's LocalCaConfig.getCaConfig builds from a stored CA. */
    static KCaConfig stored(KCaConfig created, String[] cdps, String[] ocsp, String[] issuerUrls) {
        // Copies the key and certificate fields from the created config but sets the password,
        // store type and URL lists here. The URLs a CA stamps therefore come from this call, not
        // from creation.
        KCaConfig c = new KCaConfig();
        c.setAlgorithm(created.getAlgorithm());
        c.setCaCertificate(created.getCaCertificate());
        c.setP12B64Data(created.getP12B64Data());
        c.setEzSignPrivateKeyData(created.getEzSignPrivateKeyData());
        c.setFriendlyName(created.getFriendlyName());
        c.setB64CsrData(created.getB64CsrData());
        c.setKeyStorePassword(PWD);
        c.setKeyStoreType("SOFTWARE");
        c.setCrlDistributionPoints(cdps);
        c.setOcspAuthorityInformationAccess(ocsp);
        c.setIssuerAuthorityInformationAccess(issuerUrls);
        return c;
    }

    static String csr(String dn, String dnsName) throws Exception {
        // Makes a fresh P-256 key on each call. The DNS name goes into a subjectAlternativeName
        // inside a PKCS#9 extensionRequest attribute, so the later SAN check shows whether the CA
        // copies requested extensions.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        kpg.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair kp = kpg.generateKeyPair();
        ExtensionsGenerator ext = new ExtensionsGenerator();
        ext.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, dnsName)));
        StringWriter pem = new StringWriter();
        try (JcaPEMWriter w = new JcaPEMWriter(pem)) {
            w.writeObject(new JcaPKCS10CertificationRequestBuilder(new X500Name(dn), kp.getPublic())
                    .addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, ext.generate())
                    .build(new JcaContentSignerBuilder("SHA256withECDSA").build(kp.getPrivate())));
        }
        return pem.toString();
    }

    static byte[] extOctets(X509Certificate cert, ASN1ObjectIdentifier oid) {
        // getExtensionValue returns the value wrapped in an OCTET STRING, so it is unwrapped once
        // before the inner structure is parsed.
        return ASN1OctetString.getInstance(cert.getExtensionValue(oid.getId())).getOctets();
    }

    @Test
    void rootSubCaIssueAndCrl() throws Exception {
        // The root gets path length 1 and one policy OID, and its CDP, OCSP and issuer URL lists
        // start empty.
        KCaConfig root = KCertAuthority.CreateRoot("Root", "CN=Test Root,O=Test,C=GB", new KRsaAlg(2048, "SHA256"), 3650,
                new String[0], new String[0], new String[0], 1, new String[] {"1.2.3.4"}, new KPkcs12KeyStore(PWD));
        X509Certificate rootCert = root.getCaCertificate();
        rootCert.verify(rootCert.getPublicKey());
        // For a CA, getBasicConstraints returns the path length, so 1 matches the value passed to
        // CreateRoot.
        assertEquals(1, rootCert.getBasicConstraints());
        // Key usage indexes 5 and 6 are keyCertSign and cRLSign.
        assertTrue(rootCert.getKeyUsage()[5] && rootCert.getKeyUsage()[6]);
        assertNotNull(root.getValidTo());

        // The root is reopened with URLs it did not have at creation; the sub CA issued next is
        // expected to carry this CDP.
        KCertAuthority rootCa = new KCertAuthority(stored(root, new String[] {"http://crl.test/root.crl"},
                new String[] {"http://ocsp.test"}, new String[] {"http://ca.test/root.crt"}));
        // Path length 0 lets the sub CA issue only end-entity certificates. Its key is ECDSA on
        // secp384r1 under an RSA root, so issuer and subject algorithms differ.
        KCaConfig sub = rootCa.issueSubCa("Sub", "CN=Test Sub,O=Test,C=GB", new KEcdsaAlg("secp384r1", "SHA-384"), 365,
                new String[] {"http://crl.test/sub.crl"}, new String[] {"http://ocsp.test"}, new String[0], 0, null, new KPkcs12KeyStore(PWD));
        X509Certificate subCert = sub.getCaCertificate();
        subCert.verify(rootCert.getPublicKey());
        assertEquals(0, subCert.getBasicConstraints());
        assertEquals(rootCert.getSubjectX500Principal(), subCert.getIssuerX500Principal());
        // Links the chain by key: the sub CA's authority key identifier must equal the root's
        // subject key identifier.
        assertArrayEquals(SubjectKeyIdentifier.getInstance(extOctets(rootCert, Extension.subjectKeyIdentifier)).getKeyIdentifier(),
                AuthorityKeyIdentifier.getInstance(extOctets(subCert, Extension.authorityKeyIdentifier)).getKeyIdentifierOctets());
        assertNotNull(subCert.getExtensionValue(Extension.cRLDistributionPoints.getId()), "the sub CA carries the root's CDP");

        KCertProfile profile = new KCertProfile();
        profile.setLifetimeInMinutes(60);
        profile.setKeyUsage(new String[] {"digitalSignature", "keyEncipherment"});
        profile.setKeyUsageCritical(true);
        profile.setEnhancedKeyUsages(new String[] {"serverAuth", "OCSPSigning"});
        profile.setIncludeSansFromCsr(true);
        profile.setIncludeOcspNoCheck(true);
        // Drops the CDP and the OCSP URL from the certificate while keeping the issuer URL, as the
        // AIA checks below show.
        profile.setIgnoreCdpAndAiaOcsp(true);
        // false means no CA flag, so the certificate is expected to report -1.
        profile.setBasicConstraints(false, 0);
        profile.setCertPolicies(new String[] {"2.23.140.1.2.1"});
        // The value of this extension is checked below to read back as the ASN.1 INTEGER 5.
        profile.setCustomExtensions(new String[] {"1.2.3.4.5:false:AgEF"});
        KCertAuthority subCa = new KCertAuthority(stored(sub, new String[] {"http://crl.test/sub.crl"}, new String[] {"http://ocsp.test"},
                new String[] {"http://ca.test/sub.crt"}));
        // The caller picks the serial and passes it in, so the test can match it in both the
        // certificate and the CRL.
        BigInteger serial = KCertAuthority.GenerateSerialNumber();
        X509Certificate cert = subCa.issueCert(csr("CN=host.test,O=Test", "host.test"), profile, true, serial);

        cert.verify(subCert.getPublicKey());
        assertEquals(serial, cert.getSerialNumber());
        assertEquals("CN=host.test,O=Test", cert.getSubjectX500Principal().getName(), "RDNs reversed");
        assertTrue(cert.getCriticalExtensionOIDs().contains(Extension.keyUsage.getId()));
        // Indexes 0 and 2 are digitalSignature and keyEncipherment; index 5 being false confirms a
        // leaf profile adds no keyCertSign.
        assertTrue(cert.getKeyUsage()[0] && cert.getKeyUsage()[2] && !cert.getKeyUsage()[5]);
        // These are the EKU OIDs for serverAuth and OCSPSigning, in profile order.
        assertEquals(List.of("1.3.6.1.5.5.7.3.1", "1.3.6.1.5.5.7.3.9"), cert.getExtendedKeyUsage());
        // Element 1 of a SAN entry is the name itself, here the DNS name copied from the CSR.
        assertEquals("host.test", cert.getSubjectAlternativeNames().iterator().next().get(1));
        assertEquals(-1, cert.getBasicConstraints());
        assertNotNull(cert.getExtensionValue("1.3.6.1.5.5.7.48.1.5"), "ocsp-nocheck");
        assertNull(cert.getExtensionValue(Extension.cRLDistributionPoints.getId()), "CDP ignored");
        // The raw AIA bytes are searched as text, which works because URIs are stored as IA5
        // strings.
        String aia = new String(extOctets(cert, Extension.authorityInfoAccess));
        assertTrue(aia.contains("http://ca.test/sub.crt") && !aia.contains("http://ocsp.test"));
        assertEquals("2.23.140.1.2.1", CertificatePolicies.getInstance(extOctets(cert, Extension.certificatePolicies)).getPolicyInformation()[0].getPolicyIdentifier().getId());
        assertEquals(new ASN1Integer(5), ASN1Integer.getInstance(extOctets(cert, new ASN1ObjectIdentifier("1.2.3.4.5"))));

        // The revoked serial is given in hex, so isRevoked below also checks that the hex form
        // maps back to the same serial.
        byte[] crlData = subCa.generateCrl(List.of(new KRevokedCert(serial.toString(16), 1, new Date())), 2, 60);
        X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(crlData));
        crl.verify(subCert.getPublicKey());
        assertTrue(crl.isRevoked(cert));
        assertEquals(subCert.getSubjectX500Principal(), crl.getIssuerX500Principal());
        // The CRL number, like any extension value, is an OCTET STRING wrapping the INTEGER; here
        // it is 2, as passed to generateCrl.
        assertEquals(new ASN1Integer(2), ASN1Integer.getInstance(ASN1OctetString.getInstance(crl.getExtensionValue(Extension.cRLNumber.getId())).getOctets()));
    }

    @Test
    void caCsrResponseAndP12Import() throws Exception {
        // Null URL lists and path length -1 are accepted; this root only has to sign the sub CA's
        // CSR.
        KCaConfig root = KCertAuthority.CreateRoot("Root", "CN=Root", new KEcdsaAlg("secp256r1", "SHA-256"), 30, null, null, null, -1, null, new KPkcs12KeyStore(PWD));
        KCertAuthority rootCa = new KCertAuthority(stored(root, null, null, null));
        // The curve is given by an alias, and CreateFromP12 later reports it as secp256r1.
        KEcdsaAlg alg = new KEcdsaAlg("X9.62 prime256v1", "SHA-256");
        KCaConfig csr = KCertAuthority.GenerateSubCaCsr("Sub", "CN=Sub", alg, null, null, null, new KPkcs12KeyStore(PWD));
        KCertProfile caProfile = new KCertProfile();
        caProfile.setLifetimeInMinutes(600);
        caProfile.setKeyUsage(new String[] {"keyCertSign", "cRLSign"});
        // -1 gives an unlimited path length, which getBasicConstraints reports as
        // Integer.MAX_VALUE.
        caProfile.setBasicConstraints(true, -1);
        // The root signs the CSR from GenerateSubCaCsr through the ordinary issueCert path, using
        // a CA profile.
        X509Certificate subCert = rootCa.issueCert(csr.getB64CsrData(), caProfile, false, BigInteger.TWO);
        assertEquals(Integer.MAX_VALUE, subCert.getBasicConstraints());

        // While awaiting its certificate, certman holds only the key data and the CSR.
        KCaConfig awaiting = stored(csr, null, null, null);
        // The algorithm and friendly name are set by hand on top of what stored copied.
        awaiting.setAlgorithm(alg);
        awaiting.setFriendlyName("Sub");
        // The root's certificate holds a different public key from the CSR's, so the import must
        // refuse it with exactly this message.
        Exception wrongCert = assertThrows(Exception.class, () -> KCertAuthority.ImportSubCaResponse(awaiting, root.getCaCertificate()));
        assertEquals("The certificate is not for this CA's key", wrongCert.getMessage());
        KCaConfig imported = KCertAuthority.ImportSubCaResponse(awaiting, subCert);
        assertEquals(subCert, imported.getCaCertificate());

        // Reloads the CA from the PKCS#12 data alone; the friendly name, issuer DN and algorithm
        // are all read back from the store.
        KCaConfig fromP12 = KCertAuthority.CreateFromP12(imported.getP12B64Data(), PWD, null, null, null);
        assertEquals("Sub", fromP12.getFriendlyName());
        assertEquals("CN=Root", fromP12.getIssuerDn());
        assertEquals("secp256r1", ((KEcdsaAlg) fromP12.getAlgorithm()).getCurveName());
        assertEquals("SHA-256", fromP12.getAlgorithm().getHashAlgorithmName());
        KCertProfile profile = new KCertProfile();
        profile.setLifetimeInMinutes(60);
        // A leaf signed by the reloaded CA verifies with the sub CA certificate's key, proving the
        // PKCS#12 holds the key the CSR was made with.
        new KCertAuthority(stored(fromP12, null, null, null)).issueCert(csr("CN=leaf", "leaf.test"), profile, false, BigInteger.ONE).verify(subCert.getPublicKey());
    }
}
