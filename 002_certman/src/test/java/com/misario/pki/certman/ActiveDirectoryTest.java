/*
 * Runs an in-memory directory for the whole class and drives the admin and sign-in API against it
 * in one ordered scenario. It stores a credential, points the AD settings at the directory with
 * it, checks the group search, and maps teams to directory groups. It then signs in two users with
 * different name forms and checks their stored accounts and teams. The steps depend on their
 * order: the credential can be deleted only after the settings that name it are removed.
 */
package com.misario.pki.certman;

import com.fasterxml.jackson.databind.JsonNode;
import com.misario.stubs.ActiveDirectoryServer;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.PATCH;
import static org.springframework.http.HttpMethod.POST;

/** Active Directory settings, group search and sign-in against the in-memory directory stand-in. */
class ActiveDirectoryTest extends ApiTestBase {
    private static ActiveDirectoryServer ad;

    /**
     * Started once before the tests and closed after them, so the settings URL can be built from
     * its port.
     */
    @BeforeAll
    static void startDirectory() throws Exception {
        ad = new ActiveDirectoryServer(0);
    }

    @AfterAll
    static void stopDirectory() {
        ad.close();
    }

    @Test
    void settingsGroupsAndSignIn() throws Exception {
        String admin = adminToken();
        String credId = json(POST, "/admin/credentials/add", admin,
                Map.of("name", "AD reader", "username", "svc-certman@misario.test", "password", "Svc-Pass1")).get("id").asText();
        json(PATCH, "/admin/ad/settings/update", admin, Map.of("url", "ldap://127.0.0.1:" + ad.getPort(), "credentialId", credId,
                "userBase", ActiveDirectoryServer.USERS, "groupBase", ActiveDirectoryServer.GROUPS));
        assertEquals(credId, json(GET, "/admin/ad/settings", admin, null).get("credentialId").asText());
        // Deleting the credential is refused with 422 while the AD settings still name it.
        call(DELETE, "/admin/credentials/" + credId, admin, null, 422);
        // A search for "PKI" must return exactly the two PKI groups; texts turns the reply into a
        // set, so their order does not matter.
        assertEquals(Set.of("PKI Admins", "PKI Users"), texts(json(GET, "/admin/ad/groups/PKI", admin, null)));

        String users = team(admin, "AD PKI users", "PKI Users");
        String admins = team(admin, "AD PKI admins", "PKI Admins");
        // This team maps to a group that neither user belongs to, so it appears in neither user's
        // expected teams.
        team(admin, "AD auditors", "Auditors");
        // alice is in PKI Users only through PKI Admins
        signIn("MISARIO\\alice", "Alice-Pass1", "alice@misario.test", Set.of(users, admins));
        // bob signs in with his principal name and is a member of PKI Users only.
        signIn("bob@misario.test", "Bob-Pass1", "bob@misario.test", Set.of(users));
        // A known principal with another user's password is rejected with 401.
        call(POST, "/login", null, Map.of("username", "alice@misario.test", "password", "Bob-Pass1"), 401);

        // Removing the settings clears the credential reference, after which the credential can be
        // deleted.
        call(DELETE, "/admin/ad/settings", admin, null, 200);
        assertFalse(json(GET, "/admin/ad/settings", admin, null).hasNonNull("credentialId"));
        call(DELETE, "/admin/credentials/" + credId, admin, null, 200);
    }

    private String team(String admin, String name, String adGroup) throws Exception {
        return json(POST, "/admin/teams/add", admin, Map.of("name", name, "adGroups", List.of(adGroup))).get("id").asText();
    }

    /** Signs in and checks the stored account: an AD account named by its principal, in the teams its groups give. */
    private void signIn(String name, String password, String principal, Set<String> teams) throws Exception {
        // The token returned by /login authorises the /currentuser call.
        String token = json(POST, "/login", null, Map.of("username", name, "password", password)).get("token").asText();
        JsonNode user = json(GET, "/currentuser", token, null);
        assertEquals(principal, user.get("username").asText());
        assertEquals(principal, user.get("email").asText());
        assertEquals(1, user.get("accountType").asInt());
        assertEquals(teams, texts(user.get("teamsIds")));
    }

    /**
     * Collects the text of each array element into a set, so comparisons ignore order and
     * duplicates.
     */
    private static Set<String> texts(JsonNode array) {
        Set<String> texts = new HashSet<>();
        array.forEach(node -> texts.add(node.asText()));
        return texts;
    }
}
