/*
 * Manages OCSP responder configurations by checking incoming API settings, turning them into
 * stored OcspConfig records, and mapping stored records back to the API form with the plain
 * password blanked. Adding runs checkSettings, then populateFromApi, then inserts. Updating builds
 * a fresh record from the request, copies its values over the stored record, and re-runs the
 * issuer check on the merged result before saving. addOcspForLocalCa sets up a responder for a
 * local CA by creating a signing profile, an issuer that uses it, a team allowed on that issuer
 * and a user in that team, and records each created id on the config. deleteOcspServer removes the
 * config, then removes any of those recorded components that still exist.
 */
package com.misario.pki.certman.service;

import com.misario.pki.certman.CertManException;
import com.misario.pki.certman.model.ca.CaTypes;
import com.misario.pki.certman.model.ca.CertAuthority;
import com.misario.pki.certman.model.ca.local.LocalCa;
import com.misario.pki.certman.model.ca.local.LocalCaCertProfile;
import com.misario.pki.certman.model.ca.local.LocalCaConfig;
import com.misario.pki.certman.model.certs.CertManCertificate;
import com.misario.pki.certman.model.ocsp.OcspConfig;
import com.misario.pki.certman.model.ocsp.OcspStatus;
import com.misario.pki.certman.model.ocsp.StatusSourceLocation;
import com.misario.pki.certman.model.ocsp.api.OcspConfigApi;
import com.misario.pki.certman.model.users.CertManTeam;
import com.misario.pki.certman.model.users.CertManUser;
import com.misario.pki.certman.model.users.LocalUserGroups;
import com.misario.pki.certman.repositories.CertAuthorityRepository;
import com.misario.pki.certman.repositories.KeyStoreRepository;
import com.misario.pki.certman.repositories.LocalCaConfigRepository;
import com.misario.pki.certman.repositories.LocalCaProfilesRepository;
import com.misario.pki.certman.repositories.LocalUserRepository;
import com.misario.pki.certman.repositories.OcspConfigRepository;
import com.misario.pki.certman.repositories.TeamsRepository;
import com.misario.pki.certman.security.Crypto;
import com.misario.pki.certman.utils.CertUtils;
import com.misario.pki.certman.utils.DataUtils;
import com.misario.pki.certman.utils.KLogger;
import com.misario.pki.certman.utils.PasswordUtils;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.modelmapper.ModelMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

/**
 * A Spring service whose collaborators are all field-injected, so an instance only works when the
 * container creates it.
 */
@Service
public class OcspConfigService {

    @Autowired
    KeyStoreRepository keyStoreRepository;

    @Autowired
    private LocalCaProfilesRepository certProfileRepository;

    @Autowired
    LocalUserRepository userRepository;

    @Autowired
    TeamsRepository teamsRepository;

    @Autowired
    OcspConfigRepository ocspRepository;

    @Autowired
    LocalCaConfigRepository localCaConfigRepository;

    @Autowired
    private CertAuthorityRepository caRepository;

    @Autowired
    private LocalCaProfilesRepository localCaProfileRepository;

    @Autowired
    private LocalCaService localCaService;

    /**
     * Used only in createUser, to hash the generated password before the user record is stored.
     */
    @Autowired
    private PasswordEncoder bCryptPasswordEncoder;


    /**
     * Throws 400 unless the issuer exists and belongs to the CA the responder reports on. For the
     * database source, the issuer must be a local CA whose local CA config id equals localCaId,
     * compared ignoring case. For any other source, caCertPem must match one of the issuer's CA
     * certificates.
     */
    public void checkIssuerMatchesLocalCa(int statusSourceLocation, String issuerId, String localCaId, String caCertPem) {

        Optional<CertAuthority> issuer = caRepository.findById(issuerId);
        if (!issuer.isPresent()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "Auto-renew signing certificate is true, but no Certificate Issuer could be found with the ID " +
                            issuerId);
        }

