/*
 * Serves the admin REST endpoints that list, read, add, update, delete and restore certificate
 * issuer records. Adds and updates are handed to a per-type service, except the hidden DigiCertCA
 * add, which saves straight to the repository. Deleting and restoring move one record between the
 * live issuer repository and a separate deleted-issuer repository. A delete first copies the
 * issuer into a deleted-type object and inserts it. Only when that succeeds is the live record
 * removed and unlinked from every team. A restore runs the same type switch the other way and
 * removes the backup only after the live insert succeeds.
 */
package com.misario.pki.certman.controller;

import com.misario.pki.certman.model.ca.CaTypes;
import com.misario.pki.certman.model.ca.CertAuthority;
import com.misario.pki.certman.model.ca.DeletedCertIssuer;
import com.misario.pki.certman.model.ca.digicert.DeletedDigiCertCA;
import com.misario.pki.certman.model.ca.digicert.DigiCertCA;
import com.misario.pki.certman.model.ca.ejbca.DeletedEjbCa;
import com.misario.pki.certman.model.ca.ejbca.EjbCa;
import com.misario.pki.certman.model.ca.local.DeletedLocalCa;
import com.misario.pki.certman.model.ca.local.LocalCa;
import com.misario.pki.certman.model.ca.microsoftca.DeletedMicrosoftCA;
import com.misario.pki.certman.model.ca.microsoftca.MicrosoftCA;
import com.misario.pki.certman.model.ca.microsoftca.MicrosoftTemplates;
import com.misario.pki.certman.repositories.CertAuthorityRepository;
import com.misario.pki.certman.repositories.DeletedCertIssuerRepository;
import com.misario.pki.certman.service.LocalCaService;
import com.misario.pki.certman.service.MicrosoftCaService;
import com.misario.pki.certman.service.TeamsService;
import com.misario.pki.certman.service.ca.ejbca.EjbcaCertificateService;
import com.misario.pki.certman.utils.KLogger;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.commons.beanutils.PropertyUtils;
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
@RequestMapping("/admin/ca")
public class CertIssuersController {
    
    /**
     * Holds the live issuers of every type; every read, chain lookup and delete here goes through
     * it.
     */
    @Autowired
    private CertAuthorityRepository caRepository;
    /**
     * Holds the backup copies written by deleteCA and consumed by restoreDeletedIssuers.
     */
    @Autowired
    private DeletedCertIssuerRepository deletedCertIssuerRepository;
    @Autowired
    private MicrosoftCaService microsoftCaService;
    @Autowired
    private LocalCaService localCaService;
    @Autowired
    private EjbcaCertificateService ejbcaService;
    /**
     * Used only by deleteCA, to drop links to the removed issuer.
     */
    @Autowired
    private TeamsService teamsService;
    
    
    @Operation(summary = "Get all Configured Cert Issuers", hidden = false)
    @GetMapping("")
    public List<CertAuthority> getAllCAs() {
    	return caRepository.findAll();
    }
    
    @Operation(summary = "Get all Deleted Cert Issuers", hidden = false)
    @GetMapping("/deleted")
    public List<DeletedCertIssuer> getAllDeletedIssuers() {
    	return deletedCertIssuerRepository.findAll();
    }
    
    @Operation(summary = "Restore Deleted Cert Issuers", hidden = false)
    @PostMapping("/restore/{id}")
    public CertAuthority restoreDeletedIssuers(@PathVariable("id") String id) {
    	// The ID is looked up in the deleted collection, so a live issuer's ID gives a 404 here.
    	Optional<DeletedCertIssuer> delIssuerOpt = deletedCertIssuerRepository.findById(id);
    	if (!delIssuerOpt.isPresent())
    		throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Unable to obtain the deleted issuer with ID " + id);
    	// The backup is read through the CertAuthority view so its type and name can drive the
    	// switch below and the error log.
    	CertAuthority delIssuer = (CertAuthority) delIssuerOpt.get();
    	try {
    		CertAuthority restoredIssuer = null;
	    	// The stored type picks the live class; for example, a backup whose type is CA_LOCAL
	    	// becomes a new LocalCa, so its type-specific fields have a matching property to be
	    	// copied into.
	    	if (delIssuer.getCaType() == CaTypes.CA_MICROSOFT) restoredIssuer = new MicrosoftCA();
	    	else if (delIssuer.getCaType() == CaTypes.CA_EJBCA) restoredIssuer = new EjbCa();
			else if (delIssuer.getCaType() == CaTypes.CA_LOCAL) restoredIssuer = new LocalCa();
	    	else if (delIssuer.getCaType() == CaTypes.CA_DIGICERT) restoredIssuer = new DigiCertCA();
	    	else throw new ResponseStatusException(HttpStatus.NOT_IMPLEMENTED, "Cannot restore a CA from type " + delIssuer.getCaType());
	    	// PropertyUtils copies each property readable on the backup and writable on the new
	    	// object by name; its checked exceptions fall into the catch below.
	    	PropertyUtils.copyProperties(restoredIssuer, delIssuerOpt.get()); //Copying properties to the 'lowest' level
	    	
	    	// The insert happens before the backup is removed, so a failed insert leaves the
	    	// backup in place for another attempt.
	    	restoredIssuer = caRepository.insert(restoredIssuer);
	    	deletedCertIssuerRepository.delete(delIssuer); //Undeleting
	    	
	    	return restoredIssuer;
    	} catch (Exception e) {
    		// Every exception from the try block arrives here and is logged with the issuer name
    		// and cause. The caller only gets a generic 500.
    		KLogger.Write("There was an error restoring up the issuer from the deleted issuer: " + delIssuer.getCaName() + " " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
    		throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "There was an error restoring the deleted certificate issuer. Check the logs for more information");
    	}
    }
    
