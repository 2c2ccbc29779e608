package com.misario.pki.certman;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.security.spec.ECGenParameterSpec;
import java.io.StringWriter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.jupiter.api.function.Executable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;

/**
 * Starts the whole application once (one Spring context for every test class) against an
 * in-process MongoDB stand-in on a free port of 127.0.0.1, with the master password and the
 * first administrator given as at start. Requests go through the security chain with MockMvc.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.MOCK)
@AutoConfigureMockMvc
public abstract class ApiTestBase {

    protected static final String ADMIN = "admin";
    protected static final String ADMIN_PASSWORD = "Adm1n-Pass!";
    protected static final ObjectMapper JSON = new ObjectMapper();
    private static MongoServer mongo;
    private static String adminToken;
    private static boolean softHsmToken;
    protected static final String SOFTHSM_LIBRARY = "/usr/lib/softhsm/libsofthsm2.so";
    protected static final String SOFTHSM_PIN = "1234";

    @Autowired
    protected MockMvc mvc;

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        if (mongo == null) {
            mongo = new MongoServer(new MemoryBackend());
            mongo.bind("127.0.0.1", 0);
        }
        registry.add("spring.data.mongodb.uri", ApiTestBase::mongoUri);
        registry.add("cmmasterpassword", () -> "test-master-password");
        registry.add("cmadminusername", () -> ADMIN);
        registry.add("cmadminpassword", () -> "first-" + ADMIN_PASSWORD);
    }

    /** The URI of the in-process MongoDB stand-in the application uses. */
    protected static String mongoUri() {
        return "mongodb://127.0.0.1:" + mongo.getLocalAddress().getPort() + "/certman";
    }

    /** Sends a request (body as JSON when not null) and checks the HTTP status. */
    protected MvcResult call(HttpMethod method, String path, String token, Object body, int status) throws Exception {
        MockHttpServletRequestBuilder rb = request(method, path);
        if (token != null) {
            rb.header("Authorization", "Bearer " + token);
        }
        if (body != null) {
            rb.contentType(MediaType.APPLICATION_JSON).content(body instanceof String s ? s : JSON.writeValueAsString(body));
        }
        MvcResult result = mvc.perform(rb).andReturn();
        assertEquals(status, result.getResponse().getStatus(), () -> method + " " + path + ": " + text(result) + " " + result.getResponse().getErrorMessage());
        return result;
    }

    /** Sends a request expecting 200 and reads the answer as JSON. */
    protected JsonNode json(HttpMethod method, String path, String token, Object body) throws Exception {
        String text = text(call(method, path, token, body, 200));
        return text.isEmpty() ? null : JSON.readTree(text);
    }

    /** Sends a request expecting a refusal with that status and returns the reason it gives. */
    protected String refusal(HttpMethod method, String path, String token, Object body, int status) throws Exception {
        return call(method, path, token, body, status).getResponse().getErrorMessage();
    }

    /** Runs body with the settings changed, then puts the settings back. */
    protected void withSettings(Map<String, Integer> changes, Executable body) throws Throwable {
        JsonNode before = json(HttpMethod.GET, "/admin/settings", adminToken(), null);
        ObjectNode changed = before.deepCopy();
        changes.forEach(changed::put);
        JsonNode after = json(HttpMethod.PATCH, "/admin/settings/update", adminToken(), changed);
        changes.forEach((name, value) -> assertEquals(value, after.get(name).asInt()));
        try {
            body.execute();
        } finally {
            json(HttpMethod.PATCH, "/admin/settings/update", adminToken(), before);
        }
    }

    protected static String text(MvcResult result) {
        try {
            return result.getResponse().getContentAsString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * One SoftHSM2 token (slot 0, user PIN SOFTHSM_PIN) for every test: the library reads the
     * file named by SOFTHSM2_CONF (set by surefire) once per JVM, when it loads.
     */
    protected static synchronized void softHsmToken() throws Exception {
        if (!softHsmToken) {
            Path tokens = Files.createTempDirectory("softhsm");
            Files.writeString(Path.of(System.getenv("SOFTHSM2_CONF")), "directories.tokendir = " + tokens + "\nobjectstore.backend = file\n");
            Process init = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "certman", "--so-pin", "5678", "--pin", SOFTHSM_PIN)
                    .redirectErrorStream(true).start();
            assertEquals(0, init.waitFor(), new String(init.getInputStream().readAllBytes()));
            softHsmToken = true;
        }
    }

    protected String login(String username, String password) throws Exception {
        return json(HttpMethod.POST, "/login", null, "{\"username\":\"" + username + "\",\"password\":\"" + password + "\"}").get("token").asText();
    }

    /** The first administrator's token: the first call changes the start password, as a new admin must. */
    protected synchronized String adminToken() throws Exception {
        if (adminToken == null) {
            MvcResult first = mvc.perform(request(HttpMethod.POST, "/login").contentType(MediaType.APPLICATION_JSON)
                    .content("{\"username\":\"" + ADMIN + "\",\"password\":\"first-" + ADMIN_PASSWORD + "\"}")).andReturn();
            if (first.getResponse().getStatus() == 403) {
                json(HttpMethod.POST, "/changepassword", null, "{\"username\":\"" + ADMIN + "\",\"oldPassword\":\"first-" + ADMIN_PASSWORD
                        + "\",\"newPassword\":\"" + ADMIN_PASSWORD + "\"}");
            }
            adminToken = login(ADMIN, ADMIN_PASSWORD);
        }
        return adminToken;
    }

    /** A requestp10 body for a fresh CSR, the issuer authorised for the admin's team first. */
    protected Map<String, Object> csrRequest(String caId) throws Exception {
        JsonNode team = json(HttpMethod.GET, "/currentuser/myteams", adminToken(), null).get(0);
        json(HttpMethod.POST, "/admin/teams/addcatoteams", adminToken(), Map.of("caId", caId, "teamIds", List.of(team.get("id").asText())));
        return Map.of("issuerId", caId, "teamName", team.get("name").asText(), "csr", csr("CN=ms.example.com"));
    }

    /** An issuer on the stand-in EJBCA web service; its auth key store is an empty PKCS#12 under a stored credential. */
    protected Map<String, Object> ejbcaIssuer(String caName) throws Exception {
        KeyStore authKeyStore = KeyStore.getInstance("PKCS12");
        authKeyStore.load(null, null);
        ByteArrayOutputStream p12 = new ByteArrayOutputStream();
        authKeyStore.store(p12, "Auth-pass1".toCharArray());
        String credId = json(HttpMethod.POST, "/admin/credentials/addpassword", adminToken(), Map.of("name", "EJBCA auth " + caName, "password", "Auth-pass1")).get("id").asText();
        return new HashMap<>(Map.of("caName", caName, "authUsername", "raadmin", "authKeyStoreB64", Base64.getEncoder().encodeToString(p12.toByteArray()),
                "authKeyStoreCredentialId", credId, "webServiceUrl", "https://127.0.0.1:8443/ejbca/ejbcaws/ejbcaws?wsdl",
                "issuingCaName", "Test Sub CA", "endEntityProfile", "Servers", "certificateProfile", "SERVER"));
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

    /** A CRL from its PEM. */
    protected static X509CRL crl(String pem) throws Exception {
        return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(pem.getBytes()));
    }

    /** A certificate from its PEM or bare Base64. */
    protected static X509Certificate x509(String pem) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.getDecoder().decode(pem.replaceAll("-----[^-]+-----|\\s", ""))));
    }
}
