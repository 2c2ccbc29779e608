/*
 * Builds notification emails about certificates and new accounts from the stored templates, puts
 * them in a database queue, and later delivers them over a mail server. At startup, initialise
 * either seeds one settings record or fills in any templates it lacks, then caches that record in
 * currentSettings and builds mailSender from it. The send methods fill a template's tags from the
 * cached settings and the certificate, and only insert a queue entry. sendQueuedEmails reloads the
 * settings, sends each due entry, and deletes or marks it by the result. updateSettings saves
 * changes, but they reach the cache only on the next loadSettings call.
 */
package com.misario.pki.certman.service;

import com.misario.pki.certman.CertManException;
import com.misario.pki.certman.model.certs.CertManCertificate;
import com.misario.pki.certman.model.email.EmailSettings;
import com.misario.pki.certman.model.email.EmailToSend;
import com.misario.pki.certman.model.users.CertManTeam;
import com.misario.pki.certman.repositories.EmailQueueRepository;
import com.misario.pki.certman.repositories.EmailSettingsRepository;
import com.misario.pki.certman.security.Crypto;
import com.misario.pki.certman.utils.CmSettings;
import com.misario.pki.certman.utils.DataUtils;
import com.misario.pki.certman.utils.KLogger;

import jakarta.annotation.PostConstruct;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.MimeMessage;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.util.HtmlUtils;

@Service
public class EmailService
{
    /**
     * Only the first record found is ever used as the settings, both here and in initialise.
     */
    @Autowired EmailSettingsRepository emailSettingsRepository;
	@Autowired EmailQueueRepository emailQueueRepository;

	@Autowired CertificateService certService;
	@Autowired TeamsService teamsService;

	/**
	 * When false, sendQueuedEmails returns at once, so entries keep piling up in the queue but
	 * nothing is delivered from this server.
	 */
	@Value("${email.thisserver.send}") private boolean serverSendEmails;
	/**
	 * Converted to milliseconds in initialise and stored in the settings as the wait before a
	 * failed email is retried.
	 */
	@Value("${email.resenddelay.minutes}") private long resendDelayMinutes;

	long reloadTimeInSeconds = 10;
	/**
	 * Epoch seconds of the last settings read by loadSettings; the shown code only writes it.
	 */
	long lastLoadTimeInSeconds = 0;

    /**
     * Cached settings that every send method reads. It starts as an empty object, so it holds real
     * values only after a loadSettings call succeeds.
     */
    EmailSettings currentSettings = new EmailSettings();

    /**
     * Stays null until loadSettings sees a non-empty host and port; send refuses to run while it
     * is null.
     */
    JavaMailSender mailSender;

    /**
     * Unlike the bracketed tags, this one is only replaced in log entries, once for each extra
     * recipient in sendAdditionalEmails.
     */
    public static String EMAIL_TAG = "EMAILADDRESS";
    public static String CERT_DATA_TAG = "[CERTDATA]";
    public static String CERT_URL_TAG = "[CERTURL]";
    public static String CERT_RENEW_URL_TAG = "[CERTRENEWURL]";
    public static String SUBJECT_TAG = "[CERTSUBJECT]";
    public static String ISSUER_TAG = "[CERTISSUER]";
    public static String VALIDFROM_TAG = "[VALIDFROM]";
    public static String VALIDTO_TAG = "[VALIDTO]";
    public static String SERIALNUM_TAG = "[SERIALNUM]";
    public static String DAYSTOEXPIRY_TAG = "[DAYSTOEXPIRY]";
    public static String USERNAME_TAG = "[USERNAME]";
	public static String PASSWORD_TAG = "[PASSWORD]";
	public static String SYSTEMURL_TAG = "[SYSTEMURL]";
	public static String REQUESTORREVOKE_TAG = "[REQUESTORREVOKE]";

