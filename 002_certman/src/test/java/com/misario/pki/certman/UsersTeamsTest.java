/*
 * Covers user and team management over the REST API with ApiTestBase's helpers: each test creates
 * its own users, teams or issuers under distinct names and checks the response bodies and status
 * codes. Settings such as the failure limit or the password rules change only inside withSettings
 * blocks. Tests share one database, so wrongPasswordsLockTheAccount deletes the user it added to
 * Admins. That keeps the admin user the last admin user, as lastAdminTeamAndUserAreGuarded
 * expects.
 */
package com.misario.pki.certman;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.PATCH;
import static org.springframework.http.HttpMethod.POST;

/** Sessions, the current user, users, API tokens, teams and the password rules through the REST API. */
class UsersTeamsTest extends ApiTestBase {

    /**
     * The email is derived from the username; the returned node holds the new user's id.
     */
    private JsonNode addUser(String username, String password, boolean mustChange) throws Exception {
        return json(POST, "/admin/users/add", adminToken(), Map.of("username", username, "password", password,
                "email", username + "@example.com", "mustChangePassword", mustChange));
    }

    private static Map<String, String> creds(String username, String password) {
        return Map.of("username", username, "password", password);
    }

    private static Map<String, String> change(String username, String oldPassword, String newPassword) {
        return Map.of("username", username, "oldPassword", oldPassword, "newPassword", newPassword);
    }

    @Test
    void logInChangePasswordAndLogOut() throws Exception {
        // The ping endpoint echoes its path value and needs no token.
        assertEquals("p1", text(call(GET, "/monitor/ping/p1", null, null, 200)));
        addUser("sam", "Sam-pass1", true);
        // A user flagged to change the password gets 403 at login until it has been changed;
        // /changepassword itself is called without a token.
        assertEquals("User must change password", refusal(POST, "/login", null, creds("sam", "Sam-pass1"), 403));
        json(POST, "/changepassword", null, change("sam", "Sam-pass1", "Sam-pass2"));
        // Two logins give two independent sessions. /logouthere ends only the one it is called
        // with, and /logouteverywhere later ends every remaining one.
        String first = login("sam", "Sam-pass2"), second = login("sam", "Sam-pass2");
        assertEquals("sam", json(GET, "/logouthere", first, null).get("username").asText());
        call(GET, "/currentuser", first, null, 403);
        assertEquals("sam", json(GET, "/currentuser", second, null).get("username").asText());
        String third = login("sam", "Sam-pass2");
        json(GET, "/logouteverywhere", third, null);
        call(GET, "/currentuser", second, null, 403);
    }

    /** The settings' failure count disables a user; an admin is delayed instead; re-enabling resets the count. */
    @Test
    void wrongPasswordsLockTheAccount() throws Throwable {
        // ada is added to Admins so that the same failure limit can be seen to act differently on
        // an admin.
        String id = addUser("lou", "Lou-pass1", false).get("id").asText();
        String adaId = addUser("ada", "Ada-pass1", false).get("id").asText();
        json(POST, "/admin/teams/adduser", adminToken(), Map.of("username", "ada", "teamname", "Admins"));
        withSettings(Map.of("maxUserFailedPasswordAttempts", 2), () -> {
            // With the limit at 2, two wrong passwords reach it for lou and for ada.
            for (String user : new String[]{"lou", "lou", "ada", "ada"}) {
                call(POST, "/login", null, creds(user, "wrong"), 401);
            }
        });
        // Outside withSettings lou stays disabled, and even the right password is refused with
        // account disabled.
        assertTrue(refusal(POST, "/login", null, creds("lou", "Lou-pass1"), 401).contains("account disabled"));
        JsonNode lou = json(GET, "/admin/users/" + id, adminToken(), null);
        assertFalse(lou.get("enabled").asBoolean());
        assertEquals(2, lou.get("numFailedLoginAttempts").asInt());
        // Setting enabled back to true lets the right password log in again.
        json(PATCH, "/admin/users/" + id + "/update", adminToken(), Map.of("enabled", true));
        login("lou", "Lou-pass1");

        // ada, at the same limit, gets a delay message instead and stays enabled.
        assertTrue(refusal(POST, "/login", null, creds("ada", "Ada-pass1"), 401).contains("delay"));
        assertTrue(json(GET, "/admin/users/" + adaId, adminToken(), null).get("enabled").asBoolean());
        // Deleting ada takes it out of Admins again, so the admin user remains the last admin user
        // there.
        call(DELETE, "/admin/users/" + adaId, adminToken(), null, 200);
    }

