/*
 * Provides create, read, update and delete endpoints for DN restriction rules under
 * /admin/dnrestrictions. Each handler forwards to DnRestrictionsService in a single call and
 * returns its result. Lookups, missing IDs and validation are left to the service.
 */
package com.misario.pki.certman.controller;

import com.misario.pki.certman.model.ca.rules.DnRestriction;
import com.misario.pki.certman.service.DnRestrictionsService;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/admin/dnrestrictions")
public class DnRestrictionsController {

    @Autowired
    private DnRestrictionsService dnRestrictionsSvc;

    @Operation(summary = "Get all DN restrictions", hidden = false)
    @GetMapping(value = "")
    public List<DnRestriction> getDnRestrictions() {
        return dnRestrictionsSvc.getAllDnRestrictions();
    }

    @Operation(summary = "Get a specific DN Restriction", hidden = false)
    @GetMapping(value = "/{id}")
    public DnRestriction getDnRestriction(@PathVariable("id") String id) {
        // No Optional or 404 handling appears here, so an unknown ID yields whatever the service
        // returns or throws.
        return dnRestrictionsSvc.getDnRestriction(id);
    }

    @Operation(summary = "Add a DN Restriction", hidden = false)
    @PostMapping(value = "/add")
    public DnRestriction addDnRestriction(@RequestBody DnRestriction dnRestriction) {
        // The posted restriction goes to the service as given, and the stored result is returned.
        return dnRestrictionsSvc.addNewDnRestriction(dnRestriction);
    }

    @Operation(summary = "Update a DN Restriction", hidden = false)
    @PatchMapping(value = "/{id}/update")
    public DnRestriction updateDnRestriction(@PathVariable("id") String id, @RequestBody DnRestriction dnRestriction) {
        // The ID from the path and the body are passed separately, leaving it to the service to
        // decide which identifies the record.
        return dnRestrictionsSvc.updateDnRestriction(id, dnRestriction);
    }

    @Operation(summary = "Delete a DN Restriction", hidden = false)
    @DeleteMapping(value = "/{id}")
    public void deleteDnRestriction(@PathVariable("id") String id) {
        // The handler returns no body, so a successful delete answers with an empty response.
        dnRestrictionsSvc.deleteDnRestriction(id);
    }

}
