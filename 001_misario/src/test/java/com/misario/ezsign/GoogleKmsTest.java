/*
 * Runs KEzSign against a local Cloud KMS gRPC server with two key rings: "ring" for the shared
 * instance and "other" for the import test, so each test sees a predictable set of keys. The file
 * also holds the channel layout and job helpers that AzureKeyVaultTest reuses: RSA and EC signing
 * channels plus an AES channel SYM. Unlike the vault, a missing key ring fails as soon as KEzSign
 * is built.
 */
package com.misario.ezsign;

import static com.misario.ezsign.KEzSignTest.DATA;
import static com.misario.ezsign.KEzSignTest.MASTER;
import static com.misario.ezsign.KEzSignTest.assertSignature;
import static com.misario.ezsign.KEzSignTest.certifyAndSign;
import static com.misario.ezsign.KEzSignTest.rsa;
import static org.junit.jupiter.api.Assertions.*;

import com.misario.ezsign.tokens.objects.EzKeyPair;
import com.misario.ezsign.tokens.objects.KObject;
import com.misario.ezsign.utils.KEncrypt;
import com.misario.stubs.KmsStub;
import com.misario.stubs.StubTls;

import java.nio.file.Path;
import java.security.KeyPair;
import java.util.List;
import java.util.Map;
import java.util.Properties;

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
    /**
     * This is the full resource prefix; a ring name is appended, as in RING + "ring".
     */
    static final String RING = "projects/p/locations/l/keyRings/";

    @TempDir
    static Path dir;
    static KmsStub kms;
    static KeyPair ca;
    static KEzSign ez;

    @BeforeAll
    static void start() throws Exception
    {
        // Port 0 picks a free port, and only the two rings named here exist.
        kms = new KmsStub(0, RING + "ring", RING + "other");
        ca = rsa();
        ez = new KEzSign(props("store", "ring"), MASTER, 1);
    }

    @AfterAll
    static void stop()
    {
        kms.close();
    }

    static Properties props(String store, String keyRing) throws Exception
    {
        // The token password is unused for this token type. Credentials come from the JSON the
        // server supplies, and the endpoint carries the chosen port.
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
        // The channel order RSA, EC, SYM makes EC channel.2, which the settings below and the
        // curve override in ecKeyRawSignatureAndImport rely on.
        Properties p = KEzSignTest.channels(store, tokenType, tokenPassword, token, "RSA", "EC", "SYM");
        p.setProperty("tls.trustStore.type", "PKCS12");
        p.setProperty("tls.trustStore.filename", StubTls.get().trustStore.toString());
        // The trust store password is stored as a KEncrypt blob under MASTER, the same password
        // KEzSign receives.
        p.setProperty("tls.trustStore.password", new KEncrypt(MASTER).encryptData(StubTls.TRUST_STORE_PASSWORD));
        p.setProperty("channel.2.signature.algorithm", "ECDSA");
        p.setProperty("channel.2.signature.type", "RAW");
        return p;
    }

    /** CSR from a new RSA key pair, its certificate imported, then a PKCS#7 signature made and verified. */
    static void csrCertificateSignVerify(KEzSign ez, KeyPair ca) throws Exception
    {
        // The SAN is passed in "DNS:" form, and the CSR comes back as Base64 in the returned
        // config.
        String pem = ez.generateKeyPairAndCsr("RSA", "CN=Cloud signer", List.of("DNS:cloud.example")).getB64CsrData();
        // The resulting certificate must hold an RSA key, matching the channel that made the CSR.
        assertEquals("RSA", certifyAndSign(ez, "RSA", pem, ca).getPublicKey().getAlgorithm());
    }

    /** A 256-bit AES key on channel SYM: encrypt, decrypt, delete. */
    static void aesKeyEncryptDecryptDelete(KEzSign ez) throws Exception
    {
        // 256 bits is the only length this token accepts, as aesKeys shows; the same call also
        // runs against the vault.
        ez.generateAesKey("SYM", 256, "aes");
        byte[] enc = ez.encryptData("t", "SYM", "aes", DATA);
        assertArrayEquals(DATA, ez.decryptData("t", "SYM", "aes", enc));
        ez.deleteAesKey("SYM", "aes");
        // Expecting zero assumes this helper's key is the only AES key on SYM for the instance
        // passed in.
        assertEquals(0, ez.getAvailableAesKeys("SYM").size());
        // Once deleted, the key name no longer resolves, so encryption fails with
        // KEzSignException.
        assertThrows(KEzSignException.class, () -> ez.encryptData("t", "SYM", "aes", DATA));
    }

    @Test
    void missingKeyRingFailsWithTheTokensMessage()
    {
        // The constructor itself throws, because the key ring is looked up while KEzSign is built.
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
        // A throwaway instance on store "first" makes the pair; only the key ring carries it over
        // to ez2.
        EzKeyPair kp = new KEzSign(props("first", "other"), MASTER, 3).generateKeyPair("EC");
        assertEquals("EC", kp.getPublicKey().getAlgorithm());

        KEzSign ez2 = new KEzSign(props("second", "other"), MASTER, 4);
        // A fresh store starts empty even though the ring already holds the pair.
        assertEquals(0, ez2.getAllObjects("EC").size());
        ez2.importExistingHsmObjects("EC");
        // The ring "other" holds just that pair at this point, and the import brings back two
        // objects.
        assertEquals(2, ez2.getAllObjects("EC").size());
        KObject key = ez2.getAllObjects("EC").stream().filter(o -> o.type() == KObject.KObjectType.PRIVATEKEY).findFirst().get();
        assertEquals(kp.getKeyPair().getPrivate().objectId(), key.objectId());

        // The RAW ECDSA result from the P-256 channel is checked as SHA-256 with ECDSA through
        // assertSignature.
        assertSignature("SHA256withECDSA", kp.getPublicKey(), ez2.signData("t", "EC", DATA, false, key, 103));

        // a P-384 key signs its SHA-384 hash
        Properties p384 = props("p384", "other");
        // Overrides the curve of channel.2, the EC channel, for this instance only.
        p384.setProperty("channel.2.signature.ecc.curve", "secp384r1");
        KEzSign ez3 = new KEzSign(p384, MASTER, 5);
        EzKeyPair kp384 = ez3.generateKeyPair("EC");
        assertSignature("SHA384withECDSA", kp384.getPublicKey(), ez3.signData("t", "EC", DATA, false, kp384.getKeyPair().getPrivate(), 104));
    }

    @Test
    void aesKeys() throws Exception
    {
        // The 128-bit request is refused before any key exists, which keeps the helper's zero-key
        // check valid.
        Exception e = assertThrows(KEzSignException.class, () -> ez.generateAesKey("SYM", 128, "aes128"));
        assertTrue(e.getMessage().contains("Google Kms only supports 256 bit AES keys"), e.getMessage());

        aesKeyEncryptDecryptDelete(ez);
    }
}
