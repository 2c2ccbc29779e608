package com.misario.pki.certman.controller;

import com.misario.pki.certman.model.ocsp.api.OcspConfigApi;
import com.misario.pki.certman.service.OcspConfigService;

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

/**
 * Controller for OCSP APIs
 */
@RestController
@RequestMapping("/admin/ocsp")
public class OcspConfigController
{
    /**
     * All OCSP rules live in the service. This controller only maps routes under /admin/ocsp.
     */
    @Autowired
    OcspConfigService ocspConfigService;

    /**
     * Get all OCSP configurations
     *
     * @return a List of OcspConfigApi
     */
    @Operation(summary = "Get all OCSP Servers", hidden = false)
    @GetMapping("")
    public List<OcspConfigApi> getAllOcspServers()
    {
        return ocspConfigService.getAllOcspServers();
    }

    /**
     * Get a single OCSP configuration
     *
     * @param id
     *      The id
     *
     * @return the OcspConfigApi
     */
    @Operation(summary = "Get a specific OCSP Server", hidden = false)
    @GetMapping("/{id}")
    public OcspConfigApi getOcspServer(@PathVariable("id") String id)
    {
        // The service decides what is returned for an unknown id.
        return ocspConfigService.getOcspServer(id);
    }

    /**
     * Add an OCSP configuration
     *
     * @param ocspConfigApi
     *      The OcspConfigApi to add
     *
     * @return the OcspConfigApi
     */
    @Operation(summary = "Add an OCSP Server", hidden = false)
    @PostMapping("/add")
    public OcspConfigApi addOcspServer(@RequestBody OcspConfigApi ocspConfigApi)
    {
        // The full configuration comes from the request body. The route picks between this and the
        // overload below, which takes only a path id.
        return ocspConfigService.addOcsp(ocspConfigApi);
    }

    /**
     * Add an OCSP for a specific local CA
     *
     * @param localCaId
     *      The id of the local CA
     *
     * @return the OcspConfigApi
     */
    @Operation(summary = "Add an OCSP Server for a specific Local CA", hidden = false)
    @PostMapping("/add/localca/{id}")
    public OcspConfigApi addOcspServer(@PathVariable("id") String localCaId)
    {
        // No body is read. The service builds the configuration from the local CA with this id.
        return ocspConfigService.addOcspForLocalCa(localCaId);
    }

    /**
     * Update an OCSP configuration
     *
     * @param id
     *      The id
     * @param ocspConfigApi
     *      The OcspConfigApi to change to
     *
     * @return the OcspConfigApi
     */
    @Operation(summary = "Update an OCSP Server", hidden = false)
    @PatchMapping("/{id}/update")
    public OcspConfigApi updateOcspServer(@PathVariable("id") String id, @RequestBody OcspConfigApi ocspConfigApi)
    {
        // The path id selects the record and the body carries the new values. Which fields are
        // applied is up to the service.
        return ocspConfigService.updateOcspServer(id, ocspConfigApi);
    }

    /**
     * Delete an OCSP resource
     *
     * @param id
     *      The id
     */
    @Operation(summary = "Delete an OCSP Server", hidden = false)
    @DeleteMapping("/{id}")
    public void deleteOcspServer(@PathVariable("id") String id)
    {
        // With a void return Spring replies with an empty body when the service does not throw.
        ocspConfigService.deleteOcspServer(id);
    }
}
