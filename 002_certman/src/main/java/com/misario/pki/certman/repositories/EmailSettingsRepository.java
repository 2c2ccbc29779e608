/*
 * Holds EmailSettings documents in MongoDB, using inherited MongoRepository CRUD methods only.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.email.EmailSettings;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface EmailSettingsRepository extends MongoRepository<EmailSettings, String> {
}
