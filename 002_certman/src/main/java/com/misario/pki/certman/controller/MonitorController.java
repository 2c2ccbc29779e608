package com.misario.pki.certman.controller;

import io.swagger.v3.oas.annotations.Operation;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Utility controller used for pinging etc
 */
@RestController
@RequestMapping("/monitor")
public class MonitorController
{
    /**
     * Ping the API, echoing back the provided ID
     *
     * @param id
     *      The ID
     *
     * @return the provided ID
     */
    @Operation(summary = "Ping the API - can only be carried out from localhost. Provided ID will be returned", hidden = false)
    @GetMapping("/ping/{id}")
    public String ping(@PathVariable("id") String id)
    {
        // Echoes the path value unchanged, so a caller can match the reply to its own ping and
        // confirm the API is answering.
        return id;
    }
}
