/*
 * Drives KEzSign end to end on SOFTWARE-token channels whose properties are written to a per-test
 * temporary directory, with the token password encrypted under MASTER. Static helpers build
 * channel properties, make RSA keys, parse and check CSRs, issue certificates from a throwaway CA
 * and check signatures; the other KEzSign test classes reuse them. Each test builds its own
 * KEzSign and follows the order the API needs: a key pair or CSR first, then the issued
 * certificate is imported, then setAsSigningCertificate, and only then signData.
 */
package com.misario.ezsign;

import static org.junit.jupiter.api.Assertions.*;

import com.misario.ezsign.tokens.objects.EzKeyPair;
import com.misario.ezsign.tokens.objects.EzKeyPairAndCsr;
import com.misario.ezsign.tokens.objects.KObject;
import com.misario.ezsign.utils.KEncrypt;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ezsign jobs through KEzSign on SOFTWARE channels loaded from a properties file: PKI
 * (PKCS7), RAW (ECDSA), SYM (AES), and an in-memory channel.
 */
class KEzSignTest
{
    /**
     * Encrypts the token passwords written into the properties and is given to every KEzSign
     * constructor; configKeysAndPasswords shows that a different master fails at load.
     */
    static final String MASTER = "master";
    static final byte[] DATA = "data to sign".getBytes(StandardCharsets.UTF_8);
    /**
     * Used as both issuer and subject, so the CA certificate built from it is self-signed.
     */
    static final X500Name CA_NAME = new X500Name("CN=Test CA");

    /**
     * A fresh directory for each test method, so every test starts with an empty key store and its
     * own properties files.
     */
    @TempDir
    Path dir;

    /**
     * Channel numbers follow the order of the names, so channel.2 is RAW, switched to raw ECDSA
     * signatures, and channel.4 is MEM, kept in memory only. The file name carries the token
     * password, so writing the properties again with a new password (as configKeysAndPasswords
     * does) makes a second file and leaves the first one as it was.
     */
    String writeProps(String tokenPassword) throws Exception
    {
        Properties p = channels(dir, "SOFTWARE", tokenPassword, Map.of(), "PKI", "RAW", "SYM", "MEM");
        p.setProperty("channel.2.signature.type", "RAW");
        p.setProperty("channel.2.signature.algorithm", "ECDSA");
        p.setProperty("channel.4.saveObjectsToDisk", "false");
        return store(p, "ezsign-" + tokenPassword);
    }

    /** Writes the properties to name.properties in the test directory and returns its path. */
    String store(Properties p, String name) throws Exception
    {
        File f = dir.resolve(name + ".properties").toFile();
        try (FileWriter w = new FileWriter(f))
        {
            p.store(w, null);
        }
        return f.getPath();
    }

    /**
     * Channels on one token type, their objects kept in store: the one named SYM symmetric, the
     * others PKI; each with the token password (encrypted under MASTER) and the token.* settings given.
     */
    static Properties channels(Path store, String tokenType, String tokenPassword, Map<String, String> token, String... names) throws Exception
    {
        Properties p = new Properties();
        // createDirectories also accepts a directory that already exists, so several calls can
        // share one store.
        p.setProperty("keyStoreDir", Files.createDirectories(store).toString());
        p.setProperty("log.level", "0");
        // The same ciphertext goes into every channel; KEzSign has to decrypt it with the master
        // it is given.
        String enc = new KEncrypt(MASTER).encryptData(tokenPassword);
        for (int i = 0; i < names.length; i++)
        {
            // Numbering starts at 1, so names[0] becomes channel.1.
            String c = "channel." + (i + 1) + ".";
            p.setProperty(c + "name", names[i]);
            p.setProperty(c + "type", names[i].equals("SYM") ? "SYM" : "PKI");
            p.setProperty(c + "tokenType", tokenType);
            p.setProperty(c + "token.password", enc);
            // Each extra setting is copied under the channel's token. prefix: for example,
            // hsm9000.port becomes channel.N.token.hsm9000.port for every channel.
            token.forEach((k, v) -> p.setProperty(c + "token." + k, v));
        }
        return p;
    }

    /**
     * A 2048-bit RSA pair from the default provider, used for CA keys and for keys that are
     * certified outside the channels.
     */
    static KeyPair rsa() throws Exception
    {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        return g.generateKeyPair();
    }

