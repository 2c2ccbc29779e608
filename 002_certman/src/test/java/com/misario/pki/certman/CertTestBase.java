package com.misario.pki.certman;

import com.fasterxml.jackson.databind.JsonNode;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.springframework.http.HttpMethod;

import java.io.StringWriter;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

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

    /** A PEM PKCS#10 request on a new P-256 key, with DNS subject alternative names if given. */
    protected static String csr(String dn, String... sans) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair kp = g.generateKeyPair();
        JcaPKCS10CertificationRequestBuilder b = new JcaPKCS10CertificationRequestBuilder(new X500Name(dn), kp.getPublic());
        if (sans.length > 0) {
            ExtensionsGenerator ext = new ExtensionsGenerator();
            ext.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(Arrays.stream(sans)
                    .map(s -> new GeneralName(GeneralName.dNSName, s)).toArray(GeneralName[]::new)));
            b.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, ext.generate());
        }
        StringWriter w = new StringWriter();
        try (JcaPEMWriter pem = new JcaPEMWriter(w)) {
            pem.writeObject(b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(kp.getPrivate())));
        }
        return w.toString();
    }

    /** A JSON body from name, value pairs. */
    protected static Map<String, Object> body(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }
}
