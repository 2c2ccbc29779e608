package com.misario.pki.certman;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.misario.pki.certman.repositories.CertKeyStoreRepository;
import com.misario.pki.certman.timers.AppTimerTasks;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.X509CRL;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The certificate jobs through /certs with a local CA issuer authorised for the admin's team. */
class CertificatesTest extends CertTestBase {

    @Autowired
    CertKeyStoreRepository keys;
    @Autowired
    AppTimerTasks timers;

    @Test
    void browseAndSearch() throws Exception {
        String t = admin();
        JsonNode c = json(HttpMethod.GET, "/certs/" + certId, t, null);
        assertEquals("fixture.example.com", c.get("commonName").asText());
        assertEquals("Active", c.get("status").asText());
        assertTrue(json(HttpMethod.GET, "/certs", t, null).findValuesAsText("id").contains(certId));
        assertTrue(Long.parseLong(text(call(HttpMethod.GET, "/certs/total", t, null, 200))) >= 2);
        assertTrue(json(HttpMethod.GET, "/certs/issuers", t, null).toString().contains(c.get("issuerDn").asText()));
        assertTrue(json(HttpMethod.GET, "/certs/owners", t, null).toString().contains("\"admin\""));
        String issuerPem = text(call(HttpMethod.GET, "/certs/" + certId + "/issuer", t, null, 200));
        String rootId = text(call(HttpMethod.GET, "/certs/" + certId + "/issuerid", t, null, 200));
        assertEquals(json(HttpMethod.GET, "/certs/" + rootId, t, null).get("pemCert").asText().trim(), issuerPem.trim());
        JsonNode found = json(HttpMethod.POST, "/certs/search", t, body("subjectDn", "fixture\\.example", "status", "active",
                "serialNum", c.get("serialNumber").asText()));
        assertEquals(certId, found.get(0).get("id").asText());
        assertEquals(0, json(HttpMethod.POST, "/certs/search", t, body("subjectDn", "fixture\\.example", "status", "revoked")).size());
        JsonNode exp = json(HttpMethod.POST, "/certs/expiringbetween", t, body("validFrom", new Date(), "validTo", new Date(System.currentTimeMillis() + 400L * 86400000)));
        assertTrue(exp.findValuesAsText("id").contains(certId));
        // the CSR is stored with the request
        String csrId = c.get("csrId").asText();
        assertTrue(json(HttpMethod.GET, "/certs/" + certId + "/csr", t, null).get("csr").asText().contains("CERTIFICATE REQUEST"));
        assertEquals(csrId, json(HttpMethod.GET, "/certs/csr/" + csrId, t, null).get("id").asText());
        assertTrue(json(HttpMethod.GET, "/certs/allcsrs", t, null).findValuesAsText("id").contains(csrId));
    }

    @Test
    void renewRevokeDeleteAndImport() throws Exception {
        String t = admin();
        String old = issue(t, "CN=renew.example.com,O=Test,C=GB").get("id").asText();
        String renewed = json(HttpMethod.POST, "/certs/" + old + "/renew", t, body()).get("id").asText();
        assertEquals("Renewed", json(HttpMethod.GET, "/certs/" + old, t, null).get("status").asText());
        JsonNode n = json(HttpMethod.GET, "/certs/" + renewed, t, null);
        assertEquals(old, n.get("renewsCertId").asText());
        assertEquals(n.get("subjectDn").asText(), json(HttpMethod.GET, "/certs/" + old, t, null).get("subjectDn").asText());

        assertEquals("Revoked", json(HttpMethod.POST, "/certs/revoke", t, body("caName", ISSUER, "certId", renewed, "reason", "key compromise")).get("status").asText());
        assertTrue(json(HttpMethod.GET, "/certs/" + renewed, t, null).get("revoked").asBoolean());
        assertTrue(refusal(HttpMethod.POST, "/certs/revoke", t, body("caName", ISSUER, "certId", renewed, "reason", "key compromise"), 422)
                .contains("already revoked"));

        // delete, then import the same PEM back as revoked at its local CA (a second import is a conflict)
        JsonNode o = json(HttpMethod.GET, "/certs/" + old, t, null);
        call(HttpMethod.DELETE, "/certs/" + old, t, null, 200);
        call(HttpMethod.GET, "/certs/" + old, t, null, 404);
        JsonNode imp = json(HttpMethod.POST, "/certs/import", t, body("certData", o.get("pemCert").asText(), "ownerUserId", o.get("ownerUserId").asText(),
                "teamId", adminTeamId, "certIssuerId", issuerId, "revoked", true, "revocationReason", "superseded"));
        assertTrue(imp.get("imported").asBoolean() && imp.get("revoked").asBoolean());
        call(HttpMethod.POST, "/certs/import", t, body("certData", o.get("pemCert").asText(), "ownerUserId", o.get("ownerUserId").asText(), "teamId", adminTeamId), 409);

        // the CRL lists both serials
        X509CRL x = crl(text(call(HttpMethod.POST, "/admin/localca/" + localCaId + "/generatecrl", t, null, 200)));
        for (JsonNode c : new JsonNode[]{n, o}) {
            assertNotNull(x.getRevokedCertificate(new BigInteger(c.get("serialNumber").asText(), 16)));
        }
    }

