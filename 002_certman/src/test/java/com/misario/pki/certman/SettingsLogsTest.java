/*
 * Reads, changes and restores the application settings, and exercises the log endpoints for both
 * entries added through the API and entries the application writes itself. The settings test
 * writes the original values back at the end, so later tests see them unchanged.
 */
package com.misario.pki.certman;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.PATCH;
import static org.springframework.http.HttpMethod.POST;

/** Settings and logs through the REST API. */
class SettingsLogsTest extends ApiTestBase {

    @Test
    void settingsAndServerDetails() throws Exception {
        String admin = adminToken();
        JsonNode before = json(GET, "/admin/settings", admin, null);
        // The failed-password limit reads 5 in this application before any change.
        assertEquals(5, before.get("maxUserFailedPasswordAttempts").asInt());
        // Sends the whole settings object with only two fields changed.
        ObjectNode changed = ((ObjectNode) before.deepCopy()).put("apiKeyInactiveTimeoutSecs", 1200).put("failedAdminLoginDelaySecs", 0);
        JsonNode after = json(PATCH, "/admin/settings/update", admin, changed);
        // zero means "not given" for the timings
        assertEquals(1200, after.get("apiKeyInactiveTimeoutSecs").asInt());
        // The value stored for the admin login delay is compared with the value before the update,
        // not with the 0 that was sent.
        assertEquals(before.get("failedAdminLoginDelaySecs"), after.get("failedAdminLoginDelaySecs"));
        // A fresh read equals the update's response, so the change was stored.
        assertEquals(after, json(GET, "/admin/settings", admin, null));
        // Writes the original settings back.
        json(PATCH, "/admin/settings/update", admin, before);
        assertEquals("1.14.0", json(GET, "/admin/settings/serverdetails", admin, null).get("version").asText());
    }

    @Test
    void logsListSearchAndAdd() throws Exception {
        String admin = adminToken();
        // The level and source set here are what the search below filters on.
        JsonNode added = json(POST, "/admin/logs", admin, Map.of("message", "disk nearly full", "logLevel", 2, "source", "agent-7", "username", "ops"));
        String id = added.get("id").asText();
        assertEquals("disk nearly full", json(GET, "/admin/logs/" + id, admin, null).get("message").asText());
        assertTrue(json(GET, "/admin/logs", admin, null).findValuesAsText("message").contains("disk nearly full"));
        // the application's own entries: the first admin's start, logins
        assertTrue(json(GET, "/admin/logs/lastmins/60", admin, null).findValuesAsText("source").contains("certman"));
        assertTrue(json(GET, "/admin/logs/sources", admin, null).toString().contains("\"agent-7\""));

        JsonNode found = json(POST, "/admin/logs/search", admin, Map.of("logLevels", List.of(2), "sources", List.of("agent-7"), "messageContains", "nearly"));
        // Only this entry matches level 2, source agent-7 and the text. The same text at level 4
        // matches nothing.
        assertEquals(1, found.size());
        assertEquals(id, found.get(0).get("id").asText());
        assertEquals(0, json(POST, "/admin/logs/search", admin, Map.of("logLevels", List.of(4), "messageContains", "nearly")).size());
        // every log line written by the application carries its level under the name the search queries
        JsonNode logins = json(POST, "/admin/logs/search", admin, Map.of("logLevels", List.of(4), "messageContains", "^User .* authenticated OK"));
        assertTrue(logins.size() > 0);
        // An unbalanced parenthesis is not a valid pattern, so the search answers 422 with a
        // message about searching the logs.
        assertTrue(refusal(POST, "/admin/logs/search", admin, Map.of("messageContains", "("), 422).contains("searching the logs"));
    }
}
