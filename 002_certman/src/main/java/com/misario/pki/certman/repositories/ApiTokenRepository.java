/*
 * Looks up ApiToken documents in MongoDB by id, name, username, user id or token hash, with Spring
 * Data deriving each query from the method name.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.users.ApiToken;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ApiTokenRepository extends MongoRepository<ApiToken, String> {

    /**
     * Overloads the inherited findAllById(Iterable) with a single-id form that returns an array.
     */
    ApiToken[] findAllById(String id);
    ApiToken[] findAllByName(String name);
    ApiToken[] findAllByUsername(String username);
    ApiToken[] findAllByUserId(String userId);
    ApiToken[] findAllByTokenHash(String tokenHash);

    List<ApiToken> getApiTokenById(String id);

}
