/*
 * Runs create, refuse, update, read and delete for CA credentials, DN restrictions, CSR
 * generators, PKCS#12 and PKCS#11 key stores and OCSP configurations over the REST API. Each test
 * adds a record, checks the refusals for bad or duplicate input (400, 409, 422), updates only some
 * fields and reads the others back unchanged, then deletes and expects 404. Responses never carry
 * a stored secret in plain text: passwords come back changed or as an empty string. The PKCS#11
 * test must call softHsmToken() before adding the store, and the local CA it puts on that store
 * blocks the store's deletion.
 */
package com.misario.pki.certman;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.PATCH;
import static org.springframework.http.HttpMethod.POST;

/** CA credentials, DN restrictions, CSR generators, key stores and OCSP configurations through the REST API. */
class IssuerConfigTest extends ApiTestBase {

    @Test
    void caCredentials() throws Exception {
        String admin = adminToken();
        JsonNode cred = json(POST, "/admin/credentials/add", admin, Map.of("name", "ms-agent", "username", "CORP\\svc", "password", "Cred-pw1"));
        String id = cred.get("id").asText();
        assertEquals(1, cred.get("credentialType").asInt());
        assertNotEquals("Cred-pw1", cred.get("password").asText());
        assertTrue(refusal(POST, "/admin/credentials/add", admin, Map.of("name", "bad", "username", "svc", "password", "x"), 422).contains("domain\\username"));
        // The name already exists, so this add gets 409 even though svc@corp is an accepted
        // username form.
        call(POST, "/admin/credentials/add", admin, Map.of("name", "ms-agent", "username", "svc@corp", "password", "x"), 409);
        assertEquals(2, json(POST, "/admin/credentials/addpassword", admin, Map.of("name", "p12-pw", "password", "x")).get("credentialType").asInt());
        assertTrue(json(GET, "/admin/credentials", admin, null).findValuesAsText("name").containsAll(List.of("ms-agent", "p12-pw")));

        // A partial update: the username is omitted and kept, and the new password changes the
        // stored value.
        JsonNode updated = json(PATCH, "/admin/credentials/" + id + "/update", admin, Map.of("name", "ms-agent-2", "password", "Cred-pw2"));
        assertEquals("ms-agent-2", updated.get("name").asText());
        assertEquals("CORP\\svc", updated.get("username").asText());
        assertNotEquals(cred.get("password"), updated.get("password"));
        assertEquals("ms-agent-2", json(GET, "/admin/credentials/" + id, admin, null).get("name").asText());
        call(DELETE, "/admin/credentials/" + id, admin, null, 200);
        // A second delete of the same id gets 404, showing the first delete removed the record
        // outright.
        call(DELETE, "/admin/credentials/" + id, admin, null, 404);
    }

    @Test
    void dnRestrictions() throws Exception {
        String admin = adminToken();
        JsonNode added = json(POST, "/admin/dnrestrictions/add", admin, Map.of("name", "UK only", "restrictCountries", true, "allowedCountries", List.of("GB")));
        String id = added.get("id").asText();
        // The default of true in asBoolean means a missing field would fail too;
        // restrictDnsDomains must be present and false.
        assertEquals(false, added.get("restrictDnsDomains").asBoolean(true));
        // A duplicate name gets 409 even when the body holds nothing but the name.
        call(POST, "/admin/dnrestrictions/add", admin, Map.of("name", "UK only"), 409);
        assertTrue(json(GET, "/admin/dnrestrictions", admin, null).findValuesAsText("id").contains(id));
        JsonNode updated = json(PATCH, "/admin/dnrestrictions/" + id + "/update", admin, Map.of("allowedCountries", List.of("GB", "IE")));
        // The update replaces the country list as a whole rather than merging with the earlier GB
        // entry.
        assertEquals("[\"GB\",\"IE\"]", updated.get("allowedCountries").toString());
        // restrictCountries, left out of the update, keeps its value from the add.
        assertTrue(json(GET, "/admin/dnrestrictions/" + id, admin, null).get("restrictCountries").asBoolean());
        call(DELETE, "/admin/dnrestrictions/" + id, admin, null, 200);
        call(GET, "/admin/dnrestrictions/" + id, admin, null, 404);
    }

