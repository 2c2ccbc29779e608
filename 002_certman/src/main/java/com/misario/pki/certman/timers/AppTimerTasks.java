package com.misario.pki.certman.timers;

import com.misario.pki.certman.CertManException;
import com.misario.pki.certman.model.agent.CaAgent;
import com.misario.pki.certman.model.keys.CertKeyStoreEntry;
import com.misario.pki.certman.model.users.UserToken;
import com.misario.pki.certman.repositories.AgentsRepository;
import com.misario.pki.certman.repositories.CertKeyStoreRepository;
import com.misario.pki.certman.repositories.TokensRepository;
import com.misario.pki.certman.security.Crypto;
import com.misario.pki.certman.service.ApiTokenService;
import com.misario.pki.certman.service.CertExpiryCheckerService;
import com.misario.pki.certman.service.DeletedItemsExpiryService;
import com.misario.pki.certman.service.EmailService;
import com.misario.pki.certman.service.ca.LocalCertificateService;
import com.misario.pki.certman.utils.KLogger;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class AppTimerTasks {
    @Autowired
    AgentsRepository agents;

    @Autowired
    TokensRepository tokens;

    @Autowired
    CertExpiryCheckerService certExpiryChecker;

    @Autowired
    private CertKeyStoreRepository keyStoreRepository;

    @Autowired
    private LocalCertificateService localCertificateService;

    @Autowired
    private EmailService emailService;

    @Autowired
    private DeletedItemsExpiryService deletedItemsExpiryService;

    @Autowired
    private ApiTokenService apiTokenService;

    /**
     * Makes the first generateCrls run regenerate every CRL, while later runs only handle
     * out-of-date ones. It starts false again on every restart.
     */
    private boolean initialised = false;

    //
    // Check for expired certificates and send reminder emails if configured
    @Scheduled(cron = "${certexpirycheck.cron}")
    public void checkCertExpiry() {
        // The schedule comes from certexpirycheck.cron. The property must be defined or the
        // placeholder cannot be resolved.
        certExpiryChecker.sendReminders();
    }

    @Scheduled(cron = "${deleteditems.purge.cron}")
    public void purgeDeletedItems() {
        // The schedule comes from deleteditems.purge.cron, which must be defined like the one
        // above.
        deletedItemsExpiryService.deleteExpiredDeletedItems();
    }

    //
    // Spin through the login tokens and remove expired ones
    // This runs once an hour
    @Scheduled(fixedDelay = 3600000, initialDelay= 10000)
    public void cleanUpTokens() {
        // fixedDelay 3600000 ms is 1 hour from the end of one run to the start of the next. The
        // first run is 10 s after startup. Each token must have a non-null expiry.
        List<UserToken> toks = tokens.findAll();
        for(UserToken t : toks) {
            Date expiry = t.getExpiry();
            Date now = new Date();

            if(expiry.before(now)) {
                tokens.delete(t);
            }
        }
    }

    //
    // Spin through any revoked or expired api keys and remove them from the repo
    // This runs once an hour
    @Scheduled(fixedDelay = 3600000, initialDelay= 20000)
    public void cleanUpApiTokens() {
        try {
            // Failures go only to the text log, not the logs repository, and the timer keeps its
            // schedule.
            apiTokenService.cleanUpTokens();
        } catch (Exception e) {
            KLogger.WriteTextLog("There was an error when running the cleanUpApiTokens timer. " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
        }
    }

    //
    // Spin through the keyStore and remove expired ones
    // This runs every 30 seconds
    @Scheduled(fixedDelay = 30000, initialDelay= 60000)
    public void cleanUpKeyStore() {
        // fixedDelay 30000 ms is 30 s between runs, and the first run is 60 s after startup. Each
        // entry must have a non-null expiry.
        List<CertKeyStoreEntry> keys = keyStoreRepository.findAll();
        for(CertKeyStoreEntry k : keys) {
            Date expiry = k.getExpiry();
            Date now = new Date();

            if(expiry.before(now)) {
                keyStoreRepository.delete(k);
            }
        }
    }

    //
    // Spin through any queued emails and send them via SMTP
    // This runs every 10 seconds
    @Scheduled(fixedDelay = 10000, initialDelay = 60000)
    public void sendEmails() {
        // fixedDelay 10000 ms is 10 s between runs, and the first run is 60 s after startup.
        emailService.sendQueuedEmails();
    }

    //
    // Periodically generate CRLs for any out of date CAs
    @Scheduled(fixedDelay = 60000, initialDelay= 45000)
    public void generateCrls() {
        // fixedDelay 60000 ms is 1 minute between runs, and the first run is 45 s after startup.
        if(initialised) {
            localCertificateService.generateCrls(false);
        } else {
            localCertificateService.generateCrls(true); // First time in, so generate all CRLs
            // Set only after generateCrls(true) returns. If it throws, the next run attempts the
            // full generation again.
            initialised = true;
        }
    }

    //
    // Iterate through any un-initialised agents and if we have a public key then
    // encrypt the data encryption key
    @Scheduled(fixedDelay = 10000, initialDelay= 10000)
    public void checkAgents() {
        // Only agents with no encrypted key are handled, so each agent is processed until a key is
        // stored. Runs every 10 s, first after 10 s.
        List<CaAgent> allAgents = agents.findAll();
        for(CaAgent agent : allAgents) {
            if(agent.getEncEncryptionKey() == null || agent.getEncEncryptionKey().length() == 0) {
                if (agent.getAgentPublicKeyModulus() != null && agent.getAgentPublicKeyModulus().length() != 0) {
                    try {
                        // Wraps Crypto.EncryptionKey under the agent's public key, given as
                        // modulus and exponent.
                        String encryptedKey = Crypto.EncryptDataWithPublicKey(agent.getAgentPublicKeyModulus(), agent.getAgentPublicKeyExponent(), Crypto.EncryptionKey);
                        agent.setEncEncryptionKey(encryptedKey);

                        agents.save(agent);
                    } catch (CertManException e) {
                        // The field stays empty, so this agent is retried and logged again on
                        // every run.
                        KLogger.Write("There was an error encrypting the encryption key with the agents public key. The agent may not be generating a correct public key.  Agent: " + agent.getFqdn(), KLogger.LOG_LEVEL_ERROR);
                    }
                } else {
                    KLogger.Write("Agent at " + agent.getFqdn() + " has registered but not configured a public key. There could just be a delay but if this message is seen multiple times the agent may not be able to generate keys. This will be checked again in 60 seconds", KLogger.LOG_LEVEL_ERROR);
                }
            }
        }
    }

}
