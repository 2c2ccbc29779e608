/*
 * Persists MicrosoftTemplateNotifyReqMsg documents in MongoDB by String id through inherited
 * MongoRepository CRUD methods only.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.message.MicrosoftTemplateNotifyReqMsg;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface MsTemplateReqNotifyRepository extends MongoRepository<MicrosoftTemplateNotifyReqMsg, String> {
}
