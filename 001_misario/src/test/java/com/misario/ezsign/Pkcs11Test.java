package com.misario.ezsign;

import static com.misario.ezsign.KEzSignTest.DATA;
import static com.misario.ezsign.KEzSignTest.MASTER;
import static com.misario.ezsign.KEzSignTest.issue;
import static org.junit.jupiter.api.Assertions.*;

import com.misario.ezsign.tokens.objects.EzKeyPair;
import com.misario.ezsign.tokens.objects.KObject;
import com.misario.ezsign.utils.KEncrypt;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Properties;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The ezsign jobs through KEzSign on PKCS11 channels against SoftHSM2 (Debian package softhsm2).
 * The token lives in a temp dir; surefire points SOFTHSM2_CONF at the file written here, which
 * the library reads when it loads.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class Pkcs11Test
{
    static final String PIN = "1234";
    static final X500Name CA_NAME = new X500Name("CN=HSM Test CA");

    @TempDir
    static Path dir;
    static KeyPair ca;
    static KEzSign ez;

    @BeforeAll
    static void token() throws Exception
    {
        Path tokens = Files.createDirectories(dir.resolve("tokens"));
        Files.writeString(Path.of(System.getenv("SOFTHSM2_CONF")), "directories.tokendir = " + tokens + "\nobjectstore.backend = file\n");
        Process p = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "ezsign", "--so-pin", "5678", "--pin", PIN)
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        ca = g.generateKeyPair();
    }

    /** PKI channels RSA and EC and the AES channel SYM, all on the token's first slot. */
    static Properties props(String store, String pin) throws Exception
    {
        Properties p = new Properties();
        p.setProperty("keyStoreDir", Files.createDirectories(dir.resolve(store)).toString());
        p.setProperty("log.level", "0");
        String[][] channels = { { "RSA", "PKI" }, { "EC", "PKI" }, { "SYM", "SYM" } };
        for (int i = 0; i < channels.length; i++)
        {
            String c = "channel." + (i + 1) + ".";
            p.setProperty(c + "name", channels[i][0]);
            p.setProperty(c + "type", channels[i][1]);
            p.setProperty(c + "tokenType", "PKCS11");
            p.setProperty(c + "token.password", new KEncrypt(MASTER).encryptData(pin));
            p.setProperty(c + "token.pkcs11.library", "/usr/lib/softhsm/libsofthsm2.so");
            p.setProperty(c + "token.pkcs11.slot", "0");
        }
        p.setProperty("channel.2.signature.algorithm", "ECDSA");
        return p;
    }

    static KEzSign ez() throws Exception
    {
        if (ez == null)
            ez = new KEzSign(props("store", PIN), MASTER, 1);
        return ez;
    }

    /** First, as the login state is shared by all sessions once a login succeeded. */
    @Test
    @Order(1)
    void wrongPinFailsWithTheTokensMessage()
    {
        Exception e = assertThrows(KEzSignException.class, () -> new KEzSign(props("bad", "9999"), MASTER, 2));
        assertTrue(e.getMessage().contains("Unable to login to Token. The PIN/password was not correct"), e.getMessage());
    }

    @Test
    void unknownModelIsRejected() throws Exception
    {
        Properties p = props("model", PIN);
        p.setProperty("channel.1.token.pkcs11.model", "NoSuchHsm");
        Exception e = assertThrows(KEzSignException.class, () -> new KEzSign(p, MASTER, 3));
        assertTrue(e.getMessage().contains("The PKCS#11 HSM model NoSuchHsm is not supported"), e.getMessage());
    }

    @ParameterizedTest
    @ValueSource(strings = { "RSA", "EC" })
    void keysCsrCertificateSignVerify(String ch) throws Exception
    {
        assertEquals(ch, ez().generateKeyPair(ch).getPublicKey().getAlgorithm());

        PKCS10CertificationRequest csr = (PKCS10CertificationRequest) new PEMParser(new StringReader(ez.generateCsr(ch, "CN=" + ch + " signer"))).readObject();
        JcaPKCS10CertificationRequest jcsr = new JcaPKCS10CertificationRequest(csr);
        assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(jcsr.getPublicKey())));

        X509Certificate caCert = issue(CA_NAME, CA_NAME, ca.getPublic(), ca.getPrivate(), null);
        X509Certificate ee = issue(CA_NAME, csr.getSubject(), jcsr.getPublicKey(), ca.getPrivate(), null);
        ez.importCertificate(ch, caCert);
        ez.importCertificate(ch, ee);
        ez.setAsSigningCertificate(ch, ee);

        byte[] cms = ez.signData("t", ch, DATA, false);
        ez.verifySignature("t", ch, cms, DATA, false);
        assertThrows(KVerificationException.class, () -> ez.verifySignature("t", ch, cms, "other".getBytes(), false));
    }

    @Test
    void randomBytes() throws Exception
    {
        assertEquals(32, ez().generateRandom("t", "RSA", 32).length);
    }

    /** A second instance with an empty store finds the key pair already on the token. */
    @Test
    void importObjectsFromTheHsm() throws Exception
    {
        EzKeyPair kp = ez().generateKeyPair("RSA");
        String privId = kp.getKeyPair().getPrivate().data();
        X509Certificate cert = issue(CA_NAME, new X500Name("CN=on the HSM"), kp.getPublicKey(), ca.getPrivate(), null);

        Properties p = props("store2", PIN);
        p.setProperty("channel.1.token.pkcs11.customTemplateClass", "com.misario.ezsign.tokens.pkcs11.KGenericTemplates");
        KEzSign ez2 = new KEzSign(p, MASTER, 4);
        assertEquals(privId, ez2.importHsmPrivateKeyForCert("RSA", cert).data());
        assertEquals(0, ez2.getAllObjects("RSA").size());

        ez2.importExistingHsmObjects("RSA");
        assertTrue(ez2.getAllObjects("RSA").stream().anyMatch(o -> o.type() == KObject.KObjectType.PRIVATEKEY && o.data().equals(privId)));
        ez2.importCertificate("RSA", cert);
        assertTrue(ez2.certHasAssociatedKey("RSA", cert));
    }

    @Test
    void aesKeyOnTheHsm() throws Exception
    {
        ez().generateAesKey("SYM", 256, "aes");
        assertEquals(1, ez.getAvailableAesKeys("SYM").size());
        byte[] enc = ez.encryptData("t", "SYM", "aes", DATA);
        assertEquals(16 + 16, enc.length, "IV and one padded block");
        assertArrayEquals(DATA, ez.decryptData("t", "SYM", "aes", enc));
        ez.deleteAesKey("SYM", "aes");
        assertEquals(0, ez.getAvailableAesKeys("SYM").size());
        assertThrows(KEzSignException.class, () -> ez.encryptData("t", "SYM", "aes", DATA));
    }
}
