/*
 * Persists CertificateReqMsg documents in MongoDB keyed by String id, with only the inherited
 * MongoRepository CRUD operations.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.message.CertificateReqMsg;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface CertificateRequestMsgRepository extends MongoRepository<CertificateReqMsg, String> {
}
