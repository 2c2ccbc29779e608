/*
 * Stores and loads ActiveDirectorySettings documents in MongoDB by String id, using only the
 * inherited MongoRepository CRUD operations.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.users.ad.ActiveDirectorySettings;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface AdSettingsRepository extends MongoRepository<ActiveDirectorySettings, String> {

}
