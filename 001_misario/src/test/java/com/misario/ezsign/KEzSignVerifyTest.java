/*
 * Exercises KEzSign's verification end to end against a throwaway PKI that setUp builds: a root,
 * an intermediate, an OCSP responder and several end-entity certificates whose CRL and OCSP URLs
 * point at a local HttpServer. The crl and ocsp handlers build a new answer on each request from
 * the shared revokedSerials set and the replayOldGoodOcsp flag, so tests change revocation results
 * by changing those statics. setUp must run in its order: first the server, so base is known when
 * certificates embed their URLs, then the certificates, then the channels, imports and enrolments.
 * All tests share the statics and the one KEzSign instance.
 */
package com.misario.ezsign;

import static com.misario.ezsign.KEzSignTest.DATA;
import static com.misario.ezsign.KEzSignTest.MASTER;
import static com.misario.ezsign.KEzSignTest.csr;
import static com.misario.ezsign.KEzSignTest.rsa;
import static org.junit.jupiter.api.Assertions.*;

import com.misario.ezsign.utils.KEncrypt;
import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.*;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Signature, path and revocation checks through KEzSign. A test CA serves its CRL and OCSP
 * answers from an HttpServer on 127.0.0.1. Channels: DET (PKCS7 detached, CRL), ATT (PKCS7 with
 * content, OCSP with nonce), RAW (raw signatures, ANY) and LIMITED (subject/issuer restrictions, OCSP without the
 * responder certificate in its store).
 */
class KEzSignVerifyTest {

    @TempDir
    static Path dir;
    static HttpServer server;
    static String base;
    static KeyPair rootKey, interKey, responderKey;
    static X509Certificate root, inter, responder, good, revoked, revokedNoAia, leafOfInter;
    /**
     * Serials that both handlers report as revoked. Matching is by serial alone, which works
     * because every issued certificate gets a distinct serial.
     */
    static Set<BigInteger> revokedSerials = new HashSet<>();
    static KEzSign ez;
    /**
     * Incremented by every issue call, so no two test certificates share a serial.
     */
    static long serial = 1;
    /**
     * Volatile because the test thread writes the flag and the HttpServer's handler thread reads
     * it.
     */
    static volatile boolean replayOldGoodOcsp;

    @BeforeAll
    static void setUp() throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        // Port 0 lets the OS pick a free port; after start, the actual port is read back into
        // base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each handler builds a fresh CRL or OCSP response per request, so serials that a test
        // adds to revokedSerials take effect on the next fetch.
        server.createContext("/crl", ex -> { byte[] b = crl(); ex.sendResponseHeaders(200, b.length); ex.getResponseBody().write(b); ex.close(); });
        server.createContext("/ocsp", ex -> { byte[] b = ocsp(ex.getRequestBody().readAllBytes()); ex.sendResponseHeaders(200, b.length); ex.getResponseBody().write(b); ex.close(); });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        rootKey = rsa(); interKey = rsa(); responderKey = rsa();
        // The root is self-signed (issuer null), so it carries no CRL distribution point.
        // responder, revokedNoAia and leafOfInter are issued without AIA, so OCSP cannot be asked
        // about them.
        root = issue("CN=Test Root,O=Test", rootKey.getPublic(), null, rootKey, true, false);
        inter = issue("CN=Test Issuing CA,O=Test", interKey.getPublic(), root, rootKey, true, true);
        responder = issue("CN=Test OCSP Responder,O=Test", responderKey.getPublic(), root, rootKey, false, false);
        good = issue("CN=Good,O=Test", rsa().getPublic(), root, rootKey, false, true);
        revoked = issue("CN=Revoked,O=Test", rsa().getPublic(), root, rootKey, false, true);
        revokedNoAia = issue("CN=Revoked No AIA,O=Test", rsa().getPublic(), root, rootKey, false, false);
        leafOfInter = issue("CN=Leaf,O=Test", rsa().getPublic(), inter, interKey, false, false);
        revokedSerials.add(revoked.getSerialNumber());
        revokedSerials.add(revokedNoAia.getSerialNumber());

