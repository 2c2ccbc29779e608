/*
 * Stores LocalCaCertProfile documents in MongoDB and finds one by name, returning an empty
 * Optional when no profile has that name.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.ca.local.LocalCaCertProfile;

import java.util.Optional;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface LocalCaProfilesRepository extends MongoRepository<LocalCaCertProfile, String> {
    Optional<LocalCaCertProfile> findByName(String name);
}
