package com.misario.ezsign;

import static com.misario.ezsign.KEzSignTest.DATA;
import static com.misario.ezsign.KEzSignTest.MASTER;
import static com.misario.ezsign.KEzSignTest.issue;
import static org.junit.jupiter.api.Assertions.*;

import com.misario.ezsign.tokens.objects.EzKeyPair;
import com.misario.ezsign.tokens.objects.KObject;
import com.misario.ezsign.utils.KEncrypt;
import com.misario.stubs.KmsStub;
import com.misario.stubs.StubTls;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ezsign jobs through KEzSign on GOOGLEKMS channels against the Google Cloud KMS stand-in
 * (gRPC over TLS on 127.0.0.1, set by googleKms.endpoint; its certificate trusted through ezsign's
 * tls.trustStore.* settings).
 */
class GoogleKmsTest
{
    static final String RING = "projects/p/locations/l/keyRings/";
    static final X500Name CA_NAME = new X500Name("CN=Cloud Test CA");

    @TempDir
    static Path dir;
    static KmsStub kms;
    static KeyPair ca;
    static KEzSign ez;

    @BeforeAll
    static void start() throws Exception
    {
        kms = new KmsStub(0, RING + "ring", RING + "other");
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        ca = g.generateKeyPair();
        ez = new KEzSign(props("store", "ring"), MASTER, 1);
    }

    @AfterAll
    static void stop()
    {
        kms.close();
    }

    static Properties props(String store, String keyRing) throws Exception
    {
        return channels(dir.resolve(store), "GOOGLEKMS", "unused", Map.of("googleKms.project", "p", "googleKms.location", "l",
                "googleKms.keyRing", keyRing, "googleKms.endpoint", "127.0.0.1:" + kms.port(),
                "googleKms.jsonCredentialString", kms.credentialsJson()));
    }

    /**
     * PKI channels RSA and EC (RAW signatures) and the AES channel SYM on one token, with the
     * stand-ins' trust store as ezsign's TLS trust store (shared with AzureKeyVaultTest).
     */
    static Properties channels(Path store, String tokenType, String tokenPassword, Map<String, String> token) throws Exception
    {
        KEncrypt enc = new KEncrypt(MASTER);
        Properties p = new Properties();
        p.setProperty("keyStoreDir", Files.createDirectories(store).toString());
        p.setProperty("log.level", "0");
        p.setProperty("tls.trustStore.type", "PKCS12");
        p.setProperty("tls.trustStore.filename", StubTls.get().trustStore.toString());
        p.setProperty("tls.trustStore.password", enc.encryptData(StubTls.TRUST_STORE_PASSWORD));
        String[][] channels = { { "RSA", "PKI" }, { "EC", "PKI" }, { "SYM", "SYM" } };
        for (int i = 0; i < channels.length; i++)
        {
            String c = "channel." + (i + 1) + ".";
            p.setProperty(c + "name", channels[i][0]);
            p.setProperty(c + "type", channels[i][1]);
            p.setProperty(c + "tokenType", tokenType);
            p.setProperty(c + "token.password", enc.encryptData(tokenPassword));
            token.forEach((k, v) -> p.setProperty(c + "token." + k, v));
        }
        p.setProperty("channel.2.signature.algorithm", "ECDSA");
        p.setProperty("channel.2.signature.type", "RAW");
        return p;
    }

    /** CSR from a new RSA key pair, its certificate imported, then a PKCS#7 signature made and verified. */
    static void csrCertificateSignVerify(KEzSign ez, KeyPair ca) throws Exception
    {
        String pem = ez.generateKeyPairAndCsr("RSA", "CN=Cloud signer", List.of("DNS:cloud.example")).getB64CsrData();
        PKCS10CertificationRequest csr = (PKCS10CertificationRequest) new PEMParser(new StringReader(pem)).readObject();
        JcaPKCS10CertificationRequest jcsr = new JcaPKCS10CertificationRequest(csr);
        assertEquals("RSA", jcsr.getPublicKey().getAlgorithm());
        assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(jcsr.getPublicKey())));

        X509Certificate ee = issue(CA_NAME, csr.getSubject(), jcsr.getPublicKey(), ca.getPrivate(), null);
        ez.importCertificate("RSA", issue(CA_NAME, CA_NAME, ca.getPublic(), ca.getPrivate(), null));
        ez.importCertificate("RSA", ee);
        ez.setAsSigningCertificate("RSA", ee);

        byte[] cms = ez.signData("t", "RSA", DATA, false);
        ez.verifySignature("t", "RSA", cms, DATA, false);
        assertThrows(KVerificationException.class, () -> ez.verifySignature("t", "RSA", cms, "other".getBytes(), false));
    }

    /** A 256-bit AES key on channel SYM: encrypt, decrypt, delete. */
    static void aesKeyEncryptDecryptDelete(KEzSign ez) throws Exception
    {
        ez.generateAesKey("SYM", 256, "aes");
        byte[] enc = ez.encryptData("t", "SYM", "aes", DATA);
        assertArrayEquals(DATA, ez.decryptData("t", "SYM", "aes", enc));
        ez.deleteAesKey("SYM", "aes");
        assertEquals(0, ez.getAvailableAesKeys("SYM").size());
        assertThrows(KEzSignException.class, () -> ez.encryptData("t", "SYM", "aes", DATA));
    }

    static void assertEcSignature(PublicKey key, byte[] sig) throws Exception
    {
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initVerify(key);
        s.update(DATA);
        assertTrue(s.verify(sig));
    }

    @Test
    void missingKeyRingFailsWithTheTokensMessage()
    {
        Exception e = assertThrows(KEzSignException.class, () -> new KEzSign(props("bad", "nosuchring"), MASTER, 2));
        assertTrue(e.getMessage().contains("Key ring nosuchring could not be found"), e.getMessage());
    }

    @Test
    void rsaKeyCsrCertificateSignVerify() throws Exception
    {
        csrCertificateSignVerify(ez, ca);
    }

    /** A key pair made through one store is found on the key ring by an instance with an empty store. */
    @Test
    void ecKeyRawSignatureAndImport() throws Exception
    {
        EzKeyPair kp = new KEzSign(props("first", "other"), MASTER, 3).generateKeyPair("EC");
        assertEquals("EC", kp.getPublicKey().getAlgorithm());

        KEzSign ez2 = new KEzSign(props("second", "other"), MASTER, 4);
        assertEquals(0, ez2.getAllObjects("EC").size());
        ez2.importExistingHsmObjects("EC");
        assertEquals(2, ez2.getAllObjects("EC").size());
        KObject key = ez2.getAllObjects("EC").stream().filter(o -> o.type() == KObject.KObjectType.PRIVATEKEY).findFirst().get();
        assertEquals(kp.getKeyPair().getPrivate().objectId(), key.objectId());

        assertEcSignature(kp.getPublicKey(), ez2.signData("t", "EC", DATA, false, key, 103));
    }

    @Test
    void aesKeys() throws Exception
    {
        Exception e = assertThrows(KEzSignException.class, () -> ez.generateAesKey("SYM", 128, "aes128"));
        assertTrue(e.getMessage().contains("Google Kms only supports 256 bit AES keys"), e.getMessage());

        aesKeyEncryptDecryptDelete(ez);
    }
}
