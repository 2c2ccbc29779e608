/*
 * REST endpoints under /admin/generators that create, partially update, fetch, delete and list CSR
 * generator settings kept in CsrGeneratorRepository. Create and update both end in checkFields. It
 * requires a name and a signatureAlgorithm, then keySize and hashAlgorithm for "RSA", or
 * ellipticCurveName and hashAlgorithm for "ECDSA". Names must be unique: create rejects any
 * existing match, while update rejects a match only when it belongs to a different id. Validation
 * and lookup failures are raised as ResponseStatusException with 400, 404 or 409, and successful
 * writes and deletes are logged at info level through KLogger.
 */
package com.misario.pki.certman.controller;

import com.misario.pki.certman.model.generator.CsrGeneratorSettings;
import com.misario.pki.certman.repositories.CsrGeneratorRepository;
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
@RequestMapping("/admin/generators")
public class GeneratorsController {

  /**
   * Injected by Spring; every endpoint reads and writes generator records only through this
   * repository.
   */
  @Autowired
  private CsrGeneratorRepository csrGeneratorRepository;

  @Operation(summary = "Add a CSR generator", hidden=false)
  @PostMapping("/add")
  public CsrGeneratorSettings addNewCsrGenerator(@RequestBody CsrGeneratorSettings csrGenSettings) {
    // Check if CSR generator is unique
    Optional<CsrGeneratorSettings> existingCsrGen =  csrGeneratorRepository.findByName(csrGenSettings.getName());
    // The duplicate-name check runs before field validation, so a request whose name is taken gets
    // 409 even if its other fields would fail with 400.
    if (existingCsrGen.isPresent()) {
      throw new ResponseStatusException(HttpStatus.CONFLICT,
              "There is a current CSR Generator with name " + csrGenSettings.getName() + ". Please choose a unique name");
    }
    // Check the passed data for errors (will throw exceptions if there are errors)
    checkFields(csrGenSettings);

    // Add CSR Generator
    CsrGeneratorSettings gen = csrGeneratorRepository.insert(csrGenSettings);
    // The logged ID is read from the record returned by insert, which is also what the caller
    // receives.
    KLogger.Write("CSR Generator '" + gen.getName() + "' with ID " + gen.getId() + " was added", KLogger.LOG_LEVEL_INFO);
    return gen;
  }

