/*
 * Looks up CertManUser documents in MongoDB by username, email, username with password, or team
 * id.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.users.CertManUser;

import java.util.List;
import java.util.Optional;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface LocalUserRepository extends MongoRepository<CertManUser, String> {

    /**
     * If two users share a username, this and the other Optional finders throw instead of
     * returning one of them.
     */
    Optional<CertManUser> findByUsername(String username);
    Optional<CertManUser> findByEmail(String email);
    Optional<CertManUser> findByUsernameAndPassword(String username, String password);
    List<CertManUser> findAllByTeamsIds(String teamId);
    /**
     * Containing matches users whose teamsIds include the given teamId.
     */
    List<CertManUser> findAllByTeamsIdsContaining(String teamId);
}
