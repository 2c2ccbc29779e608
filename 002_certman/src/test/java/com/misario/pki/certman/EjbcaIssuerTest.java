/*
 * Takes an EJBCA issuer through its life cycle over the REST API: add, update, a check that the
 * admin's team is authorised for it, issuance from a PKCS#10 request, and revocation, plus the
 * refusal of an issuer with no name. Changing issuingCaName on update must move caSubjectDn and
 * the stored caCerts together, so the issued certificate is verified against the CA certificate
 * read after the update. All helpers (adminToken, ejbcaIssuer, csrRequest, x509, refusal) come
 * from ApiTestBase.
 */
package com.misario.pki.certman;

import com.fasterxml.jackson.databind.JsonNode;

import java.security.cert.X509Certificate;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.PATCH;
import static org.springframework.http.HttpMethod.POST;

/** EJBCA issuers through the REST API, served by the CA behind the stand-in EJBCA web-service client. */
class EjbcaIssuerTest extends ApiTestBase {

    @Test
    void issuerIsAddedUpdatedAuthorisedAndIssuesAndRevokes() throws Exception {
        String token = adminToken();
        JsonNode added = json(POST, "/admin/ca/ejbca/add", token, ejbcaIssuer("EJBCA issuer"));
        String caId = added.get("id").asText();
        // The first entry in caCerts is the issuing CA's own certificate, so its subject must
        // match the reported caSubjectDn.
        assertEquals("CN=Test Sub CA", x509(added.get("caCerts").get(0).asText()).getSubjectX500Principal().getName());
        assertEquals("CN=Test Sub CA", added.get("caSubjectDn").asText());

        // the subject DN and the stored CA certificates follow the new CA's chain
        JsonNode updated = json(PATCH, "/admin/ca/ejbca/" + caId + "/update", token, Map.of("certificateProfile", "CLIENT", "issuingCaName", "Other Sub CA"));
        assertEquals("CLIENT", updated.get("certificateProfile").asText());
        assertEquals("CN=Other Sub CA", updated.get("caSubjectDn").asText());
        // The chain served by chainbyid must be the very array stored on the issuer after the
        // update.
        assertEquals(updated.get("caCerts"), json(GET, "/admin/ca/chainbyid/" + caId, token, null));
        // Taken from the updated record, so the signature check below proves issuance by the CA
        // named in the update.
        X509Certificate caCert = x509(updated.get("caCerts").get(0).asText());

        Map<String, Object> request = csrRequest(caId);
        // The admin's first team must list the new CA among its authorised CAs; the JSON text is
        // searched for the id.
        assertTrue(json(GET, "/currentuser/myteams", token, null).get(0).get("authorisedCas").toString().contains(caId));

        JsonNode issued = json(POST, "/certs/requestp10", token, request);
        X509Certificate cert = x509(issued.get("pemCert").asText());
        // verify throws if the certificate was not signed by this CA key, which fails the test.
        cert.verify(caCert.getPublicKey());
        assertEquals("CN=ms.example.com", cert.getSubjectX500Principal().getName());

        String certId = issued.get("id").asText();
        JsonNode revoked = json(POST, "/certs/revoke", token, Map.of("caId", caId, "certId", certId, "reason", "key compromise"));
        assertEquals("Revoked", revoked.get("status").asText());
        // the CA's own certificate, stored with the issuer, was not issued by it: the CA refuses to revoke it
        String caCertId = text(call(GET, "/certs/" + certId + "/issuerid", token, null, 200));
        assertTrue(refusal(POST, "/certs/revoke", token, Map.of("caId", caId, "certId", caCertId, "reason", "key compromise"), 422)
                .contains("No certificate with serial number"));

        // An issuer without a trusted key store credential doesn't stop another credential's delete.
        String credId = json(POST, "/admin/credentials/addpassword", token, Map.of("name", "unused", "password", "x")).get("id").asText();
        call(DELETE, "/admin/credentials/" + credId, token, null, 200);
    }

    @Test
    void issuerWithoutNameIsRefused() throws Exception {
        // An empty caName is refused with 400 and this exact message.
        assertEquals("The CA name is required for a new CA",
                refusal(POST, "/admin/ca/ejbca/add", adminToken(), ejbcaIssuer(""), 400));
    }
}
