/*
 * Persists CertificateRequest documents in MongoDB keyed by String id, using only the inherited
 * MongoRepository CRUD operations.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.certs.CertificateRequest;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface CertificateRequestRepository extends MongoRepository<CertificateRequest, String> {
}
