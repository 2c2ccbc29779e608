/*
 * Runs e-mail settings and the mail queue against a GreenMail SMTP server started once for the
 * class. mailServer() points certman at that server, and each test then triggers mail through an
 * endpoint or a timer method, flushes the queue by calling sendQueuedEmails, and reads what
 * GreenMail received, filtered by recipient and subject. Because the scheduled timer may also
 * flush the queue, and received mail builds up across tests, mail() asks only for at least the
 * given count and returns the latest. Emailed passwords are pulled from the HTML body with a regex
 * and then changed through /changepassword.
 */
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
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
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
        // Port 0 lets the operating system choose a free port, which mailServer() reads back from
        // getSmtp().getPort().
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
        // The returned settings must not expose the mail password in plain text.
        assertNotEquals("Mail-Pass1", settings.get("mailServerPassword").asText());
        assertEquals(settings.get("mailServerPort"), json(GET, "/admin/email/settings", admin, null).get("mailServerPort"));

        String id = json(POST, "/admin/users/addandemailpassword", admin, Map.of("username", "carol", "email", "carol@misario.test")).get("id").asText();
        // First emailed password for the new user: at least one login mail, with the latest taken.
        changePassword("carol", mailedPassword("carol@misario.test", 1), "Carol-Pass1!");
        json(PATCH, "/admin/users/" + id + "/updateandemailpassword", admin, Map.of());
        // After the reset there are at least two login mails, and the latest one carries the new
        // password.
        changePassword("carol", mailedPassword("carol@misario.test", 2), "Carol-Pass2!");

        // An address with a double @ is accepted at user creation.
        json(POST, "/admin/users/addandemailpassword", admin, Map.of("username", "dave", "email", "dave@@misario.test"));
        emailService.sendQueuedEmails();
        // After a queue run, nothing is left in the queue for the bad address.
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
        // The certificate is self-signed (issuer = subject), with the current millisecond as
        // serial. It is valid from one day ago to now + 108 h; 108 / 24 = 4.5 days, which is
        // inside the 5-day window and gives "(in 4.5 days)" below.
        byte[] cert = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 108 * 3600000L), name, key.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(key.getPrivate())).getEncoded();
        // The DER certificate is imported as base64 with an owner and a team, so the reminder goes
        // to the owner's address.
        json(POST, "/certs/import", admin, Map.of("certData", Base64.getEncoder().encodeToString(cert), "ownerUserId", owner, "teamId", team));

        // Queues the reminder; the queue is sent inside mail() through mails().
        timers.checkCertExpiry();
        assertTrue(((String) mail("erin@misario.test", "Expiry Notification for CN=expiring.example.com", 1).getContent()).contains("(in 4.5 days)"));
    }

    /**
     * The issued-certificate notice goes to the CC address; a requester whose requests need approval gets
     * the approval and rejection notices, and no issued notice as the requester's team turns it off.
     */
    @Test
    void issuedApprovedAndRejectedNotices() throws Exception {
        String admin = adminToken();
        mailServer(admin);
        String caId = json(POST, "/admin/ca/ejbca/add", admin, ejbcaIssuer("EJBCA mail issuer")).get("id").asText();
        Map<String, Object> request = csrRequest(caId);
        json(POST, "/certs/requestp10", admin, request);
        // The issued notice goes to the CC address from mailServer() and carries the PEM
        // certificate in its body.
        assertTrue(((String) mail("pki@misario.test", "Certificate CN=ms.example.com Issued OK", 1).getContent()).contains("-----BEGIN CERTIFICATE-----"));
        // the subject reaches the HTML body as text
        json(POST, "/certs/requestp10", admin, Map.of("issuerId", caId, "teamName", request.get("teamName"), "csr", csr("CN=Smith & Sons")));
        assertTrue(((String) mail("pki@misario.test", "Certificate CN=Smith & Sons Issued OK", 1).getContent()).contains("<b>CN=Smith &amp; Sons</b>"));

        // This team is authorised for the new CA and has dontSendEmailsOnIssue set, so its members
        // get no issued notice.
        json(POST, "/admin/teams/add", admin, Map.of("name", "Mail requesters", "authorisedCas", List.of(caId), "dontSendEmailsOnIssue", true));
        String frank = json(POST, "/admin/users/add", admin, Map.of("username", "frank", "email", "frank@misario.test", "password", "Frank-Pass1!")).get("id").asText();
        json(POST, "/admin/teams/adduser", admin, Map.of("username", "frank", "teamname", "Mail requesters"));
        // The workflow makes any admin's approval a condition of a certificate request, but only
        // for the listed user id.
        json(POST, "/admin/workflow/add", admin, Map.of("name", "Mail approval", "onAction", "Certificate Requested", "doAction", "Obtain Approval",
                "approvalFromType", "Any Admin", "whereUserIds", List.of(frank), "enabled", true));
        String token = login("frank", "Frank-Pass1!");
        Map<String, Object> frankRequest = Map.of("issuerId", caId, "teamName", "Mail requesters", "csr", request.get("csr"));
        // With approval required, the request returns a requestId instead of a certificate.
        String approval = json(POST, "/certs/requestp10", token, frankRequest).get("requestId").asText();
        json(POST, "/approval/" + approval + "/approve/ok", admin, null);
        assertTrue(((String) mail("frank@misario.test", "Certificate Request Approved", 1).getContent())
                .contains("Your request for the certificate CN=ms.example.com has been approved"));
        approval = json(POST, "/certs/requestp10", token, frankRequest).get("requestId").asText();
        json(POST, "/approval/" + approval + "/reject/no", admin, null);
        assertTrue(((String) mail("frank@misario.test", "Certificate Request Rejected", 1).getContent())
                .contains("Your request for the certificate CN=ms.example.com has been rejected"));
        // The requester gets no issued notice after the approved request, because of the team
        // flag; exactly zero, since this address only exists in this test.
        assertEquals(0, mails("frank@misario.test", "Certificate CN=ms.example.com Issued OK").size());
    }

    /**
     * Points certman at the SMTP stand-in, with SMTP AUTH, expiry reminders and issued notices (copied to
     * pki@) on; the settings apply from the next queue run, as the timer's.
     */
    private JsonNode mailServer(String admin) throws Exception {
        // The port is sent as a string; SMTP AUTH, expiry mails and issued mails are all switched
        // on.
        JsonNode settings = json(PATCH, "/admin/email/settings/update", admin, Map.of("mailServerHost", "127.0.0.1", "mailServerPort", String.valueOf(smtp.getSmtp().getPort()),
                "mailServerRequiresAuth", true, "mailServerUsername", "certman", "mailServerPassword", "Mail-Pass1",
                "fromEmailAddress", "certman@misario.test", "sendEmailsOnCertExpiry", true, "sendEmailsOnCertIssue", true,
                "certIssuedCcEmailAddresses", List.of("pki@misario.test")));
        // Running the queue once puts the new settings into effect before the caller triggers any
        // mail.
        emailService.sendQueuedEmails();
        return settings;
    }

    /** Sends the queue; the mails to the address with the subject, oldest first. */
    private List<MimeMessage> mails(String to, String subject) throws Exception {
        // Sends the queue first, so mail queued by the caller's last step has reached GreenMail
        // before the search.
        emailService.sendQueuedEmails();
        List<MimeMessage> mails = new ArrayList<>();
        // GreenMail filters by recipient address and returns every message; the subject is then
        // matched exactly.
        for (MimeMessage mail : smtp.findReceivedMessages(user -> user.getEmail().equals(to), mail -> true).toList()) {
            if (subject.equals(mail.getSubject())) {
                mails.add(mail);
            }
        }
        return mails;
    }

    /** The latest such mail, the count-th at least (the 10 s timer may have sent it first, or sent it too). */
    private MimeMessage mail(String to, String subject, int count) throws Exception {
        List<MimeMessage> mails = mails(to, subject);
        // The subject is the assertion message, so a failure shows which mail never arrived.
        assertTrue(mails.size() >= count, subject);
        // The last element is the newest, which matters once earlier mails with the same subject
        // exist.
        return mails.get(mails.size() - 1);
    }

    private String mailedPassword(String to, int count) throws Exception {
        MimeMessage mail = mail(to, "Your Certdog Login", count);
        // The non-greedy group stops at the first </b>, so only the password is captured; the body
        // is read as a single String of HTML.
        Matcher password = Pattern.compile("Password: <b>(.+?)</b>").matcher((String) mail.getContent());
        assertTrue(password.find());
        return password.group(1);
    }

    private void changePassword(String username, String oldPassword, String newPassword) throws Exception {
        // No token is sent: the old password in the body authenticates the change.
        json(POST, "/changepassword", null, Map.of("username", username, "oldPassword", oldPassword, "newPassword", newPassword));
    }
}
