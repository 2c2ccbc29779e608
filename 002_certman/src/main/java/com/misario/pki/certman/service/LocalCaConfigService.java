/*
 * Manages locally held certificate authorities: creating root and intermediate CAs, generating a
 * sub-CA key and CSR and later accepting the signed certificate, importing existing CAs from a key
 * store or PKCS#12 data, and updating, revoking, deleting, restoring and listing them, plus
 * storage of certificate profiles. Creation requests are validated by checkCaFields, turned into a
 * LocalCaConfig, built through createRootCa, createIntermediateCa or createSubCaCsr (each getting
 * its key store from getKeyStore and doing the cryptography in KCertAuthority), then recorded both
 * as a certificate through CertificateService and as a config in LocalCaConfigRepository. The CSR
 * path needs two calls in order: generateSubCaCsr sets the awaiting-certificate flag that
 * acceptCsrResponse requires and then clears. Failures reach callers as ResponseStatusException
 * carrying an HTTP status.
 */
package com.misario.pki.certman.service;

import com.misario.ca.KCaConfig;
import com.misario.ca.KCertAuthority;
import com.misario.ca.algs.KAlgDetails;
import com.misario.ca.algs.KEcdsaAlg;
import com.misario.ca.algs.KRsaAlg;
import com.misario.ca.keystores.KAzureKeyVaultKeyStore;
import com.misario.ca.keystores.KCaKeyStore;
import com.misario.ca.keystores.KGoogleKmsKeyStore;
import com.misario.ca.keystores.KPkcs11KeyStore;
import com.misario.ca.keystores.KPkcs12KeyStore;
import com.misario.pki.certman.model.ca.local.DeletedLocalCaConfig;
import com.misario.pki.certman.model.ca.local.LocalCaCertProfile;
import com.misario.pki.certman.model.ca.local.LocalCaConfig;
import com.misario.pki.certman.model.ca.local.api.LocalCaAcceptCsrResponse;
import com.misario.pki.certman.model.ca.local.api.LocalCaConfigApi;
import com.misario.pki.certman.model.ca.local.api.LocalCaImportApi;
import com.misario.pki.certman.model.certs.CertManCertificate;
import com.misario.pki.certman.model.certs.CertificateRequest;
import com.misario.pki.certman.model.keystore.KeyStoreEntry;
import com.misario.pki.certman.model.ocsp.api.OcspConfigApi;
import com.misario.pki.certman.repositories.CertificateRequestRepository;
import com.misario.pki.certman.repositories.DeletedLocalCaConfigRepository;
import com.misario.pki.certman.repositories.KeyStoreRepository;
import com.misario.pki.certman.repositories.LocalCaConfigRepository;
import com.misario.pki.certman.repositories.LocalCaProfilesRepository;
import com.misario.pki.certman.security.Crypto;
import com.misario.pki.certman.service.ca.LocalCertificateService;
import com.misario.pki.certman.utils.CertUtils;
import com.misario.pki.certman.utils.DataUtils;
import com.misario.pki.certman.utils.KLogger;
import com.misario.pki.certman.utils.TimeUtils;
import com.misario.pki.certman.utils.UserUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.apache.commons.beanutils.PropertyUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

/**
 * State lives only in the injected repositories and services; the class keeps no other fields of
 * its own.
 */
@Service
public class LocalCaConfigService {
	@Autowired
	LocalCaConfigRepository localCaConfigRepository;

	@Autowired
	KeyStoreRepository keyStoreRepository;

	/**
	 * Backup copies of deleted CA configs: deleteById writes here unless forced,
	 * getAllDeletedLocalCas lists them and restoreDeletedLocalCa moves one back into the live
	 * repository.
	 */
	@Autowired
	DeletedLocalCaConfigRepository deletedLocalCaConfigRepository;

	@Autowired
	private LocalCaProfilesRepository localCaProfileRepository;

	@Autowired
	private CertificateService certificateService;

	@Autowired
	private CertificateRequestRepository certRequestRepository;

	@Autowired
	private OcspConfigService ocspConfigService;

	/**
	 * Used only by revokeLocalCa, to revoke the CA's own certificate at the issuing CA.
	 */
	@Autowired
	private LocalCertificateService localCertificateService;


	/**
	 * Each backup record is converted to its API form; a record whose conversion throws is left
	 * out, so one unreadable record shortens the list instead of failing the call. The loop can
	 * type records as LocalCaConfig because DeletedLocalCaConfig is assignable to it.
	 */
	public List<LocalCaConfigApi> getAllDeletedLocalCas(){
		List<DeletedLocalCaConfig> deletedConfigs = deletedLocalCaConfigRepository.findAll();
		List<LocalCaConfigApi> apiConfigs = new ArrayList<>();
		for (LocalCaConfig c: deletedConfigs){
			try {
				LocalCaConfigApi apiConf = new LocalCaConfigApi(c);
				apiConfigs.add(apiConf);
			}
			catch(Exception e){
				// silently ignore;
			}
		}
		return apiConfigs;
	}

	/**
	 * Moves a backup back into the live repository. The insert comes before the backup is deleted,
	 * so if the insert throws the backup is still there and the caller gets a 500; an unknown ID
	 * gives 404 before anything is touched.
	 */
	public LocalCaConfigApi restoreDeletedLocalCa(String id) {
		Optional<DeletedLocalCaConfig> delConfigOpt = deletedLocalCaConfigRepository.findById(id);
		if (!delConfigOpt.isPresent()) {
			throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Unable to obtain the deleted local CA with ID " + id);
		}

		// create a new local CA from the deleted one and recreate it as a 'live' CA
		try {
			LocalCaConfig restoredCa = new LocalCaConfig();
			// PropertyUtils copies each property the deleted record can read and the new config
			// can write, so the restored CA carries the stored fields of the deleted one, key data
			// and certificate references included.
			PropertyUtils.copyProperties(restoredCa, delConfigOpt.get());
			restoredCa = localCaConfigRepository.insert(restoredCa);
			deletedLocalCaConfigRepository.deleteById(id);
			return new LocalCaConfigApi(restoredCa);
		}
		catch(Exception e){
			KLogger.Write("There was an error restoring the local CA from the deleted CA: " + delConfigOpt.get().getName() + " " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
			throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "There was an error restoring the deleted CA. Check the logs for more information");
		}
	}

	/**
	 * Revokes a CA that is neither a root nor already revoked. The lookup runs before the admin
	 * check, so an unknown ID yields 404 even for a non-admin caller. The CA certificate is
	 * revoked at its issuer first, then its certificate record is marked revoked, and only then is
	 * the config marked revoked and offline; an exception at any step stops the later ones. Every
	 * exception in the try block, including the UNAUTHORIZED ones raised for a revoked or root CA,
	 * reaches the caller rewrapped as BAD_REQUEST with the original message.
	 */
	public LocalCaConfigApi revokeLocalCa(String id, String reason) {
		Optional<LocalCaConfig> currentCa = localCaConfigRepository.findById(id);
		if (!currentCa.isPresent()) {
			throw new ResponseStatusException(HttpStatus.NOT_FOUND, "A local CA with ID " + id + " was not found");
		}
		// This name is recorded both in the issuer-side revocation and in the certificate's
		// history event.
		String user = UserUtils.GetLoggedInUsername();
		if (!UserUtils.LoggedInUserIsAdmin()) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Only an administrator may revoke a Local CA");
		}

