/*
 * Serves GET /version, answering each request with a newly built APIVersion that describes the
 * running API.
 */
package com.misario.pki.certman.controller;

import com.misario.pki.certman.model.APIVersion;

import io.swagger.v3.oas.annotations.Operation;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/version")
public class VersionController
{
    @Operation(summary= "Returns the current version of the API", hidden = false)
    @GetMapping("")
    public APIVersion getVersion()
    {
        // No state is held here; whatever the response contains comes from APIVersion's own
        // construction.
        return new APIVersion();
    }

}
