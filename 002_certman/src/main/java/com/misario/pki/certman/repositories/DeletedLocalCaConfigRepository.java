/*
 * Keeps DeletedLocalCaConfig documents in MongoDB by String id, using only the inherited
 * MongoRepository CRUD methods.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.ca.local.DeletedLocalCaConfig;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface DeletedLocalCaConfigRepository extends MongoRepository<DeletedLocalCaConfig, String> {
}
