package com.misario.pki.certman;

import com.fasterxml.jackson.databind.JsonNode;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.misario.pki.certman.repositories.EmailQueueRepository;
import com.misario.pki.certman.service.EmailService;
import jakarta.mail.internet.MimeMessage;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.PATCH;
import static org.springframework.http.HttpMethod.POST;

/**
 * E-mail settings and the mail queue against GreenMail's SMTP server. The queue is sent by the
 * method the 10 s timer calls, rather than waiting for the timer.
 */
class EmailTest extends ApiTestBase {
    private static GreenMail smtp;

    @Autowired
    private EmailService emailService;
    @Autowired
    private EmailQueueRepository emailQueue;

    @BeforeAll
    static void startSmtp() {
        smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
                .withConfiguration(GreenMailConfiguration.aConfig().withUser("certman", "Mail-Pass1"));
        smtp.start();
    }

    @AfterAll
    static void stopSmtp() {
        smtp.stop();
    }

    @Test
    void settingsAndEmailedPasswords() throws Exception {
        String admin = adminToken();
        String port = String.valueOf(smtp.getSmtp().getPort());
        JsonNode settings = json(PATCH, "/admin/email/settings/update", admin, Map.of("mailServerHost", "127.0.0.1", "mailServerPort", port,
                "mailServerRequiresAuth", true, "mailServerUsername", "certman", "mailServerPassword", "Mail-Pass1",
                "fromEmailAddress", "certman@misario.test"));
        assertNotEquals("Mail-Pass1", settings.get("mailServerPassword").asText());
        assertEquals(port, json(GET, "/admin/email/settings", admin, null).get("mailServerPort").asText());

        String id = json(POST, "/admin/users/addandemailpassword", admin, Map.of("username", "carol", "email", "carol@misario.test")).get("id").asText();
        changePassword("carol", mailedPassword("carol@misario.test", 1), "Carol-Pass1!");
        json(PATCH, "/admin/users/" + id + "/updateandemailpassword", admin, Map.of());
        changePassword("carol", mailedPassword("carol@misario.test", 2), "Carol-Pass2!");

        json(POST, "/admin/users/addandemailpassword", admin, Map.of("username", "dave", "email", "dave@@misario.test"));
        emailService.sendQueuedEmails();
        assertTrue(emailQueue.findAll().stream().noneMatch(mail -> mail.getTo().equals("dave@@misario.test")));
    }

    /**
     * Sends the queue and reads the password from the latest mail to the address, the count-th
     * (the timer may have sent it first, or sent it too).
     */
    private String mailedPassword(String to, int count) throws Exception {
        emailService.sendQueuedEmails();
        MimeMessage[] mails = smtp.findReceivedMessages(user -> user.getEmail().equals(to), mail -> true).toArray(MimeMessage[]::new);
        assertTrue(mails.length >= count);
        MimeMessage mail = mails[mails.length - 1];
        assertEquals("Your Certdog Login", mail.getSubject());
        Matcher password = Pattern.compile("Password: <b>(.+?)</b>").matcher((String) mail.getContent());
        assertTrue(password.find());
        return password.group(1);
    }

    private void changePassword(String username, String oldPassword, String newPassword) throws Exception {
        json(POST, "/changepassword", null, Map.of("username", username, "oldPassword", oldPassword, "newPassword", newPassword));
    }
}
