/*
 * Drives the Microsoft CA flow through ApiTestBase's REST helpers while MsCaAgent instances,
 * running against the same MongoDB, register as agents and answer certman's requests.
 * approvedAgent starts one shared agent for FQDN lazily, and stopAgent stops it once after all
 * tests. Tests that need other agents either start and stop their own or save an agent record with
 * no process behind it. The two timeout tests shrink certman's timeouts through withSettings, so
 * the expected 408 arrives quickly.
 */
package com.misario.pki.certman;

import com.fasterxml.jackson.databind.JsonNode;
import com.misario.pki.certman.model.agent.CaAgent;
import com.misario.pki.certman.repositories.AgentsRepository;
import com.misario.pki.certman.repositories.CertificateRequestMsgRepository;
import com.misario.pki.certman.timers.AppTimerTasks;
import com.misario.stubs.MsCaAgent;

import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.PATCH;
import static org.springframework.http.HttpMethod.POST;

/** Microsoft CA issuers through the REST API, answered by the stand-in agent on the same MongoDB. */
class MicrosoftCaAgentTest extends ApiTestBase {

    private static final String FQDN = "msagent.test";
    /**
     * Shared across tests and created under the class lock in approvedAgent; null until the first
     * test needs it.
     */
    private static MsCaAgent agent;

    @Autowired
    private AppTimerTasks timers;

    @Autowired
    private AgentsRepository agents;

    @Autowired
    private CertificateRequestMsgRepository requestMessages;

    @AfterAll
    static void stopAgent() throws Exception {
        if (agent != null) {
            agent.stop();
        }
    }

    @Test
    void agentsAreListedApprovedDeniedAndDeleted() throws Exception {
        // A separate agent offering only User, so approval changes here leave the shared agent
        // untouched.
        MsCaAgent other = new MsCaAgent(mongoUri(), "other.test", List.of("User"));
        other.start();
        try {
            // A newly registered agent starts unapproved.
            String id = awaitAgent("other.test").get("id").asText();
            assertFalse(awaitAgent("other.test").get("approved").asBoolean());
            call(PATCH, "/admin/agents/approve/" + id, adminToken(), null, 200);
            assertTrue(awaitAgent("other.test").get("approved").asBoolean());
            call(PATCH, "/admin/agents/deny/" + id, adminToken(), null, 200);
            assertFalse(awaitAgent("other.test").get("approved").asBoolean());
            call(DELETE, "/admin/agents/" + id, adminToken(), null, 200);
            // Deleting an already deleted agent gives 404.
            call(DELETE, "/admin/agents/" + id, adminToken(), null, 404);
        } finally {
            other.stop();
        }
    }

    @Test
    void issuerIsAddedUpdatedAndIssuesAndRevokesThroughTheAgent() throws Exception {
        String token = adminToken();
        // A HashMap rather than the immutable Map.of, because template and caCerts are added to
        // the same body after the templates call.
        Map<String, Object> ca = new HashMap<>(Map.of("caName", "MS issuer", "msConfig", "ca.test\\Issuing CA",
                "agents", List.of(approvedAgent())));
        JsonNode offered = json(POST, "/admin/ca/microsoft/templates", token, ca);
        // The templates are the ones the shared agent was created with, in the same order.
        assertEquals("[\"WebServer\",\"User\"]", offered.get("templates").toString());
        String caCert = offered.get("caCertificates").get(0).asText();
        ca.put("template", "WebServer");
        ca.put("caCerts", List.of(caCert));
        String caId = json(POST, "/admin/ca/microsoft/add", token, ca).get("id").asText();
        assertEquals(offered.get("templates"), json(GET, "/admin/ca/microsoft/" + caId + "/templates", token, null).get("templates"));
        assertEquals("User", json(PATCH, "/admin/ca/microsoft/" + caId + "/update", token, Map.of("template", "User")).get("template").asText());

        JsonNode issued = json(POST, "/certs/requestp10", token, csrRequest(caId));
        X509Certificate cert = x509(issued.get("pemCert").asText());
        // The issued certificate must verify under the CA certificate the agent offered earlier.
        cert.verify(x509(caCert).getPublicKey());
        assertEquals("CN=ms.example.com", cert.getSubjectX500Principal().getName());

        JsonNode revoked = json(POST, "/certs/revoke", token, Map.of("caId", caId, "certId", issued.get("id").asText(), "reason", "key compromise"));
        assertEquals("Revoked", revoked.get("status").asText());
    }

