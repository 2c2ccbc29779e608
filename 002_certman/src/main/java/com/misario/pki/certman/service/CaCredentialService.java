/*
 * Validates, encrypts and stores CA credentials through the repository, and hands back a
 * credential's clear password on request. Both add methods check required fields and name
 * uniqueness, set the credential type, replace the clear password with its AES-encrypted form, and
 * then insert. The update path merges only the non-empty fields of the request into the stored
 * record before saving it. Encryption and decryption both fetch the key from CmSettings on every
 * call, so reading a stored password back depends on that key staying the same. Rejected input
 * ends in a ResponseStatusException carrying an HTTP status of 400, 409, 422 or 404.
 */
package com.misario.pki.certman.service;

import com.misario.pki.certman.CertManException;
import com.misario.pki.certman.model.creds.CaCredential;
import com.misario.pki.certman.model.creds.CaCredentialTypes;
import com.misario.pki.certman.repositories.CaCredentialRepository;
import com.misario.pki.certman.security.Crypto;
import com.misario.pki.certman.utils.CmSettings;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

@Service
public class CaCredentialService {
    @Autowired private CaCredentialRepository caCredRepository;

    /**
     * A username passes if it contains a backslash or an at sign anywhere, so "corp\\alice" and
     * "alice@corp" pass and "alice" gets 422. Nothing is checked about where the separator sits or
     * what surrounds it. Callers rule out null and empty values first, because indexOf on a null
     * reference throws NullPointerException.
     */
    private void checkUsernameValid(String username){
        if (username.indexOf('\\') == -1 && username.indexOf('@') == -1) {
            throw new ResponseStatusException(
                    HttpStatus.UNPROCESSABLE_ENTITY, "The username provided must be in the form domain\\username or username@domain");
        }
    }
    /**
     * Creates a PASSWORD credential. The caller's object is changed in place and then returned, so
     * after the call its password field holds ciphertext rather than the value the caller sent.
     * Checks run in a fixed order: name, then password, then the name conflict (409).
     */
    public CaCredential addNewPasswordCredential(CaCredential caCred) throws CertManException {
        if (caCred.getName() == null || caCred.getName().length() == 0) {
            throw new ResponseStatusException(
                    HttpStatus.BAD_REQUEST, "A name is required for a new credential");
        } else if (caCred.getPassword() == null || caCred.getPassword().length() == 0) {
            throw new ResponseStatusException(
                    HttpStatus.BAD_REQUEST, "A password is required for a new credential");
        } else {
            Optional<CaCredential> existingCred = caCredRepository.findByName(caCred.getName());
            if (existingCred.isPresent()) {
                throw new ResponseStatusException(
                        HttpStatus.CONFLICT, "A credential with name " + caCred.getName() + " already exists. Please choose a unique name");
            }
            //Password only credential
            caCred.setCredentialType(CaCredentialTypes.PASSWORD);
            // The password is encrypted before the insert, so the object handed to the repository
            // holds only ciphertext.
            caCred.setPassword(encryptPassword(caCred.getPassword()));
            caCredRepository.insert(caCred);
            return caCred;
        }
    }

    /**
     * Follows the same flow as addNewPasswordCredential, but the username is checked first. A
     * missing username (400) or one without a separator (422) is therefore reported before any
     * problem with the name or password.
     */
    public CaCredential addNewUserIdPasswordCredential(CaCredential caCred) throws CertManException {
        if (caCred.getUsername() == null || caCred.getUsername().length() == 0) {
            throw new ResponseStatusException(
                    HttpStatus.BAD_REQUEST, "The username field is required for a new credential");
        } else {
            checkUsernameValid(caCred.getUsername());
            if (caCred.getName() == null || caCred.getName().length() == 0) {
                throw new ResponseStatusException(
                        HttpStatus.BAD_REQUEST, "A name is required for a new credential");
            } else if (caCred.getPassword() == null || caCred.getPassword().length() == 0) {
                throw new ResponseStatusException(
                        HttpStatus.BAD_REQUEST, "A password is required for a new credential");
            } else {
                Optional<CaCredential> existingCred = caCredRepository.findByName(caCred.getName());
                if (existingCred.isPresent()) {
                    throw new ResponseStatusException(
                            HttpStatus.CONFLICT, "A credential with name " + caCred.getName() + " already exists. Please choose a unique name");
                }
                //Username and password credential
                caCred.setCredentialType(CaCredentialTypes.USERID_PASSWORD);
                caCred.setPassword(encryptPassword(caCred.getPassword()));
                caCredRepository.insert(caCred);
                return caCred;
            }
        }
    }

