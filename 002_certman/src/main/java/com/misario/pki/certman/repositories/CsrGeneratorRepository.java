/*
 * Stores CsrGeneratorSettings documents in MongoDB and loads a settings document by name,
 * returning an empty Optional when the name is unknown.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.generator.CsrGeneratorSettings;

import java.util.Optional;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface CsrGeneratorRepository extends MongoRepository<CsrGeneratorSettings, String> {
    Optional<CsrGeneratorSettings> findByName(String name);
}
