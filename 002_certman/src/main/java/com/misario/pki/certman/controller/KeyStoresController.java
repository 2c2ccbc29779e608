/*
 * REST endpoints under /admin/keystores that pass requests to KeyStoreService with no checks of
 * their own. Each add and update route fixes the key store type string from its URL segment, so
 * the caller never supplies it: pkcs11 → "PKCS11", azurekeyvault → "AZUREKEYVAULT", googlekms →
 * "GOOGLEKMS" and pkcs12 → "SOFTWARE". The controller fills defaults only on PKCS11 add, and the
 * two delete routes differ only in the flag passed to deleteById.
 */
package com.misario.pki.certman.controller;

import com.misario.pki.certman.model.keystore.DeletedKeyStoreEntry;
import com.misario.pki.certman.model.keystore.KeyStoreEntry;
import com.misario.pki.certman.service.KeyStoreService;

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
@RequestMapping("/admin/keystores")
public class KeyStoresController {

  /**
   * Injected by Spring; every endpoint is a single call on this service.
   */
  @Autowired
  private KeyStoreService keyStoreService;

  @Operation(summary = "Get all Deleted Key Stores", hidden=false)
  @GetMapping("/deleted")
  public List<DeletedKeyStoreEntry> getAllDeletedKeyStores() {
    return keyStoreService.getAllDeletedKeyStores();
  }

  @Operation(summary = "Restore Deleted Cert Issuers", hidden=false)
  @PostMapping("/restore/{id}")
  public KeyStoreEntry restoreDeletedKeyStore(@PathVariable("id") String id) {
    // Returns whatever entry restoreDeletedKeyStore produces for the id; errors come from the
    // service.
    return keyStoreService.restoreDeletedKeyStore(id);
  }

  @Operation(summary = "Add a PKCS11 Key Store", hidden=false)
  @PostMapping("/pkcs11/add")
  public KeyStoreEntry addNewPkcs11KeyStore(@RequestBody KeyStoreEntry entry) {
    // Apply defaults for unset PKCS11 fields
    if (entry.getPkcs11HsmModel()==null || entry.getPkcs11HsmModel().isEmpty()) {
      entry.setPkcs11HsmModel("Generic");
    }
    // Only null is replaced with false; an explicit true or false from the request is kept.
    if (entry.getPkcsllUseModuleProtection()==null) {
      entry.setPkcsllUseModuleProtection(false);
    }
    return keyStoreService.addNewKeyStore(entry, "PKCS11");
  }

  @Operation(summary = "Add an Azure Key Vault Key Store", hidden=false)
  @PostMapping("/azurekeyvault/add")
  public KeyStoreEntry addNewAzureKeyVaultKeyStore(@RequestBody KeyStoreEntry entry) {
    return keyStoreService.addNewKeyStore(entry, "AZUREKEYVAULT");
  }

  @Operation(summary = "Add a Google KMS Key Store", hidden=false)
  @PostMapping("/googlekms/add")
  public KeyStoreEntry addNewGoogleKmsKeyStore(@RequestBody KeyStoreEntry entry) {
    return keyStoreService.addNewKeyStore(entry, "GOOGLEKMS");
  }

  @Operation(summary = "Add a PKCS12 Key Store", hidden=false)
  @PostMapping("/pkcs12/add")
  public KeyStoreEntry addNewSoftwareKeyStore(@RequestBody KeyStoreEntry entry) {
    // The pkcs12 route stores the key store under the type "SOFTWARE", not "PKCS12".
    return keyStoreService.addNewKeyStore(entry, "SOFTWARE");
  }

  @Operation(summary = "Update a PKCS12 Key Store", hidden=false)
  @PatchMapping("/pkcs12/{id}/update")
  public KeyStoreEntry updatePkcs12KeyStore(@PathVariable("id") String id, @RequestBody KeyStoreEntry entry) {
    return keyStoreService.updateKeyStore(id, entry, "SOFTWARE");
  }

  @Operation(summary = "Update a Key Vault Key Store", hidden=false)
  @PatchMapping("/azurekeyvault/{id}/update")
  public KeyStoreEntry updateKeyVaultKeyStore(@PathVariable("id") String id, @RequestBody KeyStoreEntry entry) {
    return keyStoreService.updateKeyStore(id, entry, "AZUREKEYVAULT");
  }

  @Operation(summary = "Update a Google KMS Key Store", hidden=false)
  @PatchMapping("/googlekms/{id}/update")
  public KeyStoreEntry updateGoogleKmsKeyStore(@PathVariable("id") String id, @RequestBody KeyStoreEntry entry) {
    return keyStoreService.updateKeyStore(id, entry, "GOOGLEKMS");
  }

  @Operation(summary = "Update a PKCS11 Key Store", hidden=false)
  @PatchMapping("/pkcs11/{id}/update")
  public KeyStoreEntry updatePkcs11KeyStore(@PathVariable("id") String id, @RequestBody KeyStoreEntry entry) {
    // Unlike PKCS11 add, update applies no defaults, so the request body reaches the service
    // unchanged.
    return keyStoreService.updateKeyStore(id, entry, "PKCS11");
  }

  @Operation(summary = "Delete a Key Store", hidden=false)
  @DeleteMapping("/{id}")
  public void deleteKeyStore(@PathVariable("id") String id) {
    // deleteById receives false here and true from the /force route; the rest of the delete
    // behaviour lives in the service.
    keyStoreService.deleteById(id, false);
  }

  @Operation(summary = "Force Delete a Key Store. The key store will not be checked if it is in use and it will not be backed up", hidden=false)
  @DeleteMapping("/{id}/force")
  public void forceDeleteKeyStore(@PathVariable("id") String id) {
    keyStoreService.deleteById(id, true);
  }

  @Operation(summary = "Get a Key Store", hidden=false)
  @GetMapping("/{id}")
  public KeyStoreEntry getKeyStore(@PathVariable("id") String id) {
    return keyStoreService.getKeyStoreFromId(id);
  }

  @Operation(summary = "Gets all Key Stores", hidden=false)
  @GetMapping("")
  public List<KeyStoreEntry> getKeyStores() {
    return keyStoreService.getAllKeyStores();
  }


}
