/*
 * Purges soft-deleted records of three kinds (local CA configs, certificate issuers and key store
 * entries) once they are older than a configured number of days. deleteExpiredDeletedItems
 * resolves the day limit once through getPurgeDays, then runs the three per-kind sweeps in turn.
 * Each sweep loads every record of its kind and deletes, one by one, those that hasExpired flags,
 * judged from the record's creation date.
 */
package com.misario.pki.certman.service;

import com.misario.pki.certman.model.ca.DeletedCertIssuer;
import com.misario.pki.certman.model.ca.local.DeletedLocalCaConfig;
import com.misario.pki.certman.model.keystore.DeletedKeyStoreEntry;
import com.misario.pki.certman.repositories.DeletedCertIssuerRepository;
import com.misario.pki.certman.repositories.DeletedKeyStoreRepository;
import com.misario.pki.certman.repositories.DeletedLocalCaConfigRepository;
import com.misario.pki.certman.utils.KLogger;
import com.misario.pki.certman.utils.TimeUtils;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class DeletedItemsExpiryService {

	// Purge deleted items after n-days. Otherwise they hang around forever
	@Value("${deleteditems.purge.afterdays}")
	private String purgeAfterDaysStr;
	/**
	 * Fallback day count, used when deleteditems.purge.afterdays is null, empty or not an integer.
	 */
	private final int PURGE_AFTER_DEFAULT_DAYS = 30;

	@Autowired
	private DeletedCertIssuerRepository deletedCertIssuerRepository;

	@Autowired
	private DeletedKeyStoreRepository deletedKeyStoreRepository;

	@Autowired
	DeletedLocalCaConfigRepository deletedLocalCaConfigRepository;


	public void deleteExpiredDeletedItems() {

		// Read once, so all three sweeps apply the same limit even if parsing would log an error.
		int purgeAfterDays = getPurgeDays();
		deleteExpiredDeletedLocalCas(purgeAfterDays);
		deleteExpiredDeletedCertIssuers(purgeAfterDays);
		deleteExpiredDeletedKeyStores(purgeAfterDays);
	}

	private void deleteExpiredDeletedLocalCas(int purgeDays) {

		List<DeletedLocalCaConfig> deletedConfigs = deletedLocalCaConfigRepository.findAll();
		for (DeletedLocalCaConfig ca : deletedConfigs) {
			if (hasExpired(ca.getDateCreated(), purgeDays)) {
				deletedLocalCaConfigRepository.delete(ca);
			}
		}
	}

	private void deleteExpiredDeletedCertIssuers(int purgeDays) {

		List<DeletedCertIssuer> deletedConfigs = deletedCertIssuerRepository.findAll();
		for (DeletedCertIssuer ca : deletedConfigs) {
			if (hasExpired(ca.getDateCreated(), purgeDays)) {
				deletedCertIssuerRepository.delete(ca);
			}
		}
	}

	private void deleteExpiredDeletedKeyStores(int purgeDays) {

		List<DeletedKeyStoreEntry> deletedConfigs = deletedKeyStoreRepository.findAll();
		for (DeletedKeyStoreEntry ks : deletedConfigs) {
			if (hasExpired(ks.getDateCreated(), purgeDays)) {
				deletedKeyStoreRepository.delete(ks);
			}
		}
	}

	private int getPurgeDays() {

		try {
			// A null or empty setting gives the default silently. A value such as "abc" makes
			// parseInt throw, which is logged as an error and also gives the default.
			if (purgeAfterDaysStr == null || purgeAfterDaysStr.isEmpty())
				return PURGE_AFTER_DEFAULT_DAYS;

			return Integer.parseInt(purgeAfterDaysStr);
		} catch (Exception e) {
			KLogger.Write("Could not parse the purge deleteditems.purge.afterdays setting in application.properties, defaulting to " + PURGE_AFTER_DEFAULT_DAYS + " days", KLogger.LOG_LEVEL_ERROR);
			return PURGE_AFTER_DEFAULT_DAYS;
		}
	}

	private boolean hasExpired(Date createdDate, int purgeDays) {
		Date now = new Date();
		int numDaysSinceDeleted = TimeUtils.DaysBetween(createdDate, now);
        // Strictly greater than the limit: with purgeDays 30, a record 30 days old is kept and one
        // 31 days old is purged.
        return numDaysSinceDeleted > purgeDays;
	}
}
