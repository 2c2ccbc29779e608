package com.misario.pki.certman.service;

import com.misario.pki.certman.model.ca.local.LocalCaConfig;
import com.misario.pki.certman.model.keystore.DeletedKeyStoreEntry;
import com.misario.pki.certman.model.keystore.KeyStoreEntry;
import com.misario.pki.certman.repositories.DeletedKeyStoreRepository;
import com.misario.pki.certman.repositories.KeyStoreRepository;
import com.misario.pki.certman.repositories.LocalCaConfigRepository;
import com.misario.pki.certman.security.Crypto;
import com.misario.pki.certman.utils.DataUtils;
import com.misario.pki.certman.utils.KLogger;

import java.io.File;
import java.util.List;
import java.util.Optional;

import org.apache.commons.beanutils.PropertyUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.server.ResponseStatusException;

/**
 * Service for managing keystore details
 */
@Service
public class KeyStoreService {

	@Autowired
	private KeyStoreRepository keyStoreRepository;
	
	@Autowired
	private DeletedKeyStoreRepository deletedKeyStoreRepository;
	
	@Autowired
	private LocalCaConfigRepository caConfigRepository;

	/**
	 * Deletes a keystore with the given ID or an error if it does not exist
	 * @param id The ID of the entry to delete
	 * @param force If true will delete even if CA keypairs are associated with the key store
	 */
	public void deleteById(String id, boolean force) {
		Optional<KeyStoreEntry> existEntry = keyStoreRepository.findById(id);
		if(!existEntry.isPresent()) {
			throw new ResponseStatusException(HttpStatus.NOT_FOUND, "No key store with ID " + id + " exists");
		}

		// A forced delete skips both the local CA usage check and the backup, so a force-deleted
		// key store is never added to the deleted collection and cannot be restored from it.
		if(!force) {
			// Check this isn't being used by a local CA
			List<LocalCaConfig> allCas = caConfigRepository.findAll();
			
			// Throwing inside forEach stops the loop and cancels the whole delete at the first
			// local CA that references this key store. The ID match ignores case.
			allCas.forEach((ca) -> {
				if(ca.getKeyStoreId().equalsIgnoreCase(id)) {
					throw new ResponseStatusException(HttpStatus.CONFLICT, "You cannot delete key store '" + existEntry.get().getName() + "' (ID: " + existEntry.get().getId() + "). As this is in use by Local CA " + ca.getName());
				}
			});
			// Back the key store up
			try {
				DeletedKeyStoreEntry deletedKeyStore = new DeletedKeyStoreEntry();
				// Copies every property that both types share by name. This backup is what
				// restoreDeletedKeyStore later copies back.
				PropertyUtils.copyProperties(deletedKeyStore, existEntry.get());
				deletedKeyStoreRepository.insert(deletedKeyStore);
			} catch (Exception e) {
				// The backup must succeed before anything is removed. If it fails, the key store
				// is kept and the caller gets a 500 whose details appear only in the log.
				KLogger.Write("There was an error backing up the keystore: " + existEntry.get().getName() + " while deleting. Key store will not be deleted. " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
				throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "There was an error deleting the keystore . Check the logs for more information");
			}
		}
		KLogger.Write("Key Store '" + existEntry.get().getName() + "' was deleted", KLogger.LOG_LEVEL_INFO);
		keyStoreRepository.deleteById(id);
	}

	/**
	 * Returns a keystore with the given ID or an error if it does not exist
	 * @param id The ID of the entry to return
	 * @return the KeyStoreEntry
	 */
	public KeyStoreEntry getKeyStoreFromId(String id) {
		Optional<KeyStoreEntry> existEntry = keyStoreRepository.findById(id);
		if(!existEntry.isPresent()) {
			throw new ResponseStatusException(HttpStatus.NOT_FOUND, "No key store with ID " + id + " exists");
		}
		// The stored password and Google credential are blanked on the returned object only.
		// Nothing is saved after this, so the repository keeps its values.
		existEntry.get().setPassword("");
		existEntry.get().setGoogleKmsJsonCredentialString("");
		return existEntry.get();
	}

	/**
	 * Get the list of all key stores
	 * @return The list of key stores
	 */
	public List<KeyStoreEntry> getAllKeyStores() {
		List<KeyStoreEntry> keyStores = keyStoreRepository.findAll();
		
		keyStores.forEach(ks -> {
			ks.setPassword("");
			ks.setGoogleKmsJsonCredentialString("");
		});

		return keyStores;
	}

	/**
	 * Get the list of deleted key stores
	 * @return The list of deleted key stores
	 */
	public List<DeletedKeyStoreEntry> getAllDeletedKeyStores() {
		List<DeletedKeyStoreEntry> delKeyStores = deletedKeyStoreRepository.findAll();
		delKeyStores.forEach(ks -> ks.setPassword(""));
		return delKeyStores;
	}