    /** Issue 12: a password breaking a rule of the settings is refused with the rule, on add and on change. */
    @Test
    void passwordRulesFromTheSettings() throws Throwable {
        addUser("pia", "Pia-pass1", false);
        // With passwordMinNumbers at 2, Pat-pass1 and Pia-pass2 hold one digit each and are
        // refused with the rule's text; Pia-pass22 holds two and is accepted.
        withSettings(Map.of("passwordMinNumbers", 2), () -> {
            String rule = "It must contain at least 2 numbers";
            assertTrue(refusal(POST, "/admin/users/add", adminToken(), Map.of("username", "pat", "password", "Pat-pass1", "email", "p@x.org"), 422).contains(rule));
            assertTrue(refusal(POST, "/changepassword", null, change("pia", "Pia-pass1", "Pia-pass2"), 422).contains(rule));
            json(POST, "/changepassword", null, change("pia", "Pia-pass1", "Pia-pass22"));
        });
        // The changed password stays valid after the settings block ends.
        login("pia", "Pia-pass22");
    }

    @Test
    void usersAndTheirApiTokens() throws Exception {
        String admin = adminToken();
        String id = addUser("una", "Una-pass1", false).get("id").asText();
        // An empty username gives 400, whereas rule breaches elsewhere give 422.
        assertTrue(refusal(POST, "/admin/users/add", admin, Map.of("username", "", "password", "Una-pass1"), 400).contains("A username must be specified"));
        assertTrue(json(GET, "/admin/users", admin, null).findValuesAsText("username").contains("una"));
        assertTrue(json(GET, "/admin/users/usernames", admin, null).toString().contains("\"una\""));
        assertEquals(id, json(GET, "/admin/users/username/una", admin, null).get("id").asText());
        assertEquals("una2@example.com", json(PATCH, "/admin/users/" + id + "/update", admin, Map.of("email", "una2@example.com")).get("email").asText());
        // Updating by username and by id act on the same record, as the read-back by id shows.
        assertEquals("una3@example.com", json(PATCH, "/admin/users/una/updatebyusername", admin, Map.of("email", "una3@example.com")).get("email").asText());
        assertEquals("una3@example.com", json(GET, "/admin/users/" + id, admin, null).get("email").asText());

        // The returned token value works directly as a session token for its user.
        JsonNode apiToken = json(POST, "/admin/users/addapitoken", admin, Map.of("username", "una", "tokenName", "una-ci", "validitySeconds", 3600));
        assertEquals("una", json(GET, "/currentuser", apiToken.get("token").asText(), null).get("username").asText());
        JsonNode listed = json(GET, "/admin/users/" + id + "/getapitokens", admin, null).get(0);
        assertEquals("una-ci", listed.get("name").asText());
        // The listing returns the token's name but an empty token value.
        assertEquals("", listed.get("token").asText());
        call(POST, "/admin/users/revokeapitoken/" + listed.get("id").asText(), admin, null, 200);
        // Once revoked, the token is refused with 403 and no longer listed.
        call(GET, "/currentuser", apiToken.get("token").asText(), null, 403);
        assertEquals(0, json(GET, "/admin/users/" + id + "/getapitokens", admin, null).size());

        call(DELETE, "/admin/users/" + id, admin, null, 200);
        // Reading a deleted user still answers 200, with a body of null; deleting it again gives
        // 404.
        assertEquals("null", text(call(GET, "/admin/users/" + id, admin, null, 200)));
        call(DELETE, "/admin/users/" + id, admin, null, 404);
    }

    @Test
    void currentUserProfileTeamsIssuersAndTokens() throws Exception {
        String admin = adminToken();
        addUser("cy", "Cy-pass1", false);
        String teamId = json(POST, "/admin/teams/add", admin, Map.of("name", "Cy team")).get("id").asText();
        json(POST, "/admin/teams/adduser", admin, Map.of("username", "cy", "teamname", "Cy team"));
        String caId = json(POST, "/admin/ca/digicert/add", admin, Map.of("caName", "Cy issuer", "caType", 2)).get("id").asText();
        // Adding the same CA to the team twice must still leave one entry in authorisedCas.
        json(POST, "/admin/teams/addcatoteams", admin, Map.of("caId", caId, "teamIds", new String[]{teamId}));
        json(POST, "/admin/teams/addcatoteams", admin, Map.of("caId", caId, "teamIds", new String[]{teamId}));
        // the CA is listed once, and an empty name leaves the team's name as it is
        JsonNode team = json(PATCH, "/admin/teams/" + teamId + "/update", admin, Map.of("name", ""));
        assertEquals("[\"" + caId + "\"]", team.get("authorisedCas").toString());
        assertEquals("Cy team", team.get("name").asText());
        json(POST, "/admin/users/addapitoken", admin, Map.of("username", "cy", "tokenName", "cy-token", "validitySeconds", 600));

        String cy = login("cy", "Cy-pass1");
        assertEquals("cy@example.com", json(GET, "/currentuser", cy, null).get("email").asText());
        // An empty teamsIds list in the user's own update leaves the team membership unchanged, as
        // the returned teamsIds still holds the team.
        JsonNode updated = json(PATCH, "/currentuser/update", cy, Map.of("email", "cy@example.org", "teamsIds", new String[0]));
        assertEquals("cy@example.org", updated.get("email").asText());
        assertEquals(teamId, updated.get("teamsIds").get(0).asText());
        assertEquals("Cy team", json(GET, "/currentuser/myteams", cy, null).get(0).get("name").asText());
        // The user's issuers are listed by CA name, reached through the team the CA was authorised
        // for.
        assertEquals("[\"Cy issuer\"]", json(GET, "/currentuser/myissuers", cy, null).toString());
        JsonNode tokens = json(GET, "/currentuser/myapitokens", cy, null);
        assertEquals("cy-token", tokens.get(0).get("name").asText());
        call(POST, "/currentuser/revokeapitoken/" + tokens.get(0).get("id").asText(), cy, null, 200);
        assertEquals(0, json(GET, "/currentuser/myapitokens", cy, null).size());
        // cy belongs to no admin team, so the admin user list is forbidden.
        call(GET, "/admin/users", cy, null, 403);
    }

