/*
 * Reads and updates the application's settings document and reports server details. Settings are
 * stored with a version string. Both the read and the update treat as current only the document
 * whose version equals CertManSettings.VERSION, ignoring case. The update merges the request into
 * that document field by field, with different rules per field, then saves it, logs the result as
 * JSON and returns the saved state.
 */
package com.misario.pki.certman.controller;

import com.misario.pki.certman.model.APIVersion;
import com.misario.pki.certman.model.CertManSettings;
import com.misario.pki.certman.model.users.api.CertManSettingsApi;
import com.misario.pki.certman.model.utils.ServerDetailsApi;
import com.misario.pki.certman.repositories.SettingsRepository;
import com.misario.pki.certman.utils.DataUtils;
import com.misario.pki.certman.utils.KLogger;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.servlet.ServletContext;

import java.io.File;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * Controller for Settings
 */
@RestController
@RequestMapping("/admin/settings")
public class SettingsController
{
    @Autowired
    SettingsRepository settingsRepo;

    /**
     * Used only to find the deployed application's directory on disk.
     */
    @Autowired
    ServletContext context;

    /**
     * Get the current settings
     *
     * @return the CertManSettingsApi
     */
    @GetMapping("")
    @Operation(summary = "Get the current settings", hidden = false)
    public CertManSettingsApi getSettings()
    {
        List<CertManSettings> settings = settingsRepo.findAll();
        // The first document matching the current version wins; any others with the same version
        // are never read here.
        for (CertManSettings s : settings)
        {
            if (s.getVersion().compareToIgnoreCase(CertManSettings.VERSION) == 0)
            {
                return new CertManSettingsApi(s);
            }
        }

        // One wasn't found so something is wrong
        throw new ResponseStatusException(HttpStatus.NOT_FOUND, "The current settings version is: " + CertManSettings.VERSION + " but no settings with that version were available");
    }

    /**
     * Get the updated (new) value if non-zero
     *
     * @param currentValue
     *      The current value
     * @param updatedValue
     *      The updated value
     *
     * @return the new value if provided, otherwise the current
     */
    private int getUpdatedValue(int currentValue, int updatedValue)
    {
        // Zero means "not provided", so a request cannot set one of these fields to zero. A
        // current 300 with an updated 0 stays 300, while an updated 60 becomes 60. Negative values
        // are passed through.
        if (updatedValue != 0)
        {
            return updatedValue;
        }

        return currentValue;
    }

    /**
     * Update the current settings based on the provided CertManSettingsApi
     *
     * @param updatedSetts
     *      The CertManSettingsApi containing the new values
     *
     * @return the new CertManSettingsApi
     */
    @Operation(summary = "Update the current settings", hidden = false)
    @PatchMapping("/update")
    public CertManSettingsApi updateSettings(@RequestBody CertManSettingsApi updatedSetts)
    {
        List<CertManSettings> settings = settingsRepo.findAll();
        for (CertManSettings currSetts : settings)
        {
            if (currSetts.getVersion().compareToIgnoreCase(CertManSettings.VERSION) == 0)
            {
                // Integer timeouts and limits go through getUpdatedValue, so fields left at zero
                // in the request keep their stored values.
                currSetts.setApiKeyInactiveTimeoutSecs(getUpdatedValue(currSetts.getApiKeyInactiveTimeoutSecs(), updatedSetts.getApiKeyInactiveTimeoutSecs()));
                currSetts.setApiKeyTotalLifetimeSecs(getUpdatedValue(currSetts.getApiKeyTotalLifetimeSecs(), updatedSetts.getApiKeyTotalLifetimeSecs()));
                currSetts.setCertRequestTimeoutMilliSecs(getUpdatedValue(currSetts.getCertRequestTimeoutMilliSecs(), updatedSetts.getCertRequestTimeoutMilliSecs()));
                currSetts.setResponsePollIntervalMilliSecs(getUpdatedValue(currSetts.getResponsePollIntervalMilliSecs(), updatedSetts.getResponsePollIntervalMilliSecs()));
                currSetts.setTemplateRequestTimeoutMilliSecs(getUpdatedValue(currSetts.getTemplateRequestTimeoutMilliSecs(), updatedSetts.getTemplateRequestTimeoutMilliSecs()));
                // Copied without a check, unlike the fields around it, so the stored flag always
                // takes whatever the request object holds.
                currSetts.setUsersCanSeeCerts(updatedSetts.getUsersCanSeeCerts());
                currSetts.setFailedAdminLoginDelaySecs(getUpdatedValue(currSetts.getFailedAdminLoginDelaySecs(), updatedSetts.getFailedAdminLoginDelaySecs()));
                currSetts.setMaxUserFailedPasswordAttempts(getUpdatedValue(currSetts.getMaxUserFailedPasswordAttempts(), updatedSetts.getMaxUserFailedPasswordAttempts()));
                // The password minimums are also copied as sent, so a zero in the request does set
                // a zero minimum.
                currSetts.setPasswordMinChars(updatedSetts.getPasswordMinChars());
                currSetts.setPasswordMinNumbers(updatedSetts.getPasswordMinNumbers());
                currSetts.setPasswordMinLowerCase(updatedSetts.getPasswordMinLowerCase());
                currSetts.setPasswordMinUpperCase(updatedSetts.getPasswordMinUpperCase());
                currSetts.setPasswordMinSpecialChars(updatedSetts.getPasswordMinSpecialChars());
                // Retention is the one field checked for null, so leaving it out keeps the stored
                // period.
                if (updatedSetts.getPrivateKeyRetentionPeriodMinutes() != null)
                {
                    currSetts.setPrivateKeyRetentionPeriodMinutes(updatedSetts.getPrivateKeyRetentionPeriodMinutes());
                }

                // The saved document, not the request, is wrapped for both the log line and the
                // response.
                CertManSettingsApi settingsApi = new CertManSettingsApi(settingsRepo.save(currSetts)); // Return the updated ones
                KLogger.Write("Settings were updated to " + DataUtils.ObjectToJsonString(settingsApi), KLogger.LOG_LEVEL_INFO);
                return settingsApi;
            }
        }

        // When no current-version document exists, nothing is saved and the request body is echoed
        // back as the response.
        return updatedSetts;
    }

    /**
     * Get the server details e.g. System URL, file location
     *
     * @return The ServerDetailsApi
     */
    @Operation(summary = "Returns the server details e.g. System URL, file location", hidden = false)
    @GetMapping("/serverdetails")
    public ServerDetailsApi getServerDetails()
    {
        ServerDetailsApi serverDetails = new ServerDetailsApi();
        String localDir = context.getRealPath("");
        // Removes the webapps folder and the application's folder, with the separators around
        // them, leaving the server's base directory. If the real path lacks the trailing
        // separator, nothing matches and the path is left unchanged.
        localDir = localDir.replace(File.separator + "webapps" + File.separator + "certdog#api" + File.separator, "");
        serverDetails.setLocalDir(localDir);
        // The version comes from a new APIVersion instance rather than from the stored settings.
        serverDetails.setVersion(new APIVersion().getVersion());
        return serverDetails;
    }
}
