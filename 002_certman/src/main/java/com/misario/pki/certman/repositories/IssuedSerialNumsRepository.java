/*
 * Records IssuedSerialNumbers documents in MongoDB and looks one up by local CA config id and
 * serial number.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.ca.local.IssuedSerialNumbers;

import java.math.BigInteger;
import java.util.Optional;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface IssuedSerialNumsRepository extends MongoRepository<IssuedSerialNumbers, String> {

    /**
     * An empty result means that serial number has no record for that CA config.
     */
    Optional<IssuedSerialNumbers> findByLocalCaConfigIdAndSerialNumber(String localCaConfigId, BigInteger serialNum);
}