        Properties p = new Properties();
        p.setProperty("keyStoreDir", dir.toString());
        p.setProperty("log.level", "1");
        // The token password is stored encrypted under MASTER, the same key handed to KEzSign
        // below.
        String pwd = new KEncrypt(MASTER).encryptData("tokenpwd");
        // Each row holds the name, the signature type and the revocation checker type. Row i
        // becomes channel.(i+1), so DET is 1, ATT 2, RAW 3 and LIMITED 4, and the channel-specific
        // properties below rely on these numbers.
        String[][] channels = { {"DET", "PKCS7", "CRL"}, {"ATT", "PKCS7", "OCSP"}, {"RAW", "RAW", "ANY"}, {"LIMITED", "PKCS7", "OCSP"} };
        for (int i = 0; i < channels.length; i++) {
            String c = "channel." + (i + 1) + ".";
            p.setProperty(c + "name", channels[i][0]);
            p.setProperty(c + "tokenType", "SOFTWARE");
            p.setProperty(c + "token.password", pwd);
            p.setProperty(c + "saveObjectsToDisk", "false");
            p.setProperty(c + "signature.type", channels[i][1]);
            p.setProperty(c + "revocationChecker.type", channels[i][2]);
            p.setProperty(c + "revocationChecker.timeoutMs", "5000");
        }
        p.setProperty("channel.2.signature.includeContent", "true");
        p.setProperty("channel.2.revocationChecker.ocsp.useNonce", "true");
        // The subject rule is in lower case with a space after the comma, yet
        // pathRestrictionsLimitTheSubject expects CN=Good,O=Test to pass it.
        p.setProperty("channel.4.pathRestrictions.subject.1", "cn=good, o=test");
        p.setProperty("channel.4.pathRestrictions.issuer.1", "CN=Test Root,O=Test");
        ez = new KEzSign(p, MASTER, 1);

