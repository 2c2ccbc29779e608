/*
 * Holds EmailToSend documents in MongoDB, using inherited MongoRepository CRUD methods only.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.email.EmailToSend;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface EmailQueueRepository extends MongoRepository<EmailToSend, String> {
}