  /**
   * Rejects null, empty and whitespace-only values alike: "   " trims to length 0 and fails with
   * 400 naming the field.
   */
  private void checkField(String field, String fieldName) throws ResponseStatusException {
    if (field==null || field.trim().length() == 0) {
      throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "The field: " + fieldName + " is required");
    }
  }

  /**
   * Checks run in order and the first failure wins, so a request missing both name and
   * signatureAlgorithm is reported only for name.
   */
  private void checkFields(CsrGeneratorSettings setts) throws ResponseStatusException {
    // Check mandatory common fields
    checkField(setts.getName(), "name");
    checkField(setts.getSignatureAlgorithm(), "signatureAlgorithm");
    // alg cannot be null here, because the checkField call above throws for null or blank values.
    String alg = setts.getSignatureAlgorithm();

    // Check mandatory fields in RSA case
    if ( alg.compareTo("RSA")==0) {
      // keySize is a string and is only checked for presence, not for a numeric or allowed value.
      checkField(setts.getKeySize(), "keySize");
      checkField(setts.getHashAlgorithm(), "hashAlgorithm");
    } else if ( alg.compareTo("ECDSA")==0 ) {
      checkField(setts.getEllipticCurveName(), "ellipticCurveName");
      checkField(setts.getHashAlgorithm(), "hashAlgorithm");
    } else {
      // Any other algorithm, e.g. "DSA", is rejected here, after the common fields have passed.
      throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "signatureAlgorithm can only be RSA or ECDSA");
    }
  }

  /**
   * Partial update: only non-null, non-empty fields from the request are copied onto the stored
   * record, and the rest stay as they were. The merged result is passed through checkFields.
   */
  private CsrGeneratorSettings updateChangedFields(CsrGeneratorSettings csrGenWithUpdates, CsrGeneratorSettings csrGenToUpdate) {
    // Check if CSR generator name is unique (another generator with this name is a conflict)
    Optional<CsrGeneratorSettings> existingCsrGen =  csrGeneratorRepository.findByName(csrGenWithUpdates.getName());
    // Ids are compared ignoring case. Finding the record being updated under its own name is not a
    // conflict, so a request may resend the current name.
    if (existingCsrGen.isPresent() && existingCsrGen.get().getId().compareToIgnoreCase(csrGenToUpdate.getId()) != 0) {
      throw new ResponseStatusException(HttpStatus.CONFLICT,
              "There is a CSR Generator with name " + csrGenWithUpdates.getName() + ". Please choose a unique name");
    }

    // Only isEmpty is tested, not trim. A name of "  " is copied onto the record and then rejected
    // by checkFields with 400.
    if (!(csrGenWithUpdates.getName()==null || csrGenWithUpdates.getName().isEmpty())) {
      csrGenToUpdate.setName(csrGenWithUpdates.getName());
    }

    // Switching signatureAlgorithm from ECDSA to RSA keeps the stored ellipticCurveName.
    // checkFields then needs keySize from either the request or the stored record.
    if (!(csrGenWithUpdates.getEllipticCurveName()==null || csrGenWithUpdates.getEllipticCurveName().isEmpty())) {
      csrGenToUpdate.setEllipticCurveName(csrGenWithUpdates.getEllipticCurveName());
    }

    if (!(csrGenWithUpdates.getHashAlgorithm()==null || csrGenWithUpdates.getHashAlgorithm().isEmpty())) {
      csrGenToUpdate.setHashAlgorithm(csrGenWithUpdates.getHashAlgorithm());
    }

    if (!(csrGenWithUpdates.getKeySize()==null || csrGenWithUpdates.getKeySize().isEmpty())) {
      csrGenToUpdate.setKeySize(csrGenWithUpdates.getKeySize());
    }

    if (!(csrGenWithUpdates.getSignatureAlgorithm()==null || csrGenWithUpdates.getSignatureAlgorithm().isEmpty())) {
      csrGenToUpdate.setSignatureAlgorithm(csrGenWithUpdates.getSignatureAlgorithm());
    }

    // Validation runs on the merged record, so a request carrying only hashAlgorithm passes when
    // the stored record already has the other required fields. If this throws, the stored object
    // has been changed in memory but save is never reached.
    checkFields(csrGenToUpdate);
    return csrGenToUpdate;
  }

  /**
   * Order: 404 if the id is unknown, then merge and validate, then save the merged record.
   */
  @Operation(summary = "Update a CSR generator", hidden=false)
  @PatchMapping("/{id}/update")
  public CsrGeneratorSettings updateCsrGenerator(@PathVariable("id") String id,
                                                 @RequestBody CsrGeneratorSettings csrGenSettingsWithUpdates) {
    // Check record to update exists
    Optional<CsrGeneratorSettings> csrGenSettingsToUpdate =  csrGeneratorRepository.findById(id);
    if (!csrGenSettingsToUpdate.isPresent()) {
      throw new ResponseStatusException(HttpStatus.NOT_FOUND,
              "There are no CSR Generators with ID " + id);
    }

    // Apply the changed fields (will throw exceptions if there are errors)
    CsrGeneratorSettings updatedCsrGenSettings = updateChangedFields(csrGenSettingsWithUpdates, csrGenSettingsToUpdate.get());

    // Update the CSR generator settings
    CsrGeneratorSettings gen = csrGeneratorRepository.save(updatedCsrGenSettings);
    // The log uses the saved record's name, which may be the newly applied one.
    KLogger.Write("CSR Generator '" + gen.getName() + "' with ID " + gen.getId() + " was updated", KLogger.LOG_LEVEL_INFO);
    return gen;
  }

  /**
   * Returns the Optional itself; it is always present here, because an empty lookup becomes 404.
   */
  @Operation(summary = "Get a CSR generator given the ID", hidden=false)
  @GetMapping("/{id}")
  public Optional<CsrGeneratorSettings> getCsrGenerator(@PathVariable("id") String id) {
    // Check record exists
    Optional<CsrGeneratorSettings> csrGenSettings =  csrGeneratorRepository.findById(id);
    if (!csrGenSettings.isPresent()) {
      throw new ResponseStatusException(HttpStatus.NOT_FOUND,
              "There are no CSR Generators with ID " + id);
    }

    return csrGenSettings;
  }

  @Operation(summary = "Delete a CSR generator", hidden=false)
  @DeleteMapping("/{id}")
  public void deleteCsrGenerator(@PathVariable("id") String id) {
    // Check record exists
    Optional<CsrGeneratorSettings> csrGenSettings =  csrGeneratorRepository.findById(id);
    // The lookup serves two purposes: it yields 404 for an unknown id, and it keeps the name for
    // the log line after the record is gone.
    if (!csrGenSettings.isPresent()) {
      throw new ResponseStatusException(HttpStatus.NOT_FOUND,
              "There are no CSR Generators with ID " + id);
    }

    csrGeneratorRepository.deleteById(id);
    // The name comes from the snapshot read before deleteById, since the record no longer exists
    // at this point.
    KLogger.Write("CSR Generator '" + csrGenSettings.get().getName() + "' with ID " + id + " was deleted", KLogger.LOG_LEVEL_INFO);
  }


  @Operation(summary = "Get all CSR generators", hidden=false)
  @GetMapping("")
  public List<CsrGeneratorSettings> getAllCsrGenerators() {
    // Returns every stored generator unfiltered; an empty repository gives an empty list.
    return csrGeneratorRepository.findAll();
  }

}
