package com.misario.pki.certman;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;

/**
 * Starts the whole application once (one Spring context for every test class) against an
 * in-process MongoDB stand-in on a free port of 127.0.0.1, with the master password and the
 * first administrator given as at start. Requests go through the security chain with MockMvc.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.MOCK)
@AutoConfigureMockMvc
public abstract class ApiTestBase {

    protected static final String ADMIN = "admin";
    protected static final String ADMIN_PASSWORD = "Adm1n-Pass!";
    protected static final ObjectMapper JSON = new ObjectMapper();
    private static MongoServer mongo;
    private static String adminToken;

    @Autowired
    protected MockMvc mvc;

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        if (mongo == null) {
            mongo = new MongoServer(new MemoryBackend());
            mongo.bind("127.0.0.1", 0);
        }
        registry.add("spring.data.mongodb.uri", ApiTestBase::mongoUri);
        registry.add("cmmasterpassword", () -> "test-master-password");
        registry.add("cmadminusername", () -> ADMIN);
        registry.add("cmadminpassword", () -> "first-" + ADMIN_PASSWORD);
    }

    /** The URI of the in-process MongoDB stand-in the application uses. */
    protected static String mongoUri() {
        return "mongodb://127.0.0.1:" + mongo.getLocalAddress().getPort() + "/certman";
    }

    /** Sends a request (body as JSON when not null) and checks the HTTP status. */
    protected MvcResult call(HttpMethod method, String path, String token, Object body, int status) throws Exception {
        MockHttpServletRequestBuilder rb = request(method, path);
        if (token != null) {
            rb.header("Authorization", "Bearer " + token);
        }
        if (body != null) {
            rb.contentType(MediaType.APPLICATION_JSON).content(body instanceof String s ? s : JSON.writeValueAsString(body));
        }
        MvcResult result = mvc.perform(rb).andReturn();
        assertEquals(status, result.getResponse().getStatus(), () -> method + " " + path + ": " + text(result) + " " + result.getResponse().getErrorMessage());
        return result;
    }

    /** Sends a request expecting 200 and reads the answer as JSON. */
    protected JsonNode json(HttpMethod method, String path, String token, Object body) throws Exception {
        String text = text(call(method, path, token, body, 200));
        return text.isEmpty() ? null : JSON.readTree(text);
    }

    protected static String text(MvcResult result) {
        try {
            return result.getResponse().getContentAsString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    protected String login(String username, String password) throws Exception {
        return json(HttpMethod.POST, "/login", null, "{\"username\":\"" + username + "\",\"password\":\"" + password + "\"}").get("token").asText();
    }

    /** The first administrator's token: the first call changes the start password, as a new admin must. */
    protected synchronized String adminToken() throws Exception {
        if (adminToken == null) {
            MvcResult first = mvc.perform(request(HttpMethod.POST, "/login").contentType(MediaType.APPLICATION_JSON)
                    .content("{\"username\":\"" + ADMIN + "\",\"password\":\"first-" + ADMIN_PASSWORD + "\"}")).andReturn();
            if (first.getResponse().getStatus() == 403) {
                json(HttpMethod.POST, "/changepassword", null, "{\"username\":\"" + ADMIN + "\",\"oldPassword\":\"first-" + ADMIN_PASSWORD
                        + "\",\"newPassword\":\"" + ADMIN_PASSWORD + "\"}");
            }
            adminToken = login(ADMIN, ADMIN_PASSWORD);
        }
        return adminToken;
    }
}
