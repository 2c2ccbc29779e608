/*
 * Keeps LastSerialNumbers documents in MongoDB by String id, using only inherited MongoRepository
 * CRUD methods.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.ca.local.LastSerialNumbers;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface LastSerialNumsRepository extends MongoRepository<LastSerialNumbers, String> {
}
