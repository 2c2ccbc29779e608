/*
 * Drives the local certificate authority endpoints end to end through ApiTestBase's request
 * helpers, checking the results with the JDK certificate and CRL classes. A root CA and a
 * subordinate CA are created in a key store, then profiles and issuers tie them to a team, and
 * certificates are requested from those issuers. Each test makes its own key store, CAs, profiles
 * and issuers under distinct names, so tests that share the application's data do not clash.
 * Within a test, createCa, addIssuer and request must run in that order, because each call's id or
 * name feeds the next one. CRL files are written into the JUnit temporary directory so the test
 * can compare them with what the endpoint returned.
 */
package com.misario.pki.certman;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.misario.ca.KCaConfig;
import com.misario.ca.KCertAuthority;
import com.misario.ca.algs.KEcdsaAlg;
import com.misario.ca.keystores.KPkcs12KeyStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.x509.Extension;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.http.HttpMethod;

/** The local CA jobs through the REST API, on a SOFTWARE key store. */
class LocalCaApiTest extends ApiTestBase {
    /**
     * JUnit gives each test a fresh directory here. createCa and the imports point each CA's
     * crlFilename into it, which lets localCaJobs read LcSub.crl back.
     */
    @TempDir
    Path dir;

    /**
     * Builds one fixed request body for any CA. A null issuerId sends rootCa true with an empty
     * issuerId, so the CA signs itself; any other id names the CA that signs it. Both an RSA key
     * size and an ECDSA curve are always sent, so the same body serves either signatureAlgorithm.
     * pathLength is passed through unchanged. The returned JSON supplies the id, subjectDn and PEM
     * caCertificate read below.
     */
    JsonNode createCa(String token, String ksId, String name, String issuerId, String alg, int pathLength) throws Exception {
        return json(HttpMethod.POST, "/admin/localca/create", token, body("keyStoreId", ksId, "name", name, "signatureAlgorithm", alg,
                "hashAlgorithm", "SHA-256", "keySize", "2048", "curveName", "secp256r1", "subjectDn", "CN=" + name + ",O=Test", "lifetimeInDays", 365,
                "rootCa", issuerId == null, "issuerId", issuerId == null ? "" : issuerId, "pathLength", pathLength,
                "crlDistributionPoints", List.of("http://crl.test/" + name + ".crl"), "authInfoAccessOcspUrls", List.of("http://ocsp.test"),
                "generateCrl", true, "crlLifetimeMinutes", 60, "crlGenerationMinutes", 30, "crlFilename", dir.resolve(name + ".crl").toString()));
    }

    /**
     * Registers a local CA as an issuer of caType 0 under the given name, paired with one
     * certificate profile, and returns the issuer's id. One CA can back several issuers with
     * different profiles, as LcSub does below.
     */
    String addIssuer(String token, String name, JsonNode ca, JsonNode profile) throws Exception {
        return json(HttpMethod.POST, "/admin/ca/local/add", token, Map.of("caName", name, "caType", 0,
                "localCaConfigId", ca.get("id").asText(), "certProfileId", profile.get("id").asText())).get("id").asText();
    }

    /**
     * Sends a PKCS#10 request to an issuer by name on behalf of lc-team. The calling user must be
     * in that team, and the team must be authorised for the issuer, before this succeeds.
     */
    JsonNode request(String token, String issuer, String csr) throws Exception {
        return json(HttpMethod.POST, "/certs/requestp10", token, Map.of("caName", issuer, "teamName", "lc-team", "csr", csr));
    }

