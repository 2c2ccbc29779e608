/*
 * Stores LocalCaConfig documents in MongoDB and fetches one by name or lists those whose
 * generateCrl flag is true.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.ca.local.LocalCaConfig;

import java.util.List;
import java.util.Optional;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface LocalCaConfigRepository extends MongoRepository<LocalCaConfig, String> {
    Optional<LocalCaConfig> findByName(String name);

    /**
     * IsTrue matches only true, so configs with false or no generateCrl value are left out.
     */
    List<LocalCaConfig> findAllByGenerateCrlIsTrue();
}
