/*
 * Persists OcspConfig documents in MongoDB by String id, using inherited MongoRepository CRUD
 * methods only.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.ocsp.OcspConfig;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface OcspConfigRepository extends MongoRepository<OcspConfig, String> {
}
