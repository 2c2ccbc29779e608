/*
 * Issues certificates, records revocations and builds CRLs for locally hosted CAs whose configs,
 * cert profiles, key stores, serial numbers and revocations are kept in MongoDB repositories.
 * requestCert loads the CA config, profile and key store, checks that the CA may issue, reserves a
 * serial through getSerialNumber, and then has KCertAuthority sign the CSR and return it as PEM.
 * revokeCert only stores a revocation record. That record reaches a CRL the next time generateCrls
 * or generateCrl(String) calls the private generateCrl. That method converts the records through
 * getRevokedCerts, writes the CRL to the CA's file, and saves the new CRL number and generation
 * time.
 */
package com.misario.pki.certman.service.ca;

import com.misario.ca.KCertAuthority;
import com.misario.ca.KRevokedCert;
import com.misario.pki.certman.model.ca.local.IssuedSerialNumbers;
import com.misario.pki.certman.model.ca.local.LastSerialNumbers;
import com.misario.pki.certman.model.ca.local.LocalCa;
import com.misario.pki.certman.model.ca.local.LocalCaCertProfile;
import com.misario.pki.certman.model.ca.local.LocalCaConfig;
import com.misario.pki.certman.model.ca.local.LocalCaRevokedCert;
import com.misario.pki.certman.model.keystore.KeyStoreEntry;
import com.misario.pki.certman.repositories.IssuedSerialNumsRepository;
import com.misario.pki.certman.repositories.KeyStoreRepository;
import com.misario.pki.certman.repositories.LastSerialNumsRepository;
import com.misario.pki.certman.repositories.LocalCaConfigRepository;
import com.misario.pki.certman.repositories.LocalCaProfilesRepository;
import com.misario.pki.certman.repositories.LocalCaRevokedRepository;
import com.misario.pki.certman.utils.CertUtils;
import com.misario.pki.certman.utils.KLogger;
import com.misario.pki.certman.utils.TimeUtils;

import java.io.File;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

@Service
public class LocalCertificateService {
    
    @Autowired
    LocalCaConfigRepository caConfigRepository;

    @Autowired
    LocalCaProfilesRepository profilesRepository;

    @Autowired
    LocalCaRevokedRepository revokedCertsRepository;

    @Autowired
    KeyStoreRepository keyStoreRepository;
    
    @Autowired
    IssuedSerialNumsRepository issuedSerialNumsRepository;

    @Autowired
    LastSerialNumsRepository lastSerialNumsRepository;

    @Autowired 
    MongoTemplate mongoTemplate;

    /**
     * Rejects only one case: a profile that issues CA certificates under an issuer whose path
     * length is 0. Every other path length passes this check.
     */
    private void checkProfileOkToIssue(LocalCaConfig caConfig, LocalCaCertProfile certProfile) throws Exception {

        // Ensure if we have a path length of zero we are NOT issuing a CA cert
        if (certProfile.isBasicContraintsIsCa() && caConfig.getPathLength() == 0) {
            throw new Exception("Cert profile '"+certProfile.getName()+"' is configured to issue a CA certificate but the issuer CA ("+caConfig.getName()+") has a path length constraint of 0 and so is unable to issue any further CA certificates");
        }
    }

    /**
     * Picks either a sequential or a random serial, depending on the CA config, and then records
     * the result as issued for this CA. Example with firstSerialNumber 1000: the first call finds
     * no counter, inserts one at 1 and returns 1001. The next call moves the counter to 2 and
     * returns 1002.
     */
    private BigInteger getSerialNumber(LocalCaConfig localCa) {

        BigInteger newSerialNum = BigInteger.ZERO;

        // If the CA generates sequential serial numbers, look up the last used incremement
        if (localCa.getSequentialSerialNumbers() != null && localCa.getSequentialSerialNumbers()) {

            // The counter is one document per CA config id, and the increment is done atomically
            // in the database.
            Query q = new Query().addCriteria(Criteria.where("localCaConfigId").is(localCa.getId()));
            Update u = new Update().inc("lastSerialNumberIncrement", 1);

            // With default options findAndModify returns the document as it was before the
            // increment, so adding 1 below gives the value now stored.
            LastSerialNumbers sn = mongoTemplate.findAndModify(q, u, LastSerialNumbers.class);

            long lastIncrement = 1;
            // No counter exists yet for this CA, so one is created at 1. The first sequential
            // serial is therefore firstSerialNumber + 1, never firstSerialNumber itself.
            if (sn == null) {
                LastSerialNumbers lastSn = new LastSerialNumbers();
                lastSn.setLocalCaConfigId(localCa.getId());
                lastSn.setLastSerialNumberIncrement(1);

                lastSerialNumsRepository.insert(lastSn);

            } else {
                lastIncrement = sn.getLastSerialNumberIncrement()+1;
            }

            newSerialNum = localCa.getFirstSerialNumber().add(BigInteger.valueOf(lastIncrement));

        }
        else {

            // Generate a random serial number not yet issued
            boolean foundSerial = false;
            // Keeps drawing random serials until one has no issued record for this CA. The lookup
            // and the save further down are separate calls.
            while(foundSerial == false) {
                BigInteger sn = KCertAuthority.GenerateSerialNumber();

                Optional<IssuedSerialNumbers> obj = issuedSerialNumsRepository.findByLocalCaConfigIdAndSerialNumber(localCa.getId(), sn);
                if (obj.isPresent() == false) {
                    newSerialNum = sn;
                    foundSerial = true;
                }
            }
        }

        // Now add this to issued serial numbers
        IssuedSerialNumbers issuedSn = new IssuedSerialNumbers();
        // Both branches record the serial here, so the random branch can later see sequential and
        // random serials alike.
        issuedSn.setLocalCaConfigId(localCa.getId());
        issuedSn.setSerialNumber(newSerialNum);

        issuedSerialNumsRepository.save(issuedSn);

        return newSerialNum;
    }