	/**
	 * REQUESTORREVOKE_TAG becomes "certificate" or "revocation of", so a revocation renders as
	 * "Your request for the revocation of CN=x has been rejected".
	 */
	public static String certRequestRejectedEmailBodyTemplate = "Your request for the " + REQUESTORREVOKE_TAG + " " + SUBJECT_TAG + " has been rejected" +
			"<br><br>This is an automated email sent from Certdog";
	public static String certRequestApprovedEmailBodyTemplate = "Your request for the certificate " + SUBJECT_TAG + " has been approved" +
			"<br><br>You can now download the certificate <a href=\"" + CERT_URL_TAG + "\" target=\"_blank\" rel=\"noopener noreferrer\">here</a>" +
			"<br><br>This is an automated email sent from Certdog";
	public static String certRevocationRequestApprovedEmailBodyTemplate = "Your request to revoke certificate " + SUBJECT_TAG + " has been approved" +
			"<br><br>You can view the certificate <a href=\"" + CERT_URL_TAG + "\" target=\"_blank\" rel=\"noopener noreferrer\">here</a>" +
			"<br><br>This is an automated email sent from Certdog";


	@PostConstruct
    private void initialise()
	{
		// For example, a setting of 5 minutes gives 5 * 60 * 1000 = 300000 ms.
		long resendDelayMillisecs = resendDelayMinutes * 60 * 1000;

		List<EmailSettings> settings = emailSettingsRepository.findAll();
		// An empty repository means a first start, so a full default record is written with both
		// notification types switched off.
		if((settings == null) || (settings.size() == 0))
		{
			EmailSettings initSettings = new EmailSettings();
			initSettings.setCertExpiringMessageSubject("Expiry Notification for [CERTSUBJECT]");
			initSettings.setCertExpiringEmailBodyTemplate("The following certificate is expiring on <b>[VALIDTO]</b> (in [DAYSTOEXPIRY] days)<br><br>" +
					"Subject: <b>[CERTSUBJECT]</b><br>" +
					"Issuer: <b>[CERTISSUER]</b><br>" +
					"Valid From: <b>[VALIDFROM]</b><br>" +
					"Valid To: <b>[VALIDTO]</b><br>" +
					"Serial Number: <b>[SERIALNUM]</b><br><br>" +
					"Click <a href=\"[CERTRENEWURL]\" target=\"_blank\" rel=\"noopener noreferrer\">here</a> to start the renewal process<br><br>" +
					"This is an automated email sent from Certdog");

			initSettings.setCertIssuedMessageSubject("Certificate [CERTSUBJECT] Issued OK");
			initSettings.setCertIssuedEmailBodyTemplate("A certificate you requested has been issued<br><br>" +
					"<u>Details:</u><br><br>" +
					"Subject: <b>[CERTSUBJECT]</b><br>" +
					"Issuer: <b>[CERTISSUER]</b><br>" +
					"Valid From: <b>[VALIDFROM]</b><br>" +
					"Valid To: <b>[VALIDTO]</b><br>" +
					"Serial Number: <b>[SERIALNUM]</b><br><br>" +
					"Certificate Data:<br><br>" +
					"<font face=\"Courier New, Courier, monospace\">" +
					"[CERTDATA]" +
					"</font><br>" +
					"You can also download the certificate <a href=\"[CERTURL]\" target=\"_blank\" rel=\"noopener noreferrer\">here</a><br><br>"+
					"This is an automated email sent from Certdog");

			initSettings.setNewPasswordMessageSubject("Your Certdog Login");
			initSettings.setNewPasswordEmailBodyTemplate("Your Certdog account is ready.<br>" +
					"Please login <a href='" + SYSTEMURL_TAG + "'>here</a> with the following details:<br><br>" +
					"Username: <b>" + USERNAME_TAG + "</b><br>" +
					"Password: <b>" + PASSWORD_TAG + "</b><br><br>" +
					"You will be required to reset this password to one of your choice<br><br>"+
					"This is an automated email sent from Certdog");

			initSettings.setCertRequestApprovedEmailBodyTemplate(certRequestApprovedEmailBodyTemplate);
			initSettings.setCertRevocationRequestApprovedEmailBodyTemplate(certRevocationRequestApprovedEmailBodyTemplate);
			initSettings.setCertRequestRejectedEmailBodyTemplate(certRequestRejectedEmailBodyTemplate);

			initSettings.setExpiryReminderDays(new int[]{ 30, 15, 5 });
			initSettings.setSendAsHtml(true);
			initSettings.setMailServerRequiresAuth(false);
			initSettings.setMailServerProtocol("smtp");
			initSettings.setMailServerUseTls(false);
			initSettings.setMailServerDebug(false);
			initSettings.setSystemUrl("https://127.0.0.1/certdog");
			initSettings.setSendEmailsOnCertExpiry(false);
			initSettings.setSendEmailsOnCertIssue(false);
			initSettings.setResendFailedEmails(true);
			initSettings.setTimeInMsBetweenResends(resendDelayMillisecs);

			emailSettingsRepository.insert(initSettings);
		}
		else // Check if the message templates have been upgraded and if so add if not present
		{
			// Existing records are only backfilled: each field that is null, or a zero resend
			// delay, gets its default, and the record is saved only if something changed.
			EmailSettings currSetts = settings.get(0);
			boolean settingsUpdated = false;

			if(currSetts.getCertRequestApprovedEmailBodyTemplate() == null) { currSetts.setCertRequestApprovedEmailBodyTemplate(certRequestApprovedEmailBodyTemplate); settingsUpdated = true; }
			if(currSetts.getCertRequestRejectedEmailBodyTemplate() == null) { currSetts.setCertRequestRejectedEmailBodyTemplate(certRequestRejectedEmailBodyTemplate); settingsUpdated = true; }
			if(currSetts.getCertRevocationRequestApprovedEmailBodyTemplate() == null) { currSetts.setCertRevocationRequestApprovedEmailBodyTemplate(certRevocationRequestApprovedEmailBodyTemplate); settingsUpdated = true; }
			if(currSetts.getNewPasswordMessageSubject() == null) { currSetts.setNewPasswordMessageSubject("Your Certdog Login"); settingsUpdated = true; }
			if(currSetts.getNewPasswordEmailBodyTemplate() == null)
			{
				currSetts.setNewPasswordEmailBodyTemplate("Your Certdog account is ready.<br>" +
						"Please login <a href='" + SYSTEMURL_TAG + "'>here</a> with the following details:<br><br>" +
						"Username: <b>" + USERNAME_TAG + "</b><br>" +
						"Password: <b>" + PASSWORD_TAG + "</b><br><br>" +
						"You will be required to reset this password to one of your choice<br><br>"+
						"This is an automated email sent from Certdog");
				settingsUpdated = true;
			}
			if(currSetts.getResendFailedEmails() == null) { currSetts.setResendFailedEmails(true); settingsUpdated = true; }
			if(currSetts.getTimeInMsBetweenResends() == 0) { currSetts.setTimeInMsBetweenResends(resendDelayMillisecs); settingsUpdated = true; }

			if(settingsUpdated)
			{
				emailSettingsRepository.save(currSetts);
			}
		}

		// Failures are swallowed so startup goes on without a mail sender. sendQueuedEmails calls
		// loadSettings again and logs the error there.
		try
		{
			loadSettings();
		}
		catch (Exception ignored) { }
	}