    @Test
    void localCaJobs() throws Exception {
        String t = adminToken();
        String ksId = json(HttpMethod.POST, "/admin/keystores/pkcs12/add", t, Map.of("name", "lc-ks", "password", "Ks-Pass-1")).get("id").asText();
        // The root is RSA with path length 1 and the sub CA is ECDSA with path length 0. The chain
        // therefore mixes key types, and LcSub may sign end-entity certificates but no further CA.
        JsonNode root = createCa(t, ksId, "LcRoot", null, "RSA", 1);
        JsonNode sub = createCa(t, ksId, "LcSub", root.get("id").asText(), "ECDSA", 0);
        // The profile vocabularies are only checked as raw JSON text for the names the two
        // profiles below use.
        assertTrue(json(HttpMethod.GET, "/admin/localca/profiles/keyusages", t, null).toString().contains("digitalSignature"));
        assertTrue(json(HttpMethod.GET, "/admin/localca/profiles/enhancedkeyusages", t, null).toString().contains("OCSPSigning"));
        // The end-entity profile asks for serverAuth, the OCSP no-check extension and one
        // certificate policy. The assertions after issuance look for the first two in the issued
        // certificate.
        JsonNode profile = json(HttpMethod.POST, "/admin/localca/profiles/add", t, Map.of("name", "lc-tls", "keyUsages", List.of("digitalSignature"),
                "enhancedKeyUsages", List.of("serverAuth"), "includeOcspNoCheck", true, "policies", List.of("2.23.140.1.2.1")));
        // The CA profile asks for keyCertSign, cRLSign and a basic constraints extension that
        // marks the subject as a CA.
        JsonNode caProfile = json(HttpMethod.POST, "/admin/localca/profiles/add", t, Map.of("name", "lc-subca", "keyUsages", List.of("keyCertSign", "cRLSign"),
                "includeBasicConstraints", true, "basicContraintsIsCa", true));
        // Three issuers are set up: LcSub signing server certificates, and both LcRoot and LcSub
        // signing CA certificates. Only the LcRoot CA issuer can succeed, since LcSub has path
        // length 0.
        String subIssuer = addIssuer(t, "LcSubIssuer", sub, profile);
        String rootCaIssuer = addIssuer(t, "LcRootCaIssuer", root, caProfile);
        String subCaIssuer = addIssuer(t, "LcSubCaIssuer", sub, caProfile);
        // The team is authorised for all three issuers and ADMIN joins it, which request needs
        // before any issuer accepts a CSR for lc-team.
        json(HttpMethod.POST, "/admin/teams/add", t, Map.of("name", "lc-team", "authorisedCas", List.of(subIssuer, rootCaIssuer, subCaIssuer)));
        json(HttpMethod.POST, "/admin/teams/adduser", t, Map.of("username", ADMIN, "teamname", "lc-team"));
        JsonNode issued = request(t, "LcSubIssuer", csr("CN=host.test", "host.test"));
        X509Certificate ee = x509(issued.get("pemCert").asText());
        // Verifying with LcSub's public key shows the sub CA signed the certificate, not the root.
        ee.verify(x509(sub.get("caCertificate").asText()).getPublicKey());
        // The CA's certificate carries its DN as typed, so certman's DN comparisons match it.
        assertEquals(sub.get("subjectDn").asText(), x509(sub.get("caCertificate").asText()).getSubjectX500Principal().getName());
        // The single extended key usage is the serverAuth OID, matching the profile.
        assertEquals(List.of("1.3.6.1.5.5.7.3.1"), ee.getExtendedKeyUsage());
        // Each SAN entry is a two-item list of type and value, so get(1) is the DNS name taken
        // from the CSR.
        assertEquals("host.test", ee.getSubjectAlternativeNames().iterator().next().get(1));
        // This OID is the OCSP no-check extension that includeOcspNoCheck asked for. The CRL
        // distribution point checked next comes from the CA's own settings.
        assertNotNull(ee.getExtensionValue("1.3.6.1.5.5.7.48.1.5"));
        assertNotNull(ee.getExtensionValue(Extension.cRLDistributionPoints.getId()));

        // The certificate is named by its serial rendered in hex, which is what
        // BigInteger.toString(16) gives, together with the issuer name.
        json(HttpMethod.POST, "/certs/revoke", t, Map.of("serialNumber", ee.getSerialNumber().toString(16), "caName", "LcSubIssuer", "reason", "key compromise"));
        // Generating the CRL on demand returns it as the response body and also writes it to the
        // CA's crlFilename, so the revoked certificate must be on both.
        X509CRL subCrl = crl(text(call(HttpMethod.POST, "/admin/localca/" + sub.get("id").asText() + "/generatecrl", t, null, 200)));
        assertTrue(subCrl.isRevoked(ee));
        // The file under dir holds exactly the bytes the endpoint returned.
        assertArrayEquals(subCrl.getEncoded(), Files.readAllBytes(dir.resolve("LcSub.crl")));

        // A CA under LcSub (path length 0) is refused with the code's own message.
        assertTrue(refusal(HttpMethod.POST, "/certs/requestp10", t, Map.of("caName", "LcSubCaIssuer", "teamName", "lc-team", "csr", csr("CN=x", "x.test")), 422)
                .contains("has a path length constraint of 0"));

        // A CA from a CSR, its certificate issued by LcRoot.
        JsonNode csrCa = json(HttpMethod.POST, "/admin/localca/createcsr", t, Map.of("keyStoreId", ksId, "name", "LcFromCsr", "signatureAlgorithm", "ECDSA",
                "hashAlgorithm", "SHA384", "curveName", "secp384r1", "subjectDn", "CN=LcFromCsr,O=Test"));
        // A CA made from a CSR starts without a certificate: it waits for one and exposes its
        // request as base64 data.
        assertTrue(csrCa.get("awaitingCertFromCsr").asBoolean());
        // The CSR goes to the root's CA issuer, whose profile makes the result a CA certificate.
        String caCertPem = request(t, "LcRootCaIssuer", csrCa.get("b64CsrData").asText()).get("pemCert").asText();
        // Accepting takes the issued certificate along with its issuer's certificate. Afterwards
        // the CA is no longer waiting and has a validTo.
        JsonNode accepted = json(HttpMethod.PATCH, "/admin/localca/" + csrCa.get("id").asText() + "/acceptcsrresponse", t,
                Map.of("certificate", caCertPem, "issuerCertificate", root.get("caCertificate").asText()));
        assertFalse(accepted.get("awaitingCertFromCsr").asBoolean());
        // The stored certificate is the PEM string exactly as it was sent.
        assertEquals(caCertPem, accepted.get("caCertificate").asText());
        assertFalse(accepted.get("validTo").isNull());
        // revoked, it is on its issuer LcRoot's CRL
        json(HttpMethod.POST, "/admin/localca/revoke", t, Map.of("id", csrCa.get("id").asText(), "reason", "superseded"));
        // LcRoot issued the CSR CA's certificate, so after revocation it appears on LcRoot's
        // freshly generated CRL.
        assertTrue(crl(text(call(HttpMethod.POST, "/admin/localca/" + root.get("id").asText() + "/generatecrl", t, null, 200))).isRevoked(x509(caCertPem)));

        // A SOFTWARE key store holds no keys to import a CA from.
        assertTrue(refusal(HttpMethod.POST, "/admin/localca/importfromkeystore", t, Map.of("name", "LcFromKs", "keyStoreId", ksId,
                "caCertificate", root.get("caCertificate").asText()), 400).contains("holds no keys"));

        // A CA imported from a PKCS#12 gets a key store of its own and signs its CRL with the key.
        KCaConfig p12Ca = KCertAuthority.CreateRoot("P12 CA", "CN=P12 CA", new KEcdsaAlg("secp384r1", "SHA-384"), 30, null, null, null, -1, null,
                new KPkcs12KeyStore("P12-pass"));
        // The PKCS#12 is built outside the application by CreateRoot, with a secp384r1 key and
        // SHA-384. The import response must report that curve and hash.
        JsonNode imported = json(HttpMethod.POST, "/admin/localca/importp12", t, Map.of("name", "LcImported", "p12B64Data", p12Ca.getP12B64Data(),
                "p12Password", "P12-pass", "generateCrl", true, "crlLifetimeMinutes", 60, "crlGenerationMinutes", 30, "crlFilename", dir.resolve("imp.crl").toString()));
        assertEquals("secp384r1", imported.get("curveName").asText());
        assertEquals("SHA-384", imported.get("hashAlgorithm").asText());
        // The CRL verifies under the PKCS#12 CA's own public key, so the imported key, not a new
        // one, signed it.
        crl(text(call(HttpMethod.POST, "/admin/localca/" + imported.get("id").asText() + "/generatecrl", t, null, 200))).verify(p12Ca.getCaCertificate().getPublicKey());
    }