        for (String ch : new String[] {"DET", "ATT", "RAW", "LIMITED"})
            ez.importCertificate(ch, root);
        // Only ATT and RAW hold the responder certificate;
        // ocspResponderOutsideTheStoreIsNotTrusted depends on LIMITED lacking it.
        ez.importCertificate("ATT", responder);
        ez.importCertificate("RAW", responder);
        // LIMITED gets no signing key, because its tests only build paths and check revocation for
        // given certificates.
        for (String ch : new String[] {"DET", "ATT", "RAW"})
            enrol(ch);
    }

    @AfterAll
    static void tearDown() {
        server.stop(0);
    }

    static ContentSigner signer(PrivateKey key) throws Exception {
        return new JcaContentSignerBuilder("SHA256withRSA").build(key);
    }

    /** Issued certificates name the CRL; with aia they also name the OCSP responder. */
    static X509Certificate issue(String dn, PublicKey pub, X509Certificate issuer, KeyPair issuerKey, boolean ca, boolean aia) throws Exception {
        X500Name subject = X500Name.getInstance(new X500Principal(dn).getEncoded());
        // A null issuer reuses the subject as issuer name, making the certificate self-signed, so
        // issuerKey must then be the certificate's own pair. Validity runs from one minute ago to
        // one hour ahead, so a certificate can be used as soon as it is issued.
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer == null ? subject : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded()),
                BigInteger.valueOf(serial++), new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 3600000), subject, pub);
        // basicConstraints is critical and sets the CA flag only when ca is true.
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        if (issuer != null)
            b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
                    new DistributionPoint(new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, base + "/crl"))), null, null)}));
        if (aia)
            b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(AccessDescription.id_ad_ocsp,
                    new GeneralName(GeneralName.uniformResourceIdentifier, base + "/ocsp")));
        return new JcaX509CertificateConverter().getCertificate(b.build(signer(issuerKey.getPrivate())));
    }

    static byte[] crl() {
        try {
            // Always issued under the root's name and signed with its key. It lists every serial
            // in revokedSerials with reason keyCompromise, the text the revocation tests look for.
            X509v2CRLBuilder b = new X509v2CRLBuilder(X500Name.getInstance(root.getSubjectX500Principal().getEncoded()), new Date());
            b.setNextUpdate(new Date(System.currentTimeMillis() + 3600000));
            for (BigInteger s : revokedSerials)
                b.addCRLEntry(s, new Date(), CRLReason.keyCompromise);
            return b.build(signer(rootKey.getPrivate())).getEncoded();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Signed by the responder certificate, which only the channel stores make trusted. With
     * replayOldGoodOcsp, every answer is a good one made two hours ago with no next update.
     */
    static byte[] ocsp(byte[] request) {
        try {
            OCSPReq req = new OCSPReq(request);
            // The responder is identified by name. build is given a null chain, so the response
            // carries no certificate, and the checker must find the responder key among the issuer
            // and the channel store.
            BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(new RespID(new X509CertificateHolder(responder.getEncoded()).getSubject()));
            for (Req r : req.getRequestList()) {
                CertificateID id = r.getCertID();
                // The replayed answer has thisUpdate two hours back (7,200,000 ms) and no next
                // update. A checker that sent no nonce refuses it as older than its 15-minute
                // limit.
                if (replayOldGoodOcsp)
                    b.addResponse(id, CertificateStatus.GOOD, new Date(System.currentTimeMillis() - 7200000), null, null);
                else
                    b.addResponse(id, revokedSerials.contains(id.getSerialNumber()) ? new RevokedStatus(new Date(), CRLReason.keyCompromise) : CertificateStatus.GOOD,
                            new Date(), new Date(System.currentTimeMillis() + 3600000), null);
            }
            // Echoing the request's nonce extension unchanged is what lets the ATT channel, which
            // sends one, accept the answer.
            if (req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce) != null)
                b.setResponseExtensions(new Extensions(req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce)));
            return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, b.build(signer(responderKey.getPrivate()), null, new Date())).getEncoded();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Key pair and CSR in the channel, certificate from the test root, set as signer. */
    static void enrol(String ch) throws Exception {
        // The public key comes from the CSR of the pair generated in the channel, so the
        // certificate issued for it matches the channel's own private key.
        PublicKey pub = csr(ez.generateKeyPairAndCsr(ch, "CN=Signer " + ch + ",O=Test", null).getB64CsrData()).getPublicKey();
        X509Certificate cert = issue("CN=Signer " + ch + ",O=Test", pub, root, rootKey, false, true);
        ez.importCertificate(ch, cert);
        ez.setAsSigningCertificate(ch, cert);
    }

    static byte[] sha256(byte[] d) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(d);
    }

    @Test
    void pkcs7SignaturesVerifyWithAndWithoutContent() throws Exception {
        for (String ch : new String[] {"DET", "ATT"}) {
            // Each channel signs twice, once over DATA and once over its SHA-256 digest with the
            // flag set; every signature must then verify against both forms and fail for other
            // data.
            for (byte[] sig : List.of(ez.signData("t1", ch, DATA, false), ez.signData("t2", ch, sha256(DATA), true))) {
                ez.verifySignature("t3", ch, sig, DATA, false);
                ez.verifySignature("t4", ch, sig, sha256(DATA), true);
                assertThrows(KVerificationException.class, () -> ez.verifySignature("t5", ch, sig, "other".getBytes(), false));
                ArrayList<X509Certificate> path = ez.verifyPath("t6", ch, sig);
                // The path has two entries, signer then root, because every enrolled signer is
                // issued directly by the root.
                assertEquals(List.of("CN=Signer " + ch + ",O=Test", "CN=Test Root,O=Test"), path.stream().map(c -> c.getSubjectX500Principal().getName()).toList());
            }
        }
    }

    @Test
    void rawSignatureVerifiesAgainstSignerCertificate() throws Exception {
        // The signer certificate is the first entry of the channel's signing path.
        X509Certificate signerCert = (X509Certificate) ez.getSigningCertPath("RAW").get(0);
        byte[] sig = ez.signData("t1", "RAW", DATA, false);
        ez.verifyRawSignature("t2", "RAW", sig, DATA, false, signerCert, null);
        ez.verifyRawSignature("t3", "RAW", sig, sha256(DATA), true, signerCert, null);
        assertThrows(KVerificationException.class, () -> ez.verifyRawSignature("t4", "RAW", sig, "other".getBytes(), false, signerCert, null));
    }

    /** A bypass of the revocation check holds for its own call only; a raw RSA signature over SHA-1 is refused. */
    @Test
    void revocationBypassIsPerCallAndWeakRawHashIsRefused() throws Exception {
        KeyPair key = rsa();
        X509Certificate signer = issue("CN=Revoked Signer,O=Test", key.getPublic(), root, rootKey, false, true);
        // Adding the serial makes both the CRL and the OCSP handler report this new signer as
        // revoked from the next fetch.
        revokedSerials.add(signer.getSerialNumber());
        byte[] sig = sign("SHA256withRSA", key);
        // This call with the extra flags succeeds although the signer is revoked. The next call
        // uses the shorter overload on the same signature and must fail with KRevocationException,
        // showing that the bypass did not carry over.
        ez.verifyRawSignature("t1", "RAW", sig, DATA, false, true, false, signer, null);
        assertThrows(KRevocationException.class, () -> ez.verifyRawSignature("t2", "RAW", sig, DATA, false, signer, null));
        byte[] weak = sign("SHA1withRSA", key);
        // The SHA-1 signature is refused as weak even with both extra flags true.
        KVerificationException e = assertThrows(KVerificationException.class, () -> ez.verifyRawSignature("t3", "RAW", weak, DATA, false, true, true, signer, null));
        assertTrue(e.getMessage().contains("weak"), e.getMessage());
    }

    static byte[] sign(String alg, KeyPair key) throws Exception {
        Signature s = Signature.getInstance(alg);
        s.initSign(key.getPrivate());
        s.update(DATA);
        return s.sign();
    }

    @Test
    void pathIsBuiltThroughSuppliedIntermediateAndFailsForUnknownIssuer() throws Exception {
        // The intermediate is not in DET's store, so the path can be built only from the supplied
        // array. Without that array the failure names the leaf's subject.
        assertEquals(List.of(leafOfInter, inter, root), ez.verifyPath("t1", "DET", leafOfInter, new X509Certificate[] {inter}));
        KPathException e = assertThrows(KPathException.class, () -> ez.verifyPath("t2", "DET", leafOfInter, null));
        assertTrue(e.getMessage().contains("CN=Leaf,O=Test"), e.getMessage());
    }

    @Test
    void crlRevocation() throws Exception {
        // checkRevocation returns the checked path, here good and the root that issued it.
        assertEquals(List.of(good, root), ez.checkRevocation("t1", "DET", good, null));
        KRevocationException e = assertThrows(KRevocationException.class, () -> ez.checkRevocation("t2", "DET", revoked, null));
        assertTrue(e.getMessage().contains("is revoked") && e.getMessage().contains("keyCompromise"), e.getMessage());
    }

    @Test
    void ocspRevocationFromStoreResponder() throws Exception {
        // ATT sends a nonce, which the ocsp handler echoes, so the good answer is accepted.
        ez.checkRevocation("t1", "ATT", good, null);
        KRevocationException e = assertThrows(KRevocationException.class, () -> ez.checkRevocation("t2", "ATT", revoked, null));
        assertTrue(e.getMessage().contains("is revoked") && e.getMessage().contains("keyCompromise"), e.getMessage());
        // without an OCSP responder in the AIA, OCSP alone cannot answer
        e = assertThrows(KRevocationException.class, () -> ez.checkRevocation("t3", "ATT", revokedNoAia, null));
        // The failure is reported as unchecked rather than revoked, although revokedNoAia's serial
        // is in revokedSerials.
        assertTrue(e.getMessage().contains("could not be checked"), e.getMessage());
    }

    @Test
    void anyFallsBackToCrlWhenOcspCannotAnswer() throws Exception {
        // RAW uses ANY; for good, the OCSP answer is enough.
        ez.checkRevocation("t1", "RAW", good, null);
        // revokedNoAia has no AIA, so the keyCompromise reason can only have come from the CRL.
        KRevocationException e = assertThrows(KRevocationException.class, () -> ez.checkRevocation("t2", "RAW", revokedNoAia, null));
        assertTrue(e.getMessage().contains("keyCompromise"), e.getMessage());
    }

    @Test
    void oldOcspAnswerWithoutNextUpdateIsNotUsed() throws Exception {
        // RAW sends no nonce, so the stale replayed good answer is refused and the CRL's revoked
        // entry decides the result. The finally block restores normal answers for the other tests.
        replayOldGoodOcsp = true;
        try {
            KRevocationException e = assertThrows(KRevocationException.class, () -> ez.checkRevocation("t1", "RAW", revoked, null));
            assertTrue(e.getMessage().contains("keyCompromise"), e.getMessage());
        } finally {
            replayOldGoodOcsp = false;
        }
    }

    @Test
    void pathRestrictionsLimitTheSubject() throws Exception {
        // revoked is also issued by the root, so only its subject can make the restriction fail.
        ez.verifyPath("t1", "LIMITED", good, null);
        KPathException e = assertThrows(KPathException.class, () -> ez.verifyPath("t2", "LIMITED", revoked, null));
        assertTrue(e.getMessage().contains("Path restriction"), e.getMessage());
    }

    @Test
    void ocspResponderOutsideTheStoreIsNotTrusted() {
        // LIMITED holds only the root, but the response is signed with the responder key, so
        // neither the issuer nor the store verifies it. The checker's message is carried into the
        // exception.
        KRevocationException e = assertThrows(KRevocationException.class, () -> ez.checkRevocation("t1", "LIMITED", good, null));
        assertTrue(e.getMessage().contains("not signed by the issuer or by a responder held in the channel store"), e.getMessage());
    }
}