	public void loadSettings() throws Exception
	{
		List<EmailSettings> settings = emailSettingsRepository.findAll();
		if((settings == null) || (settings.size() == 0))
		{
			throw new Exception("Unable to obtain email settings");
		}
		// The cache is replaced before the sender is built, so a host or port that cannot be
		// parsed still leaves the new settings in use.
		currentSettings = settings.get(0);
		lastLoadTimeInSeconds = System.currentTimeMillis() / 1000;

	    // Configure the email server properties
		if ((currentSettings.getMailServerHost() != null) && (currentSettings.getMailServerHost().length() > 0) &&
				(currentSettings.getMailServerPort() != null) && (currentSettings.getMailServerPort().length() > 0))
		{
			mailSender = getJavaMailSender();
		}
	}

	public EmailSettings getSettings()
	{
		// Reads the repository rather than the cache, so it returns the saved values even before
		// loadSettings runs again.
		List<EmailSettings> settings = emailSettingsRepository.findAll();
		if((settings == null) || (settings.size() == 0))
		{
			throw new ResponseStatusException(HttpStatus.NOT_FOUND, "No email settings have been created. This could be a database issue");
		}
		return settings.get(0);
	}

	public EmailSettings updateSettings(EmailSettings updatedSetts)
	{
		// The cached field is refreshed only by the next loadSettings call.
		EmailSettings storedSettings = getSettings();

		try
		{
			// A non-empty password is stored only as AES ciphertext. decryptPassword turns it back
			// into clear text when the sender is built.
			if((updatedSetts.getMailServerPassword() != null) && (updatedSetts.getMailServerPassword().length() > 0))
			{
				String encPassword = encryptPassword(updatedSetts.getMailServerPassword());
				updatedSetts.setMailServerPassword(encPassword);
			}
		}
		catch (Exception e)
		{
			throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Unable to encrypt the email server password. " + e.getMessage());
		}

		String currentId = storedSettings.getId();
		// The stored resend delay is put on the incoming object so that the merge cannot change it
		// from this call.
		updatedSetts.setTimeInMsBetweenResends(storedSettings.getTimeInMsBetweenResends());
		// The incoming values are merged into the stored record, and that record is what gets
		// saved; the id is kept aside and restored afterwards.
		DataUtils.CopyNonNullProperties(updatedSetts, storedSettings);
		// Reminder days are de-duplicated and sorted, for example {30, 5, 30, 15} becomes {5, 15,
		// 30}.
		storedSettings.setExpiryReminderDays(Arrays.stream(storedSettings.getExpiryReminderDays()).distinct().toArray());
		Arrays.sort(storedSettings.getExpiryReminderDays());
		storedSettings.setId(currentId);
		EmailSettings newSettings = emailSettingsRepository.save(storedSettings);

		// Failed entries are cleared so the next queue run retries them right away with the new
		// settings, without waiting for the resend delay.
		resetFailedEmails();

		return newSettings;
	}

