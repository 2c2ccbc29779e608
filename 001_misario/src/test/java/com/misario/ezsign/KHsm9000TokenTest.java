/*
 * Runs KEzSign against a local HSM server started on a free port before each test and closed after
 * it. Three HSM9000 channels are built with KEzSignTest's channel builder, with the server's
 * address and port copied into each channel's token settings. The tests cover a CSR and PKCS7
 * signature, a raw signature under a variant LMK, random generation limits and the errors for an
 * unsupported key type and a closed connection.
 */
package com.misario.ezsign;

import static org.junit.jupiter.api.Assertions.*;

import com.misario.ezsign.tokens.objects.EzKeyPair;
import com.misario.ezsign.tokens.objects.KObject;
import com.misario.stubs.PayShieldServer;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ezsign jobs through KEzSign on HSM9000 channels against the payShield stand-in: HSM
 * (key block LMK, PKCS7), RAW (variant LMK with an LMK id) and EC (ECDSA, which the token lacks).
 */
class KHsm9000TokenTest
{
    @TempDir
    Path dir;

    PayShieldServer hsm;
    KEzSign ez;

    @BeforeEach
    void start() throws Exception
    {
        // Port 0 lets the server take a free port, which is read back through getPort.
        hsm = new PayShieldServer(0, 4);
        Properties p = KEzSignTest.channels(dir, "HSM9000", "unused", Map.of("hsm9000.ipAddress", "127.0.0.1", "hsm9000.port", Integer.toString(hsm.getPort())),
                "HSM", "RAW", "EC");
        p.setProperty("channel.2.signature.type", "RAW");
        // Only channel 2, RAW, uses a variant LMK with LMK id 1; the other channels keep the
        // defaults.
        p.setProperty("channel.2.token.hsm9000.useVariantLmk", "true");
        p.setProperty("channel.2.token.hsm9000.lmkId", "1");
        // EC asks for ECDSA, which this token type cannot generate, as randomAndErrors shows.
        p.setProperty("channel.3.signature.algorithm", "ECDSA");
        ez = new KEzSign(p, KEzSignTest.MASTER, 1);
    }

    @AfterEach
    void stop() throws Exception
    {
        hsm.close();
    }

    @Test
    void csrCertificateAndPkcs7Signature() throws Exception
    {
        // The CSR's key pair is generated on the HSM; certifyAndSign then shows that a PKCS7 made
        // with it verifies.
        assertTrue(ez.certHasAssociatedKey("HSM", KEzSignTest.certifyAndSign(ez, "HSM", ez.generateCsr("HSM", "CN=HSM Signer,O=Misario"), KEzSignTest.rsa())));
    }

    @Test
    void rawSignatureWithVariantLmk() throws Exception
    {
        EzKeyPair kp = ez.generateKeyPair("RAW");
        KObject key = kp.getKeyPair().getPrivate();
        KEzSignTest.assertSignature("SHA256withRSA", kp.getPublicKey(), ez.signData("t", "RAW", KEzSignTest.DATA, false, key, 103));

        // a blob not made under the HSM's key is refused with the token's message for code 15
        char[] hex = key.data().toCharArray();
        // The middle hex digit is swapped between '4' and '5', so it always changes and the text
        // stays valid hex.
        hex[hex.length / 2] = hex[hex.length / 2] == '4' ? '5' : '4';
        // Same ID and type as the real key, but with the altered blob.
        KObject bad = new KObject(key.objectId(), KObject.KObjectType.PRIVATEKEY, new String(hex), 1);
        Exception e = assertThrows(KSigningException.class, () -> ez.signData("t", "RAW", KEzSignTest.DATA, false, bad, 103));
        assertTrue(e.getMessage().contains("HSM returned error code: 15: Error in input data (LMK is specified as a variant LMK"), e.getMessage());
    }

    @Test
    void randomAndErrors() throws Exception
    {
        byte[] r = ez.generateRandom("t", "HSM", 256);
        assertEquals(256, r.length);
        assertFalse(Arrays.equals(r, ez.generateRandom("t", "HSM", 256)));
        // 256 bytes is the most one call may request, so 257 is rejected.
        Exception e = assertThrows(KEzSignException.class, () -> ez.generateRandom("t", "HSM", 257));
        assertTrue(e.getMessage().contains("the maximum number of bytes that can be generated is 256"), e.getMessage());

        e = assertThrows(KEzSignException.class, () -> ez.generateKeyPair("EC"));
        assertTrue(e.getMessage().contains("generateEcKeyPair has not been implemented for this token type"), e.getMessage());

        // After the server is closed, the next call fails to connect and names the configured
        // address.
        hsm.close();
        e = assertThrows(KEzSignException.class, () -> ez.generateRandom("t", "HSM", 16));
        assertTrue(e.getMessage().contains("Failed to connect to HSM at IP Address/server: 127.0.0.1"), e.getMessage());
    }
}
