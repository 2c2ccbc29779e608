package com.misario.pki.certman;

import com.fasterxml.jackson.databind.JsonNode;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.misario.pki.certman.repositories.EmailQueueRepository;
import com.misario.pki.certman.service.EmailService;
import com.misario.pki.certman.timers.AppTimerTasks;
import jakarta.mail.internet.MimeMessage;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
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
    @Autowired
    private AppTimerTasks timers;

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
        JsonNode settings = mailServer(admin);
        assertNotEquals("Mail-Pass1", settings.get("mailServerPassword").asText());
        assertEquals(settings.get("mailServerPort"), json(GET, "/admin/email/settings", admin, null).get("mailServerPort"));

        String id = json(POST, "/admin/users/addandemailpassword", admin, Map.of("username", "carol", "email", "carol@misario.test")).get("id").asText();
        changePassword("carol", mailedPassword("carol@misario.test", 1), "Carol-Pass1!");
        json(PATCH, "/admin/users/" + id + "/updateandemailpassword", admin, Map.of());
        changePassword("carol", mailedPassword("carol@misario.test", 2), "Carol-Pass2!");

        json(POST, "/admin/users/addandemailpassword", admin, Map.of("username", "dave", "email", "dave@@misario.test"));
        emailService.sendQueuedEmails();
        assertTrue(emailQueue.findAll().stream().noneMatch(mail -> mail.getTo().equals("dave@@misario.test")));
    }

    /** A tracked certificate expiring inside the 5-day reminder window: the expiry check mails its owner. */
    @Test
    void expiryReminderReachesTheOwner() throws Exception {
        String admin = adminToken();
        mailServer(admin);
        String owner = json(POST, "/admin/users/add", admin, Map.of("username", "erin", "email", "erin@misario.test", "password", "Erin-Pass1!")).get("id").asText();
        String team = json(GET, "/currentuser/myteams", admin, null).get(0).get("id").asText();
        KeyPair key = KeyPairGenerator.getInstance("EC").generateKeyPair();
        X500Name name = new X500Name("CN=expiring.example.com");
        long now = System.currentTimeMillis();
        byte[] cert = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 108 * 3600000L), name, key.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(key.getPrivate())).getEncoded();
        json(POST, "/certs/import", admin, Map.of("certData", Base64.getEncoder().encodeToString(cert), "ownerUserId", owner, "teamId", team));

        timers.checkCertExpiry();
        MimeMessage mail = lastMail("erin@misario.test", 1);
        assertEquals("Expiry Notification for CN=expiring.example.com", mail.getSubject());
        assertTrue(((String) mail.getContent()).contains("(in 4.5 days)"));
    }

    /** Points certman at the SMTP stand-in, with SMTP AUTH and expiry reminders on. */
    private JsonNode mailServer(String admin) throws Exception {
        return json(PATCH, "/admin/email/settings/update", admin, Map.of("mailServerHost", "127.0.0.1", "mailServerPort", String.valueOf(smtp.getSmtp().getPort()),
                "mailServerRequiresAuth", true, "mailServerUsername", "certman", "mailServerPassword", "Mail-Pass1",
                "fromEmailAddress", "certman@misario.test", "sendEmailsOnCertExpiry", true));
    }

    /**
     * Sends the queue and returns the latest mail to the address, at least the count-th (the timer
     * may have sent it first, or sent it too).
     */
    private MimeMessage lastMail(String to, int count) {
        emailService.sendQueuedEmails();
        MimeMessage[] mails = smtp.findReceivedMessages(user -> user.getEmail().equals(to), mail -> true).toArray(MimeMessage[]::new);
        assertTrue(mails.length >= count);
        return mails[mails.length - 1];
    }

    private String mailedPassword(String to, int count) throws Exception {
        MimeMessage mail = lastMail(to, count);
        assertEquals("Your Certdog Login", mail.getSubject());
        Matcher password = Pattern.compile("Password: <b>(.+?)</b>").matcher((String) mail.getContent());
        assertTrue(password.find());
        return password.group(1);
    }

    private void changePassword(String username, String oldPassword, String newPassword) throws Exception {
        json(POST, "/changepassword", null, Map.of("username", username, "oldPassword", oldPassword, "newPassword", newPassword));
    }
}