    @Test
    void dnRequestReturnsP12AndKeyDownloadsWhileKept() throws Exception {
        String t = admin();
        ObjectNode s = (ObjectNode) json(HttpMethod.GET, "/admin/settings", t, null);
        json(HttpMethod.PATCH, "/admin/settings/update", t, s.put("privateKeyRetentionPeriodMinutes", 60));
        JsonNode r = json(HttpMethod.POST, "/certs/request", t, body("caName", ISSUER, "dn", "CN=keygen.example.com,O=Test,C=GB",
                "subjectAltNames", new String[]{"keygen.example.com"}, "csrGeneratorName", "rsa2048", "p12Password", "P12-pass", "teamName", "Admins"));
        String id = r.get("id").asText();
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        p12.load(new ByteArrayInputStream(Base64.getDecoder().decode(r.get("p12Data").asText())), "P12-pass".toCharArray());
        assertTrue(p12.isKeyEntry(p12.aliases().nextElement()));
        assertTrue(json(HttpMethod.GET, "/certs/" + id, t, null).get("hasKeyData").asBoolean());
        assertEquals(r.get("p12Data").asText(), text(call(HttpMethod.GET, "/certs/" + id + "/p12", t, null, 200)));
        KeyStore jks = KeyStore.getInstance("JKS");
        jks.load(new ByteArrayInputStream(Base64.getDecoder().decode(text(call(HttpMethod.GET, "/certs/" + id + "/jks", t, null, 200)))), "P12-pass".toCharArray());
        assertEquals(1, Collections.list(jks.aliases()).stream().filter(a -> isKey(jks, a)).count());
        assertTrue(text(call(HttpMethod.GET, "/certs/" + id + "/pem", t, null, 200)).contains("ENCRYPTED PRIVATE KEY"));
        assertTrue(text(call(HttpMethod.GET, "/certs/" + id + "/clearpem", t, null, 200)).contains("-----BEGIN PRIVATE KEY"));
        assertTrue(text(call(HttpMethod.GET, "/certs/" + id + "/p7", t, null, 200)).contains("BEGIN PKCS7"));
        // renewing a generated certificate makes a new key with the stored password
        String renewed = json(HttpMethod.POST, "/certs/" + id + "/renew", t, body()).get("id").asText();
        assertTrue(json(HttpMethod.GET, "/certs/" + renewed, t, null).get("hasKeyData").asBoolean());
        // past its retention the key store clean-up timer removes the key
        keys.findCertKeyStoreEntryByCertId(id).ifPresent(k -> { k.setExpiry(new Date(0)); keys.save(k); });
        timers.cleanUpKeyStore();
        call(HttpMethod.GET, "/certs/" + id + "/p12", t, null, 404);
    }

