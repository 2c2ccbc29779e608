package com.misario.pki.certman;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Workflows that hold requests for approval, and DN restrictions on an issuer. */
class ApprovalsTest extends CertTestBase {

    @Test
    void requestHeldForApprovalThenApprovedOrRejected() throws Exception {
        String t = admin();
        String team = json(HttpMethod.POST, "/admin/teams/add", t, body("name", "Cert Requesters")).get("id").asText();
        json(HttpMethod.POST, "/admin/teams/addcatoteams", t, body("caId", issuerId, "teamIds", new String[]{team}));
        String alice = json(HttpMethod.POST, "/admin/users/add", t, body("username", "certs-alice", "password", "Alice-pass1!",
                "email", "alice@example.com", "teamsIds", new String[]{team})).get("id").asText();
        JsonNode admin = json(HttpMethod.GET, "/admin/users/username/" + ADMIN, t, null);
        String wf = json(HttpMethod.POST, "/admin/workflow/add", t, body("name", "alice needs approval", "enabled", true,
                "onAction", "Certificate Requested", "doAction", "Obtain Approval", "whereUserIds", new String[]{alice},
                "approvalFromType", "User", "approveUserIds", new String[]{admin.get("id").asText()})).get("id").asText();
        String a = login("certs-alice", "Alice-pass1!");

        // a DN request (server key generation) waits, then is issued as the requester once approved
        JsonNode held = json(HttpMethod.POST, "/certs/request", a, body("caName", ISSUER, "dn", "CN=alice.example.com,O=Test,C=GB",
                "csrGeneratorName", "rsa2048", "p12Password", "Alice-p12"));
        assertEquals("Pending Approval", held.get("status").asText());
        String req = held.get("requestId").asText();
        assertEquals("Awaiting Approval", json(HttpMethod.GET, "/approval/myrequests", a, null).get(0).get("approvedStatus").asText());
        assertEquals(1, json(HttpMethod.GET, "/approval/myrequests/Awaiting Approval", a, null).size());
        assertEquals(0, json(HttpMethod.GET, "/approval/requestsawaitingmyapproval", a, null).size());
        call(HttpMethod.POST, "/approval/" + req + "/approve/mine", a, null, 404);
        assertTrue(json(HttpMethod.GET, "/approval/requestsawaitingmyapproval", t, null).findValuesAsText("id").contains(req));
        assertEquals(ADMIN + " <" + admin.get("email").asText() + ">", json(HttpMethod.GET, "/approval/" + req + "/approvalusers", a, null).get(0).asText());
        assertEquals("Approved", json(HttpMethod.POST, "/approval/" + req + "/approve/fine", t, null).get("approvedStatus").asText());
        JsonNode issued = json(HttpMethod.POST, "/certs/search", t, body("ownerUsername", "certs-alice"));
        assertEquals(1, issued.size());
        assertEquals("CN=alice.example.com,O=Test,C=GB", issued.get(0).get("subjectDn").asText());
        assertEquals(team, issued.get(0).get("teamId").asText());
        assertTrue(issued.get(0).get("history").toString().contains("Approved by 'admin'"));

        // approval from a team: a CSR request is rejected with URL-decoded comments
        json(HttpMethod.PATCH, "/admin/workflow/" + wf + "/update", t, body("approvalFromType", "Team", "approveTeamIds", new String[]{adminTeamId}));
        String req2 = json(HttpMethod.POST, "/certs/requestp10", a, body("caName", ISSUER, "csr", csr("CN=alice2.example.com"))).get("requestId").asText();
        assertEquals("Admins", json(HttpMethod.GET, "/approval/" + req2 + "/approvalteams", a, null).get(0).asText());
        JsonNode rejected = json(HttpMethod.POST, "/approval/" + req2 + "/reject/not needed", t, null);
        assertEquals("Denied", rejected.get("approvedStatus").asText());
        assertEquals("not needed", rejected.get("comments").asText());
        assertEquals(1, json(HttpMethod.GET, "/approval/myrequests/Denied", a, null).size());
        assertEquals(1, json(HttpMethod.POST, "/certs/search", t, body("ownerUsername", "certs-alice")).size());
        call(HttpMethod.GET, "/approval", a, null, 401);
        assertTrue(json(HttpMethod.GET, "/approval", t, null).findValuesAsText("id").containsAll(List.of(req, req2)));
        // a CSR request is matched on the CSR's subject DN
        json(HttpMethod.PATCH, "/admin/workflow/" + wf + "/update", t, body("whereDnMatchesRegEx", "CN=held.*"));
        assertEquals("Issued", json(HttpMethod.POST, "/certs/requestp10", a, body("caName", ISSUER, "csr", csr("CN=alice4"))).get("status").asText());
        assertEquals("Pending Approval", json(HttpMethod.POST, "/certs/requestp10", a, body("caName", ISSUER, "csr", csr("CN=held"))).get("status").asText());
        call(HttpMethod.DELETE, "/admin/workflow/" + wf, t, null, 200);
        // without the workflow the request is issued at once; a user cannot use an issuer not authorised for their teams
        assertEquals("Issued", json(HttpMethod.POST, "/certs/requestp10", a, body("caName", ISSUER, "csr", csr("CN=alice3"))).get("status").asText());
        json(HttpMethod.POST, "/admin/users/add", t, body("username", "certs-carol", "password", "Carol-pass1!", "email", "carol@example.com"));
        assertTrue(refusal(HttpMethod.POST, "/certs/requestp10", login("certs-carol", "Carol-pass1!"), body("caName", ISSUER, "csr", csr("CN=c")), 422)
                .contains("does not have permissions"));
    }

