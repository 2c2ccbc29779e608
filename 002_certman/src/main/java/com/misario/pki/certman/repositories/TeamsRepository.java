/*
 * Fetches CertManTeam documents from MongoDB by name, by a list of ids or by internal group.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.users.CertManTeam;

import java.util.List;
import java.util.Optional;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface TeamsRepository extends MongoRepository<CertManTeam, String> {

    Optional<CertManTeam> findByName(String name);
    /**
     * An empty id list yields an empty result, since $in over nothing matches no team.
     */
    List<CertManTeam> findByIdIn(List<String> ids);
    List<CertManTeam> findAllByInternalGroup(String group);
}