    public List<CaCredential> getAll() {
        return caCredRepository.findAll();
    }

    public Optional<CaCredential> findById(String id) {
        return caCredRepository.findById(id);
    }

    /**
     * Copies only non-null, non-empty fields onto credToUpdate, so an empty value means "keep the
     * current one" and a field cannot be cleared this way. The name-conflict check runs before any
     * field is touched. It ignores a match on this record's own id (compared case-insensitively),
     * so keeping the current name is allowed. If the username is invalid, the password may already
     * be set on the in-memory object, but update saves nothing in that case.
     */
    private CaCredential updateChangedFields(CaCredential credWithUpdates, CaCredential credToUpdate) throws CertManException {
        //Will the name change cause a conflict?
        Optional<CaCredential> existingCred = caCredRepository.findByName(credWithUpdates.getName());
        if (existingCred.isPresent() && existingCred.get().getId().compareToIgnoreCase(credToUpdate.getId()) != 0) {
            throw new ResponseStatusException(
                    HttpStatus.CONFLICT, "A CA credential with name " + credWithUpdates.getName() + " already exists. Please choose a unique name");
        }

        //Password
        if (credWithUpdates.getPassword() != null && !credWithUpdates.getPassword().isEmpty()) {
            String encryptedPassword = encryptPassword(credWithUpdates.getPassword());
            credToUpdate.setPassword(encryptedPassword);
        }

        //Username
        if (credWithUpdates.getUsername() != null && !credWithUpdates.getUsername().isEmpty()) {
            checkUsernameValid(credWithUpdates.getUsername());
            credToUpdate.setUsername(credWithUpdates.getUsername());
        }

        //Name
        if (credWithUpdates.getName() != null && !credWithUpdates.getName().isEmpty()) {
            credToUpdate.setName(credWithUpdates.getName());
        }

        return credToUpdate;
    }
    /**
     * Loads the stored record by id, merges the changes into it and saves it. The result is
     * whatever save returns, not the request object.
     */
    public CaCredential update(String id, CaCredential credWithUpdates) throws CertManException {
        Optional<CaCredential> currentCred = caCredRepository.findById(id);
        if (currentCred.isPresent()) {
            CaCredential currentCredData = currentCred.get();
            CaCredential newCred = updateChangedFields(credWithUpdates, currentCredData);
            return caCredRepository.save(newCred);
        } else {
            throw new ResponseStatusException(
                    HttpStatus.NOT_FOUND, "No CA with id " + id + " was found.  Unable to update");
        }
    }

    /**
     * Unlike update, this method looks nothing up first, so it raises no NOT_FOUND itself.
     */
    public void delete(String id) {
        caCredRepository.deleteById(id);
    }

    /**
     * Decrypts the stored ciphertext with the current key. An unknown id gives 404.
     */
    public String getCredentialClearPassword(String id) throws CertManException {
        Optional<CaCredential> credOpt = caCredRepository.findById(id);
        if (!credOpt.isPresent()) {
            throw new ResponseStatusException(
                    HttpStatus.NOT_FOUND, "No credential with ID " + id + " was found");
        } else {
            CaCredential cred = credOpt.get();
            String encPassword = cred.getPassword();
            return decryptPassword(encPassword);
        }
    }

    /**
     * The key is read on every call rather than cached, so the next call picks up any change made
     * in CmSettings.
     */
    private String encryptPassword(String password) throws CertManException {
        String clearEncryptionKey = CmSettings.GetClearEncryptionKey();
        return Crypto.EncryptDataWithAesKey(clearEncryptionKey, password);
    }

    private String decryptPassword(String encryptedPassword) throws CertManException {
        String clearEncryptionKey = CmSettings.GetClearEncryptionKey();
        return Crypto.DecryptDataWithAesKey(clearEncryptionKey, encryptedPassword);
    }

}