    private static boolean isKey(KeyStore ks, String alias) {
        try {
            return ks.isKeyEntry(alias);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void ownershipDetailsAndTracking() throws Throwable {
        String t = admin();
        String id = issue(t, "CN=owned.example.com,O=Test,C=GB").get("id").asText();
        String team = json(HttpMethod.POST, "/admin/teams/add", t, body("name", "Cert Owners")).get("id").asText();
        String bob = json(HttpMethod.POST, "/admin/users/add", t, body("username", "certs-bob", "password", "Bob-pass1!", "email", "bob@example.com", "teamsIds", new String[]{team})).get("id").asText();
        assertEquals(team, json(HttpMethod.POST, "/certs/moveteam", t, body("certId", id, "toTeamId", team)).get("teamId").asText());
        assertEquals("certs-bob", json(HttpMethod.POST, "/certs/changeowner", t, body("certId", id, "toUserId", bob)).get("ownerUsername").asText());
        assertEquals("web server", json(HttpMethod.POST, "/certs/updatedetails", t, body("id", id, "extraDetails", "web server")).get("extraDetails").asText());
        assertEquals("ops@example.com", json(HttpMethod.POST, "/certs/updateemails", t, body("id", id, "extraEmails", new String[]{"ops@example.com"}))
                .get("extraEmails").get(0).asText());
        assertFalse(json(HttpMethod.POST, "/certs/" + id + "?monitor=false", t, null).get("trackExpiry").asBoolean());
        assertTrue(json(HttpMethod.POST, "/certs/" + id + "?monitor=true", t, null).get("trackExpiry").asBoolean());
        assertTrue(json(HttpMethod.GET, "/certs/availableowners", t, null).findValuesAsText("username").contains("certs-bob"));
        assertTrue(json(HttpMethod.GET, "/certs/availableteams", t, null).findValuesAsText("name").contains("Cert Owners"));
        // only the owner may download key data
        call(HttpMethod.GET, "/certs/" + id + "/p12", t, null, 404);
        // a user's own filter and the visibility restriction both apply
        String b = login("certs-bob", "Bob-pass1!");
        withSettings(Map.of("usersCanSeeCerts", 0), () -> assertEquals(id,
                json(HttpMethod.POST, "/certs/search", b, body("ownerUsername", "certs-bob")).get(0).get("id").asText()));
        withSettings(Map.of("usersCanSeeCerts", 1), () -> assertEquals(id,
                json(HttpMethod.POST, "/certs/search", b, body("teamId", team)).get(0).get("id").asText()));
    }

    @Test
    void savedSearches() throws Exception {
        String t = admin();
        String first = json(HttpMethod.POST, "/certs/searches/save", t, body("name", "mine", "ownerUsername", "admin")).get("id").asText();
        json(HttpMethod.POST, "/certs/searches/save", t, body("name", "revoked", "certStatus", "Revoked"));
        assertTrue(json(HttpMethod.GET, "/certs/searches/mine", t, null).get("default").asBoolean());
        assertTrue(json(HttpMethod.POST, "/certs/searches/setdefault/revoked", t, null).get("default").asBoolean());
        assertFalse(json(HttpMethod.GET, "/certs/searches/byid/" + first, t, null).get("default").asBoolean());
        assertEquals(2, json(HttpMethod.GET, "/certs/searches/all", t, null).size());
        call(HttpMethod.DELETE, "/certs/searches/mine", t, null, 200);
        call(HttpMethod.DELETE, "/certs/searches/byid/" + first, t, null, 404);
        assertEquals(1, json(HttpMethod.GET, "/certs/searches/all", t, null).size());
    }

    @Test
    void refusedRequests() throws Exception {
        String t = admin();
        assertTrue(refusal(HttpMethod.POST, "/certs/requestp10", t, body("caName", "nobody", "csr", csr("CN=x")), 422)
                .contains("There is no Certificate Issuer configured for: nobody"));
        call(HttpMethod.POST, "/certs/requestp10", t, body("caName", ISSUER), 422);
        assertTrue(refusal(HttpMethod.POST, "/certs/request", t, body("caName", ISSUER, "dn", "CN=x", "csrGeneratorName", "rsa2048"), 422)
                .contains("No password was provided"));
        // the fixture certificate has no key data
        call(HttpMethod.GET, "/certs/" + certId + "/jks", t, null, 404);
    }
}
