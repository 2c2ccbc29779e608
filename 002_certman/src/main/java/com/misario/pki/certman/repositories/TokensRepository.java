/*
 * Finds and removes UserToken documents in MongoDB by token value, username and IP address.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.users.UserToken;

import java.util.Optional;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface TokensRepository extends MongoRepository<UserToken, String> {

    Optional<UserToken> findByToken(String token);
    /**
     * Matches only when the token is stored with that username; otherwise the Optional is empty.
     */
    Optional<UserToken> findByTokenAndUsername(String token, String username);
    /**
     * Derived deletes remove every matching document, so one call can drop several tokens.
     */
    void deleteUserTokenByUsernameAndIpAddress(String username, String ipAddress);
    void deleteUserTokenByUsername(String username);
    void deleteByToken(String token);

}
