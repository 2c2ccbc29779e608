/*
 * Stores CertManSettings documents in MongoDB and selects the one whose version field equals a
 * given string; the query returns null when no document has that version, not an empty Optional.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.CertManSettings;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface SettingsRepository extends MongoRepository<CertManSettings, String> {

    /**
     * @param version version of settings
     * @return certman settings for version
     */
    @Query("{'version' : ?0}")
    CertManSettings findByVersion(String version);
}