        // Status source 0 is the database
        if (statusSourceLocation == StatusSourceLocation.DATABASE) {
            if (issuer.get().getCaType() != CaTypes.CA_LOCAL) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                        "Revocation status location has been set to database, but the issuer provided is not a local CA. Only Local CAs can obtain the revocation information from the database");
            }
            else {
                if (DataUtils.StrIsEmpty(localCaId)) {
                    throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                            "Status source has been set to 'database' but the Local CA ID has not been specified");
                }
                // The cast follows the CA_LOCAL type check just made, which is what lets
                // getLocalCaConfigId be read.
                LocalCa localCa = (LocalCa) issuer.get();
                if (localCa.getLocalCaConfigId().compareToIgnoreCase(localCaId) != 0) {
                    throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                            "The selected issuer is not associated with the selected CA. The OCSP signing certificate must be issued from the same CA that this responder will provide information for. Set Bypass Issuer Check (bypassIssuerCheck) to ignore this");
                }
            }
            // The database case ends here, so its issuers are never compared by certificate.
            return;
        }

        // For CRL sources, the supplied CA certificate is compared with each certificate held by
        // the issuer, and the first match returns. For example, if the issuer holds [intermediate,
        // root] and caCertPem is the root, the match comes on the second pass. An issuer with no
        // certificates always falls through to the exception.
        String[] caCerts = issuer.get().getCaCerts();
        X509Certificate caCert = CertUtils.GetCertFromPem(caCertPem);

        for (String cert : caCerts) {
            X509Certificate c = CertUtils.GetCertFromPem(cert);
            if (CertUtils.CertsMatch(caCert, c))
                return;
        }
        throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                "The selected issuer is not associated with the selected CA. The OCSP signing certificate must be issued from the same CA that this responder will provide information for. Set Bypass Issuer Check (bypassIssuerCheck) to ignore this");
    }

    /**
     * Validation run before an add. It throws on the first problem it finds, so only one error is
     * reported per request.
     */
    public void checkSettings(OcspConfigApi apiConfig) {

        if (DataUtils.StrIsEmpty(apiConfig.getName())) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "A name is required");
        }

        // Every stored config is loaded for the name check. compareTo is case-sensitive, so
        // "OCSP1" and "ocsp1" can both exist.
        List<OcspConfig> ocspServers = ocspRepository.findAll();
        for (var c : ocspServers) {
            if (apiConfig.getName().compareTo(c.getName()) == 0) {
                throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY,
                        "An OCSP Server already exists called '" + c.getName() + "'");
            }
        }

        // A server that renews its own signing certificate must be able to call the issuing API,
        // so it needs an issuer, a username and a password.
        if (apiConfig.isAutoRenewSigningCert()) {
            if (DataUtils.StrIsEmpty(apiConfig.getIssuerId())) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                        "Auto-renew signing certificate is true, but no Certificate Issuer has been specified. This is required so the server can obtain a certificate");
            }
            if (DataUtils.StrIsEmpty(apiConfig.getCertdogUsername())) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                        "Auto-renew signing certificate is true, but no username has been specified. This is required so the server can authenticate to obtain a certificate");
            }
            if (DataUtils.StrIsEmpty(apiConfig.getCertdogPassword())) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                        "Auto-renew signing certificate is true, but no password has been specified. This is required so the server can authenticate to obtain a certificate");
            }

            // bypassIssuerCheck skips only the issuer-to-CA match. The presence checks above still
            // apply.
            if (!apiConfig.isBypassIssuerCheck()) {
                checkIssuerMatchesLocalCa(apiConfig.getStatusSourceLocation(), apiConfig.getIssuerId(),
                        apiConfig.getLocalCaId(), apiConfig.getCaCertificatePem());
            }
        }

        // A database source reads status from a local CA, so it needs only that CA's id. CRL
        // sources have no CA config to fall back on, so the algorithm settings must be given
        // explicitly.
        if (apiConfig.getStatusSourceLocation() == StatusSourceLocation.DATABASE) {
            if (DataUtils.StrIsEmpty(apiConfig.getLocalCaId())) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                        "Status source has been set to 'database' but the Local CA ID has not been specified");
            }
        } else {
            if (DataUtils.StrIsEmpty(apiConfig.getSignatureAlgorithm())) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                        "The Signature Algorithm must be specified when the Status source has been set to " + StatusSourceLocation.AsString(apiConfig.getStatusSourceLocation()));
            }
            if (DataUtils.StrIsEmpty(apiConfig.getHashAlgorithm())) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                        "The Hash Algorithm must be specified when the Status source has been set to " + StatusSourceLocation.AsString(apiConfig.getStatusSourceLocation()));
            }
            // One of the two is enough. For example, keySize "2048" with an empty curve passes,
            // and both empty fails.
            if (DataUtils.StrIsEmpty(apiConfig.getKeySize()) && DataUtils.StrIsEmpty(apiConfig.getCurveName())) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                        "Either the key size or curve name must be specified when the Status source has been set to " + StatusSourceLocation.AsString(apiConfig.getStatusSourceLocation()));
            }
        }


        // Required whatever the status source is.
        if (DataUtils.StrIsEmpty(apiConfig.getKeyStoreId())) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "keyStoreId is required");
        }

    }

    /**
     * Builds a new OcspConfig from the request and also does the source-specific checks that
     * checkSettings leaves out, such as whether the CRL file exists and whether the CA PEM and
     * refresh period are set. It is called by both add and update, so an exception here stops
     * either before anything is saved.
     */
    public OcspConfig populateFromApi(OcspConfigApi apiConfig) {

        OcspConfig config = new OcspConfig();

        // An empty URL falls back to a fixed local default.
        if (DataUtils.StrIsEmpty(apiConfig.getCertdogUrl())) {
            config.setCertdogUrl("https://127.0.0.1/certdog/api");
        }
        else {
            config.setCertdogUrl(apiConfig.getCertdogUrl());
        }
        // Enabled is a wrapper type, so an absent value becomes true while an explicit false is
        // kept.
        if (apiConfig.getEnabled() == null) {
            config.setEnabled(true);
        }
        else {
            config.setEnabled(apiConfig.getEnabled());
        }
        config.setHostnames(apiConfig.getHostnames());
        config.setIssuerId(apiConfig.getIssuerId());
        config.setCertdogUsername(apiConfig.getCertdogUsername());
        config.setSigningCertDn(apiConfig.getSigningCertDn());

        // Encryption happens only when a password is given. An empty one leaves the encrypted
        // field unset instead of encrypting an empty string.
        if (!DataUtils.StrIsEmpty(apiConfig.getCertdogPassword())) {
            try {
                String encPassword = Crypto.EncryptPassword(apiConfig.getCertdogPassword());
                config.setCertdogEncryptedPassword(encPassword);
            } catch (CertManException ex) {
                // The real cause is written to the log only. The caller gets a generic 500
                // message.
                KLogger.Write("There was an error encrypting the provided certdogPassword (" +
                    ex.getMessage() +
                    "). Check the master password is correct and the encryption key has been loaded successfully",
                    KLogger.LOG_LEVEL_ERROR);
                throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR,
                        "There was an error encrypting the provided certdogPassword");
            }
        }

        config.setStatusSourceLocation(apiConfig.getStatusSourceLocation());
        // Every non-database source is treated as a CRL source in this branch.
        if (apiConfig.getStatusSourceLocation() != StatusSourceLocation.DATABASE) {
            int loc = apiConfig.getStatusSourceLocation();
            if (loc == StatusSourceLocation.CRLFILE) {
                if (DataUtils.StrIsEmpty(apiConfig.getCrlFilename())) {
                    throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                            "The status source was set to 'filename' but no CRL filername was specified");
                }
                // The path is resolved on the file system of the machine running this code. A
                // relative path resolves against its working directory.
                File f = new File(apiConfig.getCrlFilename());
                if (!f.exists()) {
                    throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                            "The CRL file provided: '" + apiConfig.getCrlFilename() + "' does not exist. The CRL must reside on the server running certdog - not on your local machine");
                }
            }

            if (loc == StatusSourceLocation.CRLURL) {
                if (DataUtils.StrIsEmpty(apiConfig.getCrlHttpUrl())) {
                    throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                            "The status source was set to 'HTTP URL' but no URL was specified for the CRL");
                }
            }

            if (loc == StatusSourceLocation.CRLLDAP) {
                if (DataUtils.StrIsEmpty(apiConfig.getCrlLdapUrl())) {
                    throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                            "The status source was set to 'LDAP URL' but no LDAP address was specified for the CRL");
                }
            }

            // All three CRL locations are copied whichever one is selected. Only the selected one
            // was checked above.
            config.setCrlFilename(apiConfig.getCrlFilename());
            config.setCrlHttpUrl(apiConfig.getCrlHttpUrl());
            config.setCrlLdapUrl(apiConfig.getCrlLdapUrl());
            if (DataUtils.StrIsEmpty(apiConfig.getCaCertificatePem())) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                        "The CA certificate must be provided. This is required as the status source location has been set to CRL and this OCSP server is not linked to a local CA");
            }
            config.setCaCertificatePem(apiConfig.getCaCertificatePem());
            // With no local CA to name the responder's CA, the name is taken from the subject DN
            // of the supplied certificate.
            CertManCertificate c = CertUtils.GetCertManCertFromPem(apiConfig.getCaCertificatePem());
            config.setCaName(c.getSubjectDn());

            // Only an exact 0 is rejected by this check.
            if (apiConfig.getStatusSourceRefreshSecs() == 0) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                        "CRL refresh must be greater than 0 seconds. This is the time after which a new CRL will be obtained");
            }
            config.setStatusSourceRefreshSecs(apiConfig.getStatusSourceRefreshSecs());
            config.setSignatureAlgorithm(apiConfig.getSignatureAlgorithm());
            config.setHashAlgorithm(apiConfig.getHashAlgorithm());
            config.setKeySize(apiConfig.getKeySize());
            config.setCurveName(apiConfig.getCurveName());
        }
        else {

            // In the database branch the CA certificate and name come from the stored local CA
            // config, not from the request.
            if (apiConfig.getLocalCaId() == null || apiConfig.getLocalCaId().isEmpty()) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                        "The status source was set to 'database' but no local CA was specified. This is required to obtain status information from the database");
            }

            Optional<LocalCaConfig> caConfigOpt = localCaConfigRepository.findById(apiConfig.getLocalCaId());
            if (!caConfigOpt.isPresent()) {
                throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY,
                        "The provided localCaId was not found");
            }

            config.setLocalCaId(apiConfig.getLocalCaId());
            LocalCaConfig caConfig = caConfigOpt.get();
            config.setCaCertificatePem(caConfig.getCaCetificatePem());
            config.setCaName(caConfig.getName());

            // Empty algorithm fields inherit the CA's own settings. For example, an empty
            // hashAlgorithm takes caConfig.getHashAlgorithm(), while a supplied value is kept.
            config.setSignatureAlgorithm(DataUtils.StrIsEmpty(apiConfig.getSignatureAlgorithm()) ? caConfig.getSignatureAlgorithm() : apiConfig.getSignatureAlgorithm());
            config.setHashAlgorithm(DataUtils.StrIsEmpty(apiConfig.getHashAlgorithm()) ? caConfig.getHashAlgorithm() : apiConfig.getHashAlgorithm());
            config.setKeySize(DataUtils.StrIsEmpty(apiConfig.getKeySize()) ? caConfig.getKeySize() : apiConfig.getKeySize());
            config.setCurveName(DataUtils.StrIsEmpty(apiConfig.getCurveName()) ? caConfig.getCurveName() : apiConfig.getCurveName());
        }
        config.setKeyStoreId(apiConfig.getKeyStoreId());

        config.setName(apiConfig.getName());
        config.setTimeSkewSeconds(apiConfig.getTimeSkewSeconds());
        config.setSigningCertRenewPercentBeforeExpiry(apiConfig.getSigningCertRenewPercentBeforeExpiry());
        config.setRespectNonce(apiConfig.isRespectNonce());
        config.setAutoRenewSigningCert(apiConfig.isAutoRenewSigningCert());
        config.setRenewSigningCertificate(apiConfig.isRenewSigningCertificate());
        config.setBypassIssuerCheck(apiConfig.isBypassIssuerCheck());
        config.setRequestsMustBeSigned(apiConfig.isRequestsMustBeSigned());
        // Set in epoch milliseconds each time a record is built, so an update also refreshes it.
        config.setLastUpdateEpoch(System.currentTimeMillis());
        config.setNextUpdatePeriodSeconds(apiConfig.getNextUpdatePeriodSeconds());
        config.setIssuerId(apiConfig.getIssuerId());

        // Defaults to "good". Other values must pass OcspStatus.StatusOk and are stored in lower
        // case, so "Unknown" is stored as "unknown".
        if (DataUtils.StrIsEmpty(apiConfig.getReturnForNotIssued())) {
            config.setReturnForNotIssued("good");
        }
        else {
            if (!OcspStatus.StatusOk(apiConfig.getReturnForNotIssued())) {
                throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY,
                        "Return for not issued (returnForNotIssued) must be one of: good, revoked or unknown");
            }
            // Any value other than good, in any case, is allowed only with the database source.
            // For example, "revoked" with an HTTP CRL source is rejected, while "GOOD" is accepted
            // for any source.
            if (apiConfig.getReturnForNotIssued().compareToIgnoreCase("good") != 0 && apiConfig.getStatusSourceLocation() != StatusSourceLocation.DATABASE) {
                throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY,
                        "Return for not issued (returnForNotIssued) can only be set to 'good' when the status source is not 'database' (1) as the OCSP server cannot determine if a certificate has been issued from a CRL alone");
            }
            config.setReturnForNotIssued(apiConfig.getReturnForNotIssued().toLowerCase());
        }

        return config;
    }

    /**
     * Copies matching properties into the API type, then blanks the plain password so a response
     * never carries a value there.
     */
    public OcspConfigApi populateToApi(OcspConfig config) {

        // A new mapper is created on each call, so no mapper state is shared between requests.
        ModelMapper mapper = new ModelMapper();
        OcspConfigApi apiConfig = mapper.map(config, OcspConfigApi.class);
        apiConfig.setCertdogPassword("");
        return apiConfig;
    }

    /**
     * One API entry per stored config. An empty repository gives an empty list.
     */
    public List<OcspConfigApi> getAllOcspServers() {
        List<OcspConfigApi> apiServers = new ArrayList<>();
        List<OcspConfig> servers = ocspRepository.findAll();
        for (var s : servers) {
            apiServers.add(populateToApi(s));
        }
        return apiServers;
    }

    /**
     * A missing id is reported as 422 rather than 404, the same as in update and delete.
     */
    public OcspConfigApi getOcspServer(String id) {
        Optional<OcspConfig> server = ocspRepository.findById(id);
        if (server.isPresent()) {
            return populateToApi(server.get());
        }

        throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY,
                "There is no OCSP Server with ID " + id);
    }

    /**
     * Validation comes before conversion, so a duplicate name or a missing field fails before any
     * repository write. The inserted record, not the input, is mapped back, so the result carries
     * the stored id.
     */
    public OcspConfigApi addOcsp(OcspConfigApi apiConfig) {
        checkSettings(apiConfig);
        OcspConfig config = populateFromApi(apiConfig);
        config = ocspRepository.insert(config);
        return populateToApi(config);
    }

    public OcspConfigApi updateOcspServer(String id, OcspConfigApi apiConfig) {
        Optional<OcspConfig> c = ocspRepository.findById(id);
        if (c.isPresent()) {
            OcspConfig currentSettings = c.get();
            // The request is converted on its own first, and its values are then copied onto the
            // stored record, so nothing is written if conversion throws.
            OcspConfig updatedSettings = populateFromApi(apiConfig);
            DataUtils.CopyNonNullProperties(updatedSettings, currentSettings);
            // As on add, the issuer check runs only when the server renews its own signing
            // certificate. It runs on the merged settings, so values kept from the stored record
            // count as well as those just supplied.
            if (currentSettings.isAutoRenewSigningCert() && !apiConfig.isBypassIssuerCheck()) {
                checkIssuerMatchesLocalCa(currentSettings.getStatusSourceLocation(), currentSettings.getIssuerId(),
                        currentSettings.getLocalCaId(), currentSettings.getCaCertificatePem());
            }
            // The merged stored record is saved, so it keeps its id.
            currentSettings = ocspRepository.save(currentSettings);
            return populateToApi(currentSettings);
        }
        else {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY,
                    "An OCSP server with ID " + id + " was not found");
        }
    }

    /**
     * The config is deleted first. Each auto-created component is then removed only if its id was
     * recorded and the record still exists, so components already removed by hand cause no error.
     */
    public void deleteOcspServer(String id) {
        Optional<OcspConfig> c = ocspRepository.findById(id);
        if (c.isPresent()) {
            ocspRepository.deleteById(id);
            // If the user, team, profile or CA were created automatically, delete them...
            var ocspConfig = c.get();
            if (!DataUtils.StrIsEmpty((ocspConfig.getCreatedIssuerId()))) {
                Optional<CertAuthority> issuer = caRepository.findById(ocspConfig.getCreatedIssuerId());
                if (issuer.isPresent()) {
                    caRepository.deleteById(ocspConfig.getCreatedIssuerId());
                }
            }
            if (!DataUtils.StrIsEmpty((ocspConfig.getCreatedProfileId()))) {
                Optional<LocalCaCertProfile> profile = localCaProfileRepository.findById(ocspConfig.getCreatedProfileId());
                if (profile.isPresent()) {
                    localCaProfileRepository.deleteById(ocspConfig.getCreatedProfileId());
                }
            }
            if (!DataUtils.StrIsEmpty((ocspConfig.getCreatedTeamId()))) {
                Optional<CertManTeam> team = teamsRepository.findById(ocspConfig.getCreatedTeamId());
                if (team.isPresent()) {
                    teamsRepository.deleteById(ocspConfig.getCreatedTeamId());
                }
            }
            if (!DataUtils.StrIsEmpty((ocspConfig.getCreatedUserId()))) {
                Optional<CertManUser> user = userRepository.findById(ocspConfig.getCreatedUserId());
                if (user.isPresent()) {
                    userRepository.deleteById(ocspConfig.getCreatedUserId());
                }
            }
        }
        else {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY,
                    "An OCSP server with ID " + id + " was not found");
        }
    }

    /**
     * Builds and stores a profile for OCSP signing certificates: the digitalSignature key usage,
     * the OCSPSigning extended key usage, no SANs taken from the CSR, the OCSP no-check extension
     * included, and CDP and OCSP AIA left out.
     */
    private LocalCaCertProfile createOcspCertProfile(String name) {
        LocalCaCertProfile ocspProfile = new LocalCaCertProfile();

        ocspProfile.setName(name);
        String[] ku = new String[1];
        ku[0] = "digitalSignature";
        ocspProfile.setKeyUsages(ku);
        String[] eku = new String[1];
        eku[0] = "OCSPSigning";
        ocspProfile.setEnhancedKeyUsages(eku);
        ocspProfile.setIncludeSansFromCsr(false);
        ocspProfile.setIncludeOcspNoCheck(true);
        ocspProfile.setIgnoreCdpAndOcspAia(true);
        // 43200 minutes is 43200 / 60 / 24 = 30 days.
        ocspProfile.setLifetimeInMinutes(43200);
        ocspProfile.setDetails("Automatically created by certdog");

        return localCaProfileRepository.insert(ocspProfile);
    }

    /**
     * A local-CA issuer bound to the given local CA config and to the OCSP profile. It is stored
     * through localCaService.addNewCA, whose return value supplies the issuer id.
     */
    private CertAuthority createIssuer(String issuerName, LocalCaConfig localCa, String ocspProfileId) {
        LocalCa ca = new LocalCa();
        ca.setCaName(issuerName);
        ca.setCaType(CaTypes.CA_LOCAL);
        ca.setLocalCaConfigId(localCa.getId());
        ca.setCertProfileId(ocspProfileId);

        return localCaService.addNewCA(ca);
    }

    /**
     * The team is authorised for the one new issuer only. Emails are turned off, and there are no
     * admins or AD groups, so it is used only by the OCSP user.
     */
    private CertManTeam createTeam(String teamName, LocalCaConfig localCa, String issuerId) {
        CertManTeam team = new CertManTeam();
        team.setName(teamName);
        team.setDescription("OCSP Team for Local CA " + localCa.getName());
        String[] authorisedCas = new String[1];
        authorisedCas[0] = issuerId;
        team.setAuthorisedCas(authorisedCas);
        team.setInternalGroup(LocalUserGroups.USER_GROUP);
        team.setDontSendEmailsOnIssue(true);
        team.setDontSendReminderEmails(true);
        team.setAdminUsernames(new String[0]);
        team.setAdGroups(new String[0]);

        return teamsRepository.insert(team);
    }

    /**
     * The password is stored as a hash. The caller keeps the plain value so it can encrypt it onto
     * the OCSP config for later logins.
     */
    private CertManUser createUser(String username, LocalCaConfig localCa, String teamId, String password) {
        CertManUser user = new CertManUser();
        user.setUsername(username);
        user.setPassword(bCryptPasswordEncoder.encode(password));
        user.setEmail("");
        user.setEnabled(true);
        user.setMustChangePassword(false);
        String[] teamIds = new String[1];
        teamIds[0] = teamId;
        user.setTeamsIds(teamIds);
        user.setGroup(LocalUserGroups.USER_GROUP);

        return userRepository.insert(user);
    }

    /**
     * Sets up a responder for a local CA in a fixed order. The profile id feeds the issuer, the
     * issuer id feeds the team, and the team id feeds the user. Each component is inserted as soon
     * as it is built, so if a later step throws, the earlier ones stay stored without a config
     * that records them.
     */
    public OcspConfigApi addOcspForLocalCa(String localCaId) {

        OcspConfig ocspConfig = new OcspConfig();

        Optional<LocalCaConfig> localCaConfigOpt = localCaConfigRepository.findById(localCaId);
        if (!localCaConfigOpt.isPresent()) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY,
                    "The provided local Ca ID was not found");
        }
        LocalCaConfig localCa = localCaConfigOpt.get();

        // All component names share this suffix. For example, a CA named "Root CA" with id "abc"
        // and a random part of "1234" gives "RootCA-abc-1234" and names like
        // "OCSPServer-RootCA-abc-1234". Only spaces are removed.
        String componentName = localCa.getName().replaceAll(" ", "") +
            "-" +
            localCa.getId() +
            "-" +
            DataUtils.GetRandomNumberString(4);

        // The database source lets the responder use the CA's own issuance records. Key store and
        // key settings are copied from the CA rather than given by a caller.
        ocspConfig.setStatusSourceLocation(StatusSourceLocation.DATABASE);
        ocspConfig.setLocalCaId(localCa.getId());
        ocspConfig.setCaCertificatePem(localCa.getCaCetificatePem());
        ocspConfig.setKeyStoreId(localCa.getKeyStoreId());
        ocspConfig.setSignatureAlgorithm(localCa.getSignatureAlgorithm());
        ocspConfig.setHashAlgorithm(localCa.getHashAlgorithm());
        ocspConfig.setKeySize(localCa.getKeySize());
        ocspConfig.setCurveName(localCa.getCurveName());
        ocspConfig.setTimeSkewSeconds(0);
        // Renews the signing certificate when 30 percent of its lifetime remains, and asks for a
        // new response every 300 seconds.
        ocspConfig.setSigningCertRenewPercentBeforeExpiry(30);
        ocspConfig.setRespectNonce(true);
        ocspConfig.setAutoRenewSigningCert(true);
        ocspConfig.setLastUpdateEpoch(System.currentTimeMillis());
        ocspConfig.setNextUpdatePeriodSeconds(300);
        // "unknown" is allowed here because the source is the database, which can tell when a
        // certificate was never issued.
        ocspConfig.setReturnForNotIssued("unknown");
        ocspConfig.setName("OCSPServer-" + componentName);

        LocalCaCertProfile ocspProfile = createOcspCertProfile("OCSPProfile-" + componentName);
        ocspConfig.setCreatedProfileId(ocspProfile.getId());

        CertAuthority caIssuer = createIssuer("OCSPIssuer-" + componentName, localCa, ocspProfile.getId());
        ocspConfig.setCreatedIssuerId(caIssuer.getId());
        // The new issuer is both the recorded created issuer, so delete removes it, and the issuer
        // used to renew the signing certificate.
        ocspConfig.setIssuerId(caIssuer.getId());

        CertManTeam ocspTeam = createTeam("OCSPTeam-" + componentName, localCa, caIssuer.getId());
        ocspConfig.setCreatedTeamId(ocspTeam.getId());

        // The plain password exists only in memory. It is stored hashed on the user and encrypted
        // on the config.
        String ocspUserPassword = PasswordUtils.GenerateRandomPassword(20);
        CertManUser ocspUser = createUser("OCSPUser-" + componentName, localCa, ocspTeam.getId(), ocspUserPassword);
        ocspConfig.setCreatedUserId(ocspUser.getId());

        ocspConfig.setCertdogUrl("https://127.0.0.1/certdog/api");
        ocspConfig.setCertdogUsername(ocspUser.getUsername());

        try {
            String encPassword = Crypto.EncryptPassword(ocspUserPassword);
            ocspConfig.setCertdogEncryptedPassword(encPassword);
        } catch (CertManException ex) {
            KLogger.Write("There was an error encrypting the provided certdogPassword (" +
                    ex.getMessage() +
                    "). Check the master password is correct and the encryption key has been loaded successfully",
                    KLogger.LOG_LEVEL_ERROR);
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR,
                    "There was an error encrypting the provided certdogPassword");
        }
        // The config is inserted only after every component exists, so all four created ids are
        // stored with it.
        ocspConfig = ocspRepository.insert(ocspConfig);

        return populateToApi(ocspConfig);
    }
}
