/*
 * REST endpoints under /admin/localca for local CA certificate profiles and for the local CAs
 * themselves. Profile endpoints check existence or name uniqueness here, raise 404 or 409, and log
 * changes through KLogger. CA endpoints are mostly single calls on LocalCaConfigService, which
 * handles their validation and errors. LocalCertificateService is used only to generate CRLs. The
 * CA list and CRL endpoints catch any exception and turn it into 500 or 422, with the exception
 * message appended.
 */
package com.misario.pki.certman.controller;

import com.misario.ca.KCertProfile;
import com.misario.pki.certman.model.ca.local.LocalCaCertProfile;
import com.misario.pki.certman.model.ca.local.api.LocalCaAcceptCsrResponse;
import com.misario.pki.certman.model.ca.local.api.LocalCaConfigApi;
import com.misario.pki.certman.model.ca.local.api.LocalCaImportApi;
import com.misario.pki.certman.model.ca.local.api.RevokeLocalCaApi;
import com.misario.pki.certman.service.LocalCaConfigService;
import com.misario.pki.certman.service.ca.LocalCertificateService;
import com.misario.pki.certman.utils.KLogger;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping("/admin/localca")
public class LocalCaConfigController {

  /**
   * Handles both profiles and CAs: lookups, inserts, updates, deletes, imports, CSR steps and
   * revocation.
   */
  @Autowired
  private LocalCaConfigService localCaService;

  /**
   * Used only by generateCrl.
   */
  @Autowired
  private LocalCertificateService localCertificateService;

  @Operation(summary = "Add a Local CA Certificate Profile", hidden=false)
  @PostMapping("/profiles/add")
  public LocalCaCertProfile addNewInternalCaProfile(@RequestBody LocalCaCertProfile certProfile) {
    // Check the passed data for errors
    Optional<LocalCaCertProfile> exists = localCaService.getProfileByName(certProfile.getName());
    // Name uniqueness is enforced only on add; the update endpoint makes no name check of its own
    // before updateCertProfile.
    if (exists.isPresent()) {
      throw new ResponseStatusException(HttpStatus.CONFLICT,
              "A local certificate profile with the name " + certProfile.getName() + " already exists. Please choose a unique name");
    }

    // Add the profile
    LocalCaCertProfile newProfile = localCaService.insertCertProfile(certProfile);
    KLogger.Write("Internal CA Profile '" + newProfile.getName() + "' with ID " + newProfile.getId() + " was added", KLogger.LOG_LEVEL_INFO);
    return newProfile;
  }

  @Operation(summary = "Return all available key usages", hidden=false)
  @GetMapping("/profiles/keyusages")
  public List<String> getAvailKeyUsages() {
    // Static lists taken straight from KCertProfile; nothing is read from the database.
    return KCertProfile.GetAvailableKeyUsages();
  }

  @Operation(summary = "Return all available enhanced key usages", hidden=false)
  @GetMapping("/profiles/enhancedkeyusages")
  public List<String> getAvailEnhancedKeyUsages() {
    return KCertProfile.getAvailableEnhancedKeyUsages();
  }

  @Operation(summary = "Get a Local CA Certificate Profile given the ID", hidden=false)
  @GetMapping("/profiles/{id}")
  public Optional<LocalCaCertProfile> getInternalCaProfile(@PathVariable("id") String id) {
    // Check the passed data for errors
    Optional<LocalCaCertProfile> exists = localCaService.getProfileById(id);
    if (!exists.isPresent()) {
      throw new ResponseStatusException(HttpStatus.NOT_FOUND,
              "A local certificate profile with the id " + id + " does not exist");
    }

    // Returned as an Optional that is always present, since an empty lookup throws 404 first.
    return exists;
  }

  @Operation(summary = "Return all Local CA Certificate Profiles", hidden=false)
  @GetMapping("/profiles")
  public List<LocalCaCertProfile> getAllInternalCaProfiles() {
    return localCaService.findAllProfiles();
  }

  @Operation(summary = "Delete a Local CA Certificate Profile", hidden=false)
  @DeleteMapping("/profiles/{id}")
  public void deleteInternalCaProfile(@PathVariable("id") String id) {
    // Check the passed data for errors
    Optional<LocalCaCertProfile> exists = localCaService.getProfileById(id);
    if (!exists.isPresent()) {
      throw new ResponseStatusException(HttpStatus.NOT_FOUND,
              "A local certificate profile with the id " + id + " does not exist");
    }

    // The profile name is taken from the lookup made before deletion, because the log line runs
    // after the record is removed.
    localCaService.deleteProfile(id);
    KLogger.Write("Internal CA Profile '" + exists.get().getName() + "' with ID " + id + " was deleted", KLogger.LOG_LEVEL_INFO);
  }

  @Operation(summary = "Update a Local CA Certificate Profile", hidden=false)
  @PatchMapping("/profiles/{id}/update")
  public LocalCaCertProfile updateInternalCaProfile(@PathVariable("id") String id, @RequestBody LocalCaCertProfile updatedCertProfile) {
    // Check the passed data for errors
    Optional<LocalCaCertProfile> existing = localCaService.getProfileById(id);
    if (!existing.isPresent()) {
      throw new ResponseStatusException(HttpStatus.NOT_FOUND,
              "A local certificate profile with the id " + id + " does not exist");
    }

    // Update profile
    LocalCaCertProfile profile = localCaService.updateCertProfile(existing.get(), updatedCertProfile);
    KLogger.Write("Internal CA Profile '" + profile.getName() + "' with ID " + id + " was updated", KLogger.LOG_LEVEL_INFO);
    return profile;
  }