    /** The same jobs with the key on a SoftHSM2 token. */
    @Test
    void localCaOnPkcs11() throws Exception {
        // softHsmToken prepares the token before the key store points at it through
        // SOFTHSM_LIBRARY, SOFTHSM_PIN and slot 0.
        softHsmToken();
        String t = adminToken();
        String ksId = json(HttpMethod.POST, "/admin/keystores/pkcs11/add", t, Map.of("name", "lc-hsm", "password", SOFTHSM_PIN,
                "pkcs11Library", SOFTHSM_LIBRARY, "pkcs11Slot", 0)).get("id").asText();
        // This is the reverse of localCaJobs: the root is ECDSA and the sub CA is RSA, and the
        // root's pathLength is -1.
        JsonNode root = createCa(t, ksId, "LcHsmRoot", null, "ECDSA", -1);
        JsonNode sub = createCa(t, ksId, "LcHsmSub", root.get("id").asText(), "RSA", 0);
        X509Certificate subCert = x509(sub.get("caCertificate").asText());
        // The sub CA's certificate verifies under the root's public key, so the root's key on the
        // token did the signing.
        subCert.verify(x509(root.get("caCertificate").asText()).getPublicKey());

        // The sub CA's key found again on the token by its certificate, then used for a CRL.
        JsonNode imported = json(HttpMethod.POST, "/admin/localca/importfromkeystore", t, Map.of("name", "LcHsmImported", "keyStoreId", ksId,
                "caCertificate", sub.get("caCertificate").asText(), "generateCrl", true, "crlLifetimeMinutes", 60, "crlGenerationMinutes", 30,
                "crlFilename", dir.resolve("hsm.crl").toString()));
        // The imported CA reports RSA and 2048, the values createCa sent when LcHsmSub was made.
        assertEquals("RSA", imported.get("signatureAlgorithm").asText());
        assertEquals("2048", imported.get("keySize").asText());
        // The imported CA's CRL verifies under LcHsmSub's certificate key, so the import uses that
        // key found on the token.
        crl(text(call(HttpMethod.POST, "/admin/localca/" + imported.get("id").asText() + "/generatecrl", t, null, 200))).verify(subCert.getPublicKey());
    }