    @Test
    void revocationWorkflowMatchesTheRevokedCertificate() throws Exception {
        String t = admin();
        String dave = json(HttpMethod.POST, "/admin/users/add", t, body("username", "certs-dave", "password", "Dave-pass1!",
                "email", "dave@example.com")).get("id").asText();
        String wf = json(HttpMethod.POST, "/admin/workflow/add", t, body("name", "held revocations", "enabled", true,
                "onAction", "Certificate Revocation Requested", "doAction", "Obtain Approval", "whereIssuerIds", new String[]{issuerId},
                "whereDnMatchesRegEx", "CN=held-revoke.*", "approvalFromType", "User", "approveUserIds", new String[]{dave})).get("id").asText();
        String other = issue(t, "CN=other-revoke").get("id").asText(), held = issue(t, "CN=held-revoke").get("id").asText();
        assertEquals("Revoked", json(HttpMethod.POST, "/certs/revoke", t, body("caName", ISSUER, "certId", other, "reason", "superseded")).get("status").asText());
        JsonNode pending = json(HttpMethod.POST, "/certs/revoke", t, body("caName", ISSUER, "certId", held, "reason", "superseded"));
        assertEquals("Pending Approval", pending.get("status").asText());
        json(HttpMethod.POST, "/approval/" + pending.get("requestId").asText() + "/approve/ok", login("certs-dave", "Dave-pass1!"), null);
        assertTrue(json(HttpMethod.GET, "/certs/" + held, t, null).get("revoked").asBoolean());
        call(HttpMethod.DELETE, "/admin/workflow/" + wf, t, null, 200);
    }

    @Test
    void dnRestrictionRefusesCsr() throws Exception {
        String t = admin();
        String dnr = json(HttpMethod.POST, "/admin/dnrestrictions/add", t, body("name", "example only", "denyOrgUnits", true,
                "restrictDnsDomains", true, "allowedDnsDomains", new String[]{"example.com"}, "allowSubDomainsDnsDomains", true)).get("id").asText();
        String restricted = json(HttpMethod.POST, "/admin/ca/local/add", t, body("caName", "Certs Restricted", "localCaConfigId", localCaId,
                "certProfileId", profileId, "dnRestrictionId", dnr)).get("id").asText();
        json(HttpMethod.POST, "/admin/teams/addcatoteams", t, body("caId", restricted, "teamIds", new String[]{adminTeamId}));
        String prefix = "Requested DN was rejected due to the rules applied by a DN Restriction. ";
        assertEquals(prefix + "The requested DN contains an OU field. OU fields are not permitted", refusal(HttpMethod.POST, "/certs/requestp10", t,
                body("caName", "Certs Restricted", "csr", csr("CN=www.example.com,OU=IT")), 422));
        assertEquals(prefix + "The SANs requested include a domain that is not in the allowed list of [example.com] nor is a sub-domain",
                refusal(HttpMethod.POST, "/certs/requestp10", t, body("caName", "Certs Restricted", "csr", csr("CN=www.example.com", "www.example.org")), 422));
        assertTrue(refusal(HttpMethod.POST, "/certs/requestp10", t, body("caName", "Certs Restricted", "csr", csr("CN=badexample.com")), 422)
                .contains("The CN requested includes a domain that is not in the allowed list"));
        JsonNode ok = json(HttpMethod.POST, "/certs/requestp10", t, body("caName", "Certs Restricted", "csr", csr("CN=www.example.com", "api.example.com"), "teamName", "Admins"));
        assertEquals("[\"DNS:api.example.com\"]", json(HttpMethod.GET, "/certs/" + ok.get("id").asText(), t, null).get("subjectAlternativeNames").toString());
    }
}
