/*
 * Stores CertKeyStoreEntry documents in MongoDB and finds the entry linked to a certificate id,
 * empty when that certificate has no entry.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.keys.CertKeyStoreEntry;

import java.util.Optional;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface CertKeyStoreRepository extends MongoRepository<CertKeyStoreEntry, String> {
    Optional<CertKeyStoreEntry> findCertKeyStoreEntryByCertId(String certId);
}