    @Test
    void csrGenerators() throws Exception {
        String admin = adminToken();
        // keySize is sent and returned as a string.
        String id = json(POST, "/admin/generators/add", admin, Map.of("name", "RSA 2048", "signatureAlgorithm", "RSA", "keySize", "2048", "hashAlgorithm", "SHA256")).get("id").asText();
        // ECDSA needs a curve name; without one the 400 message names ellipticCurveName.
        assertTrue(refusal(POST, "/admin/generators/add", admin, Map.of("name", "EC", "signatureAlgorithm", "ECDSA", "hashAlgorithm", "SHA256"), 400)
                .contains("ellipticCurveName"));
        // Algorithm names are case-sensitive: lowercase rsa is refused with a message naming RSA
        // or ECDSA.
        assertTrue(refusal(POST, "/admin/generators/add", admin, Map.of("name", "rsa", "signatureAlgorithm", "rsa"), 400).contains("RSA or ECDSA"));
        call(POST, "/admin/generators/add", admin, Map.of("name", "RSA 2048"), 409);
        assertEquals("3072", json(PATCH, "/admin/generators/" + id + "/update", admin, Map.of("keySize", "3072")).get("keySize").asText());
        assertEquals("SHA256", json(GET, "/admin/generators/" + id, admin, null).get("hashAlgorithm").asText());

        // users may list the generators, only admins change them
        json(POST, "/admin/users/add", admin, Map.of("username", "gus", "password", "Gus-pass1", "email", "gus@example.com"));
        // A plain user made by the admin, used to show the split between reading (allowed) and
        // deleting (403).
        String gus = login("gus", "Gus-pass1");
        assertTrue(json(GET, "/admin/generators", gus, null).findValuesAsText("name").contains("RSA 2048"));
        call(DELETE, "/admin/generators/" + id, gus, null, 403);
        call(DELETE, "/admin/generators/" + id, admin, null, 200);
        call(GET, "/admin/generators/" + id, admin, null, 404);
    }

    /** A deleted key store is kept and can be restored; a forced delete keeps nothing. */
    @Test
    void pkcs12KeyStores() throws Exception {
        String admin = adminToken();
        JsonNode added = json(POST, "/admin/keystores/pkcs12/add", admin, Map.of("name", "Soft store", "password", "Store-pw1"));
        String id = added.get("id").asText();
        // The key store type is SOFTWARE, and the password is returned as an empty string.
        assertEquals("SOFTWARE", added.get("keyStoreType").asText());
        assertEquals("", added.get("password").asText());
        call(POST, "/admin/keystores/pkcs12/add", admin, Map.of("name", "Soft store", "password", "x"), 409);
        // A PKCS#12 store needs a password; without one the add is refused with 400.
        call(POST, "/admin/keystores/pkcs12/add", admin, Map.of("name", "No password"), 400);
        assertTrue(json(GET, "/admin/keystores", admin, null).findValuesAsText("name").contains("Soft store"));
        assertEquals("Soft store 2", json(PATCH, "/admin/keystores/pkcs12/" + id + "/update", admin, Map.of("name", "Soft store 2", "password", "Store-pw2")).get("name").asText());
        // Updating a SOFTWARE store through the pkcs11 route gets 422, and the message names the
        // store's actual type.
        assertTrue(refusal(PATCH, "/admin/keystores/pkcs11/" + id + "/update", admin, Map.of("name", "x"), 422).contains("SOFTWARE"));
        assertEquals("", json(GET, "/admin/keystores/" + id, admin, null).get("password").asText());

        // A plain delete moves the store to the deleted list; a normal GET then gets 404.
        call(DELETE, "/admin/keystores/" + id, admin, null, 200);
        call(GET, "/admin/keystores/" + id, admin, null, 404);
        assertTrue(json(GET, "/admin/keystores/deleted", admin, null).findValuesAsText("id").contains(id));
        // Restoring returns the store with its updated name and type.
        assertEquals("Soft store 2", json(POST, "/admin/keystores/restore/" + id, admin, null).get("name").asText());
        assertEquals("SOFTWARE", json(GET, "/admin/keystores/" + id, admin, null).get("keyStoreType").asText());
        // Once restored, the id is no longer in the deleted list, so a second restore gets 404.
        call(POST, "/admin/keystores/restore/" + id, admin, null, 404);

        // A forced delete does not go through the deleted list, so the id cannot be restored.
        call(DELETE, "/admin/keystores/" + id + "/force", admin, null, 200);
        assertTrue(!json(GET, "/admin/keystores/deleted", admin, null).findValuesAsText("id").contains(id));
    }

