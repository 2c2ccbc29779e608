/*
 * Stores CaCredential documents in MongoDB and fetches one by name, returning an empty Optional
 * when no credential has that name.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.creds.CaCredential;

import java.util.Optional;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface CaCredentialRepository extends MongoRepository<CaCredential, String> {

    Optional<CaCredential> findByName(String name);
}
