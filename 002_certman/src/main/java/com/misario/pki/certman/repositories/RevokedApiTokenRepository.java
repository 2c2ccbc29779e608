/*
 * Stores RevokedApiToken documents in MongoDB and looks one up by token hash; an empty Optional
 * means no revocation is recorded for that hash.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.users.RevokedApiToken;

import java.util.Optional;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface RevokedApiTokenRepository extends MongoRepository<RevokedApiToken, String> {

    Optional<RevokedApiToken> findByTokenHash(String tokenHash);
}
