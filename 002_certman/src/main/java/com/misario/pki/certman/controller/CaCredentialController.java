/*
 * Admin REST endpoints under /admin/credentials that add, read, update and delete credentials used
 * by certificate authorities and the directory settings. Reads and writes go through
 * CaCredentialService. Delete first refuses with 422 when a stored CA, found by
 * getCaUsingCredential, or the Active Directory settings still refer to the credential. Each add,
 * update and delete is logged with the credential's name and ID.
 */
package com.misario.pki.certman.controller;

import com.misario.pki.certman.CertManException;
import com.misario.pki.certman.model.ca.CaTypes;
import com.misario.pki.certman.model.ca.CertAuthority;
import com.misario.pki.certman.model.ca.ejbca.EjbCa;
import com.misario.pki.certman.model.ca.microsoftca.MicrosoftCA;
import com.misario.pki.certman.model.creds.CaCredential;
import com.misario.pki.certman.repositories.CertAuthorityRepository;
import com.misario.pki.certman.service.ActiveDirectoryService;
import com.misario.pki.certman.service.CaCredentialService;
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
@RequestMapping(value="/admin/credentials")
public class CaCredentialController {

    @Autowired
    CaCredentialService caCredentialService;

    @Autowired
    private CertAuthorityRepository caRepository;

    @Autowired
    private ActiveDirectoryService adService;


    /**
     * Scans every stored CA and returns one that references the credential: a Microsoft CA through
     * its credential ID, an EJBCA one through either keystore credential ID, while other CA types
     * never match. The loop does not stop on a match, so with several users the last in repository
     * order is returned; no CAs gives an empty Optional.
     */
    public Optional<CertAuthority> getCaUsingCredential(CaCredential cred) {

        Optional<CertAuthority> caToReturn = Optional.empty();

        List<CertAuthority> cas = caRepository.findAll();
        if (cas != null && !cas.isEmpty()) {
            for (CertAuthority ca : cas) {

                switch (ca.getCaType()) {
                    // The cast relies on CAs of this type being stored as MicrosoftCA.
                    case CaTypes.CA_MICROSOFT -> {
                        MicrosoftCA msCa = (MicrosoftCA) ca;
                        if (cred.getId().equals(msCa.getCredentialId())) {
                            caToReturn = Optional.of(ca);
                        }
                    }
                    case CaTypes.CA_EJBCA -> {
                        EjbCa ejbCa = (EjbCa) ca;
                        if (cred.getId().equals(ejbCa.getAuthKeyStoreCredentialId()) ||
                                cred.getId().equals(ejbCa.getTrustedKeyStoreCredentialId())) {
                            caToReturn = Optional.of(ca);
                        }
                    }
                    default -> {
                    }
                }

            }
            return caToReturn;
        }
        return caToReturn;
    }

    @Operation(summary = "Returns all credentials", hidden=false)
    @GetMapping("")
    public List<CaCredential> getAllCredentials( ) {
        return caCredentialService.getAll();
    }

    @Operation(summary = "Add a new credential", hidden=false)
    @PostMapping("/add")
    public CaCredential addNewCaCredential(@RequestBody CaCredential cred) throws CertManException {
        // Creates a user ID and password credential through the service; the log holds the name
        // and the ID it was given.
        CaCredential createdCred = caCredentialService.addNewUserIdPasswordCredential(cred);
        KLogger.Write("Credential '" + createdCred.getName() + "'  ID: " + createdCred.getId() + " was added", KLogger.LOG_LEVEL_INFO);
        return createdCred;
    }

    @Operation(summary = "Add a new password credential", hidden=false)
    @PostMapping("/addpassword")
    public CaCredential addNewPasswordCredential(@RequestBody CaCredential cred) throws CertManException {
        // Same flow as addNewCaCredential, but for a credential that holds only a password.
        CaCredential createdCred = caCredentialService.addNewPasswordCredential(cred);
        KLogger.Write("Credential '" + createdCred.getName() + "'  ID: " + createdCred.getId() + " was added", KLogger.LOG_LEVEL_INFO);
        return createdCred;
    }

    @Operation(summary = "Get a credential from its ID", hidden=false)
    @GetMapping("/{id}")
    public Optional<CaCredential> getCredbyId(@PathVariable(value = "id") String id) {
        // An unknown ID yields an empty Optional rather than a 404.
        return caCredentialService.findById(id);
    }

    @Operation(summary = "Update a credential", hidden=false)
    @PatchMapping("/{id}/update")
    public CaCredential updateCredential(@PathVariable(value = "id") String id, @RequestBody CaCredential cred) throws CertManException {
        // The path ID selects the credential and the body supplies the new values; the stored
        // result is logged and returned.
        CaCredential updatedCred = caCredentialService.update(id, cred);
        KLogger.Write("Credential '" + updatedCred.getName() + "'  ID: " + updatedCred.getId() + " was updated", KLogger.LOG_LEVEL_INFO);
        return updatedCred;
    }

    @Operation(summary = "Delete a credential from its ID", hidden=false)
    @DeleteMapping("/{id}")
    public void deleteCredential(@PathVariable(value = "id") String id) {
        // But, does it have any bindings in place ?
        Optional<CaCredential> cred = caCredentialService.findById(id);
        if (!cred.isPresent()) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "A credential with ID " + id + " was not found");
        }

        // A credential still bound to a CA cannot be deleted, and the error names that CA.
        Optional<CertAuthority> ca = this.getCaUsingCredential(cred.get());
        if (ca.isPresent()) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Credential with ID " + id + " can not be deleted as it is in use by cert issuer " + ca.get().getCaName());
        }

        // Check if it is in use by the AD settings
        String adCredId = null;
        // A failure to read the AD settings is only logged; adCredId stays null and deletion
        // continues as if AD used no credential.
        try {
            adCredId = adService.getSettings().getCredentialId();
        }catch (Exception e) {
            KLogger.Write("Unable to get Active Directory settings. " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
        }

        if (adCredId != null && !adCredId.isEmpty() && id.equals(adCredId)) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Credential with ID " + id + " can not be deleted as it is in use by the Active Directory settings");
        }


        // Reached only when neither a CA nor the AD settings reference the credential.
        caCredentialService.delete(id);
        KLogger.Write("Credential '" + cred.get().getName() + "' with ID: " + id + " was deleted", KLogger.LOG_LEVEL_INFO);
    }

}
