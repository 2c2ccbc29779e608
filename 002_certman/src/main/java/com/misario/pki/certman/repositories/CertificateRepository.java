/*
 * Reads CertManCertificate documents from MongoDB for listing, searching and dashboard statistics.
 * Finder methods return whole certificates filtered by subject, issuer and serial, team, owner,
 * key usage or expiry window, while the count methods return totals for similar filters without
 * loading documents. The count queries come in pairs: one form across all certificates and one
 * ending in OwnerUsername that narrows the same total to certificates whose ownerUsername equals
 * the given name.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.certs.CertManCertificate;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface CertificateRepository extends MongoRepository<CertManCertificate, String> {

    @Query("{'_id' : ?0 }")
    List<CertManCertificate> findByIssuer(String id);

    /**
     * Matches certificates whose enhancedKeyUsages field contains the given usage OID.
     */
    List<CertManCertificate> findAllByEnhancedKeyUsagesIsContaining(String usageOid);
    /**
     * Returns every certificate with the newest validFrom first; no limit is applied.
     */
    List<CertManCertificate> findAllByOrderByValidFromDesc();

    /**
     * Both bounds are inclusive ($gte and $lte), so a certificate whose validTo equals from or to
     * is returned; if from is after to, nothing matches.
     */
    @Query("{'validTo' : {$gte: ?0, $lte: ?1}}")
    List<CertManCertificate> findExpiringBetween(Date from, Date to);

    List<CertManCertificate> findCertManCertificateBySubjectDn(String subjectDn);

    /**
     * Expects the caId and serial pair to identify at most one certificate; if several match,
     * Spring Data throws rather than choosing one.
     */
    Optional<CertManCertificate> findCertManCertificateByCaIdAndSerialNumber(String caId, String serialNumber);

    /**
     * Unlike the caId lookup, this returns a list, so several certificates with the same issuer DN
     * and serial are all returned.
     */
    List<CertManCertificate> findCertManCertificateByIssuerDnAndSerialNumber(String issuerDn, String serialNumber);

    /**
     * Matches certificates whose teamId is any of the given ids; an empty list matches nothing.
     */
    List<CertManCertificate> findCertManCertificatesByTeamIdIsIn(List<String> teamIds);

    /**
     * Uses Contains rather than equality, unlike the OwnerUsername count methods, which require an
     * exact username.
     */
    List<CertManCertificate> findCertManCertificatesByOwnerUsernameContains(String username);

    /**
     * Before is strict ($lt): a certificate whose validTo equals now is counted neither here nor
     * by the After counts, which are strict as well.
     */
    long countCertManCertificateByValidToBefore(Date now);

    /**
     * Counts still-valid certificates with the given flags, for example FALSE and FALSE for ones
     * neither revoked nor renewed.
     */
    long countCertManCertificateByValidToAfterAndRevokedAndRenewed(Date now, Boolean revoked, Boolean renewed);

    long countCertManCertificateByValidToAfterAndRevoked(Date now, Boolean revoked);

    /**
     * Derived Between is exclusive at both ends ($gt and $lt), unlike the inclusive
     * findExpiringBetween, so validTo equal to from or to is not counted.
     */
    long countCertManCertificateByValidToBetween(Date from, Date to);

    long countCertManCertificateByValidFromBetween(Date from, Date to);

    long countCertManCertificateByValidToAfterAndSignatureAlgorithmAndRevoked(Date now, String signatureAlgorithm, Boolean revoked);

    long countCertManCertificateByValidToAfterAndHashAlgorithmAndRevoked(Date now, String hashAlgorithm, Boolean revoked);

    /**
     * keySize is compared as a String, so callers must pass the stored text form such as "2048",
     * not a number.
     */
    long countCertManCertificateByValidToAfterAndKeySizeAndRevoked(Date now, String keySize, Boolean revoked);

    /**
     * Arguments follow the order in the method name, so issuerDn comes before now.
     */
    long countCertManCertificateByIssuerDnAndValidToAfterAndRevoked(String issuerDn, Date now, Boolean revoked);

    long countCertManCertificateByValidToBeforeAndOwnerUsername(Date now, String username);

    long countCertManCertificateByValidToAfterAndRevokedAndRenewedAndOwnerUsername(
            Date now, Boolean revoked, Boolean renewed, String username);

    long countCertManCertificateByValidToAfterAndRevokedAndOwnerUsername(
            Date now, Boolean revoked, String username);

    long countCertManCertificateByValidToBetweenAndOwnerUsername(Date from, Date to, String username);

    long countCertManCertificateByValidFromBetweenAndOwnerUsername(Date from, Date to, String username);

    long countCertManCertificateByValidToAfterAndSignatureAlgorithmAndRevokedAndOwnerUsername(
            Date now, String signatureAlgorithm, Boolean revoked, String username);

    long countCertManCertificateByValidToAfterAndHashAlgorithmAndRevokedAndOwnerUsername(
            Date now, String hashAlgorithm, Boolean revoked, String username);

    long countCertManCertificateByValidToAfterAndKeySizeAndRevokedAndOwnerUsername(
            Date now, String keySize, Boolean revoked, String username);

    long countCertManCertificateByIssuerDnAndValidToAfterAndRevokedAndOwnerUsername(
            String issuerDn, Date now, Boolean revoked, String username);
}