    /**
     * A PKCS#11 key store on a SoftHSM2 token carries a local CA (its key made on the token); the store is then in
     * use and can't be deleted. An OCSP responder made for that CA brings its own user, team and issuer, which
     * go with it.
     */
    @Test
    void pkcs11KeyStoreLocalCaAndOcsp() throws Exception {
        String admin = adminToken();
        // Prepares the SoftHSM token that the PKCS#11 store below opens with SOFTHSM_PIN and
        // SOFTHSM_LIBRARY.
        softHsmToken();
        // The library path is checked at add time; a missing file gets 400.
        assertTrue(refusal(POST, "/admin/keystores/pkcs11/add", admin, Map.of("name", "HSM", "password", "1234", "pkcs11Library", "/no/such.so"), 400)
                .contains("does not exist"));
        // With no model given, the HSM model is reported as Generic.
        JsonNode store = json(POST, "/admin/keystores/pkcs11/add", admin, Map.of("name", "HSM", "password", SOFTHSM_PIN, "pkcs11Library", SOFTHSM_LIBRARY, "pkcs11Slot", 0));
        assertEquals("Generic", store.get("pkcs11HsmModel").asText());
        String storeId = store.get("id").asText();
        assertEquals("HSM token", json(PATCH, "/admin/keystores/pkcs11/" + storeId + "/update", admin, Map.of("name", "HSM token")).get("name").asText());

        // A self-signed ECDSA root on the P-256 curve, valid for 365 days, whose key is made on
        // the PKCS#11 store.
        JsonNode ca = json(POST, "/admin/localca/create", admin, Map.of("name", "HSM root", "keyStoreId", storeId, "signatureAlgorithm", "ECDSA",
                "curveName", "secp256r1", "hashAlgorithm", "SHA-256", "subjectDn", "CN=HSM Root,O=Misario", "lifetimeInDays", 365, "rootCa", true));
        String caId = ca.get("id").asText();
        // The store now holds a CA key, so its delete gets 409 and the message names the local CA.
        assertTrue(refusal(DELETE, "/admin/keystores/" + storeId, admin, null, 409).contains("in use by Local CA HSM root"));

        // Creating an OCSP configuration from a local CA needs no body, and it also creates a user
        // whose name is in certdogUsername.
        JsonNode ocsp = json(POST, "/admin/ocsp/add/localca/" + caId, admin, null);
        String id = ocsp.get("id").asText(), user = ocsp.get("certdogUsername").asText();
        assertEquals(caId, ocsp.get("localCaId").asText());
        // The OCSP user's password is returned as an empty string.
        assertEquals("", ocsp.get("certdogPassword").asText());
        assertEquals(user, json(GET, "/admin/users/username/" + user, admin, null).get("username").asText());
        assertTrue(json(GET, "/admin/ocsp", admin, null).findValuesAsText("id").contains(id));
        // A duplicate name is refused with 422 here, not with the 409 used by other records.
        assertTrue(refusal(POST, "/admin/ocsp/add", admin, Map.of("name", ocsp.get("name").asText()), 422).contains("already exists"));
        // statusSourceLocation 0 with a localCaId; the new nextUpdatePeriodSeconds must hold both
        // in the reply and on re-read.
        JsonNode updated = json(PATCH, "/admin/ocsp/" + id + "/update", admin, Map.of("statusSourceLocation", 0, "localCaId", caId, "nextUpdatePeriodSeconds", 600));
        assertEquals(600, updated.get("nextUpdatePeriodSeconds").asInt());
        assertEquals(600, json(GET, "/admin/ocsp/" + id, admin, null).get("nextUpdatePeriodSeconds").asInt());
        call(DELETE, "/admin/ocsp/" + id, admin, null, 200);
        // without auto-renew the update runs no issuer check, as the add
        Map<String, Object> plain = Map.of("name", "Plain OCSP", "statusSourceLocation", 0, "localCaId", caId, "keyStoreId", storeId);
        String plainId = json(POST, "/admin/ocsp/add", admin, plain).get("id").asText();
        // The same map is sent to add and to update; without auto-renew both are accepted.
        json(PATCH, "/admin/ocsp/" + plainId + "/update", admin, plain);
        call(DELETE, "/admin/ocsp/" + plainId, admin, null, 200);
        // A GET for the deleted OCSP configuration gets 422 rather than 404.
        call(GET, "/admin/ocsp/" + id, admin, null, 422);
        // The user made with the OCSP configuration was removed with it: the username lookup
        // returns 200 with the body null.
        assertEquals("null", text(call(GET, "/admin/users/username/" + user, admin, null, 200)));
    }
}
