/*
 * REST endpoints under /admin/ad that read, update and delete the Active Directory settings and
 * search directory groups, each delegating to ActiveDirectoryService and logging changes.
 */
package com.misario.pki.certman.controller;

import com.misario.pki.certman.model.users.ad.ActiveDirectorySettings;
import com.misario.pki.certman.service.ActiveDirectoryService;
import com.misario.pki.certman.utils.DataUtils;
import com.misario.pki.certman.utils.KLogger;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping(value="/admin/ad")
public class ActiveDirectoryController {

    @Autowired
    ActiveDirectoryService adService;

    /**
     * Any exception from the service becomes a 422 response carrying the exception's message.
     */
    @GetMapping("/settings")
    @Operation(summary = "Get the current Active Directory settings", hidden=false)
    public ActiveDirectorySettings getSettings( ) {
        try {
            return adService.getSettings();
        }catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, e.getMessage());
        }
    }

    /**
     * Only ResponseStatusException is caught and re-raised as 422 with its reason; other
     * exceptions pass through unchanged. After a successful update the saved settings are written
     * to the log as JSON.
     */
    @Operation(summary = "Update the current AD settings", hidden=false)
    @PatchMapping("/settings/update")
    public ActiveDirectorySettings updateSettings(@RequestBody ActiveDirectorySettings updatedSetts) {
        try {
            ActiveDirectorySettings settings = adService.updateSettings(updatedSetts);

            KLogger.Write("Active Directory settings were updated to " + DataUtils.ObjectToJsonString(settings), KLogger.LOG_LEVEL_INFO);

            return settings;
        } catch (ResponseStatusException e) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, e.getReason());
        }
    }

    /**
     * The path segment is handed to the service as is, and every failure maps to 422.
     */
    @Operation(summary = "Gets all groups (from the base onwards) that contain the string provided", hidden=false)
    @GetMapping("/groups/{containing}")
    public List<String> getGroupsContaining(@PathVariable(value = "containing") String containing) {
        try {
              return adService.getAllGroupsContaining(containing);
        }catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, e.getMessage());
        }
    }

    /**
     * Unlike the other endpoints, service exceptions here are not turned into 422, and the log
     * line is written only after deletion returns.
     */
    @Operation(summary = "Delete the current AD settings", hidden=false)
    @DeleteMapping("/settings" )
    public void deleteSettings() {
        adService.deleteSettings();
        KLogger.Write("Active Directory settings were deleted", KLogger.LOG_LEVEL_INFO);
    }

}