    @Test
    void teamsAndTheirMembers() throws Exception {
        String admin = adminToken();
        String userId = addUser("tom", "Tom-pass1", false).get("id").asText();
        String id = json(POST, "/admin/teams/add", admin, Map.of("name", "Ops")).get("id").asText();
        // A team added without internalGroup is a USER team.
        assertEquals("USER", json(GET, "/admin/teams/byname/Ops", admin, null).get("internalGroup").asText());
        JsonNode updated = json(PATCH, "/admin/teams/" + id + "/update", admin, Map.of("description", "Operations", "ipWhiteList", "10.0.0.1"));
        assertEquals("Operations", updated.get("description").asText());
        assertEquals(id, updated.get("id").asText());
        // An address list that does not parse is refused with 422, as is a second team named Ops.
        call(PATCH, "/admin/teams/" + id + "/update", admin, Map.of("ipWhiteList", "not an address"), 422);
        call(POST, "/admin/teams/add", admin, Map.of("name", "Ops"), 422);

        json(POST, "/admin/teams/adduser", admin, Map.of("username", "tom", "teamname", "Ops"));
        assertEquals("tom", json(GET, "/admin/teams/membersfromname/Ops", admin, null).get(0).get("username").asText());
        assertEquals("tom", json(GET, "/admin/teams/membersfromid/" + id, admin, null).get(0).get("username").asText());
        assertEquals("Ops", json(GET, "/admin/teams/forusername/tom", admin, null).get(0).get("name").asText());
        assertEquals("Ops", json(GET, "/admin/teams/foruserid/" + userId, admin, null).get(0).get("name").asText());
        // the team's address list now binds its members: MockMvc calls from 127.0.0.1, which is always allowed
        login("tom", "Tom-pass1");
        json(POST, "/admin/teams/removeuser", admin, Map.of("username", "tom", "teamname", "Ops"));
        assertEquals(0, json(GET, "/admin/teams/membersfromid/" + id, admin, null).size());
        call(DELETE, "/admin/teams/" + id, admin, null, 200);
        // A deleted team reads back as null with status 200.
        assertEquals("null", text(call(GET, "/admin/teams/" + id, admin, null, 200)));
    }

    /** There must always be an admin team with an admin in it. */
    @Test
    void lastAdminTeamAndUserAreGuarded() throws Exception {
        String admin = adminToken();
        String admins = json(GET, "/admin/teams/byname/Admins", admin, null).get("id").asText();
        // Deletion is refused while Admins still has members.
        assertTrue(refusal(DELETE, "/admin/teams/" + admins, admin, null, 422).contains("still has users"));
        // Admins is the only ADMIN team at this point, so changing its group to USER is refused.
        assertTrue(refusal(PATCH, "/admin/teams/" + admins + "/update", admin, Map.of("internalGroup", "USER"), 422).contains("last admin team"));
        // The admin user is the last admin user in Admins, so removing it is refused.
        assertTrue(refusal(POST, "/admin/teams/removeuser", admin, Map.of("username", ADMIN, "teamname", "Admins"), 422).contains("last admin user"));
        String users = json(POST, "/admin/teams/add", admin, Map.of("name", "Guard users")).get("id").asText();
        // Setting the admin's teams to a single USER team would take it out of every admin team,
        // which is refused.
        assertTrue(refusal(PATCH, "/currentuser/update", admin, Map.of("teamsIds", new String[]{users}), 422).contains("from all admin teams"));
        // A second ADMIN team can be added and deleted, because Admins remains.
        String spare = json(POST, "/admin/teams/add", admin, Map.of("name", "Spare admins", "internalGroup", "ADMIN")).get("id").asText();
        call(DELETE, "/admin/teams/" + spare, admin, null, 200);
        // After the refused changes the admin still belongs to the ADMIN group.
        assertEquals("ADMIN", json(GET, "/currentuser", admin, null).get("group").asText());
    }
}
