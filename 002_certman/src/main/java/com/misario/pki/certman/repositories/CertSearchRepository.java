/*
 * Persists SavedCertificateSearch documents in MongoDB and finds them for a given user or by name.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.certs.SavedCertificateSearch;

import java.util.List;
import java.util.Optional;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface CertSearchRepository extends MongoRepository<SavedCertificateSearch, String> {
    List<SavedCertificateSearch> findAllByUserName(String username);
    Optional<SavedCertificateSearch> findByName(String name);
    /**
     * Lets callers check whether a name is taken before saving, without loading the document.
     */
    boolean existsByName(String name);
}
