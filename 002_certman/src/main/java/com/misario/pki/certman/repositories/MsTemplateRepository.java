/*
 * Stores MicrosoftTemplatesMsg documents in MongoDB and fetches one by id and status together.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.message.MicrosoftTemplatesMsg;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface MsTemplateRepository extends MongoRepository<MicrosoftTemplatesMsg, String> {

    /**
     * Placeholders bind by position, so id is passed first even though the method name lists
     * status first; returns null when nothing matches.
     */
    @Query("{'_id' : ?0, 'status' : ?1}")
    MicrosoftTemplatesMsg findByStatusAndId(String id, String status);
}
