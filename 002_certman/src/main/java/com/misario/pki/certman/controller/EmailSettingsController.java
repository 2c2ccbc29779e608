/*
 * Reads and updates the stored email settings under /admin/email/settings through EmailService,
 * logging each update. The class also holds two private helpers that encrypt and decrypt a
 * password with an AES key taken from CmSettings. Both fetch the key when called, so they use
 * whatever key is configured at that moment.
 */
package com.misario.pki.certman.controller;

import com.misario.pki.certman.CertManException;
import com.misario.pki.certman.model.email.EmailSettings;
import com.misario.pki.certman.security.Crypto;
import com.misario.pki.certman.service.EmailService;
import com.misario.pki.certman.utils.CmSettings;
import com.misario.pki.certman.utils.KLogger;

import io.swagger.v3.oas.annotations.Operation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/admin/email/settings")
public class EmailSettingsController {

    @Autowired
    EmailService emailService;

    @Operation(summary = "Get the email settings", hidden = false)
    @GetMapping(value = "")
    public EmailSettings getSettings() {
        return emailService.getSettings();
    }



    @Operation(summary = "Update the email settings", hidden = false)
    @PatchMapping(value = "/update")
    public EmailSettings updateSettings(@RequestBody EmailSettings updatedSetts) {
        // The log line is written only after the service returns, so a failing update leaves no
        // "updated" entry, and the service's result is what the caller gets.
        EmailSettings setts = emailService.updateSettings(updatedSetts);
        KLogger.Write("Email settings were updated", KLogger.LOG_LEVEL_INFO);
        return setts;
    }


    private String encryptPassword(String password) throws CertManException {
        // The key is read from CmSettings on every call rather than kept in a field, so a changed
        // setting takes effect on the next call.
        String clearEncryptionKey = CmSettings.GetClearEncryptionKey();
        return Crypto.EncryptDataWithAesKey(clearEncryptionKey, password);
    }

    private static String decryptPassword(String encryptedPassword)  throws CertManException {
        // This works the same way as encryptPassword but is static, and any failure reaches the
        // caller as CertManException.
        String clearEncryptionKey = CmSettings.GetClearEncryptionKey();
        return Crypto.DecryptDataWithAesKey(clearEncryptionKey, encryptedPassword);
    }

}
