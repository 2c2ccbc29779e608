/*
 * Stores CertAuthority documents in MongoDB and resolves one by its caName, yielding an empty
 * Optional when no authority matches.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.ca.CertAuthority;

import java.util.Optional;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface CertAuthorityRepository extends MongoRepository<CertAuthority, String> {

    Optional<CertAuthority> findByCaName(String caName);
}
