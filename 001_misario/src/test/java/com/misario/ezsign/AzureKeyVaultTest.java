/*
 * Runs KEzSign against a local HTTPS Key Vault server started once for the class. Most tests share
 * one KEzSign on store "store". Setup order matters: the server starts first, then its authority
 * host is published as a system property, and only then is KEzSign built, so sign-ins reach the
 * local server. Shared helpers from GoogleKmsTest and KEzSignTest run the same jobs as the KMS
 * tests, holding both token types to the same checks.
 */
package com.misario.ezsign;

import static com.misario.ezsign.GoogleKmsTest.aesKeyEncryptDecryptDelete;
import static com.misario.ezsign.GoogleKmsTest.channels;
import static com.misario.ezsign.GoogleKmsTest.csrCertificateSignVerify;
import static com.misario.ezsign.KEzSignTest.CA_NAME;
import static com.misario.ezsign.KEzSignTest.DATA;
import static com.misario.ezsign.KEzSignTest.MASTER;
import static com.misario.ezsign.KEzSignTest.assertSignature;
import static com.misario.ezsign.KEzSignTest.issue;
import static com.misario.ezsign.KEzSignTest.rsa;
import static org.junit.jupiter.api.Assertions.*;

import com.misario.ezsign.tokens.objects.EzKeyPair;
import com.misario.ezsign.tokens.objects.KObject;
import com.misario.stubs.AzureKeyVaultStub;

import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.bouncycastle.asn1.x500.X500Name;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ezsign jobs through KEzSign on AZUREKEYVAULT channels against the Azure Key Vault stand-in
 * (HTTPS on 127.0.0.1, trusted through ezsign's tls.trustStore.* settings). The vault URL is the
 * keyVault setting; the sign-in is pointed at the stand-in by the SDK's AZURE_AUTHORITY_HOST, and
 * the vault's host name resolves through the test JVM's hosts file (see pom.xml).
 */
class AzureKeyVaultTest
{
    static final String SECRET = "app-secret";

    @TempDir
    static Path dir;
    static AzureKeyVaultStub vault;
    static KeyPair ca;
    static KEzSign ez;

    @BeforeAll
    static void start() throws Exception
    {
        // Port 0 lets the server pick a free port. The tenant, client ID and secret must match
        // what props sends for sign-in to succeed.
        vault = new AzureKeyVaultStub(0, "tenant-1", "app-1", SECRET);
        // This is set before any KEzSign is built, so the token's sign-in goes to the local server
        // and not the default authority host.
        System.setProperty("AZURE_AUTHORITY_HOST", vault.authorityHost());
        ca = rsa();
        ez = new KEzSign(props("store", SECRET), MASTER, 1);
    }

    @AfterAll
    static void stop()
    {
        vault.close();
    }

    static Properties props(String store, String clientSecret) throws Exception
    {
        // The client secret travels as the token password argument. Each store name gives a
        // separate local store under the temp directory.
        return channels(dir.resolve(store), "AZUREKEYVAULT", clientSecret, Map.of("azureKeyVault.clientId", "app-1",
                "azureKeyVault.tenantId", "tenant-1", "azureKeyVault.keyVault", vault.vaultUrl()));
    }

    /** The token signs in on first use, so a wrong secret fails the first call into the vault. */
    @Test
    void wrongClientSecretFailsWithTheSignInMessage() throws Exception
    {
        // A separate store keeps this failing instance apart from the shared one.
        KEzSign bad = new KEzSign(props("bad", "wrong-secret"), MASTER, 2);
        Exception e = assertThrows(KEzSignException.class, () -> bad.generateKeyPair("RSA"));
        // The server's sign-in error text is carried through, so the check looks for it inside the
        // KEzSignException message.
        assertTrue(e.getMessage().contains("AADSTS7000215: Invalid client secret provided"), e.getMessage());
    }

    @Test
    void rsaKeyCsrCertificateSignVerify() throws Exception
    {
        csrCertificateSignVerify(ez, ca);
    }

    /** An EC key made through one store, and its certificates put in the vault, are found by an instance with an empty store. */
    @Test
    void ecKeyAndCertificatesImportedSignVerify() throws Exception
    {
        EzKeyPair kp = ez.generateKeyPair("EC");
        assertEquals("EC", kp.getPublicKey().getAlgorithm());
        // Builds a self-signed CA certificate and a leaf for the vault key, both signed by the
        // test CA key held in memory.
        X509Certificate caCert = issue(CA_NAME, CA_NAME, ca.getPublic(), ca.getPrivate(), null);
        X509Certificate cert = issue(CA_NAME, new X500Name("CN=in the vault"), kp.getPublicKey(), ca.getPrivate(), null);
        // The certificates are added straight to the vault, bypassing ezsign, so only
        // importExistingHsmObjects can bring them in.
        vault.addCertificate("vault-ca", caCert);
        vault.addCertificate("signer", cert);

        KEzSign ez2 = new KEzSign(props("second", SECRET), MASTER, 3);
        // ez2 starts from an empty store, so everything it finds comes from the vault.
        ez2.importExistingHsmObjects("EC");
        assertTrue(ez2.getAllCertificates("EC").containsAll(List.of(caCert, cert)));
        assertTrue(ez2.certHasAssociatedKey("EC", cert));
        // The private key is picked by objectId because the vault also holds keys from other tests
        // that share it.
        KObject key = ez2.getAllObjects("EC").stream().filter(o -> o.type() == KObject.KObjectType.PRIVATEKEY
                && o.objectId().equals(kp.getKeyPair().getPrivate().objectId())).findFirst().get();

        // The signature is checked against the certificate's key, linking the imported certificate
        // to the imported key.
        assertSignature("SHA256withECDSA", cert.getPublicKey(), ez2.signData("t", "EC", DATA, false, key, 103));
    }

    @Test
    void aesKeys() throws Exception
    {
        aesKeyEncryptDecryptDelete(ez);
    }
}
