/*
 * Runs KEzSign against a software PKCS#11 token. token() writes the token's config into the file
 * that SOFTHSM2_CONF names, initialises a fresh token with PIN and makes the CA key pair. props()
 * builds the channel settings for a given store. ez() builds, on first use, one KEzSign that later
 * tests share, so the keys they make accumulate on the same token. Tests that need their own
 * instance give it a separate store directory and a different third constructor argument.
 */
package com.misario.ezsign;

import static com.misario.ezsign.KEzSignTest.CA_NAME;
import static com.misario.ezsign.KEzSignTest.DATA;
import static com.misario.ezsign.KEzSignTest.MASTER;
import static com.misario.ezsign.KEzSignTest.certifyAndSign;
import static com.misario.ezsign.KEzSignTest.channels;
import static com.misario.ezsign.KEzSignTest.issue;
import static com.misario.ezsign.KEzSignTest.rsa;
import static org.junit.jupiter.api.Assertions.*;

import com.misario.ezsign.tokens.objects.EzKeyPair;
import com.misario.ezsign.tokens.objects.KObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Properties;

import org.bouncycastle.asn1.x500.X500Name;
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
    /**
     * The user PIN, used both when the token is initialised and when each channel logs in, so the
     * two must match.
     */
    static final String PIN = "1234";

    @TempDir
    static Path dir;
    static KeyPair ca;
    static KEzSign ez;

    @BeforeAll
    static void token() throws Exception
    {
        Path tokens = Files.createDirectories(dir.resolve("tokens"));
        // Overwrites the config file with the token directory and the file backend. If
        // SOFTHSM2_CONF is unset, Path.of gets null and throws a NullPointerException.
        Files.writeString(Path.of(System.getenv("SOFTHSM2_CONF")), "directories.tokendir = " + tokens + "\nobjectstore.backend = file\n");
        // Merging stderr into stdout lets one read capture all of the tool's output for the
        // failure message.
        Process p = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "ezsign", "--so-pin", "5678", "--pin", PIN)
                .redirectErrorStream(true).start();
        // Reads the output to its end before waiting, so the tool cannot block on a full pipe.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
        // The CA key pair that signs the test certificates in certifyAndSign and issue.
        ca = rsa();
    }

    /** PKI channels RSA and EC and the AES channel SYM, all on the token's first slot. */
    static Properties props(String store, String pin) throws Exception
    {
        // Each call points at its own store under dir, so instances built with different store
        // names start with separate stores while sharing one token.
        Properties p = channels(dir.resolve(store), "PKCS11", pin, Map.of("pkcs11.library", "/usr/lib/softhsm/libsofthsm2.so", "pkcs11.slot", "0"),
                "RSA", "EC", "SYM");
        // Overrides channel 2's signature algorithm; all other channel settings stay as channels()
        // made them.
        p.setProperty("channel.2.signature.algorithm", "ECDSA");
        return p;
    }

    static KEzSign ez() throws Exception
    {
        // Built lazily rather than in token(), so the wrong-PIN test, ordered first, runs before
        // any login has succeeded.
        if (ez == null)
            ez = new KEzSign(props("store", PIN), MASTER, 1);
        return ez;
    }

    /** First, as the login state is shared by all sessions once a login succeeded. */
    @Test
    @Order(1)
    void wrongPinFailsWithTheTokensMessage()
    {
        // Uses its own store "bad" and runs before any successful login, so the token itself
        // rejects the PIN.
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
        // The generated key pair's algorithm must equal the channel name, "RSA" or "EC".
        assertEquals(ch, ez().generateKeyPair(ch).getPublicKey().getAlgorithm());
        certifyAndSign(ez, ch, ez.generateCsr(ch, "CN=" + ch + " signer"), ca);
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
        // Made through the shared instance, so the key is on the token but only in the first
        // instance's store.
        EzKeyPair kp = ez().generateKeyPair("RSA");
        String privId = kp.getKeyPair().getPrivate().data();
        X509Certificate cert = issue(CA_NAME, new X500Name("CN=on the HSM"), kp.getPublicKey(), ca.getPrivate(), null);

        Properties p = props("store2", PIN);
        p.setProperty("channel.1.token.pkcs11.customTemplateClass", "com.misario.ezsign.tokens.pkcs11.KGenericTemplates");
        KEzSign ez2 = new KEzSign(p, MASTER, 4);
        // The key is found on the token from the certificate alone, and this lookup does not add
        // it to ez2's store, as the empty list on the next line shows.
        assertEquals(privId, ez2.importHsmPrivateKeyForCert("RSA", cert).data());
        assertEquals(0, ez2.getAllObjects("RSA").size());

        // Only this call copies the token's objects into ez2's store; after it, a private key with
        // the same data as privId is listed.
        ez2.importExistingHsmObjects("RSA");
        assertTrue(ez2.getAllObjects("RSA").stream().anyMatch(o -> o.type() == KObject.KObjectType.PRIVATEKEY && o.data().equals(privId)));
        ez2.importCertificate("RSA", cert);
        // Once the certificate is imported, ez2 links it to the key it found on the token.
        assertTrue(ez2.certHasAssociatedKey("RSA", cert));
    }

    @Test
    void aesKeyOnTheHsm() throws Exception
    {
        ez().generateAesKey("SYM", 256, "aes");
        assertEquals(1, ez.getAvailableAesKeys("SYM").size());
        byte[] enc = ez.encryptData("t", "SYM", "aes", DATA);
        // 16 bytes of IV plus one 16-byte block, so this holds only while DATA pads out to a
        // single block.
        assertEquals(16 + 16, enc.length, "IV and one padded block");
        assertArrayEquals(DATA, ez.decryptData("t", "SYM", "aes", enc));
        ez.deleteAesKey("SYM", "aes");
        assertEquals(0, ez.getAvailableAesKeys("SYM").size());
        // With the key deleted, the name no longer resolves and encryption throws.
        assertThrows(KEzSignException.class, () -> ez.encryptData("t", "SYM", "aes", DATA));
    }
}
