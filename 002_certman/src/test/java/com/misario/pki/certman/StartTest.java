/*
 * Checks how the application answers requests made without a token: the version, an admin path,
 * and a path with a trailing slash.
 */
package com.misario.pki.certman;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The application starts against the MongoDB stand-in and answers as a new user would try it. */
class StartTest extends ApiTestBase {

    @Test
    void versionAnswersWithoutToken() throws Exception {
        assertEquals(14, json(HttpMethod.GET, "/version", null, null).get("minorVersion").asInt());
    }

    /** The chain as written has no entry point of its own: Spring Security answers 403. */
    @Test
    void adminPathWithoutTokenIsRefused() throws Exception {
        call(HttpMethod.GET, "/admin/users", null, null, 403);
    }

    /** A path with a trailing slash is sent, query kept, to the path without it. */
    @Test
    void trailingSlashIsRedirected() throws Exception {
        // A 308 redirect keeps the method and body; the Location header drops the slash but keeps
        // the query.
        assertEquals("/version?x=1", call(HttpMethod.GET, "/version/?x=1", null, null, 308).getResponse().getHeader("Location"));
    }
}