	public int[] getExpiryReminderDays() throws Exception
    {
        return currentSettings.getExpiryReminderDays();
    }

	private void sendAdditionalEmails(String[] emails, CertManCertificate cert, String subject, String message, String logMsg)
	{
		// Null or empty address entries are skipped. Each recipient gets its own queue entry, with
		// EMAIL_TAG in the log entry replaced by that address.
		if((emails != null) && (emails.length > 0))
		{
			for(String email : emails)
			{
				if((email != null) && (email.length() > 0))
				{
					String entry = logMsg.replace(EMAIL_TAG, email);
					addMailToQueue(email, subject, message, entry);
				}
			}
		}
	}

	// This sends a new password to a user, usually when their account is created
	public void sendPasswordEmail(String to, String username, String password)
	{
        String logEntry = "Email sent to " + to + " with initial password for first logon";
		// Both templates come from the cache, and initialise backfills them if they are null. The
		// username and system URL tags are filled in the subject as well as in the body.
		String subject = currentSettings.getNewPasswordMessageSubject();
		subject = subject.replace(USERNAME_TAG, username);
		subject = subject.replace(SYSTEMURL_TAG, currentSettings.getSystemUrl());

		String message = currentSettings.getNewPasswordEmailBodyTemplate().replace(USERNAME_TAG, username);
		message = message.replace(PASSWORD_TAG, password);
		message = message.replace(SYSTEMURL_TAG, currentSettings.getSystemUrl());

		addMailToQueue(to, subject, message, logEntry);
    }