    /** Deleted issuers and local CAs are kept apart and restored as they were. */
    @Test
    void deletedIssuerAndLocalCaAreRestored() throws Exception {
        String t = adminToken();
        String ksId = json(HttpMethod.POST, "/admin/keystores/pkcs12/add", t, Map.of("name", "lc-restore-ks", "password", "Ks-Pass-1")).get("id").asText();
        JsonNode ca = createCa(t, ksId, "LcRestored", null, "RSA", -1);
        JsonNode profile = json(HttpMethod.POST, "/admin/localca/profiles/add", t, Map.of("name", "lc-restore", "keyUsages", List.of("digitalSignature")));
        String issuer = addIssuer(t, "LcRestoredIssuer", ca, profile);
        // Deleting the issuer puts it on the deleted list. Restoring it by the same id returns it
        // with its link to the same local CA.
        call(HttpMethod.DELETE, "/admin/ca/" + issuer, t, null, 200);
        assertTrue(json(HttpMethod.GET, "/admin/ca/deleted", t, null).findValuesAsText("caName").contains("LcRestoredIssuer"));
        assertEquals(ca.get("id").asText(), json(HttpMethod.POST, "/admin/ca/restore/" + issuer, t, null).get("localCaConfigId").asText());
        assertEquals("LcRestoredIssuer", json(HttpMethod.GET, "/admin/ca/" + issuer, t, null).get("caName").asText());

        String caId = ca.get("id").asText();
        // Once deleted, the local CA is gone from the normal lookup (404) but appears among the
        // deleted CAs.
        call(HttpMethod.DELETE, "/admin/localca/" + caId, t, null, 200);
        call(HttpMethod.GET, "/admin/localca/" + caId, t, null, 404);
        assertTrue(json(HttpMethod.GET, "/admin/localca/deleted", t, null).findValuesAsText("name").contains("LcRestored"));
        // The restore answers with the CA as it was, compared here by its subjectDn node.
        assertEquals(ca.get("subjectDn"), json(HttpMethod.POST, "/admin/localca/restore/" + caId, t, null).get("subjectDn"));
        // A second restore of the same id is 404, so a restore takes the entry off the deleted
        // list.
        call(HttpMethod.POST, "/admin/localca/restore/" + caId, t, null, 404);
    }
}
