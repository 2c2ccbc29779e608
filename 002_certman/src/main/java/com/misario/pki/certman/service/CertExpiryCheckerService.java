/*
 * Emails certificate owners about coming expiries. sendReminders loads the email settings, then
 * handles each configured reminder period. For each one it queries certificates that expire in a
 * one-day window that many days ahead, skips those that are revoked or not tracked, and mails the
 * owner of each of the rest. The whole run sits in one try block, so the first exception stops all
 * remaining periods and certificates and is only logged.
 */
package com.misario.pki.certman.service;

import com.misario.pki.certman.model.certs.CertManCertificate;
import com.misario.pki.certman.model.users.CertManUser;
import com.misario.pki.certman.repositories.CertificateRepository;
import com.misario.pki.certman.utils.KLogger;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CertExpiryCheckerService {
    @Autowired
    CertificateRepository certRepository;

    @Autowired
    EmailService emailService;

    @Autowired
    private MongoUserDetailsService userRepository;

    public void sendReminders() {
        try {
            // Settings are loaded first, so the reminder days read on the next line come from the
            // freshly loaded settings.
            emailService.loadSettings();

            int[] expiryDays = emailService.getExpiryReminderDays();

            // A null or empty list of periods ends the run after one info log, and no query is
            // made.
            if (expiryDays == null || expiryDays.length == 0) {
                KLogger.Write("Expiry checker started but there are no reminder periods set. No expiry notifications will be sent", KLogger.LOG_LEVEL_INFO);
                return;
            } else {
                KLogger.Write("Expiry checker started...", KLogger.LOG_LEVEL_INFO);
            }

            for (int days: expiryDays) {
                KLogger.Write("Checking for certs expiring in " + days + " days", KLogger.LOG_LEVEL_INFO);

                // Both bounds keep the current time of day. For days = 30, fromDate is now plus 29
                // days and toDate is now plus 30 days, so a certificate falls in exactly one
                // period's window. For days = 0 the window is the past day. Whether the ends are
                // inclusive is decided by findExpiringBetween.
                Date today = new Date();
                java.util.Calendar fromCal = Calendar.getInstance();
                java.util.Calendar toCal = Calendar.getInstance();
                fromCal.setTime(today);
                toCal.setTime(today);

                fromCal.add(Calendar.DATE, days - 1); //Get all before this point
                toCal.add(Calendar.DATE, days);  //Get all after this point...basically a point in time

                Date fromDate = fromCal.getTime();
                Date toDate = toCal.getTime();

                List<CertManCertificate> certsExpiring = certRepository.findExpiringBetween(fromDate, toDate);
                for (CertManCertificate c:certsExpiring) {
                    //Are we monitoring and is it not revoked
                    if (c.getRevoked() || !c.getTrackExpiry()) {
                        KLogger.Write("Cert: ID: " + c.getId() + ", Subject: [" + c.getSubjectDn() + "], Issuer: [" + c.getIssuerDn() + "]. Serial Num: " + c.getSerialNumber() + " is expiring in " + days + " days but is " + ((c.getRevoked()) ? "Revoked" : "set to NOT monitor expiry") + ". Not sending a reminder", KLogger.LOG_LEVEL_WARN);
                    } else {
                        // The owner is looked up by the certificate's owner user id. When no user
                        // matches, only a warning is logged and the loop moves on.
                        Optional<CertManUser> owner = userRepository.findById(c.getOwnerUserId());
                        if (!owner.isPresent()) {
                            KLogger.Write("Cert: ID: " + c.getId() + ", Subject: [" + c.getSubjectDn() + "], Issuer: [" + c.getIssuerDn() + "], Serial Num: " + c.getSerialNumber() + " is expiring in " + days + " days. Could not send any notification as there is no assigned owner", KLogger.LOG_LEVEL_WARN);
                        } else {
                            emailService.sendCertExpiringMail(owner.get().getEmail(), days, c);
                        }
                    }
                }
            }
        } catch (Exception e) {
            KLogger.Write("There was an error processing expiry reminders. "+e.getMessage(), KLogger.LOG_LEVEL_ERROR);
        }
    }
}
