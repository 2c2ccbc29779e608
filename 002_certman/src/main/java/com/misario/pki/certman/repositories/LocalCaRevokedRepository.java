/*
 * Stores LocalCaRevokedCert documents in MongoDB and lists every revoked entry for one local CA
 * config id, an empty list if there are none.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.ca.local.LocalCaRevokedCert;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface LocalCaRevokedRepository extends MongoRepository<LocalCaRevokedCert, String> {
    List<LocalCaRevokedCert> findAllByLocalCaConfigId(String localCaConfigId);
}