  @Operation(summary = "Update a Local CA", hidden=false)
  @PatchMapping("/{id}/update")
  public LocalCaConfigApi updateLocalCa(@PathVariable("id") String id, @RequestBody LocalCaConfigApi ca) {
    // No existence check here; a missing id is handled, if at all, by updateLocalCa.
    return localCaService.updateLocalCa(id, ca);
  }

  @Operation(summary = "Create a Local CA", hidden=false)
  @PostMapping("/create")
  public LocalCaConfigApi addNewLocalCA(@RequestBody LocalCaConfigApi ca) {
    return localCaService.addNewCa(ca);
  }

  @Operation(summary = "Generate a CSR for a Local Sub CA", hidden=false)
  @PostMapping("/createcsr")
  public LocalCaConfigApi generateSubCaCsr(@RequestBody LocalCaConfigApi ca) {
    // Takes the CA settings with no id in the path; the accept step below then works on the id of
    // the resulting CA.
    return localCaService.generateSubCaCsr(ca);
  }

  @Operation(summary = "Accept a response from a Local CA Sub CA CSR", hidden=false)
  @PatchMapping("/{id}/acceptcsrresponse")
  public LocalCaConfigApi acceptCsrResponse(@PathVariable("id") String id, @RequestBody LocalCaAcceptCsrResponse response) {
    // The second half of the sub-CA flow: the CSR response is applied to the CA with this id.
    return localCaService.acceptCsrResponse(id, response);
  }

  @Operation(summary = "Import a P12 containing a CA key and certificate", hidden=false)
  @PostMapping("/importp12")
  public LocalCaConfigApi importP12(@RequestBody LocalCaImportApi ca) {
    return localCaService.importCaFromP12(ca);
  }

  @Operation(summary = "Import a P12 containing a CA key and certificate", hidden=false)
  @PostMapping("/importfromkeystore")
  public LocalCaConfigApi importFromKeyStore(@RequestBody LocalCaImportApi ca) {
    // Shares LocalCaImportApi with importP12 but calls importCaKeyFromKeyStore, so the route
    // decides which import path runs.
    return localCaService.importCaKeyFromKeyStore(ca);
  }

  @Operation(summary = "Return all Local CAs", hidden=false)
  @GetMapping("")
  public List<LocalCaConfigApi> getAllLocalCAs() {
      try {
        // Any exception, including one raised while reading stored data, becomes 500. A null
        // exception message shows as the text "null" in the response.
        return localCaService.findAll();
      } catch (Exception e) {
        throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR,
              "There was an error obtaining the Local CAs. Database data should be verified. Details: " + e.getMessage());
      }
  }

  @Operation(summary = "Return a Local CA given its ID", hidden=false)
  @GetMapping("/{id}")
  public LocalCaConfigApi getLocalCAbyId(@PathVariable("id") String id) {
    return localCaService.findById(id);
  }

  @Operation(summary = "Delete a Local CA", hidden=false)
  @DeleteMapping("/{id}")
  public void deleteLocalCA(@PathVariable("id") String id) {
    // Fetched before deletion so the name is still available for the log line.
    LocalCaConfigApi ca = localCaService.findById(id);
    // false here and true on the /force route is the only difference between the two deletes.
    localCaService.deleteById(id, false);
    KLogger.Write("Internal CA '" + ca.getName() + "' with ID " + id + " was deleted", KLogger.LOG_LEVEL_INFO);
  }

  @Operation(summary = "Force delete a Local CA. The CA will not be checked if it is in use and it will not be backed up", hidden=false)
  @DeleteMapping("/{id}/force")
  public void forceDeleteLocalCA(@PathVariable("id") String id) {
    LocalCaConfigApi ca = localCaService.findById(id);
    localCaService.deleteById(id, true);
    KLogger.Write("Internal CA '" + ca.getName() + "' with ID " + id + " was deleted", KLogger.LOG_LEVEL_INFO);
  }

  @Operation(summary = "Get all Deleted Local CAs", hidden=false)
  @GetMapping("/deleted")
  public List<LocalCaConfigApi> getAllDeletedIssuers() {
    return localCaService.getAllDeletedLocalCas();
  }

  /**
   * hidden=true removes this route from the generated OpenAPI docs, but Spring still maps and
   * serves it.
   */
  @Operation(summary = "Restore a Deleted Cert Issuer", hidden=true)
  @PostMapping("/restore/{id}")
  public LocalCaConfigApi restoreDeletedIssuers(@PathVariable("id") String id) {
    return localCaService.restoreDeletedLocalCa(id);
  }

  @Operation(summary = "Revokes a Local CA", hidden=false)
  @PostMapping("/revoke")
  public LocalCaConfigApi revokeLocalCa(@RequestBody RevokeLocalCaApi revokeData) {
    // The CA id and the revocation reason both come from the request body, not from the path.
    return localCaService.revokeLocalCa(revokeData.getId(), revokeData.getReason());
  }

  @Operation(summary = "Generate a CRL for the Local CA with the ID provided. The CRL is generated and saved, the CRL data is also returned", hidden=false)
  @PostMapping("/{id}/generatecrl")
  public String generateCrl(@PathVariable("id") String id) {
    try {
      // The CRL text returned by the service is the response body.
      return localCertificateService.generateCrl(id);
    } catch (Exception e) {
      // Any failure becomes 422 with the CA id and the cause's message.
      throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY,
              "There was an error generating the CRL for CA with ID " + id + ". " + e.getMessage());
    }
  }



}