    @Test
    void agentRefusalsAndDeniedAgentsAreUnprocessable() throws Exception {
        String token = adminToken();
        String agentId = approvedAgent();
        // The add itself is accepted, but NotOffered is not among the agent's templates, so
        // issuance later fails with 422.
        String caId = json(POST, "/admin/ca/microsoft/add", token, Map.of("caName", "MS refusing", "msConfig", "ca.test\\Issuing CA",
                "agents", List.of(agentId), "template", "NotOffered", "caCerts", List.of())).get("id").asText();
        Map<String, Object> request = csrRequest(caId);
        assertTrue(refusal(POST, "/certs/requestp10", token, request, 422).contains("does not offer the template NotOffered"));
        // Denying the shared agent turns the same request into a 422 that names it; finally
        // approves the agent again so it is left approved whatever the outcome.
        call(PATCH, "/admin/agents/deny/" + agentId, token, null, 200);
        try {
            assertTrue(refusal(POST, "/certs/requestp10", token, request, 422).contains("currently denied: " + FQDN));
        } finally {
            call(PATCH, "/admin/agents/approve/" + agentId, token, null, 200);
        }
    }

    @Test
    void requestNoAgentAnswersTimesOut() throws Throwable {
        // No agent is listed, so nothing answers before the 600 ms limit and the call ends in 408
        // with a timed-out message.
        withSettings(Map.of("templateRequestTimeoutMilliSecs", 600, "responsePollIntervalMilliSecs", 200), () ->
                assertTrue(refusal(POST, "/admin/ca/microsoft/templates", adminToken(), Map.of("caName", "MS silent", "msConfig", "ca.test\\Silent CA",
                        "agents", List.of()), 408).contains("timed out")));
    }

    @Test
    void requestWhoseRecordIsRemovedTimesOut() throws Throwable {
        String token = adminToken();
        // Approved, but no process acts for it, so its requests are never answered.
        CaAgent idle = new CaAgent();
        idle.setFqdn("idle.test");
        idle.setApproved(true);
        String agentId = agents.save(idle).getId();
        String caId = json(POST, "/admin/ca/microsoft/add", token, Map.of("caName", "MS idle", "msConfig", "ca.test\\Idle CA",
                "agents", List.of(agentId), "template", "User", "caCerts", List.of())).get("id").asText();
        Map<String, Object> request = csrRequest(caId);
        // another process removes the request record while certman polls for the answer
        Thread remover = new Thread(() -> {
            // A busy loop until interrupted, so request records are removed almost as soon as
            // certman writes them.
            while (!Thread.currentThread().isInterrupted()) {
                requestMessages.deleteAll();
            }
        });
        remover.start();
        try {
            // The preemptive 20-second limit fails the test instead of letting it hang if polling
            // never ends once its record is gone; the expected result is still a 408 after 600 ms.
            withSettings(Map.of("certRequestTimeoutMilliSecs", 600, "responsePollIntervalMilliSecs", 200), () ->
                    assertTimeoutPreemptively(Duration.ofSeconds(20), () -> refusal(POST, "/certs/requestp10", token, request, 408)));
        } finally {
            // Interrupt, then join, so the remover has stopped deleting before the idle agent
            // record is removed and the next test runs.
            remover.interrupt();
            remover.join();
            agents.deleteById(agentId);
        }
    }

    /** Starts the shared agent once, approves it and has certman wrap the data key for it at once. */
    private String approvedAgent() throws Exception {
        // The class lock keeps concurrent callers from starting the shared agent twice.
        synchronized (MicrosoftCaAgentTest.class) {
            if (agent == null) {
                agent = new MsCaAgent(mongoUri(), FQDN, List.of("WebServer", "User"));
                agent.start();
            }
        }
        String id = awaitAgent(FQDN).get("id").asText();
        // Approval runs on every call, which also re-approves the agent if an earlier test denied
        // it.
        call(PATCH, "/admin/agents/approve/" + id, adminToken(), null, 200);
        timers.checkAgents();
        return id;
    }

    /** The agent registered as fqdn, waiting for it to register. */
    private JsonNode awaitAgent(String fqdn) throws Exception {
        // Up to 50 tries 100 ms apart, about five seconds, re-reading the agent list on each try;
        // the AssertionError names the fqdn that never appeared.
        for (int i = 0; i < 50; i++) {
            for (JsonNode a : json(GET, "/admin/agents", adminToken(), null)) {
                if (a.get("fqdn").asText().equals(fqdn)) {
                    return a;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError(fqdn + " did not register");
    }
}
