/*
 * Checks through the REST API that the dashboard widget values match what the certificate
 * endpoints report, that each scheduled timer method does its work when called directly, and that
 * the /utils endpoints parse a PEM certificate and bundle certificates into PKCS#7. Every test
 * first gets an admin token from admin(). The fixture values certId, localCaId, profileId and
 * crlFile come from CertTestBase. The timer test writes straight to MongoDB to backdate time
 * fields, so a single call crosses each threshold instead of waiting for it. Other tests share the
 * same data, so counts are checked with >= except where two endpoints must agree.
 */
package com.misario.pki.certman;

import com.fasterxml.jackson.databind.JsonNode;
import com.misario.pki.certman.repositories.DeletedCertIssuerRepository;
import com.misario.pki.certman.repositories.TokensRepository;
import com.misario.pki.certman.timers.AppTimerTasks;
import org.bson.types.ObjectId;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.util.io.pem.PemReader;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.http.HttpMethod;

import java.io.File;
import java.io.StringReader;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The dashboard counts, the timers as their schedules call them, and the /utils PEM helpers. */
class DashboardTimersUtilsTest extends CertTestBase {

    /**
     * Called directly rather than through their schedules, so each check sees the effect of
     * exactly one run.
     */
    @Autowired
    AppTimerTasks timers;
    @Autowired
    TokensRepository tokens;
    /**
     * Read directly, because a deleted issuer has no REST read that this test uses.
     */
    @Autowired
    DeletedCertIssuerRepository deletedIssuers;
    /**
     * Used to overwrite stored dates that the API does not let a caller set.
     */
    @Autowired
    MongoTemplate mongo;

    @Test
    void dashboardCounts() throws Exception {
        String t = admin();
        JsonNode w = json(HttpMethod.GET, "/dashboard", t, null);
        // /certs/total answers with a bare number as text, so it is parsed rather than read as
        // JSON.
        long total = Long.parseLong(text(call(HttpMethod.GET, "/certs/total", t, null, 200)));
        assertEquals(total, widget(w, "Show All Certs").get("value").asLong());
        assertEquals(json(HttpMethod.POST, "/certs/search", t, body("status", "active")).size(), widget(w, "Show Active Certs").get("value").asInt());
        assertEquals(json(HttpMethod.POST, "/certs/search", t, body("status", "revoked")).size(), widget(w, "Show Revoked Certs").get("value").asInt());
        JsonNode byCa = widget(w, "Show Certs Issued By CA");
        // dataLabels and dataPoints are parallel arrays, so the position of the fixture
        // certificate's issuer DN among the labels picks out that CA's count in dataPoints.
        int root = List.of(JSON.convertValue(byCa.get("dataLabels"), String[].class)).indexOf(json(HttpMethod.GET, "/certs/" + certId, t, null).get("issuerDn").asText());
        assertTrue(byCa.get("dataPoints").get(root).asInt() >= 1);
        assertTrue(widget(w, "Show Certs Issued By Algorithm").get("dataPoints").get(0).asInt() >= 2); // RSA signed
        assertTrue(widget(w, "Show Certs Issued By Hash Algorithm").get("dataPoints").get(2).asInt() >= 2); // SHA-256
    }

    /**
     * Linear search by display name, so the assertions do not depend on the order of the widgets.
     */
    private static JsonNode widget(JsonNode widgets, String name) {
        for (JsonNode w : widgets) {
            if (w.get("name").asText().equals(name)) {
                return w;
            }
        }
        // An AssertionError, rather than a null, fails the test with the missing widget's name.
        throw new AssertionError("no widget " + name);
    }

    @Test
    void timersRun() throws Exception {
        String t = admin();
        // CRLs: a CA whose CRL is due gets a new one (the first run, here or on the schedule, forces every CA)
        new File(crlFile).delete();
        // Setting lastCrlGenerationTime to the epoch makes this CA's CRL overdue whatever earlier
        // runs did.
        mongo.updateFirst(Query.query(Criteria.where("_id").is(new ObjectId(localCaId))), Update.update("lastCrlGenerationTime", new Date(0)), "localca");
        timers.generateCrls();
        assertTrue(new File(crlFile).length() > 0);
        // an expired session token is removed, a live one kept
        String old = login(ADMIN, ADMIN_PASSWORD);
        // Moving the expiry to the epoch puts this token past any cutoff that cleanUpTokens
        // applies.
        tokens.findByToken(old).ifPresent(k -> { k.setExpiry(new Date(0)); tokens.save(k); });
        timers.cleanUpTokens();
        // Both halves are needed: the expired token must go and the live token t must remain.
        assertTrue(tokens.findByToken(old).isEmpty() && tokens.findByToken(t).isPresent());
        // a deleted issuer is purged once older than deleteditems.purge.afterdays
        String gone = json(HttpMethod.POST, "/admin/ca/local/add", t, body("caName", "Certs Deleted", "localCaConfigId", localCaId, "certProfileId", profileId)).get("id").asText();
        // Deleting the issuer moves its record into the deleted-issuer store, which the next line
        // confirms.
        call(HttpMethod.DELETE, "/admin/ca/" + gone, t, null, 200);
        assertTrue(deletedIssuers.existsById(gone));
        timers.purgeDeletedItems();
        // The record was just created, so it is younger than the purge age and the first purge
        // keeps it.
        assertTrue(deletedIssuers.existsById(gone));
        // Backdates dateCreated by 40 days: 40L × 86,400,000 ms = 3,456,000,000 ms. The L suffix
        // matters, since that product is larger than Integer.MAX_VALUE (2,147,483,647) and int
        // arithmetic would overflow.
        mongo.updateFirst(Query.query(Criteria.where("_id").is(new ObjectId(gone))), Update.update("dateCreated", new Date(System.currentTimeMillis() - 40L * 86400000)), "deletedcertissuers");
        timers.purgeDeletedItems();
        assertFalse(deletedIssuers.existsById(gone));
    }

    @Test
    void pemUtilities() throws Exception {
        String t = admin();
        String pem = json(HttpMethod.GET, "/certs/" + certId, t, null).get("pemCert").asText();
        // The issuer endpoint returns the root CA certificate as PEM text, not JSON.
        String root = text(call(HttpMethod.GET, "/certs/" + certId + "/issuer", t, null, 200));
        assertEquals("fixture.example.com", json(HttpMethod.POST, "/utils/parsepemcert", t, Map.of("cert", pem)).get("commonName").asText());
        // /utils/p7fromcerts takes an object whose certs field holds the PEM strings, so a leaf
        // plus root gives a two-certificate bundle.
        assertEquals(2, p7Certs(json(HttpMethod.POST, "/utils/p7fromcerts", t, Map.of("certs", new String[]{pem, root}))));
        // /utils/p7fromcertlist takes a bare JSON array instead of a wrapping object.
        assertEquals(1, p7Certs(json(HttpMethod.POST, "/utils/p7fromcertlist", t, new String[]{pem})));
        // Input that is not PEM is refused with 422 rather than a server error.
        call(HttpMethod.POST, "/utils/parsepemcert", t, Map.of("cert", "not a certificate"), 422);
    }

    /**
     * Counts the certificates in a PKCS#7 bundle: p7Data is read as PEM, its DER content is parsed
     * as CMS signed data, and getMatches(null) returns every certificate in the store.
     */
    private static int p7Certs(JsonNode p7) throws Exception {
        try (PemReader r = new PemReader(new StringReader(p7.get("p7Data").asText()))) {
            return new CMSSignedData(r.readPemObject().getContent()).getCertificates().getMatches(null).size();
        }
    }
}
