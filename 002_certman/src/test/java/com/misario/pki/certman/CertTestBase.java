package com.misario.pki.certman;

import com.fasterxml.jackson.databind.JsonNode;
import org.springframework.http.HttpMethod;

import java.nio.file.Files;

/**
 * The certificate fixture, made once per context: a SOFTWARE key store, a local root CA (with CRLs),
 * a profile, a local issuer on them authorised for the admin's team (Admins), a CSR generator
 * (rsa2048) and one certificate issued from a CSR through POST /certs/requestp10.
 */
public abstract class CertTestBase extends ApiTestBase {

    protected static final String ISSUER = "Certs Issuer";
    protected static String localCaId, profileId, issuerId, adminTeamId, certId, crlFile;

    /** Makes the fixture on first use. */
    protected synchronized String admin() throws Exception {
        String t = adminToken();
        if (issuerId == null) {
            crlFile = Files.createTempDirectory("crl").resolve("root.crl").toString();
            String ks = json(HttpMethod.POST, "/admin/keystores/pkcs12/add", t, body("name", "certs-ks", "password", "Ks-pass1")).get("id").asText();
            localCaId = json(HttpMethod.POST, "/admin/localca/create", t, body("keyStoreId", ks, "name", "Certs Root",
                    "signatureAlgorithm", "RSA", "hashAlgorithm", "SHA-256", "keySize", "2048", "subjectDn", "CN=Certs Root,O=Test,C=GB",
                    "lifetimeInDays", 3650, "rootCa", true, "generateCrl", true, "crlLifetimeMinutes", 1440, "crlGenerationMinutes", 60,
                    "crlFilename", crlFile)).get("id").asText();
            profileId = json(HttpMethod.POST, "/admin/localca/profiles/add", t, body("name", "certs-tls", "lifetimeInMinutes", 525600,
                    "keyUsages", new String[]{"digitalSignature", "keyEncipherment"}, "enhancedKeyUsages", new String[]{"serverAuth"})).get("id").asText();
            String issuer = json(HttpMethod.POST, "/admin/ca/local/add", t, body("caName", ISSUER, "localCaConfigId", localCaId, "certProfileId", profileId)).get("id").asText();
            adminTeamId = json(HttpMethod.GET, "/admin/teams/byname/Admins", t, null).get("id").asText();
            json(HttpMethod.POST, "/admin/teams/addcatoteams", t, body("caId", issuer, "teamIds", new String[]{adminTeamId}));
            json(HttpMethod.POST, "/admin/generators/add", t, body("name", "rsa2048", "signatureAlgorithm", "RSA", "hashAlgorithm", "SHA256", "keySize", "2048"));
            certId = issue(t, "CN=fixture.example.com,O=Test,C=GB").get("id").asText();
            issuerId = issuer;
        }
        return t;
    }

    /** Issues from a new CSR through POST /certs/requestp10, for the admin's team. */
    protected JsonNode issue(String token, String dn, String... sans) throws Exception {
        return json(HttpMethod.POST, "/certs/requestp10", token, body("caName", ISSUER, "csr", csr(dn, sans), "teamName", "Admins"));
    }
}
