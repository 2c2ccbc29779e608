/*
 * Stores KeyStoreEntry documents in MongoDB and finds one by name, returning an empty Optional
 * when no entry has that name.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.keystore.KeyStoreEntry;

import java.util.Optional;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface KeyStoreRepository extends MongoRepository<KeyStoreEntry, String> {

    Optional<KeyStoreEntry> findKeyStoreEntryByName(String name);

}
