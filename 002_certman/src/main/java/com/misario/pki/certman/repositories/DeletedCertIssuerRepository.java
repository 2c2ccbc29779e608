/*
 * Keeps DeletedCertIssuer documents in MongoDB by String id, using the inherited MongoRepository
 * CRUD methods alone.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.ca.DeletedCertIssuer;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface DeletedCertIssuerRepository extends MongoRepository<DeletedCertIssuer, String> {
}