	/**
	 * Restores a deleted key store to the key stores collection
	 * @param id The ID of the deleted key store
	 * @return The restored KeyStoreEntry
	 */
	public KeyStoreEntry restoreDeletedKeyStore(@PathVariable("id") String id) {
		Optional<DeletedKeyStoreEntry> delKeyStoreOpt = deletedKeyStoreRepository.findById(id);
		
		if(delKeyStoreOpt.isEmpty()) {
			throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Unable to obtain the deleted key store with ID " + id);
		} else {
			try {
				KeyStoreEntry restoredKeyStore = new KeyStoreEntry();
				PropertyUtils.copyProperties(restoredKeyStore, delKeyStoreOpt.get());
				// The entry is inserted before the deleted copy is removed. If the insert throws,
				// the deleted copy is kept and the caller gets a 500. The entity returned by
				// insert is used from here on.
				restoredKeyStore = keyStoreRepository.insert(restoredKeyStore);
				deletedKeyStoreRepository.deleteById(id);
				restoredKeyStore.setPassword("");
				KLogger.Write("Deleted Key Store '" + restoredKeyStore.getName() + "' was restored", KLogger.LOG_LEVEL_INFO);
				return restoredKeyStore;
			} catch (Exception e) {
				KLogger.Write("There was an error restoring the key store from the deleted key store: " + delKeyStoreOpt.get().getName() + " " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
				throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "There was an error restoring the deleted key store. Check the logs for more information");
			}
		}
	}

	/**
	 * Insert a new key store entry
	 * @param entry The entry to be added
	 * @param keyStoreType The type of key store "SOFTWARE, PKCS11, AZUREKEYVAULT, GOOGLEKMS etc"
	 * @return the inserted KeyStoreEntry
	 */
	public KeyStoreEntry addNewKeyStore(KeyStoreEntry entry, String keyStoreType) {
		// The type must be set before checkDetails because every type-specific rule there branches
		// on it.
		entry.setKeyStoreType(keyStoreType);
		checkDetails(entry);
		try {
			// Encryption runs after validation, so the ASCII check sees the plain password. For
			// GOOGLEKMS the JSON credential is encrypted as well. Any failure ends in a 500 with
			// an empty message, and nothing is inserted.
			entry.setPassword(Crypto.EncryptPassword(entry.getPassword()));
			if(keyStoreType.equalsIgnoreCase("GOOGLEKMS")) {
				entry.setGoogleKmsJsonCredentialString(Crypto.EncryptPassword(entry.getGoogleKmsJsonCredentialString()));
			}
		} catch (Exception e) {
			KLogger.Write("Failed to encrypt the " + keyStoreType + " KeyStore Password: " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
			throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "");
		}

		KeyStoreEntry addedEntry =  keyStoreRepository.insert(entry);
		addedEntry.setPassword("");

		KLogger.Write(keyStoreType + " Key Store '" + entry.getName() + "' was added", KLogger.LOG_LEVEL_INFO);

		return addedEntry;
	}

	/**
	 * Modifies the details of a key store. Note some details cannot be changed if the key store is in use
	 * @param id The ID of the key store to modify
	 * @param updatedDetails The entry containing the new details
	 * @param keyStoreType The type of key store "SOFTWARE, PKCS11, AZUREKEYVAULT, GOOGLEKMS etc"
	 * @return The modified entry
	 */
	public KeyStoreEntry updateKeyStore(String id, KeyStoreEntry updatedDetails, String keyStoreType) {
		Optional<KeyStoreEntry> currentEntryOpt = keyStoreRepository.findById(id);
		if(!currentEntryOpt.isPresent()) {
			throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Update failed as there is no key store with ID " + id);
		}
		
		KeyStoreEntry currentEntry = currentEntryOpt.get();
		// The type cannot be changed by an update. The requested type must match the stored one,
		// ignoring case.
		if(!currentEntry.getKeyStoreType().equalsIgnoreCase(keyStoreType)) {
			throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "The key store with ID " + id + " is of type: " + currentEntry.getKeyStoreType());
		}

		// Encrypt any changed password
		try {
			// A null or empty password means the current password is kept. Only a supplied
			// password is checked and encrypted.
			if(updatedDetails.getPassword() != null && !updatedDetails.getPassword().isEmpty()) {

				if(!DataUtils.StringIsASCII(updatedDetails.getPassword())) {
					throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "New password is not ASCII. See https://docs.example/ascii-characters.html");
				}

				// If this is a software key store then it may be in use by a local CA
				if(keyStoreType.equals("SOFTWARE")) {
					List<LocalCaConfig> localCas = caConfigRepository.findAll();

					for(LocalCaConfig ca : localCas) {
						if(ca.getKeyStoreId().equals(id)) {
							throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Unable to change the password for Key Store with ID: " + id + " as this key store is used by Local CA: " + ca.getName());
						}
					};
				}

				updatedDetails.setPassword(Crypto.EncryptPassword(updatedDetails.getPassword()));
			}