    /** The CSR in the PEM, its signature checked. */
    static JcaPKCS10CertificationRequest csr(String pem) throws Exception
    {
        // Reads the first PEM object as a PKCS#10 request. The assertion checks that the request
        // was signed with the private key matching its own public key, which shows the channel
        // holds that key.
        JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest((PKCS10CertificationRequest) new PEMParser(new StringReader(pem)).readObject());
        assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getPublicKey())));
        return csr;
    }

    /**
     * Certifies the CSR's key under ca, imports the CA's and that certificate into the channel and
     * signs with it: a PKCS#7 that verifies for the data and not for other data.
     */
    static X509Certificate certifyAndSign(KEzSign ez, String ch, String csrPem, KeyPair ca) throws Exception
    {
        JcaPKCS10CertificationRequest csr = csr(csrPem);
        // The end-entity certificate copies the CSR's subject and key, has no SAN and is signed by
        // ca's RSA key.
        X509Certificate ee = issue(CA_NAME, csr.getSubject(), csr.getPublicKey(), ca.getPrivate(), null);
        // The CA certificate is issued again on each call and imported before the end-entity one.
        ez.importCertificate(ch, issue(CA_NAME, CA_NAME, ca.getPublic(), ca.getPrivate(), null));
        ez.importCertificate(ch, ee);
        ez.setAsSigningCertificate(ch, ee);
        // false means DATA is passed as it is; the verify tests pass true together with a SHA-256
        // digest.
        byte[] cms = ez.signData("t", ch, DATA, false);
        ez.verifySignature("t", ch, cms, DATA, false);
        // Any other content must fail with KVerificationException, so the check covers the data
        // and not only the signer.
        assertThrows(KVerificationException.class, () -> ez.verifySignature("t", ch, cms, "other".getBytes(), false));
        return ee;
    }

    /**
     * Verifies sig over DATA with the named JCA algorithm, for example SHA256withRSA or
     * SHA256withECDSA.
     */
    static void assertSignature(String alg, PublicKey key, byte[] sig) throws Exception
    {
        Signature s = Signature.getInstance(alg);
        s.initVerify(key);
        s.update(DATA);
        assertTrue(s.verify(sig));
    }

    /**
     * The serial comes from System.nanoTime, so repeated calls in one run get distinct serials.
     * Validity runs from one minute back, which allows for small clock differences, to 86400000 ms
     * (24 hours) ahead. A null san adds no extension. The certificate is always signed with
     * SHA256withRSA, so caKey must be an RSA key.
     */
    static X509Certificate issue(X500Name issuer, X500Name subject, java.security.PublicKey key, PrivateKey caKey, Extension san) throws Exception
    {
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(System.nanoTime()),
                new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000L), subject, key);
        if (san != null)
            b.addExtension(san);
        return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey)));
    }

    @Test
    void configKeysAndPasswords() throws Exception
    {
        String props = writeProps("tokenpwd");
        KEzSign ez = new KEzSign(props, MASTER, 1);
        // containsAll, so channels beyond these four would not fail the check.
        assertTrue(ez.getAllChannels().containsAll(List.of("PKI", "RAW", "SYM", "MEM")));

        // PKI sets no signature.algorithm, and the key pair comes out as RSA.
        EzKeyPair kp = ez.generateKeyPair("PKI");
        assertEquals("RSA", kp.getPublicKey().getAlgorithm());
        ez.generateKeyPair("MEM");
        assertFalse(new File(dir.toFile(), "MEM").exists(), "saveObjectsToDisk=false keeps objects in memory");
        // A key pair counts as two objects here; later, two certificates bring the total to four.
        assertEquals(2, ez.getAllObjects("MEM").size());

        // reload rebuilds the state from the store: PKI's objects come back from disk, and MEM's
        // in-memory objects are lost.
        ez.reload();
        assertEquals(2, ez.getAllObjects("PKI").size(), "key pair read back from the store");
        assertEquals(0, ez.getAllObjects("MEM").size());

        byte[] r1 = ez.generateRandom("t1", "PKI", 32);
        assertEquals(32, r1.length);
        // Two 32-byte draws that came out equal would point to a fixed source rather than chance.
        assertFalse(java.util.Arrays.equals(r1, ez.generateRandom("t2", "PKI", 32)));

        ez.checkTokenPassword("PKI", "tokenpwd");
        assertThrows(KEzSignException.class, () -> ez.checkTokenPassword("PKI", "other"));

        // After the stored objects are re-encrypted under newpwd, properties that still hold
        // tokenpwd no longer load.
        ez.translateObjects("PKI", "newpwd");
        Exception e = assertThrows(KEzSignException.class, () -> new KEzSign(props, MASTER, 2));
        assertTrue(e.getMessage().contains("token password"), e.getMessage());
        // Same store directory, new properties file carrying newpwd.
        KEzSign ez2 = new KEzSign(writeProps("newpwd"), MASTER, 3);
        // The private key's data() is the same before and after translation, so only the way the
        // key is held under the token password changed.
        assertEquals(kp.getKeyPair().getPrivate().data(), ez2.getAllObjects("PKI").stream()
                .filter(o -> o.type() == KObject.KObjectType.PRIVATEKEY).findFirst().get().data());

        // A wrong master fails while decrypting token.password, before any object is read.
        e = assertThrows(KEzSignException.class, () -> new KEzSign(props, "wrong master", 4));
        assertTrue(e.getMessage().contains("error decrypting the token password"), e.getMessage());
    }

    @Test
    void csrCertificatesSigningAndPkcs12() throws Exception
    {
        KEzSign ez = new KEzSign(writeProps("tokenpwd"), MASTER, 1);
        // SAN entries carry a type prefix, here DNS: and IP:.
        EzKeyPairAndCsr kc = ez.generateKeyPairAndCsr("PKI", "CN=Signer,O=Misario,C=GB", List.of("DNS:signer.example", "IP:127.0.0.1"));
        JcaPKCS10CertificationRequest csr = csr(kc.getB64CsrData());
        assertEquals(kc.getEzKeyPair().getPublicKey(), csr.getPublicKey());
        Extension san = csr.getRequestedExtensions().getExtension(Extension.subjectAlternativeName);
        // Both requested SAN entries reach the CSR's requested extensions.
        assertEquals(2, GeneralNames.getInstance(san.getParsedValue()).getNames().length);

        KeyPair ca = rsa();
        X509Certificate caCert = issue(CA_NAME, CA_NAME, ca.getPublic(), ca.getPrivate(), null);
        // The CSR's SAN extension is copied into the issued certificate.
        X509Certificate ee = issue(CA_NAME, csr.getSubject(), csr.getPublicKey(), ca.getPrivate(), san);

        ez.importCertificate("PKI", caCert);
        ez.importCertificate("PKI", ee);
        String keyId = kc.getEzKeyPair().getKeyPair().getPrivate().objectId();
        // ee certifies the key generated in this channel, so after import it shares that key
        // pair's objectId.
        assertEquals(keyId, ez.getCertificateId("PKI", ee), "certificate takes the key pair's ID");
        assertTrue(ez.certHasAssociatedKey("PKI", ee));
        assertFalse(ez.certHasAssociatedKey("PKI", caCert));
        assertEquals(List.of(ee), ez.getAvailableSigningCertificates("PKI"));
        // The CA certificate has no private key in the channel, so it cannot become the signer.
        assertThrows(KEzSignException.class, () -> ez.setAsSigningCertificate("PKI", caCert));
        ez.setAsSigningCertificate("PKI", ee);

        // PKI does not set signature.includeContent, so DATA is given again as the content when
        // the CMS is parsed.
        CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(DATA), ez.signData("t", "PKI", DATA, false));
        assertTrue(cms.getSignerInfos().iterator().next().verify(new JcaSimpleSignerInfoVerifierBuilder().build(ee)));

        KeyStore p12 = KeyStore.getInstance("PKCS12");
        // getPkcs12 returns Base64 text, which is decoded and opened with the same password it was
        // exported under.
        p12.load(new ByteArrayInputStream(Base64.getDecoder().decode(ez.getPkcs12("PKI", "p12pwd"))), "p12pwd".toCharArray());
        String alias = p12.aliases().nextElement();
        assertEquals("signer", alias);
        assertEquals(ee, p12.getCertificate(alias));
        Signature s = Signature.getInstance("SHA256withRSA");
        // Signing with the exported private key and checking the result with ee's public key shows
        // the PKCS#12 holds the matching pair.
        s.initSign((PrivateKey) p12.getKey(alias, "p12pwd".toCharArray()));
        s.update(DATA);
        assertSignature("SHA256withRSA", ee.getPublicKey(), s.sign());

        // list, find and delete
        assertEquals(4, ez.getAllObjects("PKI").size());
        assertTrue(ez.getAllCertificates("PKI").containsAll(List.of(caCert, ee)));
        ez.deleteCert("PKI", caCert);
        assertEquals(List.of(ee), ez.getAllCertificates("PKI"));
        // Deleting a certificate that is already gone throws instead of doing nothing.
        assertThrows(KEzSignException.class, () -> ez.deleteCert("PKI", caCert));
        // The extra true also removes ee's key pair, which leaves the channel empty.
        ez.deleteCert("PKI", ee, true);
        assertEquals(0, ez.getAllObjects("PKI").size());
        ez.generateKeyPair("PKI");
        // Done after a new key pair so there is something on disk to remove; the reload and
        // directory listing show nothing is left in memory or on disk.
        ez.deleteEverythingFromStore("PKI");
        ez.reload();
        assertEquals(0, ez.getAllObjects("PKI").size());
        assertEquals(0, dir.resolve("PKI").toFile().list().length);
        // The key-size argument sets the RSA modulus: asking for 3072 gives a 3072-bit modulus in
        // the CSR.
        assertEquals(3072, ((java.security.interfaces.RSAPublicKey) csr(ez.generateCsr("PKI", "CN=Big", 3072)).getPublicKey()).getModulus().bitLength());
    }

    @Test
    void rawSignature() throws Exception
    {
        KEzSign ez = new KEzSign(writeProps("tokenpwd"), MASTER, 1);
        EzKeyPair kp = ez.generateKeyPair("RAW");
        // The signature over the plain DATA verifies as SHA256withECDSA against the generated EC
        // key, so the RAW channel hashes with SHA-256 itself.
        byte[] sig = ez.signData("t", "RAW", DATA, false, kp.getKeyPair().getPrivate(), 103);
        assertSignature("SHA256withECDSA", kp.getPublicKey(), sig);
        assertNull(csr(ez.generateCsr("RAW", "CN=Raw")).getSignatureAlgorithm().getParameters(), "an ECDSA signature algorithm has no parameters");
        // the verifier follows the signer's EC key, not the RSA CA's signature algorithm
        KeyPair ca = rsa();
        // A fresh RSA CA signs ee, so ee's own signature is SHA256withRSA while its subject key is
        // the channel's EC key.
        X509Certificate ee = issue(CA_NAME, new X500Name("CN=Raw"), kp.getPublicKey(), ca.getPrivate(), null);
        ez.verifyRawSignature("t", "RAW", sig, DATA, false, true, true, ee, null);
    }

    @Test
    void reloadReplacesChannelsAfterADisabledOne() throws Exception
    {
        Properties a = channels(dir, "SOFTWARE", "tokenpwd", Map.of(), "A", "OFF");
        // channel.2 is OFF, which is disabled before the first load.
        a.setProperty("channel.2.enabled", "false");
        // This constructor takes Properties directly, while reloadProperties takes a file path.
        KEzSign ez = new KEzSign(a, MASTER, 1);
        Properties b = channels(dir, "SOFTWARE", "tokenpwd", Map.of(), "A", "B");
        b.setProperty("channel.1.signature.algorithm", "ECDSA");
        ez.reloadProperties(store(b, "b"), MASTER);
        // OFF is gone and B is new; the list is sorted because the order of getAllChannels is not
        // relied on.
        assertEquals(List.of("A", "B"), ez.getAllChannels().stream().sorted().toList());
        // The reloaded settings apply to A, which existed before, so A now gives EC keys.
        assertEquals("EC", ez.generateKeyPair("A").getPublicKey().getAlgorithm());
    }

    @Test
    void aesKeys() throws Exception
    {
        String props = writeProps("tokenpwd");
        KEzSign ez = new KEzSign(props, MASTER, 1);
        // Each key is created under its own label, and later calls refer to the key by that label.
        ez.generateAesKey("SYM", 128, "aes128");
        ez.generateAesKey("SYM", 256, "aes256");
        ez.reload();
        // Both keys come back from disk after reload.
        assertEquals(2, ez.getAvailableAesKeys("SYM").size());
        byte[] enc = ez.encryptData("t", "SYM", "aes256", DATA);
        // The ciphertext from offset 16 to the end must differ from DATA; its first 16 bytes are
        // left out of the comparison.
        assertFalse(java.util.Arrays.equals(DATA, java.util.Arrays.copyOfRange(enc, 16, enc.length)));
        assertArrayEquals(DATA, ez.decryptData("t", "SYM", "aes256", enc));
        ez.deleteAesKey("SYM", "aes128");
        // A fresh KEzSign on the same properties sees the deletion, so it reached the store on
        // disk.
        assertEquals(1, new KEzSign(props, MASTER, 2).getAvailableAesKeys("SYM").size());
        // The running instance also drops the deleted key.
        Exception e = assertThrows(KEzSignException.class, () -> ez.encryptData("t", "SYM", "aes128", DATA));
        assertEquals("No AES key with label aes128 was found in channel SYM", e.getMessage());
        assertThrows(KEzSignException.class, () -> ez.deleteAesKey("SYM", "nokey"));
        // Twenty zero bytes cannot be decrypted, and the failure comes as KEncipherException.
        assertThrows(KEncipherException.class, () -> ez.decryptData("t", "SYM", "aes256", new byte[20]));
    }
}