	public void sendApprovedEmail(String to, CertManCertificate cert, boolean certIssued)
	{
		try
		{
			String logEntry = "Email sent to " + to + " informing them of the approval of " +
					((certIssued)? "certificate" : "revocation") + " request for certificate: " + cert.getSubjectDn();

			String subject = (certIssued) ? "Certificate Request Approved" : "Revocation Request Approved";
			// Defaults to the revocation template and switches to the request template when
			// certIssued is true.
			String message = currentSettings.getCertRevocationRequestApprovedEmailBodyTemplate();
			if(certIssued)
			{
				message = currentSettings.getCertRequestApprovedEmailBodyTemplate();
			}

			// The link is the configured system URL plus the certificate details route and the
			// certificate id.
			message = message.replace(EmailService.CERT_URL_TAG, currentSettings.getSystemUrl() + "/ui/#/certificates/certificatedetails/" + cert.getId());
			// The DN is HTML-escaped before it goes into the HTML body.
			message = message.replace(EmailService.SUBJECT_TAG, HtmlUtils.htmlEscape(cert.getSubjectDn()));

			addMailToQueue(to, subject, message, logEntry);
		}
		catch (Exception e)
		{
			KLogger.Write("There was an error sending the approved email to the user. Error: " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
		}
	}

	public void sendRejectedEmail(String to, String certDn, boolean certIssued)
	{
		try
		{
			String logEntry = "Email sent to " + to + " informing them of the rejection of " +
					((certIssued)? "certificate" : "revocation") + " request for certificate: " + certDn;

			String subject = (certIssued) ? "Certificate Request Rejected" : "Revocation Request Rejected";
			String message = currentSettings.getCertRequestRejectedEmailBodyTemplate();
			message = message.replace(EmailService.REQUESTORREVOKE_TAG, (certIssued)? "certificate": "revocation of");
			message = message.replace(EmailService.SUBJECT_TAG, HtmlUtils.htmlEscape(certDn));

			addMailToQueue(to, subject, message, logEntry);
		}
		catch (Exception e)
		{
			KLogger.Write("There was an error sending the rejected email to the user. Error: " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
		}
	}

	public boolean sendCertIssuedMail(String to, CertManCertificate cert) throws Exception
	{
		// Returns false when the global switch is off or the certificate's team has issue emails
		// turned off; true means at least the main recipient was queued.
		if(!currentSettings.getSendEmailsOnCertIssue()) { return false; }

        Optional<CertManTeam> team = teamsService.getTeam(cert.getTeamId());
		if(team.isPresent() && (team.get().getDontSendEmailsOnIssue() != null) && (team.get().getDontSendEmailsOnIssue()))
		{
			KLogger.WriteTextLog("Emails not sent on issue as disabled by team " + team.get().getName(), KLogger.LOG_LEVEL_INFO);
			return false;
		}

		// Set up and send email to all cc email addresses
		String subject = currentSettings.getCertIssuedMessageSubject();
		subject = replaceEmailTags(subject, cert);
		String message = currentSettings.getCertIssuedEmailBodyTemplate();
		// escapeDnTags must run first. It fills the subject and issuer tags with escaped values,
		// so replaceEmailTags finds none of them left in the body. The subject line is not HTML,
		// so it gets the raw DNs.
		message = replaceEmailTags(escapeDnTags(message, cert), cert);
		String logEntry = "Email sent to " + EMAIL_TAG + " for issued certificate with ID: " + cert.getId() +
                ", Subject: [" + cert.getSubjectDn() +
                "], Issuer DN: [" + cert.getIssuerDn() +
                "] and Serial Number: " + cert.getSerialNumber();

		// Extra addresses on the certificate and the configured cc addresses get the same subject
		// and body as the main recipient.
		sendAdditionalEmails(cert.getExtraEmails(), cert, subject, message, logEntry);
		sendAdditionalEmails(currentSettings.getCertIssuedCcEmailAddresses(), cert, subject, message, logEntry);

        logEntry = "Email sent to " + to + " for issued certificate with ID: " + cert.getId() +
                ", Subject: [" + cert.getSubjectDn() +
                "], Issuer DN: [" + cert.getIssuerDn() +
                "] and Serial Number: " + cert.getSerialNumber();

		addMailToQueue(to, subject, message, logEntry);

		return true;
    }

	public boolean sendCertExpiringMail(String to, int days, CertManCertificate cert) throws Exception
	{
		String logMessage = "Cert: ID: " + cert.getId() + ", Subject: [" + cert.getSubjectDn()
				+ "], Issuer: [" + cert.getIssuerDn()
				+ "], Serial Num: " + cert.getSerialNumber()
				+ " is expiring in " + days + " days";

		// Returns true only when the reminder was queued. Both refusal paths log the certificate
		// details at warning level.
		if(currentSettings.getSendEmailsOnCertExpiry())
		{
			Optional<CertManTeam> team = teamsService.getTeam(cert.getTeamId());
			if(team.isPresent() && (team.get().getDontSendReminderEmails() != null) && (team.get().getDontSendReminderEmails()))
			{
				logMessage += ". Email reminders are disabled for team " + team.get().getName() + "! No notification will be sent";
				KLogger.Write(logMessage, KLogger.LOG_LEVEL_WARN);
				return false;
			}

			logMessage += ". Sending email reminder to " + to;

			// Set up and send email to all cc email addresses
			String subject = currentSettings.getCertExpiringMessageSubject();
			subject = replaceEmailTags(subject, cert);
			String message = currentSettings.getCertExpiringEmailBodyTemplate();
			message = replaceEmailTags(escapeDnTags(message, cert), cert);

			logMessage += ". Sending email reminder to additional recipient " + EMAIL_TAG;
			// Every additional recipient shares one log entry, with EMAIL_TAG swapped for each
			// address inside sendAdditionalEmails.
			sendAdditionalEmails(cert.getExtraEmails(), cert, subject, message, logMessage);
			sendAdditionalEmails(currentSettings.getCertExpiringCcEmailAddresses(), cert, subject, message, logMessage);

			addMailToQueue(to, subject, message, logMessage + ". Sending email reminder to " + to);
			return true;
		}

		logMessage += ". Email reminders are off! No notification will be sent";
		KLogger.Write(logMessage, KLogger.LOG_LEVEL_WARN);
		return false;
	}

	private String replaceEmailTags(String message, CertManCertificate cert)
	{
		String certData = cert.getPemCert();
		// For HTML bodies the PEM line breaks become <br> and carriage returns are dropped, so
		// "AB\r\nCD" ends up as "AB<br>CD".
		if(currentSettings.getSendAsHtml())
		{
			certData = certData.replaceAll("\n","<br>");
			certData = certData.replaceAll("\r","");
		}

		// Each replace works on the output of the ones before it, so a tag that appears inside an
		// earlier value is also replaced.
		message = message.replace(SUBJECT_TAG, cert.getSubjectDn());
		message = message.replace(ISSUER_TAG, cert.getIssuerDn());
		message = message.replace(VALIDFROM_TAG, cert.getValidFromStr());
		message = message.replace(VALIDTO_TAG, cert.getValidToStr());
		message = message.replace(SERIALNUM_TAG, cert.getSerialNumber());
		message = message.replace(CERT_URL_TAG, currentSettings.getSystemUrl() + "/ui/#/certificates/certificatedetails/" + cert.getId());

		String renewTagDnOrCsr = "dn";
		// The renewal link goes to the "csr" route when certService says the certificate came from
		// a CSR the user supplied, and to the "dn" route otherwise.
		if(certService.certIssuedFromProvidedCsr(cert))	{ renewTagDnOrCsr = "csr"; }
		message = message.replace(CERT_RENEW_URL_TAG, currentSettings.getSystemUrl() + "/ui/#/certificates/renewal/" + renewTagDnOrCsr + "/" + cert.getId());
		float daysToExpiry = cert.getDaysToExpiry();
		// Rendered with one decimal, for example 4.96 days becomes "5.0".
		message = message.replace(DAYSTOEXPIRY_TAG, String.format("%.1f", daysToExpiry));
		message = message.replace(CERT_DATA_TAG, certData);
		return message;
	}

	// Fills the subject and issuer tags of an HTML body with escaped values
	private static String escapeDnTags(String message, CertManCertificate cert)
	{
		// For example, a DN of "CN=A&B" is inserted as "CN=A&amp;B".
		message = message.replace(SUBJECT_TAG, HtmlUtils.htmlEscape(cert.getSubjectDn()));
		return message.replace(ISSUER_TAG, HtmlUtils.htmlEscape(cert.getIssuerDn()));
	}

	private void addMailToQueue(String to, String subject, String message, String logEntry)
	{
		// Only persists the entry, and delivery waits for the next sendQueuedEmails run. A new
		// entry is never marked as failed, so canSendEmail lets it through on the first run.
		EmailToSend email = new EmailToSend();
		email.setTo(to);
		email.setSubject(subject);
		email.setMessage(message);
		email.setLogEntry(logEntry);
		email.setTimeEntered(new Date());
		email.setFailedToSend(false);

		emailQueueRepository.insert(email);
	}

	private void send(String to, String subject, String message) throws Exception
	{
		if(mailSender == null)
		{
			throw new Exception("The sender could not be created from the provided details. Check the email settings are correct");
		}

		MimeMessage mimeMessage = mailSender.createMimeMessage();
		MimeMessageHelper helper = new MimeMessageHelper(mimeMessage, "utf-8");

		// The body is always sent as HTML here; sendAsHtml only changes how replaceEmailTags
		// formats the PEM data.
		helper.setText(message, true);
		helper.setTo(to);
		helper.setSubject(subject);
		// The sender address comes from the cached settings at send time, not from the time the
		// entry was queued.
		helper.setFrom(currentSettings.getFromEmailAddress());

		mailSender.send(mimeMessage);
	}

	// Resets a flag set against failed emails so that they are resent to the recipient when the email settings are saved
	private void resetFailedEmails()
	{
		// Every queued entry is saved back, whether or not its flag changed.
		List<EmailToSend> emailsToSend = emailQueueRepository.findAll();
		for (EmailToSend email : emailsToSend)
		{
			if(email.getFailedToSend())
			{
				email.setFailedToSend(false);
			}
			emailQueueRepository.save(email);
		}
	}

	public void sendQueuedEmails()
	{
		if(!serverSendEmails) { return; }

		// Reloads the settings on each run, so changes saved through updateSettings apply from
		// this point. If the load fails, nothing is sent this run.
		try { loadSettings(); } catch (Exception e) { KLogger.Write(e.getMessage(), KLogger.LOG_LEVEL_ERROR); return; }
		List<EmailToSend> emailsToSend = emailQueueRepository.findAll();

		synchronized (emailsToSend)
		{
			for (EmailToSend email : emailsToSend)
			{
				try
				{
					if (canSendEmail(email))
					{
						send(email.getTo(), email.getSubject(), email.getMessage());
						// An entry is deleted only after send returns, so an exception keeps it
						// for the catch handling below.
						emailQueueRepository.delete(email);
						KLogger.Write(email.getLogEntry(), KLogger.LOG_LEVEL_INFO);
					}
				}
				catch (AddressException addressEx)
				{
					emailQueueRepository.delete(email);
					KLogger.Write("There was an error sending the email to " + email.getTo() + ". Check the user's email address is correct. No attempt will be made to resend this email. Details: " +addressEx.getMessage(), KLogger.LOG_LEVEL_ERROR);
				}
				catch (Exception e)
				{
					// If configured - update the email in the queue to indicate that it has failed
					if (currentSettings.getResendFailedEmails())
					{
						email.setFailedToSend(true);
						// The attempt time is recorded so that canSendEmail can wait out the
						// resend delay.
						email.setTimeLastSendTimeMs(System.currentTimeMillis());
						emailQueueRepository.save(email);
					}
					else // No - just delete the email
					{
						emailQueueRepository.delete(email);
					}
					KLogger.Write("There was an error sending the email to " + email.getTo() + " Details: " +e.getMessage(), KLogger.LOG_LEVEL_ERROR);
				}
			}
		}
	}

	private boolean canSendEmail(EmailToSend email)
	{
		// Entries that have never failed are always due. Failed ones are due only when resending
		// is on and the delay has passed.
		if(!email.getFailedToSend())
		{
			return true;
		}

		if(!currentSettings.getResendFailedEmails())
		{
			return false;
		}

		long now = System.currentTimeMillis();
		// With a 300000 ms delay and a last attempt at 1000000, the entry is held at 1250000 and
		// due from 1300000.
		return ((now - email.getTimeLastSendTimeMs()) >= currentSettings.getTimeInMsBetweenResends());
	}


	private JavaMailSender getJavaMailSender() throws Exception
    {
        try
        {
	        JavaMailSenderImpl mailSender = new JavaMailSenderImpl();
	        mailSender.setHost(currentSettings.getMailServerHost());
	        // A port that is not a number, such as "25x", throws NumberFormatException. It is
	        // logged below and rethrown wrapped, so loadSettings fails.
	        mailSender.setPort(Integer.parseInt(currentSettings.getMailServerPort()));

	        if (currentSettings.getMailServerRequiresAuth())
	        {
		        mailSender.setUsername(currentSettings.getMailServerUsername());
				// The stored value is ciphertext from encryptPassword and is decrypted only here,
				// when the sender is built.
				String clearPassword = decryptPassword(currentSettings.getMailServerPassword());
		        mailSender.setPassword(clearPassword);
	        }

	        // Get the mail sender properties
	        Properties props = mailSender.getJavaMailProperties();
	        // JavaMail reads these as strings, which is why the booleans are turned into "true" or
	        // "false".
	        props.put("mail.transport.protocol", currentSettings.getMailServerProtocol());
	        props.put("mail.smtp.auth", (currentSettings.getMailServerRequiresAuth()) ? "true" : "false");
	        props.put("mail.smtp.starttls.enable", (currentSettings.getMailServerUseTls()) ? "true" : "false");
	        props.put("mail.debug", (currentSettings.getMailServerDebug()) ? "true" : "false");

	        return mailSender;
        }
        catch (Exception e)
        {
	        KLogger.Write("Unable to create the mail sender component. Check the email settings. No emails will be sent until this is resolved. " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
			throw new Exception("There was an error with the email server settings. Check these settings and update as required. No emails will be sent until this is resolved. " + e.getMessage());
        }
    }

	private static String decryptPassword(String encryptedPassword) throws CertManException
	{
		// Both directions use the same key from CmSettings, so a value encrypted under one key can
		// be decrypted only with that key.
		String clearEncryptionKey = CmSettings.GetClearEncryptionKey();
		return Crypto.DecryptDataWithAesKey(clearEncryptionKey, encryptedPassword);
	}

	private String encryptPassword(String password) throws CertManException
	{
		String clearEncryptionKey = CmSettings.GetClearEncryptionKey();
		return Crypto.EncryptDataWithAesKey(clearEncryptionKey, password);
	}


}
