/*
 * Stores DnRestriction documents in MongoDB and looks one up by name, returning an empty Optional
 * when no restriction has that name.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.ca.rules.DnRestriction;

import java.util.Optional;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface DnRestrictionsRepository extends MongoRepository<DnRestriction, String> {
    Optional<DnRestriction> findByName(String name);
}
