package com.misario.pki.certman.utils;

import com.misario.pki.certman.CertManException;
import com.misario.pki.certman.model.CertManSettings;
import com.misario.pki.certman.repositories.SettingsRepository;
import com.misario.pki.certman.security.Crypto;

import jakarta.annotation.PostConstruct;

import java.security.SecureRandom;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

//
// A static wrapper for CertMan Settings
@Component("CmSettings")
public class CmSettings {
    /**
     * Static so the static methods can reach the repository. They are usable only after initialise
     * has run.
     */
    static SettingsRepository AppSettings;
    /**
     * Holds the object last returned by GetCurrentVersion. Save writes exactly this object, so
     * edits must be made on the latest instance returned.
     */
    static CertManSettings LocalCache;

    @Autowired
    private SettingsRepository createdAppSettings;

    //
    // Used to wire up the static settings repo
    @PostConstruct
    private void initialise() {
        // Create the settings record if it doesn't already exist
        CertManSettings record = createdAppSettings.findByVersion(CertManSettings.VERSION);
        if(record == null) {
            // No record, so initialise a new one
            CertManSettings initialSettings = new CertManSettings();
            // Guarantees that later findByVersion calls for this VERSION return a record.
            createdAppSettings.insert(initialSettings);
        }

        AppSettings = createdAppSettings;
    }

    //
    // Get a static reference to the current CertManSettings instance
    public static CertManSettings GetCurrentVersion() {
        LocalCache = AppSettings.findByVersion(CertManSettings.VERSION);
        return LocalCache;
    }

    //
    // Save the current settings to the repository
    public static void Save() {
        AppSettings.save(LocalCache);
    }

    //
    // Return the clear encryption key
    public static String GetClearEncryptionKey() throws CertManException {
        String encryptedEncryptionKey = GetCurrentVersion().getEncryptionKeyUnderMaster();
        return Crypto.DecryptDataWithPassword(encryptedEncryptionKey, Crypto.MasterPassword);
    }

    private static String createJwtKey() {
        // 32 bytes is 256 bits, which encodes to 44 Base64 characters.
        byte[] randomBytes = new byte[32];
        try {
            // getInstanceStrong can throw or block. On any exception the default SecureRandom
            // fills the same buffer.
            SecureRandom.getInstanceStrong().nextBytes(randomBytes);
        } catch (Exception e) {
            // Drop back to standard random
            SecureRandom sr = new SecureRandom();
            sr.nextBytes(randomBytes);
        }

        return Convert.ToBase64String(randomBytes);
    }

    //
    // Return the clear JWT secret
    public static String GetClearJwtSecret() throws CertManException {
        String encryptedJwtSecret = GetCurrentVersion().getJwtSecretUnderMaster();

        // If the JWT secret is not available then create a new one and save it.
        if(encryptedJwtSecret == null || encryptedJwtSecret.length() == 0) {
            // Generate a strong random byte array
            String jwtKeyBase64 = createJwtKey();
            String newEncryptedJwtSecret = Crypto.EncryptDataWithPassword(jwtKeyBase64, Crypto.MasterPassword);

            // GetCurrentVersion refreshes LocalCache, so the following Save persists this modified
            // object.
            GetCurrentVersion().setJwtSecretUnderMaster(newEncryptedJwtSecret);
            Save();
            // Returns the clear value directly. Later calls decrypt the stored copy.
            return jwtKeyBase64;
        }

        return Crypto.DecryptDataWithPassword(encryptedJwtSecret, Crypto.MasterPassword);
    }
}