		try {
			LocalCaConfig ca = currentCa.get();
			if (ca.getRevoked()){
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Could not revoke as this Local CA is already revoked");
			}
			if (ca.isRootCa()){
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Could not revoke as this Local CA is a root. Root CAs cannot be revoked.");
			}
			KLogger.Write("Received a request to revoke Local CA: " + ca.getName() + "...revoking now", KLogger.LOG_LEVEL_INFO);

			CertManCertificate caCert = certificateService.getCertFromId(ca.getCaCertificateId());
			// The issuer side receives the CA's issuerId and the serial from the stored
			// certificate record; the reason passed there is always the fixed text "ca
			// compromise", while the caller's reason appears only in the history event below.
			this.localCertificateService.revokeCert(ca.getIssuerId(), caCert.getSerialNumber(), "ca compromise", user, ca.getCaCertificateId());

			// update the local cert to be revoked
			caCert.addHistoryEvent("revoked", "Certificate was revoked by user '" + user + "' with reason code: " + reason);
			caCert.setRevoked(true);
			CertManCertificate revokedCert = certificateService.save(caCert);
			KLogger.Write("Certificate with ID: " + revokedCert.getId() + ", Subject: [" + revokedCert.getSubjectDn() + "], Issuer: [" + revokedCert.getIssuerDn() + "] and Serial Number: " + revokedCert.getSerialNumber() + " was revoked", KLogger.LOG_LEVEL_INFO);

			// Both flags are written in the same save, so a revoked CA is stored as offline.
			ca.setRevoked(true);
			ca.setOnline(false); // a revoked CA goes offline
			LocalCaConfig updatedCa = localCaConfigRepository.save(ca);
			KLogger.Write("Local CA: " + ca.getName() + " revoked OK.", KLogger.LOG_LEVEL_INFO);
			return new LocalCaConfigApi(updatedCa);
		}
		catch (Exception e){
			KLogger.Write("There was an error revoking the local CA with ID " + id + ". Error: " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, e.getMessage());
		}
	}

	/**
	 * Updates only the settings that can change after creation: URL lists, CRL settings and the
	 * online flag. checkCaFields runs with newCa false, so only the URL and CRL rules apply, and
	 * it replaces the URL arrays in ca with cleaned copies before they are read below. A revoked
	 * CA cannot be updated (400).
	 */
	public LocalCaConfigApi updateLocalCa(String id, LocalCaConfigApi ca) {
		Optional<LocalCaConfig> currentCa = localCaConfigRepository.findById(id);
		if (!currentCa.isPresent()) {
			throw new ResponseStatusException(HttpStatus.NOT_FOUND, "A local CA with ID " + id + " was not found");
		}

		if (currentCa.get().getRevoked()){
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Cannot update this CA as it has been revoked");
		}

		try {
			checkCaFields(ca, false, false);

			LocalCaConfig updatedCa = currentCa.get();
			// checkUrls turns a null or empty list into null, so sending an empty list leaves the
			// stored URLs unchanged; a list holding only blank entries becomes a zero-length array
			// and does clear them.
			if (ca.getCrlDistributionPoints() != null) {
				updatedCa.setCrlDistributionPoints(ca.getCrlDistributionPoints());
			}
			if (ca.getAuthInfoAccessOcspUrls() != null) {
				updatedCa.setAuthInfoAccessOcspUrls(ca.getAuthInfoAccessOcspUrls());
			}
			if (ca.getAuthInfoAccessIssuerUrls() != null) {
				updatedCa.setAuthInfoAccessIssuerUrls(ca.getAuthInfoAccessIssuerUrls());
			}
			// The three CRL settings are always overwritten, unlike the URLs, so a request must
			// send the current values to keep them.
			updatedCa.setGenerateCrl(ca.getGenerateCrl());
			updatedCa.setCrlLifetimeMinutes(ca.getCrlLifetimeMinutes());
			updatedCa.setCrlGenerationMinutes(ca.getCrlGenerationMinutes());

			// checkCaFields already rejects an empty filename when generateCrl is true, so an
			// empty name can only reach here with CRL generation off, and then the stored name is
			// kept.
			if (ca.getCrlFilename() != null && ca.getCrlFilename().length() > 0) {
				updatedCa.setCrlFilename(ca.getCrlFilename());
			}

			if (ca.getOnline() != null) {
				updatedCa.setOnline(ca.getOnline());
			}

			updatedCa = localCaConfigRepository.save(updatedCa);
			LocalCaConfigApi updatedCaApi = new LocalCaConfigApi(updatedCa);

			// The OCSP step runs after the save and does not throw (see createOcspServer), so the
			// update stands even if the OCSP service cannot be created.
			createOcspServer(ca.getCreateOcspServer(), updatedCa);

			return updatedCaApi;
		} catch (ResponseStatusException rex) {
			KLogger.Write("There was an error updating the local CA with ID " + id + ". Error: " + rex.getMessage(), KLogger.LOG_LEVEL_ERROR);
			throw rex;
		} catch (Exception ex) {
			KLogger.Write("There was an error updating the local CA with ID " + id + ". Error: " + ex.getMessage(), KLogger.LOG_LEVEL_ERROR);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, ex.getMessage());
		}
	}

	/**
	 * Creates a pending sub-CA: a key pair and CSR but no certificate and no certificate record.
	 * checkCaFields runs with ifGenCsr true, which skips the lifetime, issuer-ID and 90% CRL
	 * timing checks; the lifetime is later derived from the returned certificate. The stored
	 * config has awaitingCertFromCsr set, which acceptCsrResponse requires.
	 */
	public LocalCaConfigApi generateSubCaCsr(LocalCaConfigApi ca) {
		try {
			// validate the supplied fields for a CSR
			checkCaFields(ca, true, true);

			LocalCaConfig newCa = new LocalCaConfig(ca);

			// make sure name is not in use
			Optional<LocalCaConfig> exist = findByName(ca.getName());
			// The same 409 name check guards addNewCa and both import methods, each going through
			// the repository's findByName.
			if (exist.isPresent()){
				throw new ResponseStatusException(HttpStatus.CONFLICT, "A local CA with the name " + ca.getName() + " already exists. Please choose a unique name");
			}

			newCa = createSubCaCsr(newCa);
			newCa = localCaConfigRepository.insert(newCa);

			LocalCaConfigApi addedCa = new LocalCaConfigApi(newCa);
			KLogger.Write("A CSR was generated for internal CA '" + addedCa.getName() + "' with ID " + addedCa.getId() + ". This CA is awaiting a response from a CA", KLogger.LOG_LEVEL_INFO);
			return addedCa;
		}
		catch (ResponseStatusException rex){
			KLogger.Write("There was an error generating the Sub CA CSR for local CA '" + ca.getName() + "'. Error: " + rex.getMessage(), KLogger.LOG_LEVEL_ERROR);
			throw rex;
		}
		catch (Exception ex){
			KLogger.Write("There was an error generating the Sub CA CSR for local CA '" + ca.getName() + "'. Error: " + ex.getMessage(), KLogger.LOG_LEVEL_ERROR);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, ex.getMessage());
		}
	}

	/**
	 * Creates a root or intermediate CA from a validated request. The certificate record is stored
	 * before the config because the config needs its ID, and the config is inserted before the
	 * record is saved again because the record needs the config's ID; this leaves each holding a
	 * reference to the other.
	 */
	public LocalCaConfigApi addNewCa(LocalCaConfigApi ca) {
		try {
			// validate the supplied fields for a new CA
			checkCaFields(ca, true, false);

			LocalCaConfig newCa = new LocalCaConfig(ca);

			// make sure name is not in use
			Optional<LocalCaConfig> exist = findByName(ca.getName());
			if (exist.isPresent()){
				throw new ResponseStatusException(HttpStatus.CONFLICT, "A local CA with the name " + ca.getName() + " already exists. Please choose a unique name");
			}

			if (newCa.isRootCa()){
				newCa = createRootCa(newCa);
			}
			else {
				newCa = createIntermediateCa(newCa);
			}

			// With sequential serial numbers on, the starting serial is generated once here and
			// stored with the config.
			if (newCa.getSequentialSerialNumbers() != null && newCa.getSequentialSerialNumbers()){
				newCa.setFirstSerialNumber(KCertAuthority.GenerateSerialNumber());
			}

			// now add the cert to the repo
			CertManCertificate caCert = certificateService.addLocalCaCertToRepo(newCa, newCa.getIssuerId(), null);
			newCa.setCaCertificateId(caCert.getId());
			// This issuer link is held only in memory until the save that follows the config
			// insert.
			caCert.setIssuerCertId(certificateService.getIssuerCertId(newCa.getCaCertificateId(), true));

			newCa = localCaConfigRepository.insert(newCa);
			caCert.setLocalCaId(newCa.getId());
			certificateService.save(caCert); // save again with the local CA Record

			LocalCaConfigApi addedCa = new LocalCaConfigApi(newCa);
			KLogger.Write("Internal CA '" + addedCa.getName() + "' with ID " + addedCa.getId() + " was added", KLogger.LOG_LEVEL_INFO);

			// Runs after the insert because it is given the new CA's ID, which the inserted entity
			// carries.
			createOcspServer(ca.getCreateOcspServer(), newCa);

			return addedCa;
		}
		catch (ResponseStatusException rex){
			KLogger.Write("There was an error creating a new Local CA. Error: " + rex.getMessage(), KLogger.LOG_LEVEL_ERROR);
			throw rex;
		}
		catch (Exception ex){
			KLogger.Write("There was an error creating a new Local CA. Error: " + ex.getMessage(), KLogger.LOG_LEVEL_ERROR);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, ex.getMessage());
		}
	}

	/**
	 * A null flag counts as false. Errors from the OCSP service are logged and swallowed, so they
	 * never fail or undo the CA operation that called this.
	 */
	private void createOcspServer(Boolean createOcspServer, LocalCaConfig ca) {
		if (createOcspServer != null && createOcspServer) {
			try {
				OcspConfigApi resp = ocspConfigService.addOcspForLocalCa(ca.getId());
				KLogger.Write("An OCSP service called " + resp.getName() + " was auto created for internal CA '" + ca.getName(), KLogger.LOG_LEVEL_INFO);
			} catch (Exception e) {
				KLogger.Write("The CA was created OK but there was an error creating the OCSP Server. This can be created manually for this CA. Error: " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
			}

		}
	}

	/**
	 * Validates a request and normalises its URL lists in place. newCa gates the creation-only
	 * checks (hash and signature algorithm, key store, subject DN, name); ifGenCsr additionally
	 * skips the lifetime, issuer-ID and CRL timing checks. URL and CRL checks run in every mode.
	 * Each failure is a plain Exception with a user-facing message, which each caller here turns
	 * into a 400.
	 */
	private void checkCaFields(LocalCaConfigApi conf, boolean newCa, boolean ifGenCsr) throws Exception{
		if (newCa) {
			// check hashalg
			if (!KAlgDetails.IsHashAlgorithmSupported(conf.getHashAlgorithm())) {
				throw new Exception("The hash algorithm provided is not supported. Please choose one of: " + KAlgDetails.GetSupportedHashAlgs());
			}

			// check key store id present
			if (conf.getKeyStoreId() == null || conf.getKeyStoreId().isEmpty()) {
				throw new Exception("No key store provided. Please first create a key store");
			}
			// Only existence is checked here; the key store is opened later by getKeyStore.
			Optional<KeyStoreEntry> keyStore = keyStoreRepository.findById(conf.getKeyStoreId());
			if (!keyStore.isPresent()) {
				throw new Exception("The key store ID provided does not reference a key store. Check the ID is correct or create a new key store");
			}

			// The algorithm name must equal KAlgDetails.RSA or KAlgDetails.EC exactly, case
			// included; anything else is rejected.
			if (conf.getSignatureAlgorithm().compareTo(KAlgDetails.RSA) == 0) {
				int keySizeInt;
				try {
					keySizeInt = Integer.parseInt(conf.getKeySize());
				} catch (Exception e) {
					throw new Exception("Could not conver the supplied keysize to a valid integer. Keysize must be an integer value e.g. 2048");
				}
				// make sure it is above 1024 OK and is a multiple of 256
				if (keySizeInt < 1024 || (keySizeInt % 256) != 0) {
					throw new Exception("The keysize must be 1024 or greater and a multiple of 256 e.g. 1024, 2048...");
				}
			} else if (conf.getSignatureAlgorithm().compareTo(KAlgDetails.EC) == 0) {
				if (conf.getCurveName() == null || conf.getCurveName().length() == 0) {
					throw new Exception("For the EC algorithm a curve name is required. e.g. secp256r1");
				}
				// The prefix test is case-insensitive: "SECP384R1" passes as "secp384r1", while a
				// curve named "prime256v1" fails because it has none of the three prefixes.
				String lowerCurveName = conf.getCurveName().toLowerCase();
				if (!lowerCurveName.startsWith("secp") && !lowerCurveName.startsWith("sect") && !lowerCurveName.startsWith("x9.62")) {
					throw new Exception("The curveName provided is not supported. The curve must be a secp, sect or x9.62 curve");
				}
			} else {
				throw new Exception("The signature algorithm is not supported - only RSA and ECDSA are supported");
			}

			// check the subject DN is valid
			try {
				// Parsing into X500Name is the validity test; the parsed object is discarded.
				new X500Name(conf.getSubjectDn());
			} catch (Exception e) {
				throw new Exception("The subjectDn provided was not valid. Please provide a valid DN e.g. CN=Some Name,O=My Org,C=GB");
			}

			if (conf.getName() == null || conf.getName().length() == 0) {
				throw new Exception("Please provide a value for name");
			}

			if (!ifGenCsr) {
				if (conf.getLifetimeInDays() <= 0) {
					throw new Exception("Please provide a value greater than zero for lifetimeInDays");
				}

				// an intermediate CA needs an issuer
				if (conf.isRootCa() == false && (conf.getIssuerId() == null || conf.getIssuerId().length() == 0)) {
					throw new Exception("isRoot was false but no issuer ID has been specified. This is required for an intermediate CA");
				}
			}
		} // end of newCa == true

		// AIA urls and CDPs
		conf.setAuthInfoAccessOcspUrls(checkUrls(conf.getAuthInfoAccessOcspUrls(), false));
		conf.setAuthInfoAccessIssuerUrls(checkUrls(conf.getAuthInfoAccessIssuerUrls(), false));
		conf.setCrlDistributionPoints(checkUrls(conf.getCrlDistributionPoints(), true));

		if (conf.getGenerateCrl()){
			if (conf.getCrlLifetimeMinutes() < 1){
				throw new Exception("CRL lifetime must be one or greater");
			}
			if (conf.getCrlGenerationMinutes() < 1){
				throw new Exception("CRL generation period must be one or greater");
			}
			if (conf.getCrlFilename() == null || conf.getCrlFilename().length() == 0){
				throw new Exception("generate CRL is true but no filename has been set. This is required");
			}

			// The file itself need not exist, but it must not be a directory and its parent
			// directory must exist. For example "/var/pki/ca.crl" passes when /var/pki exists,
			// while a bare "ca.crl" fails because it has no parent. The suffix test is
			// case-sensitive, so a name ending ".CRL" is rejected.
			File crlFile = new File(conf.getCrlFilename());
			if (crlFile.isDirectory()){
				throw new Exception("The CRL filename provided is a directory. Please provide a complete path - including the CRL filename");
			}

			Path path = Paths.get(conf.getCrlFilename());
			if (path.getParent() == null || !Files.exists(path.getParent())) {
				throw new Exception("The CRL filename must be a complete path. The path in the filename specified: " + conf.getCrlFilename() + " does not exist");
			}
			if (!conf.getCrlFilename().endsWith("crl")){
				throw new Exception("The CRL filename must end with .crl");
			}

			if (!ifGenCsr) {
				// check 90% of crl lifetime and crl generation
				double crlLifeTimeLessTenPercent = conf.getCrlLifetimeMinutes() * 0.90;
				if (conf.getCrlGenerationMinutes() > crlLifeTimeLessTenPercent){
					throw new Exception("The CRL generation period must be less than or equal to 90% of the CRL lifetime");
				}
			}
		}
	}

	private String[] checkUrls(String[] list, boolean isCdp) throws Exception{
		if (list == null || list.length == 0){
			return null;
		}

		List<String> newList = new ArrayList<>(Arrays.asList(list));
		newList.removeAll(Arrays.asList("", null));
		for (String url: newList){
			if (isCdp){
				if (!url.startsWith("http") && !url.startsWith("ldap")){
					throw new Exception("CDP urls must start with 'http' or 'ldap'");
				}
			}
			else {
				if (!url.startsWith("http")){
					throw new Exception("AIA urls must start with 'http'");
				}
 			}
		}
		return newList.toArray(new String[0]);
	}

	/**
	 * An issuer path length of -1 means no limit and allows any sub CA. Otherwise the sub CA's
	 * value must be strictly lower and the issuer's must not be 0. Worked: issuer 2, sub 1 passes;
	 * issuer 2, sub 2 fails the first test; issuer 0, sub -1 passes the first test (-1 < 0) but
	 * fails the second; issuer 1, sub -1 passes both.
	 */
	public void checkPathLengthConstraints(int issuerPathLength, int subCaPathLength) throws Exception{
		if (issuerPathLength == -1){
			return; // no constraint so no issue here;
		}

		if (subCaPathLength >= issuerPathLength){
			throw new Exception("A sub CA's path length constraint cannot be equal to or greater than the issuers. " +
					"Issuer path length constraint: " + issuerPathLength +
					" Sub CA path length constraint: " + subCaPathLength);
		}
		if (issuerPathLength == 0){
			throw new Exception("Unable to issue a sub CA from this issuer as the issuer's path length is 0");
		}
	}

	/**
	 * Issues a new intermediate certificate from an existing local CA. In order: issuer config
	 * lookup (422 if absent), path-length check, the new CA's key store via getKeyStore, then the
	 * issuer's key store entry, from which the issuer config builds the KCaConfig that
	 * KCertAuthority signs with. issueSubCa returns the new CA's key data, P12 data, validity and
	 * certificate, which are copied onto config; issuer DN and ID come from the issuer's config.
	 * Any failure inside the try, including the 422s raised there, becomes a 422 with a general
	 * prefix.
	 */
	public LocalCaConfig createIntermediateCa(LocalCaConfig config){
		// get the issuer config from the issuerId and pull out the keystore
		Optional<LocalCaConfig> issuerCaConfig = localCaConfigRepository.findById(config.getIssuerId());
		if (!issuerCaConfig.isPresent()){
			throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "There was an error creating the intermediate CA as the issuer CA specified by ID: " + config.getIssuerId() + " does not exist");
		}

		try {
			// check path length constraints
			checkPathLengthConstraints(issuerCaConfig.get().getPathLength(), config.getPathLength());

			KCaKeyStore subCaKeyStore = getKeyStore(config.getKeyStoreId());

			// now get the issuer ca and use this to create the new sub ca
			Optional<KeyStoreEntry> issuerKeyStoreOpt = keyStoreRepository.findById(issuerCaConfig.get().getKeyStoreId());
			if (!issuerKeyStoreOpt.isPresent()) {
				throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "The keystore ID of " + issuerCaConfig.get().getKeyStoreId() + " does not refer to a key store");
			}
			KCaConfig kcaIssuerConfig = issuerCaConfig.get().getCaConfig(issuerKeyStoreOpt.get());
			KCertAuthority issuerCa = new KCertAuthority(kcaIssuerConfig);

			KCaConfig updatedConfig = issuerCa.issueSubCa(config.getFriendlyName(),
					config.getSubjectDn(),
					config.getAlgorithm(),
					config.getLifetimeInDays(),
					config.getCrlDistributionPoints(),
					config.getAuthInfoAccessOcspUrls(),
					config.getAuthInfoAccessIssuerUrls(),
					config.getPathLength(),
					config.getPolicies(),
					subCaKeyStore
			);

			config.setP12B64Data(updatedConfig.getP12B64Data());
			config.setValidFrom(updatedConfig.getValidFrom());
			config.setValidTo(updatedConfig.getValidTo());
			config.setIssuerDn(issuerCaConfig.get().getSubjectDn());
			config.setIssuerId(issuerCaConfig.get().getId());
			config.setRootCa(false); // it's never a root in here
			config.setPolicies(config.getPolicies());

			X509Certificate caCert = updatedConfig.getCaCertificate();
			config.setCaCetificatePem(CertUtils.GetAsPem(caCert));
			config.setEzSignPrivateKeyData(updatedConfig.getEzSignPrivateKeyData());
			config.setKeyStoreId(config.getKeyStoreId());

			return config;
		}
		catch(Exception e){
			KLogger.Write("There was an error creating an intermediate CA. Error: " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
			throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "There was an error creating the new CA. " + e.getMessage());
		}
	}

	/**
	 * CertUtils.CertIsIssuer must accept the pair before the issuer's CA status is tested; the
	 * first failing test decides the error message.
	 */
	private void verifyIssuer(X509Certificate cert, X509Certificate issuer) throws Exception{
		if (!CertUtils.CertIsIssuer(cert, issuer)){
			throw new Exception("The CA certificate was not issued from the provided issuer certificate");
		}
		if (!CertUtils.IsCertificateCA(issuer)){
			throw new Exception("The issuer of the certificate was not a CA certificate. CA certificates must have the Basic Constraints extension set with ca = true");
		}
	}

	/**
	 * Completes a CSR-pending CA with the certificate an external CA returned. Preconditions: the
	 * config exists, is still awaiting a certificate and its key store exists. The certificate is
	 * checked against the stored CSR, merged into the key data by ImportSubCaResponse, and its
	 * issuer certificate is stored and verified; then a certificate request record and the CA
	 * certificate record are created and the config is saved with the awaiting flag cleared, so a
	 * second call is refused with 422.
	 */
	public LocalCaConfigApi acceptCsrResponse(String id, LocalCaAcceptCsrResponse response){
		Optional<LocalCaConfig> currentCaOpt = localCaConfigRepository.findById(id);
		if (!currentCaOpt.isPresent()){
			throw new ResponseStatusException(HttpStatus.NOT_FOUND, "A local CA with ID " + id + " was not found");
		}

		LocalCaConfig currentCa = currentCaOpt.get();
		if (!currentCa.getAwaitingCertFromCsr()){
			throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "The local CA with ID " + id + " is not waiting for a response to a CSR");
		}

		// get the key store holding this CA's key
		Optional<KeyStoreEntry> keyStoreOpt = keyStoreRepository.findById(currentCa.getKeyStoreId());
		if (!keyStoreOpt.isPresent()) {
			throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Could not request certificate as could not locate a key store with ID " + currentCa.getKeyStoreId());
		}

		try {
			KCaConfig currentConfig = currentCa.getCaConfig(keyStoreOpt.get());

			// now import the certificate
			// we need the CA certificate from the response.
			X509Certificate issuedSubCaCert = CertUtils.GetCertFromPem(response.getCertificate());
			// A throw here stops the import before any record is written.
			CertUtils.CheckCsrMatchesCert(currentConfig.getB64CsrData(), issuedSubCaCert);
			KCaConfig importedSubCaConfig =
					KCertAuthority.ImportSubCaResponse(currentConfig, issuedSubCaCert);
			currentCa.setP12B64Data(importedSubCaConfig.getP12B64Data());

			// add the issuer certificate to the repo
			CertManCertificate issuerCert =
					certificateService.addCertToRepo(response.getIssuerCertificate(), "Imported as the issuer for Local CA " + currentCa.getName() + " when the CSR response was processed");
			verifyIssuer(issuedSubCaCert, CertUtils.GetCertFromPem(issuerCert.getPemCert()));
			// An issuing local CA is referenced by its config ID, as on import and revoke.
			LocalCaConfig issuerCa = getIssuerConfig(issuedSubCaCert);
			// When no local CA's certificate issued it, the issuer certificate's record ID is
			// stored as issuerId instead.
			currentCa.setIssuerId(issuerCa != null ? issuerCa.getId() : issuerCert.getId());
			currentCa.setIssuerDn(issuerCert.getSubjectDn());

			// now create a cert request record as this CA came via a CSR
			CertificateRequest certreq = new CertificateRequest(null,
					currentCa.getB64CsrData(),
					new Date(),
					null,
					null,
					null
			);
			CertificateRequest certReqRecord = certRequestRepository.insert(certreq);

			// now we add the cert to the repo
			currentCa.setCaCetificatePem(response.getCertificate());
			// The CA certificate record is linked to the issuer certificate's record and to the
			// request record just inserted.
			CertManCertificate caCert = certificateService.addLocalCaCertToRepo(currentCa, issuerCert.getId(), certReqRecord.getId());
			currentCa.setCaCertificateId(caCert.getId());
			currentCa.setValidFrom(importedSubCaConfig.getValidFrom());
			currentCa.setValidTo(importedSubCaConfig.getValidTo());
			// Lifetime is recomputed from the certificate's own validity, since the CSR path never
			// required one.
			currentCa.setLifetimeInDays(TimeUtils.DaysBetween(caCert.getValidFrom(), caCert.getValidTo()));

			currentCa.setCaCertificateId(caCert.getId());
			currentCa.setRootCa(false); // it's never a root in here
			currentCa.setB64CsrData(currentCa.getB64CsrData());
			currentCa.setAwaitingCertFromCsr(false);

			currentCa = localCaConfigRepository.save(currentCa);
			KLogger.Write("A certificate for internal CA '" + currentCa.getName() + "' with ID " + currentCa.getId() + " was imported and accepted in response to the CSR generated.", KLogger.LOG_LEVEL_INFO);
			return new LocalCaConfigApi(currentCa);
		}
		catch(Exception e){
			KLogger.Write("Unable to accept the certificate in response to a CSR for internal CA '" + currentCa.getName() + "' with ID " + currentCa.getId() + ". " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
			throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Unable to process CSR response. " + e.getMessage());
		}
	}

	/**
	 * Generates a key in the configured key store and a CSR for the subject; no certificate, P12
	 * data or validity is set yet. The awaiting flag set here is what acceptCsrResponse checks.
	 * Any failure becomes 422.
	 */
	private LocalCaConfig createSubCaCsr(LocalCaConfig config) {
		try {
			KCaKeyStore keyStore = getKeyStore(config.getKeyStoreId());

			KCaConfig updatedConfig = KCertAuthority.GenerateSubCaCsr(config.getFriendlyName(),
					config.getSubjectDn(),
					config.getAlgorithm(),
					config.getCrlDistributionPoints(),
					config.getAuthInfoAccessOcspUrls(),
					config.getAuthInfoAccessIssuerUrls(),
					keyStore
			);

			config.setEzSignPrivateKeyData(updatedConfig.getEzSignPrivateKeyData());
			config.setKeyStoreId(config.getKeyStoreId());
			config.setRootCa(false); // it's never a root in here
			config.setB64CsrData(updatedConfig.getB64CsrData());
			config.setAwaitingCertFromCsr(true);

			return config;
		} catch (Exception e) {
			throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "There was an error creating the CSR for the new CA. " + e.getMessage());
		}
	}

	/**
	 * Builds the key store object for a stored key store entry. A null or empty ID gives null,
	 * which callers pass on to KCertAuthority as is. The stored password, and for Google KMS the
	 * stored JSON credentials, are held encrypted and decrypted here; the decrypted password is
	 * set on the fetched entity in memory, and nothing here saves it. The type is matched
	 * case-insensitively against four names; any other type gives 422.
	 */
	private KCaKeyStore getKeyStore(String keyStoreId) {
		KCaKeyStore keyStore;
		if (keyStoreId != null && !keyStoreId.isEmpty()) {
			// we have a key store, let's find this, pull it out and set up a KCaKeyStore
			Optional<KeyStoreEntry> keyStoreOpt = keyStoreRepository.findById(keyStoreId);
			if (!keyStoreOpt.isPresent()) {
				throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "The keystore ID of " + keyStoreId + " does not refer to a key store");
			}

			KeyStoreEntry ks = keyStoreOpt.get();

			// decrypt the password
			try {
				ks.setPassword(Crypto.DecryptPassword(ks.getPassword()));
			}
			catch(Exception e){
				throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "There was an error decrypting the keystore password. " + e.getMessage());
			}

			// SOFTWARE is also the type createNewKeyStore gives the entries it makes for P12
			// imports.
			if (ks.getKeyStoreType().equalsIgnoreCase("SOFTWARE")) {
				keyStore = new KPkcs12KeyStore(ks.getPassword());
			} else if (ks.getKeyStoreType().equalsIgnoreCase("PKCS11")) {
				keyStore = new KPkcs11KeyStore(ks.getPassword(),
						ks.getPkcs11Library(),
						ks.getPkcs11Slot(),
						ks.getPkcsllUseModuleProtection(),
						ks.getPkcs11HsmModel()
				);
			} else if (ks.getKeyStoreType().equalsIgnoreCase("GOOGLEKMS")) {
				try {
					String clearJsonCreds = Crypto.DecryptPassword(ks.getGoogleKmsJsonCredentialString());
					keyStore = new KGoogleKmsKeyStore(ks.getPassword(), ks.getGoogleKmsProject(), ks.getGoogleKmsLocation(), ks.getGoogleKmsKeyRing(), clearJsonCreds);
				}
				catch(Exception e){
					throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "There was an error decrypting the Google KMS credentials. " + e.getMessage());
				}
			} else if (ks.getKeyStoreType().equalsIgnoreCase("AZUREKEYVAULT")) {
				keyStore = new KAzureKeyVaultKeyStore(ks.getPassword(), ks.getAzureKeyVaultClientId(), ks.getAzureKeyVaultTenantId(), ks.getAzureKeyVaultName());
			}
			else {
				throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "The key store provided was not of a recognised type");
			}
		}
		else {
			keyStore = null;
		}
		return keyStore;

	}

	/**
	 * Creates a self-signed root in the configured key store. The issuer DN is set to the subject
	 * DN and the issuer ID cleared, and addNewCa later passes that null ID on as the certificate
	 * record's issuer. Any failure becomes 422.
	 */
	public LocalCaConfig createRootCa(LocalCaConfig config) {
		try {
			KCaKeyStore keyStore = getKeyStore(config.getKeyStoreId());

			KCaConfig updatedConfig = KCertAuthority.CreateRoot(config.getFriendlyName(),
					config.getSubjectDn(),
					config.getAlgorithm(),
					config.getLifetimeInDays(),
					config.getCrlDistributionPoints(),
					config.getAuthInfoAccessOcspUrls(),
					config.getAuthInfoAccessIssuerUrls(),
					config.getPathLength(),
					config.getPolicies(),
					keyStore
			);

			config.setP12B64Data(updatedConfig.getP12B64Data());
			config.setValidFrom(updatedConfig.getValidFrom());
			config.setValidTo(updatedConfig.getValidTo());
			config.setIssuerDn(config.getSubjectDn());  // it's a root cert so just set the issuer to be the same
			config.setIssuerId(null); // root CAs cannot have an issuer
			config.setEzSignPrivateKeyData(updatedConfig.getEzSignPrivateKeyData());
			config.setKeyStoreId(config.getKeyStoreId());
			config.setRootCa(true);
			config.setPolicies(config.getPolicies());

			X509Certificate caCert = updatedConfig.getCaCertificate();
			config.setCaCetificatePem(CertUtils.GetAsPem(caCert));

			return config;
		} catch (Exception e) {
			throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "There was an error creating the new CA. " + e.getMessage());
		}
	}


	/**
	 * Scans every local CA and returns the first whose certificate CertUtils.CertIsIssuer accepts
	 * as the issuer of cert, or null if none does. A config whose PEM cannot be parsed or compared
	 * is skipped silently, so one bad record does not stop the search. Each call reads all CA
	 * configs.
	 */
	private LocalCaConfig getIssuerConfig(X509Certificate cert) {
		List<LocalCaConfig> caConfigs = localCaConfigRepository.findAll();
		for (LocalCaConfig ca : caConfigs) {
			try {
				X509Certificate potentialIssuerCert = CertUtils.GetCertFromPem(ca.getCaCetificatePem());
				if (CertUtils.CertIsIssuer(cert, potentialIssuerCert)) {
					return ca;
				}
			} catch (Exception e) {
				// ignore
			}
		}

		return null; // couldn't find the issuer
	}

	/**
	 * Builds, but does not save, a SOFTWARE key store entry named after the CA with a name no
	 * existing entry has, compared case-insensitively; the scan restarts after each clash.
	 * Example: with "Root Key Store" and "root key store 1" present, the name goes "Root Key
	 * Store" to "Root Key Store 1" to "Root Key Store 2". The supplied password is stored
	 * encrypted and the caller inserts the entry.
	 */
	private KeyStoreEntry createNewKeyStore(String name, String password) {
		KeyStoreEntry ks = new KeyStoreEntry();

		List<KeyStoreEntry> keyStores = keyStoreRepository.findAll();
		boolean nameOk = false;
		String keyStoreName = name + " Key Store";
		int numberToAdd = 1;
		while (!nameOk) {
			nameOk = true;
			for (KeyStoreEntry k : keyStores) {
				if (k.getName().equalsIgnoreCase(keyStoreName)) {
					nameOk = false;
					keyStoreName = name + " Key Store " + numberToAdd++;
					break;
				}
			}
		}

		ks.setName(keyStoreName);
		ks.setKeyStoreType("SOFTWARE");
		try {
			ks.setPassword(Crypto.EncryptPassword(password)); // new keystore created with supplied password
			return ks;
		} catch (Exception e) {
			throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "There was an error encrypting the keystore password. " + e.getMessage());
		}
	}

	/**
	 * Registers a CA whose private key already sits in a key store, described by its certificate
	 * PEM. KCertAuthority.ImportCaFromKeyStore finds the key for that certificate and returns its
	 * details. If a local CA issued the certificate, the issuer DN and ID come from that CA;
	 * otherwise the issuer DN stays as read from the certificate and the issuer ID stays unset.
	 * Root status and lifetime are read from the certificate, and the certificate record is stored
	 * before the config insert.
	 */
	public LocalCaConfigApi importCaKeyFromKeyStore(LocalCaImportApi caToImport) {
		// An empty name is answered with 409, the same status as a duplicate name.
		if (caToImport.getName() == null || caToImport.getName().isEmpty()) {
			throw new ResponseStatusException(HttpStatus.CONFLICT, "A name must be provided for the new CA");
		}

		// make sure name is not in use
		Optional<LocalCaConfig> exist = findByName(caToImport.getName());
		if (exist.isPresent()){
			throw new ResponseStatusException(HttpStatus.CONFLICT, "A local CA with the name " + caToImport.getName() + " already exists. Please choose a unique name");
		}

		try {
			LocalCaConfig newCa = new LocalCaConfig();
			X509Certificate caCert = CertUtils.GetCertFromPem(caToImport.getCaCertificate());

			KCaKeyStore keyStore = getKeyStore(caToImport.getKeyStoreId());
			KCaConfig importedConfig = KCertAuthority.ImportCaFromKeyStore(
					caToImport.getName(),
					caCert,
					caToImport.getCrlDistributionPoints(),
					caToImport.getAuthInfoAccessOcspUrls(),
					caToImport.getAuthInfoAccessIssuerUrls(),
					keyStore
			);

			newCa.setName(caToImport.getName());
			newCa.setFriendlyName(importedConfig.getFriendlyName());
			newCa.setIssuerDn(importedConfig.getIssuerDn());
			newCa.setSubjectDn(importedConfig.getSubjectDn());

			newCa.setEzSignPrivateKeyData(importedConfig.getEzSignPrivateKeyData());
			newCa.setSignatureAlgorithm(importedConfig.getAlgorithm().getAlgorithmName());
			newCa.setHashAlgorithm(importedConfig.getAlgorithm().getHashAlgorithmName());
			newCa.setP12B64Data(importedConfig.getP12B64Data());
			newCa.setValidFrom(importedConfig.getValidFrom());
			newCa.setValidTo(importedConfig.getValidTo());
			LocalCaConfig issuer = getIssuerConfig(caCert);
			if (issuer != null) {
				newCa.setIssuerDn(issuer.getSubjectDn());
				newCa.setIssuerId(issuer.getId());
			}

			newCa.setLifetimeInDays(TimeUtils.DaysBetween(caCert.getNotBefore(), caCert.getNotAfter()));

			newCa.setCaCetificatePem(CertUtils.GetAsPem(caCert));
			newCa.setRootCa(CertUtils.IsCertificateRoot(caCert));

			// now add the cert to the cert repo
			CertManCertificate caCertRecord = certificateService.addLocalCaCertToRepo(newCa, issuer == null ? null : issuer.getId(), null);
			newCa.setCaCertificateId(caCertRecord.getId());

			KAlgDetails alg =  importedConfig.getAlgorithm();
			// Key size is kept for RSA keys and curve name for ECDSA keys; other algorithm types
			// set neither.
			if (alg instanceof KRsaAlg rsaAlg){
				newCa.setKeySize(String.valueOf(rsaAlg.getKeySize()));
			}
			if (alg instanceof KEcdsaAlg ecAlg){
				newCa.setCurveName(ecAlg.getCurveName());
			}

			newCa.setCrlDistributionPoints(caToImport.getCrlDistributionPoints());
			newCa.setAuthInfoAccessOcspUrls(caToImport.getAuthInfoAccessOcspUrls());
			newCa.setAuthInfoAccessIssuerUrls(caToImport.getAuthInfoAccessIssuerUrls());
			newCa.setGenerateCrl(caToImport.getGenerateCrl());
			newCa.setCrlLifetimeMinutes(caToImport.getCrlLifetimeMinutes());
			newCa.setCrlGenerationMinutes(caToImport.getCrlGenerationMinutes());
			newCa.setCrlFilename(caToImport.getCrlFilename());
			newCa.setKeyStoreId(caToImport.getKeyStoreId());

			localCaConfigRepository.insert(newCa);

			LocalCaConfigApi caToReturn = new LocalCaConfigApi(newCa);
			caToReturn.setId(newCa.getId());
			KLogger.Write("Internal CA '" + newCa.getName() + "' with ID " + newCa.getId() + " was imported from the keystore OK", KLogger.LOG_LEVEL_INFO);

			return caToReturn;
		} catch (ResponseStatusException rex) {
			KLogger.Write("There was an error importing CA '" + caToImport.getName() + "' from a key store. Error: " + rex.getMessage(), KLogger.LOG_LEVEL_ERROR);
			throw rex;
		} catch (Exception ex) {
			KLogger.Write("There was an error importing CA '" + caToImport.getName() + "' from a key store. Error: " + ex.getMessage(), KLogger.LOG_LEVEL_ERROR);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, ex.getMessage());
		}
	}

	/**
	 * Registers a CA from PKCS#12 data and its password. After the certificate and key details are
	 * read, the P12 data is stored so that it opens with the password of its key store entry: with
	 * an existing key store the data is re-protected with that store's decrypted password; without
	 * one a new SOFTWARE entry is created whose stored password is the P12 password itself, so the
	 * data can stay as it is.
	 */
	public LocalCaConfigApi importCaFromP12(LocalCaImportApi caToImport) {
		// make sure name is not in use
		Optional<LocalCaConfig> exist = findByName(caToImport.getName());
		if (exist.isPresent()){
			throw new ResponseStatusException(HttpStatus.CONFLICT, "A local CA with the name " + caToImport.getName() + " already exists. Please choose a unique name");
		}

		try {
			// A non-empty password must be ASCII; null or empty passwords skip this test.
			if ((caToImport.getP12Password() != null && !caToImport.getP12Password().isEmpty() && !DataUtils.StringIsASCII(caToImport.getP12Password()))) {
				throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Password contains non-ASCII characters. The P12 file must be protected with a password that is ASCII encoded. See https://docs.example/ascii-characters.html");
			}

			LocalCaConfig newCa = new LocalCaConfig();
			String cleanB64Data = CertUtils.Base64DataFromPem(caToImport.getP12B64Data());

			// create a config from the p12 to get all the details we need
			KCaConfig importedConfig =
					KCertAuthority.CreateFromP12(cleanB64Data,
							caToImport.getP12Password(),
							caToImport.getCrlDistributionPoints(),
							caToImport.getAuthInfoAccessOcspUrls(),
							caToImport.getAuthInfoAccessIssuerUrls()
					);

			newCa.setName(caToImport.getName());
			newCa.setFriendlyName(importedConfig.getFriendlyName());
			newCa.setIssuerDn(importedConfig.getIssuerDn());
			newCa.setSubjectDn(importedConfig.getSubjectDn());
			newCa.setSignatureAlgorithm(importedConfig.getAlgorithm().getAlgorithmName());
			newCa.setHashAlgorithm(importedConfig.getAlgorithm().getHashAlgorithmName());
			newCa.setP12B64Data(importedConfig.getP12B64Data());
			newCa.setValidFrom(importedConfig.getValidFrom());
			newCa.setValidTo(importedConfig.getValidTo());

			X509Certificate caCert = importedConfig.getCaCertificate();
			// Policies are read from the imported certificate; the key-store import sets none.
			newCa.setPolicies(CertUtils.GetPolicies(caCert));

			LocalCaConfig issuer = getIssuerConfig(caCert);
			if (issuer != null) {
				newCa.setIssuerDn(issuer.getSubjectDn());
				newCa.setIssuerId(issuer.getId());
			}

			newCa.setLifetimeInDays(TimeUtils.DaysBetween(caCert.getNotBefore(), caCert.getNotAfter()));
			newCa.setCaCetificatePem(CertUtils.GetAsPem(caCert));
			newCa.setRootCa(CertUtils.IsCertificateRoot(caCert));

			// now add the cert to the cert repo
			CertManCertificate caCertRecord = certificateService.addLocalCaCertToRepo(newCa, issuer == null ? null : issuer.getId(), null);
			newCa.setCaCertificateId(caCertRecord.getId());

			KAlgDetails alg =  importedConfig.getAlgorithm();
			if (alg instanceof KRsaAlg rsaAlg){
				newCa.setKeySize(String.valueOf(rsaAlg.getKeySize()));
			}
			if (alg instanceof KEcdsaAlg ecAlg){
				newCa.setCurveName(ecAlg.getCurveName());
			}

			newCa.setCrlDistributionPoints(caToImport.getCrlDistributionPoints());
			newCa.setAuthInfoAccessOcspUrls(caToImport.getAuthInfoAccessOcspUrls());
			newCa.setAuthInfoAccessIssuerUrls(caToImport.getAuthInfoAccessIssuerUrls());
			newCa.setGenerateCrl(caToImport.getGenerateCrl());
			newCa.setCrlLifetimeMinutes(caToImport.getCrlLifetimeMinutes());
			newCa.setCrlGenerationMinutes(caToImport.getCrlGenerationMinutes());
			newCa.setCrlFilename(caToImport.getCrlFilename());

			// importedConfig will have a password protected with the supplied password.
			// Instead of using this, encrypt the data using the password protecting the keystore
			KeyStoreEntry keyStore = null;
			if (caToImport.getKeyStoreId() != null && !caToImport.getKeyStoreId().isEmpty()) {
				Optional<KeyStoreEntry> ks = keyStoreRepository.findById(caToImport.getKeyStoreId());
				if (!ks.isPresent()) {
					throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "The provided key store ID: " + caToImport.getKeyStoreId() + " does not reference a key store");
				}

				// re-encrypt
				String keyStorePassword = Crypto.DecryptPassword(ks.get().getPassword());

				// After this the P12 password is no longer needed, as the data opens with the key
				// store's password.
				String translatedP12Data =
						CertUtils.TranslateP12Password(importedConfig.getP12B64Data(),
								caToImport.getP12Password(),
								keyStorePassword
						);
				newCa.setP12B64Data(translatedP12Data);

				keyStore = ks.get();
			} else {
				// no keystore, so create one
				keyStore = createNewKeyStore(newCa.getName(), caToImport.getP12Password());
				keyStore = keyStoreRepository.insert(keyStore);
			}
			newCa.setKeyStoreId(keyStore.getId());

			localCaConfigRepository.insert(newCa);
			LocalCaConfigApi caToReturn = new LocalCaConfigApi(newCa);
			caToReturn.setId(newCa.getId());
			KLogger.Write("Internal CA '" + newCa.getName() + "' with ID " + newCa.getId() + " was imported from provided PKCS12 data", KLogger.LOG_LEVEL_INFO);

			return caToReturn;
		} catch (ResponseStatusException rex) {
			KLogger.Write("There was an error importing CA '" + caToImport.getName() + "' from a PKCS12. Error: " + rex.getMessage(), KLogger.LOG_LEVEL_ERROR);
			throw rex;
		} catch (Exception ex) {
			KLogger.Write("There was an error importing CA '" + caToImport.getName() + "' from a PKCS12. Error: " + ex.getMessage(), KLogger.LOG_LEVEL_ERROR);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, ex.getMessage());
		}
	}

	/**
	 * An unknown ID gives 404 rather than an empty result.
	 */
	public LocalCaConfigApi findById(String id) {
		Optional<LocalCaConfig> localCaConfig = localCaConfigRepository.findById(id);

		if (localCaConfig.isPresent()) {
			return new LocalCaConfigApi(localCaConfig.get());
		}
		else {
			throw new ResponseStatusException(HttpStatus.NOT_FOUND, "A local CA with ID " + id + " was not found");
		}
	}

	public Optional<LocalCaConfig> findByName(String name) {
		return localCaConfigRepository.findByName(name);
	}

	/**
	 * As in getAllDeletedLocalCas, configs that fail to convert are left out of the list.
	 */
	public List<LocalCaConfigApi> findAll() {
		List<LocalCaConfig> configs = localCaConfigRepository.findAll();
		List<LocalCaConfigApi> apiConfigs = new ArrayList<>();
		for (LocalCaConfig c: configs){
			try {
				LocalCaConfigApi apiConf = new LocalCaConfigApi(c);
				apiConfigs.add(apiConf);
			}
			catch(Exception e){
				// silently ignore;
			}
		}
		return apiConfigs;
	}

	/**
	 * Deletes a live CA. Without force it refuses while any other CA names this one as issuer
	 * (422), and first copies the config into the deleted-CA repository so it can be restored; if
	 * that copy fails nothing is deleted. With force both the dependency check and the backup are
	 * skipped, so a forced delete cannot be undone through restoreDeletedLocalCa. Only issuerId
	 * values equal to this config's ID count as dependents.
	 */
	public void deleteById(String id, boolean force) {
		Optional<LocalCaConfig> deleteConfig = localCaConfigRepository.findById(id);
		if (!deleteConfig.isPresent()) {
			throw new ResponseStatusException(HttpStatus.NOT_FOUND, "A Local CA with ID: " + id + " does not exist");
		}

		if (!force) {
			// we need to check if this is an issuer for any other CAs
			List<LocalCaConfig> configs = localCaConfigRepository.findAll();
			for (LocalCaConfig ca : configs) {
				if (!ca.getId().equals(id) && ca.getIssuerId() != null && ca.getIssuerId().equals(id)) {
					throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Unable to delete local CA with ID: " + id + " as it is the issuer of Local CA: " + ca.getName() + ". You must first delete all dependencies of this CA");
				}
			}

			try {
				// add it to the deleted ca config repository before we delete the actual config
				DeletedLocalCaConfig deletedCa = new DeletedLocalCaConfig();
				PropertyUtils.copyProperties(deletedCa, deleteConfig.get());
				deletedLocalCaConfigRepository.insert(deletedCa);
			}
			catch(Exception e){
				KLogger.Write("There was an error backing up the deleted CA: " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
				throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "There was an error deleting the Local CA. Check the logs for more information");
			}
		}
		localCaConfigRepository.deleteById(id);
	}

	/**
	 * The profile lookups return Optional, leaving callers to choose the status for a missing
	 * profile.
	 */
	public Optional<LocalCaCertProfile> getProfileByName(String name){
		return localCaProfileRepository.findByName(name);
	}

	public LocalCaCertProfile insertCertProfile(LocalCaCertProfile certProfile){
		return localCaProfileRepository.insert(certProfile);
	}

	public Optional<LocalCaCertProfile> getProfileById(String id){
		return localCaProfileRepository.findById(id);
	}

	public void deleteProfile(String id){
		localCaProfileRepository.deleteById(id);
	}

	/**
	 * Applies a profile update onto the stored profile and saves it. A non-empty new name must not
	 * belong to another profile; IDs are compared ignoring case, so a profile keeping its own name
	 * passes. A lifetime of 0 or less keeps the current lifetime. Every other field is copied as
	 * sent, so a field left out of the request replaces the stored value with null or false.
	 */
	public LocalCaCertProfile updateCertProfile(LocalCaCertProfile existing, LocalCaCertProfile updatedCertProfile){
		if (updatedCertProfile.getName() != null && updatedCertProfile.getName().length() > 0) {
			Optional<LocalCaCertProfile> profileWithNewName = localCaProfileRepository.findByName(updatedCertProfile.getName());
			if (profileWithNewName.isPresent()) {
				if (profileWithNewName.get().getId().compareToIgnoreCase(existing.getId()) != 0){
					throw new ResponseStatusException(HttpStatus.CONFLICT, "A cert profile with name " + updatedCertProfile.getName() + " already exists. Please choose a unique name");
				}
			}
			existing.setName(updatedCertProfile.getName());
		}
		if (updatedCertProfile.getLifetimeInMinutes() > 0) {
			existing.setLifetimeInMinutes(updatedCertProfile.getLifetimeInMinutes());
		}

		existing.setIncludeSansFromCsr(updatedCertProfile.isIncludeSansFromCsr());

		existing.setEnhancedKeyUsages(updatedCertProfile.getEnhancedKeyUsages());
		existing.setEnhancedKeyUsagesCritical(updatedCertProfile.isEnhancedKeyUsagesCritical());
		existing.setKeyUsages(updatedCertProfile.getKeyUsages());
		existing.setKeyUsagesCritical(updatedCertProfile.isKeyUsagesCritical());
		existing.setIncludeOcspNoCheck(updatedCertProfile.isIncludeOcspNoCheck());
		existing.setIncludeBasicConstraints(updatedCertProfile.isIncludeBasicConstraints());
		existing.setIgnoreCdpAndOcspAia(updatedCertProfile.getIgnoreCdpAndOcspAia());
		existing.setBasicContraintsIsCa(updatedCertProfile.isBasicContraintsIsCa());
		existing.setBasicContraintsPathLength(updatedCertProfile.getBasicContraintsPathLength());
		existing.setPolicies(updatedCertProfile.getPolicies());

		existing.setCustomExtensions(updatedCertProfile.getCustomExtensions());

		return localCaProfileRepository.save(existing);
	}

	public List<LocalCaCertProfile> findAllProfiles(){
		return localCaProfileRepository.findAll();
	}

}
