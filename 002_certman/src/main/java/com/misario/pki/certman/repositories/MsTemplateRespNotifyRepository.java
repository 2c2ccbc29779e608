/*
 * Stores MicrosoftTemplateNotifyRespMsg documents in MongoDB and finds the response stored for a
 * given request id.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.message.MicrosoftTemplateNotifyRespMsg;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface MsTemplateRespNotifyRepository extends MongoRepository<MicrosoftTemplateNotifyRespMsg, String> {

    /**
     * Returns null, not an empty Optional, when no document has that requestId.
     */
    @Query("{'requestId' : ?0}")
    MicrosoftTemplateNotifyRespMsg findByRequestId(String requestId);
}