			if(currentEntry.getKeyStoreType().equalsIgnoreCase("GOOGLEKMS")) {
				if(updatedDetails.getGoogleKmsJsonCredentialString() != null && !updatedDetails.getGoogleKmsJsonCredentialString().isEmpty()) {
					updatedDetails.setGoogleKmsJsonCredentialString(Crypto.EncryptPassword(updatedDetails.getGoogleKmsJsonCredentialString()));
				}
			}

		} catch(ResponseStatusException e) {
			// Status errors raised by the checks above are rethrown with their own status, so the
			// generic handler below does not report them as encryption failures.
			throw new ResponseStatusException(e.getStatusCode(), e.getMessage());
		} catch (Exception e) {
			KLogger.Write("Failed to encrypt the " + keyStoreType + " KeyStore Password: " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
			throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "There was an error updating the key store. Check the logs for more details");
		}

		//Copy the new values to the current entry
		DataUtils.CopyNonNullProperties(updatedDetails, currentEntry);

		return keyStoreRepository.save(currentEntry);
	}
	
	
	/**
	 * Rules for a new entry: the name must be present and not already used. A password is required
	 * and must be ASCII unless the type is GOOGLEKMS. Each type requires its own fields.
	 */
	private void checkDetails(KeyStoreEntry entry) {
		// Check a name is provided
		if(entry.getName() == null || entry.getName().isEmpty()) {
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "A name must be provided");
		}
		Optional<KeyStoreEntry> existEntry = keyStoreRepository.findKeyStoreEntryByName(entry.getName());
		if(existEntry.isPresent()) {
			throw new ResponseStatusException(HttpStatus.CONFLICT, "A key store with name '" + entry.getName() + "' already exists. Please choose an alternative name");
		}
		// Check a password is provided - unless we are Google KMS
		if((entry.getPassword() == null || entry.getPassword().isEmpty()) && !entry.getKeyStoreType().equalsIgnoreCase("GOOGLEKMS")) {
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "A password must be provided");
		} else {
			if(!DataUtils.StringIsASCII(entry.getPassword())) {
				throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Password is not ASCII. See https://docs.example/ascii-characters.html");
			}
		}
		
		if(entry.getKeyStoreType().equalsIgnoreCase("PKCS11")) {
			if(entry.getPkcs11Library() == null || entry.getPkcs11Library().isEmpty()) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "pkcs11Library must be provided for a PKCS11 key store");
			} else {
				// The PKCS11 library path is resolved on the API server's own filesystem, and only
				// its existence is tested.
				File f = new File(entry.getPkcs11Library());
				if(!f.exists()) {
					throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "pkcs11Library references a location that does not exist. pkcs11Library must reference a library file on the API server");
				}
			}
		}

		if(entry.getKeyStoreType().equalsIgnoreCase("AZUREKEYVAULT")) {
			if(entry.getAzureKeyVaultClientId() == null || entry.getAzureKeyVaultClientId().isEmpty()) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "azureKeyVaultClientId must be provided for a Key Vault key store");
			}
			if(entry.getAzureKeyVaultName() == null || entry.getAzureKeyVaultName().isEmpty()) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "azureKeyVaultName must be provided for a Key Vault key store");
			}
			if(entry.getAzureKeyVaultTenantId() == null || entry.getAzureKeyVaultTenantId().isEmpty()) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "azureKeyVaultTenantId must be provided for a Key Vault key store");
			}
		}

		if(entry.getKeyStoreType().equalsIgnoreCase("GOOGLEKMS")) {
			if(entry.getGoogleKmsKeyRing() == null || entry.getGoogleKmsKeyRing().isEmpty()) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "googleKmsKeyRing must be provided for a Google KMS key store");
			}
			if(entry.getGoogleKmsJsonCredentialString() == null || entry.getGoogleKmsJsonCredentialString().isEmpty()) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "googleKmsJsonCredentialString must be provided for a Google KMS key store");
			}
			if(entry.getGoogleKmsLocation() == null || entry.getGoogleKmsLocation().isEmpty()) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "googleKmsLocation must be provided for a Google KMS key store");
			}
			if(entry.getGoogleKmsProject() == null || entry.getGoogleKmsProject().isEmpty()) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "googleKmsProject must be provided for a Google KMS key store");
			}
		}
	}

}