    @Operation(summary = "Get the cert chain from a cert issuer given its ID", hidden = false)
    @GetMapping("/chainbyid/{id}")
    public List<String> getCAChainFromId(@PathVariable("id") String id) {
    	// The ID is checked before the repository is queried.
    	if (id == null) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Unable to obtain the certificate chain as there is no CA information available");
    	
		Optional<CertAuthority> ca = caRepository.findById(id);
		if (!ca.isPresent()) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "A CA with ID " + id + " was not found. It may have been deleted");
		// The chain is returned as stored on the record; Arrays.asList gives a fixed-size list
		// view over that array.
		String[] certs = ca.get().getCaCerts();
		return Arrays.asList(certs);
    }
    
    @Operation(summary = "Get the cert chain from a cert issuer given its name", hidden = false)
    @GetMapping("/chainbyname/{name}")
    public List<String> getCAChainFromName(@PathVariable("name") String name) {
		// The name lookup yields at most one record through the Optional.
		Optional<CertAuthority> ca = caRepository.findByCaName(name);
		if (!ca.isPresent()) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "A CA with name " + name + " was not found");
		String[] certs = ca.get().getCaCerts();
		return Arrays.asList(certs);
    }
    
    @Operation(summary = "Get a Cert Issuer from its ID", hidden = false)
    @GetMapping("/{id}")
    public Optional<CertAuthority> getCAbyId(@PathVariable("id") String id) {
    	// The repository Optional is returned as is, so, unlike the chain endpoints, an unknown ID
    	// raises no 404 here.
    	return caRepository.findById(id);
    }
    
    @Operation(summary = "Delete a Cert Issuer", hidden = false)
    @DeleteMapping("/{id}")
    public void deleteCA(@PathVariable("id") String id) {
    	// The issuer must exist before anything is backed up or removed.
    	Optional<CertAuthority> ca = caRepository.findById(id);
    	if (!ca.isPresent()) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "A CA with ID " + id + " was not found");
    	CertAuthority caToDelete = ca.get();
    	
    	//Backup the details first to a 'delete' collection. If there are any issues, do not delete the issuer
   		try {
   			// This mirrors the restore switch: each live type maps to its matching deleted type,
   			// and an unknown type stops the delete before any change.
   			DeletedCertIssuer deletedIssuer = null;
	    	if (caToDelete.getCaType() == CaTypes.CA_MICROSOFT) {
	    		deletedIssuer = new DeletedMicrosoftCA();
	    	} else if (caToDelete.getCaType() == CaTypes.CA_EJBCA) {
	    		deletedIssuer = new DeletedEjbCa();

    		} else if (caToDelete.getCaType() == CaTypes.CA_LOCAL) {
	    		deletedIssuer = new DeletedLocalCa();
	    	} else if (caToDelete.getCaType() == CaTypes.CA_DIGICERT) {
	    		deletedIssuer = new DeletedDigiCertCA();
	    	} else {
    			throw new ResponseStatusException(HttpStatus.NOT_IMPLEMENTED, "Cannot delete CA " + caToDelete.getCaName() + " as its type of " + caToDelete.getCaType() + " is not known");
    		}
	    	// The copy carries the issuer's fields, including its ID, into the backup as far as
	    	// property names match.
	    	PropertyUtils.copyProperties(deletedIssuer, caToDelete); //Copying properties to the 'lowest' level
	    	
	    	// The insert is inside the try, so a failed backup throws before the live record is
	    	// touched.
	    	deletedCertIssuerRepository.insert(deletedIssuer);
   		} catch (Exception e) {
   			KLogger.Write("There was an error backing up the issuer: " + ca.get().getCaName() + " while deleting. Issuer will not be deleted. " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
    		throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "There was an error deleting the certificate issuer. Check the logs for more information");
   		}
    	 
	   	 //Do the delete...
	   	 caRepository.deleteById(id);
	   	 
	   	 //Remove any team associations
	   	 teamsService.removeCaFromAllTeams(id);
	   	 
	   	 // Logged only after the live record is removed and its team links are cleared, both of
	   	 // which run only when the backup above succeeded.
	   	 KLogger.Write("Issuer '" + ca.get().getCaName() + "' with ID: " + id + " was deleted", KLogger.LOG_LEVEL_INFO);
	   	 return;
    }
    
    @Operation(summary = "Return the available templates for a Microsoft CA - providing all the CA details", hidden = false)
    @PostMapping("/microsoft/templates")
    public MicrosoftTemplates getTemplatesStandalone(
    		@Parameter(description="The details of the Microsoft CA to request templates from", required = true) @RequestBody MicrosoftCA ca) {
    	// The type is forced on the request body so the service handles it as a Microsoft issuer,
    	// whatever type the client sent.
    	ca.setCaType(CaTypes.CA_MICROSOFT); //any input is for a Microsoft CA
    	// The templates are fetched using the connection details in the request body rather than a
    	// stored record's ID.
    	return microsoftCaService.getCaTemplatesStandalone(ca);
    }
    
    @Operation(summary = "Add a Microsoft CA Cert Issuer", hidden = false)
    @PostMapping("/microsoft/add")
    public CertAuthority addNewMicrosoftCA(@RequestBody MicrosoftCA ca) {
    	// The service creates the record; the log uses the name and ID from the returned record.
    	CertAuthority addedCa = microsoftCaService.addNewCA(ca);
    	KLogger.Write("Microsoft Issuer '" + addedCa.getCaName() + "' with ID: " + addedCa.getId() + " was added", KLogger.LOG_LEVEL_INFO);
    	return addedCa;
    }
    
    @Operation(summary = "Return the available templates for an already configured Microsoft CA Cert Issuer - providing the ID", hidden = false)
    @GetMapping("/microsoft/{id}/templates")
    public MicrosoftTemplates getTemplates(
    		@Parameter(description="The ID of the configured Microsoft CA", required = true) @PathVariable("id") String id) {
    	// Unlike the standalone variant, only the ID of an already stored issuer is passed.
    	return microsoftCaService.getCaTemplates(id);
    }
    
    @Operation(summary = "Update a Microsoft CA Cert Issuer", hidden = false)
    @PatchMapping("/microsoft/{id}/update")
    public CertAuthority updateMicrosoftCa(@PathVariable("id") String id, @RequestBody MicrosoftCA ca) {
    	// The service merges the update into the record with this ID; the log uses the returned
    	// record.
    	CertAuthority updatedCa = microsoftCaService.update(id, ca);
    	KLogger.Write("Microsoft Issuer '" + updatedCa.getCaName() + "' with ID: " + updatedCa.getId() + " was updated", KLogger.LOG_LEVEL_INFO);
    	return updatedCa;
    }
    
    @Operation(summary = "Add a DigiCert Cert Issuer", hidden = true)
    @PostMapping("/digicert/add")
    public CertAuthority addNewDigiCertCA(@RequestBody DigiCertCA ca) {
    	// Unlike the other add endpoints, this one uses no service and writes no log. Repository
    	// save inserts, or replaces when the body carries an existing ID.
    	return caRepository.save(ca);
    }
    
    @Operation(summary = "Add a Local CA Cert Issuer", hidden = false)
    @PostMapping("/local/add")
    public CertAuthority addNewLocalCA(@RequestBody LocalCa ca) {
    	// Creation is delegated to the local issuer service, and the returned record supplies the
    	// logged name and ID.
    	CertAuthority addedCa = localCaService.addNewCA(ca);
    	KLogger.Write("Internal Issuer '" + addedCa.getCaName() + "' with ID: " + addedCa.getId() + " was added", KLogger.LOG_LEVEL_INFO);
    	return addedCa;
    }
    
    @Operation(summary = "Update a Local CA Cert Issuer", hidden = false)
    @PatchMapping("/local/{id}/update")
    public CertAuthority updateLocalCa(@PathVariable("id") String id, @RequestBody LocalCa ca) {
    	// The update is delegated in the same way as the Microsoft update, through the local
    	// issuer service.
    	CertAuthority updatedCa = localCaService.update(id, ca);
    	KLogger.Write("Internal Issuer '" + updatedCa.getCaName() + "' with ID: " + updatedCa.getId() + " was updated", KLogger.LOG_LEVEL_INFO);
    	return updatedCa;
    }
    
    @Operation(summary = "Add an EJBCA Cert Issuer")
    @PostMapping("/ejbca/add")
    public CertAuthority addNewEjbCa(@RequestBody EjbCa ca) {
    	// Creation is delegated to the EJBCA service, following the same pattern as the other add
    	// endpoints.
    	CertAuthority addedCa = ejbcaService.addNewCA(ca);
    	KLogger.Write("EJBCA Issuer '" + addedCa.getCaName() + "' with ID: " + addedCa.getId() + " was added", KLogger.LOG_LEVEL_INFO);
    	return addedCa;
    }
    
    @Operation(summary = "Update an EJBCA Cert Issuer")
    @PatchMapping("/ejbca/{id}/update")
    public CertAuthority updateEjbCa(@PathVariable("id") String id, @RequestBody EjbCa ca) {
    	// The update is delegated to the EJBCA service, and the log reads the name and ID from the
    	// returned record.
    	CertAuthority updatedCa = ejbcaService.update(id, ca);
    	KLogger.Write("EJBCA Issuer '" + updatedCa.getCaName() + "' with ID: " + updatedCa.getId() + " was updated", KLogger.LOG_LEVEL_INFO);
    	return updatedCa;
    }
}