    /**
     * Every failure is rethrown as UNPROCESSABLE_ENTITY with the cause's message appended. This
     * includes the NOT_FOUND ResponseStatusExceptions raised inside the try, because the catch
     * takes any Exception.
     */
    public String requestCert(LocalCa localCa, String csrData, boolean reverseCsrDn) {
        try {
            // Get the various pieces of information and confirm it's ok to proceed
            Optional<LocalCaConfig> caConfigOpt = caConfigRepository.findById(localCa.getLocalCaConfigId());
            Optional<LocalCaCertProfile> profileOpt = profilesRepository.findById(localCa.getCertProfileId());

            if (!caConfigOpt.isPresent())
                throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Could not request certificate as could not locate a local CA with ID "+localCa.getLocalCaConfigId());
            if (!profileOpt.isPresent())
                throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Could not request certificate as could not locate a cert profile with ID "+localCa.getCertProfileId());

            LocalCaConfig caConfig = caConfigOpt.get();

            if (caConfig.getRevoked())
                throw new Exception("Could not request certificate as the CA is revoked");

            LocalCaCertProfile certProfile = profileOpt.get();

            // A null online flag counts as online; only an explicit false blocks issuing.
            if (caConfig.getOnline() != null && caConfig.getOnline() == false) 
                throw new Exception("CA "+caConfig.getName()+" is offline");

            checkProfileOkToIssue(caConfig, certProfile);

            Optional<KeyStoreEntry> keyStoreOpt = keyStoreRepository.findById(caConfig.getKeyStoreId());
            if (keyStoreOpt.isPresent() == false)
                throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Could not request certificate as could not locate a key store with ID "+caConfig.getKeyStoreId());

            KeyStoreEntry keyStore = keyStoreOpt.get();

            KCertAuthority ca = new KCertAuthority(caConfig.getCaConfig(keyStore));
            // The serial is recorded as issued before signing, so it stays recorded even if
            // issueCert then fails.
            BigInteger serialNum = getSerialNumber(caConfig);
            X509Certificate cert = ca.issueCert(csrData, certProfile.getKCertProfile(), reverseCsrDn, serialNum);

            return CertUtils.GetAsPem(cert);

        } catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "There was a problem obtaining the certificate from the local CA. "+e.getMessage());
        }
    }

    /**
     * Only inserts a revocation record; nothing is reissued and no CRL is built here. The
     * revocation appears in the next CRL built for this CA. An unknown CA id throws before the
     * try, so that case is not logged. Offline and insert failures are logged and rethrown with a
     * wrapped message.
     */
    public void revokeCert(String localCaConfigId, String serialNumber, String reason, String userId, Date revocationTime, String certId) throws Exception {

        Optional<LocalCaConfig> caConfig = caConfigRepository.findById(localCaConfigId);
        if (!caConfig.isPresent()) {
            throw new Exception("Local CA Config with ID: "+localCaConfigId+" does not exist");
        }

        LocalCaConfig localCa = caConfig.get();

        try {

            if (localCa.getOnline() != null && localCa.getOnline() == false) 
                throw new Exception("CA "+localCa.getName()+" is offline");

            LocalCaRevokedCert revokedCert = new LocalCaRevokedCert(localCa.getId(), serialNumber, reason, userId, revocationTime, certId);
            revokedCertsRepository.insert(revokedCert);
        }
        catch (Exception e) {
            KLogger.Write("There was an error while revoking certificate with serial number "+serialNumber+" from Local CA "+localCa.getName()+". "+e.getMessage(), KLogger.LOG_LEVEL_ERROR);
            throw new Exception("Unable to revoke certificate. "+e.getMessage());
        }
    }

    /**
     * Same as the full overload, with the revocation time set to the moment of the call.
     */
    public void revokeCert(String localCaConfigId, String serialNumber, String reason, String userId, String certId) throws Exception {
        revokeCert(localCaConfigId, serialNumber, reason, userId, new Date(), certId);
    }

    /**
     * Each CA is handled in its own try, so a failure for one CA is logged and the loop goes on to
     * the rest. Example: a CA last generated 30 minutes ago with a 60-minute interval is skipped
     * unless forceGen is true.
     */
    public void generateCrls(boolean forceGen) {

        // Get a list of local CAs that need new CRLs generated
        List<LocalCaConfig> caConfigs = caConfigRepository.findAllByGenerateCrlIsTrue();

        // Now generate the CRLs for each
        for (LocalCaConfig caConf : caConfigs) {

            // A CA still waiting for its own certificate is skipped even when forceGen is set.
            if (caConf.getAwaitingCertFromCsr()) {
                // Don't do anything if we haven't got a cert
                continue;
            }
            
            try {    
                // This large default makes a CA that has never generated a CRL due at once.
                long minutesSinceLastGen = 10000000;
                if (caConf.getLastCrlGenerationTime() != null) {
                    minutesSinceLastGen = TimeUtils.MinutesFromDateToNow(caConf.getLastCrlGenerationTime());
                }

                // If we are forcing the gen or the interval is present and time is ready, generate the CRL
                if (forceGen || minutesSinceLastGen >= caConf.getCrlGenerationMinutes()) {

                    generateCrl(caConf);
                }
     

            } catch (Exception e) {
                KLogger.Write("There was an error generating the CRL for Local CA: "+caConf.getName()+". "+e.getMessage(), KLogger.LOG_LEVEL_ERROR);
            }
        }
    }

    /**
     * The CRL number is the stored last number + 1. The time is taken before signing and saved as
     * the last generation time. The file is written before the config is saved, so a failed save
     * leaves the new CRL on disk with the old number still stored. Returns the raw CRL bytes.
     */
    private byte[] generateCrl(LocalCaConfig caConf) throws Exception {
        Date crlGenerationTime = new Date();
        int crlNumber = caConf.getLastCrlNumber()+1;

        Optional<KeyStoreEntry> keyStoreOpt = keyStoreRepository.findById(caConf.getKeyStoreId());
        if (keyStoreOpt.isPresent() == false)
            throw new Exception("There was no key store found for this CA - unable to generate CRLs. Searched for key store with ID: "+caConf.getKeyStoreId());

        // Generate the CRL and also write it to a file
        KCertAuthority ca = new KCertAuthority(caConf.getCaConfig(keyStoreOpt.get()));
        byte[] crlData = ca.generateCrl(getRevokedCerts(caConf.getId()), crlNumber, caConf.getCrlLifetimeMinutes());
        FileUtils.writeByteArrayToFile(new File(caConf.getCrlFilename()), crlData);

        // Update the CA record to reflect new crl number and generation info
        caConf.setLastCrlNumber(crlNumber);
        caConf.setLastCrlGenerationTime(crlGenerationTime);
        caConfigRepository.save(caConf);

        // Log the CRL generation
        KLogger.Write("Generated CRL for Local CA: "+caConf.getName()+" with CRL number: "+crlNumber+" and a lifetime of "+caConf.getCrlLifetimeMinutes()+" minutes. Saved to: "+caConf.getCrlFilename(), KLogger.LOG_LEVEL_INFO);

        return crlData;
    }

    /**
     * Refuses CAs whose config does not enable CRL generation. Unlike generateCrls, it does not
     * skip CAs still waiting for their certificate. The CRL is always built whatever the interval,
     * and is returned as PEM.
     */
    public String generateCrl(String localCaConfigId) throws Exception {

        Optional<LocalCaConfig> caConf = caConfigRepository.findById(localCaConfigId);

        if (caConf.isPresent()) {

            // Ensure the config allows CRLs to be generated
            if (caConf.get().getGenerateCrl() == false) {
                throw new Exception("The CA specified (ID: "+localCaConfigId+", Name: "+caConf.get().getName()+") has not been specified to generate CRLs. Check the CA configuration.");
            }

            byte[] crlData = generateCrl(caConf.get());
            return CertUtils.CrlDataAsPem(crlData);


        }

        throw new Exception("No CA with the ID "+localCaConfigId+" exists");
    }

    /**
     * Returns an empty list when the CA has no revocation records.
     */
    public List<KRevokedCert> getRevokedCerts(String localCaConfigId) throws Exception {

        List<LocalCaRevokedCert> localRevokedCerts = revokedCertsRepository.findAllByLocalCaConfigId(localCaConfigId);

        List<KRevokedCert> krevokedCerts = new ArrayList<KRevokedCert>();

        for (LocalCaRevokedCert localEntry : localRevokedCerts) {

            // Default the revocation time to now if the entry has none
            if (localEntry.getDateRevoked() == null) {
                // The date is set only on the in-memory entry; no save follows, so the stored
                // record keeps no date and gets "now" again on each run.
                KLogger.WriteTextLog("Revoked entry for serial number: "+localEntry.getSerialNumber()+" did not contain a revocation date. Setting to today", KLogger.LOG_LEVEL_ERROR);
                localEntry.setDateRevoked(new Date());
            }

            krevokedCerts.add(new KRevokedCert(localEntry.getSerialNumber(), localEntry.getReason(), localEntry.getDateRevoked()));
        }

        return krevokedCerts;
    }

}
