/*
 * Keeps certificate records in MongoDB and runs every action a user can take on them: listing,
 * viewing and searching under a visibility setting, changing owner, team and details, importing,
 * issuing from a CSR or a DN, renewing, revoking, and handing out stored key data and issuer
 * chains. Issuance from a DN generates a CSR and then runs the same CSR path as a user-supplied
 * request, and renewal calls one of those two paths before it links the old and new records. Most
 * methods read the logged-in user from the Spring security context, so they must run inside an
 * authenticated request, apart from the two CA-certificate methods that allow for no
 * authentication. Failures reach callers mostly as ResponseStatusException with an HTTP status,
 * and a workflow that needs approval becomes a pending response rather than an error.
 */
package com.misario.pki.certman.service;

import com.google.api.client.util.Lists;
import com.misario.pki.certman.CertManException;
import com.misario.pki.certman.model.CertManSettings;
import com.misario.pki.certman.model.ca.CaTypes;
import com.misario.pki.certman.model.ca.CertAuthority;
import com.misario.pki.certman.model.ca.ejbca.EjbCa;
import com.misario.pki.certman.model.ca.local.LocalCa;
import com.misario.pki.certman.model.ca.local.LocalCaConfig;
import com.misario.pki.certman.model.ca.microsoftca.MicrosoftCA;
import com.misario.pki.certman.model.ca.rules.DnRestriction;
import com.misario.pki.certman.model.certs.CertManCertificate;
import com.misario.pki.certman.model.certs.CertificateRequest;
import com.misario.pki.certman.model.certs.CertificateSearch;
import com.misario.pki.certman.model.certs.api.CertificateRequestApi;
import com.misario.pki.certman.model.certs.api.CertificateResponseApi;
import com.misario.pki.certman.model.certs.api.ChangeCertAttribsApi;
import com.misario.pki.certman.model.certs.api.ChangeOwnerApi;
import com.misario.pki.certman.model.certs.api.ChangeTeamApi;
import com.misario.pki.certman.model.certs.api.ImportCertificateApi;
import com.misario.pki.certman.model.certs.api.RevokeCertificateApi;
import com.misario.pki.certman.model.certs.api.RevokeCertificateResponseApi;
import com.misario.pki.certman.model.generator.CsrGeneratorSettings;
import com.misario.pki.certman.model.keys.CertKeyStoreEntry;
import com.misario.pki.certman.model.users.CertManTeam;
import com.misario.pki.certman.model.users.CertManUser;
import com.misario.pki.certman.model.users.api.AvailableOwnersApi;
import com.misario.pki.certman.model.users.api.AvailableTeamsApi;
import com.misario.pki.certman.model.workflows.AwaitingApprovalException;
import com.misario.pki.certman.repositories.CertAuthorityRepository;
import com.misario.pki.certman.repositories.CertKeyStoreRepository;
import com.misario.pki.certman.repositories.CertificateRepository;
import com.misario.pki.certman.repositories.CertificateRequestRepository;
import com.misario.pki.certman.repositories.CsrGeneratorRepository;
import com.misario.pki.certman.repositories.LocalCaConfigRepository;
import com.misario.pki.certman.security.Crypto;
import com.misario.pki.certman.service.ca.LocalCertificateService;
import com.misario.pki.certman.service.ca.MicrosoftCertificateService;
import com.misario.pki.certman.service.ca.ejbca.EjbcaCertificateService;
import com.misario.pki.certman.service.generator.CsrGenerator;
import com.misario.pki.certman.utils.CertUtils;
import com.misario.pki.certman.utils.CmSettings;
import com.misario.pki.certman.utils.DataUtils;
import com.misario.pki.certman.utils.KLogger;
import com.misario.pki.certman.utils.UserUtils;
import com.mongodb.client.DistinctIterable;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.server.ResponseStatusException;

/**
 * The service keeps no state of its own beyond injected beans and the result cap. The visibility
 * setting is read through CmSettings.GetCurrentVersion on each call rather than held in a field,
 * so every method applies whatever setting that call returns at the moment.
 */
@Service
public class CertificateService {

    @Autowired
    private CertKeyStoreRepository keyStoreRepository;

    @Autowired
    private CertAuthorityRepository caRepository;

    @Autowired
    private CertificateRepository certRepository;

    @Autowired
    private CertificateRequestRepository certRequestRepository;

    @Autowired
    private CsrGeneratorRepository csrGeneratorRepository;

    /**
     * Used directly where the repositories don't fit: distinct-value lookups on the certificates
     * collection and the search query, which is assembled from whichever search fields were filled
     * in.
     */
    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    private MicrosoftCertificateService microsoftCertificateService;

    @Autowired
    private LocalCertificateService localCertificateService;

    @Autowired
    private EjbcaCertificateService ejbcaCertificateService;

    @Autowired
    private EmailService emailService;

    @Autowired
    private MongoUserDetailsService userService;

    @Autowired
    TeamsService teamsService;

    @Autowired
    LocalCaConfigRepository localCaConfigRepository;

    @Autowired
    DnRestrictionsService dnRestrictionsService;

    @Autowired
    WorkflowService workflowService;

    /**
     * Cap on the number of documents search returns, injected from the certs.maxtoreturn property.
     * Spring can't create the bean if the placeholder can't be resolved.
     */
    @Value("${certs.maxtoreturn}")
    int maxCertsToReturn;

    /**
     * Admins and the see-all mode get every record, newest validFrom first. The own-certs mode
     * gets the user's records, and any other mode gets records whose teamId is one of the user's
     * teams. Only the see-all branch is sorted.
     */
    public List<CertManCertificate> findAll()
    {
        if (UserUtils.LoggedInUserIsAdmin() || CmSettings.GetCurrentVersion().getUsersCanSeeCerts() == CertManSettings.USERS_SEE_ALL_CERTS)
        {
            return certRepository.findAllByOrderByValidFromDesc();
        }
        else {
            String loggedInUsername = UserUtils.GetLoggedInUsername();
            if (CmSettings.GetCurrentVersion().getUsersCanSeeCerts() == CertManSettings.USERS_SEE_OWN_CERTS)
            {
                // Find all certs owned by the user
                return certRepository.findCertManCertificatesByOwnerUsernameContains(loggedInUsername);
            }
            else
            {
                // Find certs in user teams
                List<CertManTeam> usersTeams = teamsService.getTeamsForUsername(loggedInUsername);
                // Team IDs are gathered so the repository can match them with a single IsIn query;
                // a user in no teams passes an empty list and gets no certificates back.
                List<String> userTeamIds = usersTeams.stream().map(team -> team.getId()).collect(Collectors.toList());

                return certRepository.findCertManCertificatesByTeamIdIsIn(userTeamIds);
            }
        }
    }

    /**
     * Passes straight through to DnRestrictionsService, with no visibility or permission check
     * here.
     */
    public DnRestriction getDnRestriction(String id)
    {
        return dnRestrictionsService.getDnRestriction(id);
    }

    /**
     * Returns the certificate only when the caller may see it. A certificate the caller may not
     * see comes back empty, just like an unknown ID, so callers can't tell whether the record
     * exists.
     */
    public Optional<CertManCertificate> findById(String id) {
        Optional<CertManCertificate> cert = certRepository.findById(id);

        if (cert.isPresent())
        {
            // If user is admin allow them to view the certificate
            // If user can see all certs allow them to see them
            if (UserUtils.LoggedInUserIsAdmin() || CmSettings.GetCurrentVersion().getUsersCanSeeCerts() == CertManSettings.USERS_SEE_ALL_CERTS)
                return cert;

            // Teamless certs can be seen by everyone
            if (DataUtils.StrIsEmpty(cert.get().getTeamId()))
                return cert;

            // Reached only in the restricted modes and only for certificates that have a team,
            // since teamless ones were returned above whatever the mode.
            String loggedInUsername = UserUtils.GetLoggedInUsername();
            // Cert can only be seen if it is owned by the user or it is in their team
            if (CmSettings.GetCurrentVersion().getUsersCanSeeCerts() == CertManSettings.USERS_SEE_OWN_CERTS)
            {
                // Find all certs owned by the user
                if (cert.get().getOwnerUsername().compareToIgnoreCase(loggedInUsername) == 0)
                    return cert;
            }
            else
            {
                // In team mode the certificate is visible when its teamId is one of the user's
                // team IDs. For example, a user in teams A and B sees a certificate in B but not
                // one in C.
                List<CertManTeam> usersTeams = teamsService.getTeamsForUsername(loggedInUsername);
                List<String> userTeamIds = usersTeams.stream().map(team -> team.getId()).collect(Collectors.toList());
                if (userTeamIds.contains(cert.get().getTeamId()))
                    return cert;
            }
        }

        // Also the result for an ID that has no record.
        return Optional.empty();
    }

    /**
     * Exact subject DN match with no visibility filter; the issuer and chain lookups below use it
     * to find candidate issuer certificates.
     */
    public List<CertManCertificate> findBySubjectDn(String subjectDn)
    {
        return certRepository.findCertManCertificateBySubjectDn(subjectDn);
    }

    public Optional<CertificateRequest> getCsrById(String id)
    {
        return certRequestRepository.findById(id);
    }

    /**
     * The repository returns every certificate expiring in the range, and visibility is then
     * applied in memory. Restricted users therefore still cause the whole range to be read before
     * filtering.
     */
    public List<CertManCertificate> getCertsByValidity(Date from, Date to) {
        List<CertManCertificate> certs = certRepository.findExpiringBetween(from, to);

        if (UserUtils.LoggedInUserIsAdmin() || CmSettings.GetCurrentVersion().getUsersCanSeeCerts() == CertManSettings.USERS_SEE_ALL_CERTS)
            return certs;

        // Need to get users own certs only if they can only see their owns
        String loggedInUsername = UserUtils.GetLoggedInUsername();
        // Ownership is matched ignoring case, so a stored owner "Alice" matches a logged-in
        // "alice".
        if (CmSettings.GetCurrentVersion().getUsersCanSeeCerts() == CertManSettings.USERS_SEE_OWN_CERTS)
        {
            // Filter certs to exclude users other certs
            List<CertManCertificate> userCerts = certs.stream()
                    .filter(cert -> cert.getOwnerUsername().compareToIgnoreCase(loggedInUsername) == 0)
                    .collect(Collectors.toList());
            return userCerts;
        }

        else {
            // In any mode other than see-all or own-certs, certificates whose team is not one of
            // the user's are dropped.
            List<CertManTeam> usersTeams = teamsService.getTeamsForUsername(loggedInUsername);
            List<String> userTeamIds = usersTeams.stream().map(team -> team.getId()).collect(Collectors.toList());

            // Filter certs to exclude users other teams certs
            List<CertManCertificate> usersTeamCerts = certs.stream()
                    .filter(cert -> userTeamIds.contains(cert.getTeamId()))
                    .collect(Collectors.toList());

            return usersTeamCerts;
        }
    }

    /**
     * Deletes only the stored record; nothing is sent to an issuer. The caller must be an admin or
     * the owner, and a CA certificate is refused while its issuer or local CA still points at the
     * same subject DN.
     */
    public void delete(String id){
        Optional<CertManCertificate> cert = certRepository.findById(id);
        if (cert.isPresent() == false)
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "A certificate with ID " + id + " was not found");
        CertManCertificate certObj = cert.get();
        // A logged-in name with no user account gets the same refusal as a non-owner.
        CertManUser user = userService.loadCertManUserByUsername(UserUtils.GetLoggedInUsername());
        if (user == null)
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Unable to delete. You must be the owner or an administrator");
        // The owner is compared by user ID ignoring case, not by username.
        if (!user.isAdmin() && user.getId().compareToIgnoreCase(certObj.getOwnerUserId()) != 0)
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Unable to delete. You must be the owner or an administrator");

        // The CA guard compares subject DNs ignoring case. A CA certificate blocks deletion only
        // while the referenced issuer or local CA has the same subject DN, so one whose issuer now
        // uses a different DN can be removed.
        if (certObj.getIsCa()) {
            // Can't delete a CA that is associated with or configured to use this certificate
            // Cert is CA (could be issuing CA for something else, or configured for a CA

            // See if it is associated with or used by an issuing CA
            if(DataUtils.StrIsEmpty(certObj.getIssuerId()) == false) {
                // The issuer is looked up by the certificate's issuerId; a missing issuer record
                // doesn't block the delete.
                Optional<CertAuthority> ca = caRepository.findById(certObj.getIssuerId());
                if (ca.isPresent() && ca.get().getCaSubjectDn().compareToIgnoreCase(certObj.getSubjectDn()) == 0)
                    throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Unable to delete. This certificate is associated with issuer: " + ca.get().getCaName());
            }

            if(DataUtils.StrIsEmpty(certObj.getLocalCaId()) == false) {
                Optional<LocalCaConfig> ca = localCaConfigRepository.findById(certObj.getLocalCaId());
                if (ca.isPresent() && ca.get().getSubjectDn().compareToIgnoreCase(certObj.getSubjectDn()) == 0)
                    throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Unable to delete. This certificate is associated with Local CA: " + ca.get().getName());
            }
        }

        // The log line uses the object loaded earlier, because the record is gone once deleteById
        // returns.
        certRepository.deleteById(id);
        KLogger.Write("Certificate with ID: " + certObj.getId() + ", Subject: [" + certObj.getSubjectDn() +
                "], Issuer: [" + certObj.getIssuerDn() + "] and Serial Number: " + certObj.getSerialNumber() + " was deleted", KLogger.LOG_LEVEL_INFO);
    }

    public void genericQueryTest(){
    }

    /**
     * Distinct issuer DNs across the whole certificates collection, with no visibility filter, for
     * the search form's issuer menu.
     */
    public List<String> getIssuers()
    {
        DistinctIterable<String> issuers = mongoTemplate.getCollection("certificates").distinct("issuerDn", String.class);
        // Lists.newArrayList reads the Mongo distinct iterable into a list, so the cursor is used
        // up before the method returns.
        return Lists.newArrayList(issuers);
    }

    /**
     * Distinct owner usernames across the whole collection, for the owner menu; as with issuers,
     * visibility is not applied.
     */
    public List<String> getOwners()
    {
        DistinctIterable<String> owners = mongoTemplate.getCollection("certificates").distinct("ownerUsername", String.class);
        return Lists.newArrayList(owners);
    }

    /**
     * Builds one Mongo query from the search fields that are filled in, adds the visibility
     * restriction, sorts, caps and runs it. Null or empty fields add nothing, so an empty search
     * returns the newest certificates up to the cap. Any failure, including an invalid regular
     * expression typed into a text field, is logged and reported as 422.
     */
    public List<CertManCertificate> search(@RequestBody CertificateSearch searchItems)
    {
        // Search values can be: validFromFrom, validFromTo, validToFrom, validToTo (all Dates), subjectDn (text), issuerDn (menu - which is the full DN) ownerUsername (menu) serialNum (text), status (menu), teamId(menu), extraInfo (text)
        try {

            // onlyValidTo chooses the sort. It stays true only when the validTo range is given and
            // the validFrom range is not. validToAdded records that validTo already has a
            // criterion.
            boolean onlyValidTo = false;
            boolean validToAdded = false;
            Query q = new Query();

            // Determine query options
            if (searchItems.getValidToFrom() != null && searchItems.getValidToTo() != null) {
                // Both ends of a range must be given, otherwise the range is ignored. The lower
                // bound sits on the key and the upper bound inside a nested $and, together meaning
                // from <= validTo <= to.
                q.addCriteria(Criteria.where("validTo").gte(searchItems.getValidToFrom()).andOperator(Criteria.where("validTo").lte(searchItems.getValidToTo())));
                onlyValidTo = true;
                validToAdded = true;
            }

            // Include a valid from filter - results are then sorted by validFrom
            if (searchItems.getValidFromFrom() != null && searchItems.getValidFromTo() != null) {
                // Giving a validFrom range as well clears onlyValidTo, so the results are sorted
                // by validFrom descending even though the validTo range still filters.
                q.addCriteria(Criteria.where("validFrom").gte(searchItems.getValidFromFrom()).andOperator(Criteria.where("validFrom").lte(searchItems.getValidFromTo())));
                onlyValidTo = false;
            }

            // Subject, serial number and extra info are regular-expression matches. "example"
            // finds any subject DN containing it, and characters such as "." or "*" act as regex
            // syntax rather than literals.
            if (searchItems.getSubjectDn() != null && searchItems.getSubjectDn().length() > 0)
                q.addCriteria(Criteria.where("subjectDn").regex(searchItems.getSubjectDn()));

            // Issuer, owner and team are exact matches because their values come from menus filled
            // by getIssuers, getOwners and the team list.
            if (searchItems.getIssuerDn() != null && searchItems.getIssuerDn().length() > 0)
                q.addCriteria(Criteria.where("issuerDn").is(searchItems.getIssuerDn()));

            if (searchItems.getOwnerUsername() != null && searchItems.getOwnerUsername().length() > 0)
                q.addCriteria(Criteria.where("ownerUsername").is(searchItems.getOwnerUsername()));

            if (searchItems.getSerialNum() != null && searchItems.getSerialNum().length() > 0)
                q.addCriteria(Criteria.where("serialNumber").regex(searchItems.getSerialNum()));

            if (searchItems.getTeamId() != null && searchItems.getTeamId().length() > 0)
                q.addCriteria(Criteria.where("teamId").is(searchItems.getTeamId()));

            // Only "revoked", "active" and "renewed" have an effect; any other status string adds
            // no criterion. Active means not revoked, not renewed and not yet expired.
            if (searchItems.getStatus() != null && searchItems.getStatus().length() > 0) {
                if (searchItems.getStatus().equals("revoked")) {
                    q.addCriteria(Criteria.where("revoked").is(true));
                } else if (searchItems.getStatus().equals("active")) {
                    q.addCriteria(Criteria.where("revoked").is(false));
                    q.addCriteria(Criteria.where("renewed").is(false));

                    // Spring's Query accepts one criterion per key and throws on a second one for
                    // validTo. The not-yet-expired bound is therefore added only when no validTo
                    // range was given; with a range, the range alone limits validTo.
                    if (validToAdded == false) {
                        q.addCriteria(Criteria.where("validTo").gte(new Date()));
                    }
                } else if (searchItems.getStatus().equals("renewed")) {
                    q.addCriteria(Criteria.where("renewed").is(true));
                }
            }
            if (searchItems.getExtraInfo() != null && searchItems.getExtraInfo().length() > 0)
                q.addCriteria(Criteria.where("extraDetails").regex(searchItems.getExtraInfo()));

            // If user is not administrator, and not set to see all certs, then restrict to either their own certs or their teams certs.
            // The restriction is an $and of its own, so a filter on the same field still applies.
            if (UserUtils.LoggedInUserIsAdmin() == false && CmSettings.GetCurrentVersion().getUsersCanSeeCerts() != CertManSettings.USERS_SEE_ALL_CERTS)
            {
                // The restriction uses the username from the security context, not anything from
                // the search fields, so a restricted user can't widen it through the form.
                String loggedInUsername = UserUtils.GetLoggedInUsername();
                if (CmSettings.GetCurrentVersion().getUsersCanSeeCerts() == CertManSettings.USERS_SEE_OWN_CERTS)
                {
                    // Find all certs owned by the user
                    q.addCriteria(new Criteria().andOperator(Criteria.where("ownerUsername").is(loggedInUsername)));
                }
                else
                {
                    // Find certs in user teams
                    List<CertManTeam> usersTeams = teamsService.getTeamsForUsername(loggedInUsername);
                    List<String> userTeamIds = usersTeams.stream().map(team -> team.getId()).collect(Collectors.toList());

                    // The user's team IDs feed an $in, so a user who belongs to no team gets no
                    // results.
                    q.addCriteria(new Criteria().andOperator(Criteria.where("teamId").in(userTeamIds)));
                }
            }

            // Sort
            if (onlyValidTo)
                q.with(Sort.by(Sort.Direction.ASC, "validTo"));
            else
                q.with(Sort.by(Sort.Direction.DESC, "validFrom"));

            // Limit the number of returned certs
            q.limit(maxCertsToReturn);

            // The query is logged as JSON at debug level, showing every filter including the
            // visibility restriction.
            KLogger.WriteTextLog("Certificate Search Query: " + q.getQueryObject().toJson(), KLogger.LOG_LEVEL_DEBUG);

            // Only the find call is timed, not the building of the query.
            long beginQueryTime = System.nanoTime();
            List<CertManCertificate> results = mongoTemplate.find(q, CertManCertificate.class);
            long endQueryTime = System.nanoTime();

            double queryTimeMilliSecs = (endQueryTime - beginQueryTime) / (1000 * 1000);
            String s = String.format("%.3f", queryTimeMilliSecs);
            KLogger.WriteTextLog("Query Time: " + s + " milliseconds", KLogger.LOG_LEVEL_DEBUG);
            return results;

        }
        catch (Exception e){
            // The detailed message goes to the log, and the caller gets a generic 422.
            KLogger.Write("There was an error searching the certificates. Details: " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "There was an error searching the certificates. Check the entered data is correct");
        }
    }

    /**
     * Admins may pick any team and other users only teams they belong to. Each team is reduced to
     * its ID and name for the selection list.
     */
    public List<AvailableTeamsApi> getAvailableTeams()
    {
        List<AvailableTeamsApi> availableTeams = new ArrayList<>();
        List<CertManTeam> teams = null;

        if (UserUtils.LoggedInUserIsAdmin())
        {
            teams = teamsService.getAllTeams();
        }
        else
        {
            teams = teamsService.getTeamsForUsername(UserUtils.GetLoggedInUsername());
        }

        for(CertManTeam team : teams)
        {
            AvailableTeamsApi t = new AvailableTeamsApi();
            t.setId(team.getId());
            t.setName(team.getName());
            availableTeams.add(t);
        }

        return availableTeams;
    }

    /**
     * Admins get every user. Other users get the members of each of their teams, so they can only
     * offer certificates to people they share a team with. Whether a user found through two teams
     * appears once depends on how AvailableOwnersApi defines equality.
     */
    public List<AvailableOwnersApi> getAvailableOwners()
    {
        HashSet<AvailableOwnersApi> availableUsers = new HashSet<>();
        if (UserUtils.LoggedInUserIsAdmin())
        {
            List<CertManUser> allUsers = userService.getAll();

            // Add all users
            for (CertManUser cmUser : allUsers)
            {
                AvailableOwnersApi u = new AvailableOwnersApi();
                u.setUsername(cmUser.getUsername());
                u.setId(cmUser.getId());
                availableUsers.add(u);
            }
        }
        else
        {
            // We don't want to allow the current user to be able to give certs to anyone, but we do want to allow them to give certs to users in their teams
            // so we will limit the available users to users within teams that these users belong
            String username = UserUtils.GetLoggedInUsername();
            // A logged-in name with no stored account gives 422 instead of an empty list.
            Optional<CertManUser> currentOwnerOpt = userService.findByUsername(username);
            if (currentOwnerOpt.isPresent() == false)
                throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Unable to locate the logged in user");
            CertManUser currentOwner = currentOwnerOpt.get();

            // A user with no teams adds nobody in the loop, so the list ends up holding only the
            // caller.
            String[] currentOwnerTeamIds = currentOwner.getTeamsIds();

            // Combine all users teams
            for (String teamId : currentOwnerTeamIds)
            {
                List<CertManUser> usersInTeam = teamsService.getMembersByTeamId(teamId);
                for (CertManUser cmUser : usersInTeam)
                {
                    AvailableOwnersApi u = new AvailableOwnersApi();
                    u.setUsername(cmUser.getUsername());
                    u.setId(cmUser.getId());
                    availableUsers.add(u);
                }
            }

            // Make sure current user is added to the list
            if (availableUsers.contains(username) == false)
            {
                // The caller's own entry is built from the stored account, so its ID and username
                // match the user record.
                AvailableOwnersApi u = new AvailableOwnersApi();
                u.setUsername(currentOwner.getUsername());
                u.setId(currentOwner.getId());
                availableUsers.add(u);
            }
        }

        // Copied out of the HashSet, so the order of the returned list is not defined.
        return new ArrayList<>(availableUsers);
    }

    /**
     * Only the current owner or an admin may reassign a certificate, and a non-admin owner may
     * only pick a user who shares at least one team with them. The change is saved with a history
     * event and logged.
     */
    public CertManCertificate changeOwner(ChangeOwnerApi changeOwner)
    {
        // Missing IDs in the request are reported as 404.
        if (changeOwner.getCertId() == null)
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "No value for certId was provided");
        if (changeOwner.getToUserId() == null)
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "No value for getToUserId was provided");

        Optional<CertManCertificate> certOpt = certRepository.findById(changeOwner.getCertId());
        if (certOpt.isPresent() == false)
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Could not find a certificate with ID " + changeOwner.getCertId());

        CertManCertificate cert = certOpt.get();
        // The old username is kept before the change so the history text can show both names.
        String originalOwnerUsername = cert.getOwnerUsername();

        // We can only change the certificate owner if it belongs to the logged in user
        // Can do this by checking if the new owner is part of the same teams as the logged in user
        String username = UserUtils.GetLoggedInUsername();
        Optional<CertManUser> loggedInUserOpt = userService.findByUsername(username);
        if (loggedInUserOpt.isPresent() == false)
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Unable to locate the logged in user");
        CertManUser loggedInUser = loggedInUserOpt.get();

        // Try to get the new owner
        Optional<CertManUser> newOwnerOpt = userService.findById(changeOwner.getToUserId());
        if (newOwnerOpt.isPresent() == false)
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Could not find new owner from ID: " + changeOwner.getToUserId());

        CertManUser newOwner = newOwnerOpt.get();

        // The team ID arrays are compared pairwise. With the caller in [t1, t2] and the new owner
        // in [t2], t2 matches and the loop stops early.
        String[] newOwnerTeamIds = newOwner.getTeamsIds();
        String[] loggedInUserTeamIds = loggedInUser.getTeamsIds();

        // Allow owner to change owner if both users are in the same team
        if ((cert.getOwnerUserId() != null && cert.getOwnerUserId().equals(loggedInUser.getId())) || UserUtils.LoggedInUserIsAdmin() == true)
        {
            // New owner *must* be in a team the logged in user is in, if not set to admin
            boolean ownerInSameTeamOrAdmin = false;
            for (String loggedInUserTeam : loggedInUserTeamIds)
            {
                // Check whether the new owner is also in this team
                if(Arrays.stream(newOwnerTeamIds).anyMatch(loggedInUserTeam::equals))
                {
                    ownerInSameTeamOrAdmin = true;
                    break;
                }
            }

            // Admins skip the shared-team rule, so they can give a certificate to any user.
            if (ownerInSameTeamOrAdmin == false)
            {
                // If the user is an administrator they can move the cert without the new owner being in a team in the cert/issuer
                if (UserUtils.LoggedInUserIsAdmin() == false)
                {
                    KLogger.Write("User " + loggedInUser.getUsername() + " attempted to change the owner of certificate with ID: " + changeOwner.getCertId()
                            + " but they user they selected is not a member of any team the current user is in. Change owner failed", KLogger.LOG_LEVEL_ERROR);
                    throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Standard users can only change certificate owners between users in the same teams. Otherwise admin access is requried");
                }
            }

            // All is good, change owner and save it
            cert.setOwnerUserId(newOwner.getId());
            cert.setOwnerUsername(newOwner.getUsername());

            // The history text records both usernames.
            cert.addHistoryEvent("owner changed", "Owner changed from  \'" + originalOwnerUsername + "\' to \'" + newOwner.getUsername() + "\'");

            // The saved copy is returned so the caller sees the stored state.
            CertManCertificate savedCert = certRepository.save(cert);
            KLogger.Write("Changed owner of certificate with ID: " + savedCert.getId() + ", Subject: [" + savedCert.getSubjectDn() +
                    "] from user: " + originalOwnerUsername + " (id:" + loggedInUser.getId() + ") to user: " + newOwner.getUsername() + " (id: " + newOwner.getId() + ")", KLogger.LOG_LEVEL_INFO);
            return savedCert;
        }

        // Reached only when the caller neither owns the certificate nor is an admin.
        KLogger.Write("User " + loggedInUser.getUsername() + " is not the current owner of the certificate with ID: " +
                        changeOwner.getCertId() + " nor are they an admin",
                KLogger.LOG_LEVEL_ERROR);
        throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "User " + loggedInUser.getUsername()
                + " is not the current owner of the certificate with ID: " + changeOwner.getCertId() + " nor are they an admin");
    }

    /**
     * The caller must own the certificate or be an admin, and a non-admin must also belong to the
     * target team. The old team is looked up only to fill in the history and log text.
     */
    public CertManCertificate moveTeam(ChangeTeamApi changeTeam)
    {
        if (changeTeam.getCertId() == null)
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "No value for certId was provided");
        if (changeTeam.getToTeamId() == null)
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "No value for toTeamId was provided");

        Optional<CertManCertificate> cert = certRepository.findById(changeTeam.getCertId());
        if (cert.isPresent() == false)
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Could not find a certificate with ID " + changeTeam.getCertId());

        // The current team may have been deleted, so it is optional
        CertManTeam currentTeam = null;
        // Any error while looking up the current team is swallowed, so a certificate whose team
        // was deleted can still be moved; currentTeam then stays null and the text reads "No
        // current team".
        try {
            if (cert.get().getTeamId() != null && cert.get().getTeamId().isEmpty() == false)
                currentTeam = teamsService.getTeamById(cert.get().getTeamId());
        }
        catch(Exception e){

        }

        // The target team lookup is not guarded, so a failure there ends the call before any
        // change is made.
        CertManTeam toTeam = teamsService.getTeamById(changeTeam.getToTeamId());

        // Check if current user is existing owner
        String username = UserUtils.GetLoggedInUsername();
        Optional<CertManUser> currentOwnerOpt = userService.findByUsername(username);
        if (currentOwnerOpt.isPresent() == false)
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Unable to locate the logged in user");
        CertManUser currentOwner = currentOwnerOpt.get();

        // Here ownership is compared by exact user ID, while delete and setExpiryTracking ignore
        // case.
        if (cert.get().getOwnerUserId().equals(currentOwner.getId()) == false && UserUtils.LoggedInUserIsAdmin() == false)
        {
            KLogger.Write("User " + currentOwner.getUsername() + " is not the current owner of the certificate with ID: " + changeTeam.getCertId(), KLogger.LOG_LEVEL_ERROR);
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "User " + currentOwner.getUsername() + " is not the current owner of the certificate with ID: " + changeTeam.getCertId());
        }

        // If *admin* allow else must be in the same team to move the cert
        List<CertManTeam> usersTeams = teamsService.getTeamsForUsername(UserUtils.GetLoggedInUsername());
        // This check matters only for non-admins. For example, a non-admin owner in teams A and B
        // may move a certificate into B but not into C.
        if (usersTeams.stream().filter(o -> o.getId().equals(toTeam.getId())).findFirst().isPresent() == false)
            if (UserUtils.LoggedInUserIsAdmin() == false)
                throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Only an administrator may move certificates between teams");

        // All is good, change team and save it
        cert.get().setTeamId(changeTeam.getToTeamId());

        // Fallback texts keep the history and log readable when the old team could not be loaded.
        String currentTeamName = currentTeam != null ? currentTeam.getName() : "No current team";
        String currentTeamId = currentTeam != null ? currentTeam.getId() : "No Id";

        cert.get().addHistoryEvent("team changed", "Moved from team \'" + currentTeamName + "\' to team \'" + toTeam.getName() + "\' by user " + username);

        CertManCertificate savedCert = certRepository.save(cert.get());
        KLogger.Write("Moved certificate with ID: " + savedCert.getId() + ", Subject: [" + savedCert.getSubjectDn() +
                "] from team: " + currentTeamName + " (id:" + currentTeamId + ") to team: " + toTeam.getName() + " (id: " + toTeam.getId() + ")", KLogger.LOG_LEVEL_INFO);
        return savedCert;
    }

    /**
     * Will validate that the user has permissions for the CA
     * Checks the user against the list of authorised CAs which is a list of IDs
     * @param caId
     * @param usernameFromWorkflow
     * @return the user
     * @throws Exception
     */
    private CertManUser userHasPermissionsForCa(String caId, String usernameFromWorkflow) throws Exception
    {
        // A username supplied by a workflow replaces the logged-in one, so the permission check is
        // made for the user who made the request and not for whoever is running the workflow step.
        String username = UserUtils.GetLoggedInUsername();
        // Permissions for workflow will look up the user
        if(!DataUtils.StrIsEmpty(usernameFromWorkflow))
            username = usernameFromWorkflow;

        Optional<CertManUser> userOpt = userService.findByUsername(username);
        if (userOpt.isPresent()==false)
            throw new Exception("User " + username + " does not have permissions for this issuer");
        // Authorised CAs are fetched by user ID; an empty or null list gets its own message
        // pointing at the authorisedCas setting.
        List<String> authCas = userService.getAuthorisedCas(userOpt.get().getId());

        if (authCas==null || authCas.size()==0)
            throw new Exception("User " + username + " does not have permissions on any CA. Set authorisedCas for the user/team");

        // Permission is a match on the CA's ID, so an issuer re-created with a new ID is not
        // covered by an earlier grant.
        if (authCas.contains(caId) == false)
            throw new Exception("User " + username + " does not have permissions for this issuer");

        return userOpt.get();
    }

    /**
     * Saves without any permission check; callers do their own checks first.
     */
    public CertManCertificate save(CertManCertificate cert){
        return certRepository.save(cert);
    }

    /**
     * Admin-only. The request's attributes are merged onto the stored certificate with
     * DataUtils.CopyNonNullProperties, and the request is written as JSON to the log and the
     * history before the certificate is saved.
     */
    public Optional<CertManCertificate> updateCertAttribs(String certId, ChangeCertAttribsApi attribs)
    {
        if (UserUtils.LoggedInUserIsAdmin() == false)
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Only admins can change certificate attributes");

        // findById applies visibility here, but an admin always passes it.
        Optional<CertManCertificate> certOpt = findById(certId);

        if (certOpt.isPresent() == false)
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "There is no certificate with ID " + certId);

        CertManCertificate cert = certOpt.get();
        KLogger.Write("Received request to update certificate attributes to: " + DataUtils.ObjectToJsonString(attribs), KLogger.LOG_LEVEL_INFO);

        DataUtils.CopyNonNullProperties(attribs, cert);

        cert.addHistoryEvent("details updated", "User " + UserUtils.GetLoggedInUsername() + " updated the certificate details to: " +
                DataUtils.ObjectToJsonString(attribs));

        CertManCertificate updatedCert = save(cert);

        return Optional.of(updatedCert);
    }

    /**
     * Imports a PEM certificate under a chosen owner and team. It checks the owner and any issuer
     * ID, parses the PEM, limits non-admins to themselves and their own teams, stores an optional
     * CSR, refuses a duplicate, saves, then applies any revoked state. Every failure carries a
     * "Failed to import certificate." prefix and keeps its original status where it had one.
     */
    public CertManCertificate importCert(ImportCertificateApi importData)
    {
        try
        {
            Optional<CertManUser> user = userService.findById(importData.getOwnerUserId());
            if (user.isPresent() == false)
                throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Failed to import certificate. There is no user with ID " + importData.getOwnerUserId());

            // Does the cert issuer exist? or none provide?
            // Ensure that if a certIssuerId is given it is valid
            CertAuthority certIssuer = null;
            // An issuer ID is optional, but if one is given it must exist. Its type is checked
            // later to decide whether a revocation also has to be recorded at a local CA.
            if (importData.getCertIssuerId() != null && importData.getCertIssuerId().isEmpty() == false)
            {
                Optional<CertAuthority> ca = caRepository.findById(importData.getCertIssuerId());
                if (!ca.isPresent())
                    throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "The provided certIssuerId (" + importData.getCertIssuerId() + ") does not exist. " +
                            "Either pass in a valid issuer ID or you may re-create the issuer referencing the correct local CA that issued this certificate");

                certIssuer = ca.get();
            }

            // Convert certificate PEM into the internal storage type
            CertManCertificate cert = new CertManCertificate(importData.getCertData());

            // If admin then can import to anyone.
            // If not an admin they can only import to themselves
            String loggedInUsername = UserUtils.GetLoggedInUsername();
            // The target username comes from the stored owner account, not from the request.
            String targetUsername = user.get().getUsername();
            boolean loggedInUserIsAdmin = UserUtils.LoggedInUserIsAdmin();
            // The username comparison here is case-sensitive, so "Alice" importing for "alice" is
            // refused unless Alice is an admin.
            if (loggedInUserIsAdmin == false && loggedInUsername.equals(targetUsername) == false)
            {
                throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Non administrators can only import certificates into their own account. User "
                        + loggedInUsername + " attempted to assign cert to " + targetUsername);
            }

            // Check the user is allowed to dump the cert into the selected team - if not admin
            CertManTeam targetTeam = teamsService.getTeamById(importData.getTeamId());

            // Team membership is checked through TeamsService, and only for non-admins.
            if (loggedInUserIsAdmin == false && teamsService.userIsMemberOfTeam(loggedInUsername, targetTeam) == false)
            {
                throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Non administrators can only import certificates into their own teams. User "
                        + loggedInUsername + " attempted to assign cert to team " + targetTeam.getName());
            }

            // Certificate details
            cert.setOwnerUserId(importData.getOwnerUserId());
            cert.setOwnerUsername(user.get().getUsername());
            cert.setTeamId(importData.getTeamId());

            // Import Details
            cert.setImported(true);
            cert.setImportTime(new Date());
            cert.setMsTemplateName(importData.getMsTemplateName());
            cert.setExtraDetails(importData.getExtraInfo());

            // Ensure the cert issuer ID is set
            if (importData.getCertIssuerId() != null && importData.getCertIssuerId().isEmpty() == false)
                cert.setIssuerId(importData.getCertIssuerId());

            // Ensure the CSR is saved if present. Ensure the ID is set in the cert record
            if (importData.getCsrData() != null && importData.getCsrData().isEmpty() == false)
            {
                // The CSR record gets no generator ID, which marks it as user supplied;
                // certIssuedFromProvidedCsr and renewal later treat it that way. The issuer ID may
                // be null when none was given.
                CertificateRequest certreq = new CertificateRequest(importData.getCertIssuerId(), importData.getCsrData(), new Date(), importData.getOwnerUserId(), importData.getTeamId(), null);
                CertificateRequest certReqRecord = certRequestRepository.insert(certreq);

                cert.setCsrId(certReqRecord.getId());
            }

            cert.addHistoryEvent("manually imported", "Imported by user \'" + UserUtils.GetLoggedInUsername() + "\'");

            // Duplicates are found by issuer DN plus serial number, the pair that identifies a
            // certificate. The first match found is described in the 409 message.
            List<CertManCertificate> existing = certRepository.findCertManCertificateByIssuerDnAndSerialNumber(cert.getIssuerDn(), cert.getSerialNumber());
            if (existing.size() > 0)
            {
                CertManCertificate entry = existing.get(0);
                throw new ResponseStatusException(HttpStatus.CONFLICT,
                        "The certificate is already present in the system. Details: id: " + entry.getId()
                                + ", owner: " + entry.getOwnerUsername() + ", team id: " + entry.getTeamId());
            }

            // The certificate is saved before the revocation handling, so marking it revoked is a
            // second save on the stored copy.
            CertManCertificate savedCert = certRepository.save(cert);
            KLogger.Write("Imported certificate: Subject: [" + cert.getSubjectDn() + "], Issuer: [" + cert.getIssuerDn() + "], Serial: " + cert.getSerialNumber(), KLogger.LOG_LEVEL_INFO);

            // Update revoked state
            if (importData.getRevoked() != null && importData.getRevoked() == true)
            {
                // The imported flag and the revoked state are kept apart: the history shows the
                // revocation happened outside this system, with the time given in the request.
                savedCert.setRevoked(importData.getRevoked());
                savedCert.addHistoryEvent("revoked", "Was revoked outside of certdog on " + importData.getRevocationTime());
                savedCert = certRepository.save(savedCert);
                KLogger.Write("Imported certificate: Subject: [" + cert.getSubjectDn() + "], Issuer: [" + cert.getIssuerDn() + "], Serial: " +
                        cert.getSerialNumber() + " was set to Revoked", KLogger.LOG_LEVEL_INFO);

                // If it was revoked at the local CA we need to add it into the record
                if (certIssuer != null && certIssuer.getCaType() == CaTypes.CA_LOCAL)
                {
                    // A local CA issuer also gets the revocation in its own records. The current
                    // time is used when the request gave none, and the reason may be null.
                    if (importData.getRevocationTime() == null) // Reason and comment can be null
                    {
                        KLogger.WriteTextLog("Certificate imported with Subject: [" + cert.getSubjectDn() + "], SN: " + cert.getSerialNumber() + " is revoked but no revocation time was provided. Setting revocation time to now", KLogger.LOG_LEVEL_ERROR);
                        importData.setRevocationTime(new Date());
                    }

                    // The cast is valid because the CA type was checked to be CA_LOCAL just above.
                    localCertificateService.revokeCert(((LocalCa) certIssuer).getLocalCaConfigId(),
                            cert.getSerialNumber(),
                            importData.getRevocationReason(),
                            null,
                            importData.getRevocationTime(),
                            savedCert.getId());
                }

            }

            return savedCert;
        }
        catch(ResponseStatusException repEx)
        {
            // Keeping the status of a ResponseStatusException means a duplicate still returns 409
            // and other refusals keep their own codes.
            throw new ResponseStatusException(repEx.getStatusCode(), "Failed to import certificate. " + repEx.getMessage());
        }
        catch(Exception ex)
        {
            // Any other error, such as unparsable PEM data, becomes 422.
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Failed to import certificate. " + ex.getMessage());
        }
    }

    /**
     * Used by revocation. A non-empty ID is used first and the name only when there is no ID, so a
     * failed ID lookup never falls back to the name. No ID and no name, or no match, throws a
     * plain Exception.
     */
    private CertAuthority getCaFromIdOrName(String id, String name) throws Exception
    {
        Optional<CertAuthority> ca = Optional.empty();
        boolean caIdPassed = false;
        if (!DataUtils.StrIsEmpty(id)) {
            caIdPassed = true;
            ca = caRepository.findById(id);
        }
        else {
            if (DataUtils.StrIsEmpty(name))
                throw new Exception("Unable to revoke as no issuer details were received. " +
                        "Either the Issuer name or Issuer ID must be provided. Issuer may have been removed");

            ca = caRepository.findByCaName(name);
        }

        if (!ca.isPresent()) {
            KLogger.Write("Attempted to revoke a certificate from CA with " + (caIdPassed ? "ID: " + id : "Name: " + name) + " but no CA with those details could be found", KLogger.LOG_LEVEL_ERROR);
            throw new Exception("Unable to revoke as no certificate issuer with " + (caIdPassed ? "ID: " + id : "Name: " + name) + " was found. It may have been removed");
        }

        return ca.get();
    }

    /**
     * Will take in either revokeData. The easiest certId and reason
     * There is a option for legacy behaviour using the CA ID/Name and SN
     * @param revokeData
     * @param processWorkflow true if you want this call to trigger a workflow
     * @param usernameFromWorkflow passed in by the workflow method so we can ensure the user has permissions for certain things
     * @return
     */
    public RevokeCertificateResponseApi revokeCert(RevokeCertificateApi revokeData, boolean processWorkflow, String usernameFromWorkflow) throws Exception
    {

        // Find the CA to use. Should be provided
        // Either name or ID must be provided
        CertAuthority ca = getCaFromIdOrName(revokeData.getCaId(), revokeData.getCaName());

        // Permission on the issuer is checked before the certificate is located, using the
        // workflow username when one is given.
        CertManUser user = userHasPermissionsForCa(ca.getId(), usernameFromWorkflow);

        CertManCertificate cert;
        // A certificate ID takes priority. Its stored serial number overwrites any serial the
        // caller sent, so the CA receives the serial of the record being revoked.
        if (DataUtils.StrIsEmpty(revokeData.getCertId()) == false)
        {
            cert = getCertFromId(revokeData.getCertId());
            revokeData.setSerialNumber(cert.getSerialNumber());
        }
        else
        {
            // Without an ID the serial is trimmed and lower-cased before the lookup, so " 1A2B3C "
            // becomes "1a2b3c", and only a stored serial in that exact form for this CA will
            // match.
            String cleanSerialNum = revokeData.getSerialNumber().trim().toLowerCase();
            // Find a cert that matches the given CA and serial number
            Optional<CertManCertificate> certOpt = certRepository.findCertManCertificateByCaIdAndSerialNumber(ca.getId(), cleanSerialNum);
            if (certOpt.isPresent() == false)
                throw new Exception("Could not locate certificate with Serial Number " + cleanSerialNum);

            revokeData.setSerialNumber(cleanSerialNum);
            cert = certOpt.get();
        }

        // An already revoked record is refused before any workflow or CA call.
        if (cert.getRevoked())
            throw new Exception("Unable to revoke as certificate is already revoked");

        // If user is not an admin, cert *must* be owned by them
        if (user.isAdmin() == false && user.getId().compareToIgnoreCase(cert.getOwnerUserId()) != 0)
            throw new Exception("Unable to revoke certificate. You must be the owner or an administrator");

        // No exceptions so far we can comfortably trigger a workflow
        revokeData.setCaName(ca.getCaName());
        // The CA name is set on revokeData first so the workflow sees it. A workflow that needs
        // approval throws AwaitingApprovalException, which becomes a pending response carrying the
        // approval request ID; the CA is then not contacted.
        try {
            if(processWorkflow)
                workflowService.processWorkflow("Certificate Revocation Requested", null, revokeData, cert);
        } catch (AwaitingApprovalException approvalEx) {
            String message = "Certificate revocation was halted as a workflow requires approval. Check your approvals for the status of this request.";
            KLogger.Write( message + ". Workflow: \'" + approvalEx.getMessage() + "\'", KLogger.LOG_LEVEL_ERROR);

            return new RevokeCertificateResponseApi(cert.getId(), RevokeCertificateResponseApi.STATUS_PENDING_APPROVAL, approvalEx.getRequestId());
        }

        // Reached when no workflow runs or the workflow lets the revocation through.
        return revokeCertAtCa(revokeData, ca, cert, user);
    }

    /**
     * Sends the revocation to the issuer service for the CA's type, then marks the record revoked
     * with a history event. It does no permission or already-revoked checks of its own; revokeCert
     * does those before calling it.
     */
    public RevokeCertificateResponseApi revokeCertAtCa(RevokeCertificateApi revokeData, CertAuthority ca, CertManCertificate cert, CertManUser user) throws Exception
    {
        KLogger.Write("Sending revocation request to Issuer " + "\'" +ca.getCaName() + "\'", KLogger.LOG_LEVEL_DEBUG);

        // Each case casts to the concrete issuer class for its type, so a CA object whose type
        // field does not match its class would fail the cast.
        switch (ca.getCaType()) {
            case CaTypes.CA_LOCAL:
                LocalCa localCa = (LocalCa) ca;
                // The local CA call also receives the revoking user's ID and the certificate's
                // record ID.
                localCertificateService.revokeCert(localCa.getLocalCaConfigId(), revokeData.getSerialNumber(), revokeData.getReason(), user.getId(), cert.getId());
                break;

            case CaTypes.CA_MICROSOFT:
                MicrosoftCA msCa = (MicrosoftCA) ca;
                microsoftCertificateService.revokeCert(msCa, revokeData.getSerialNumber(), revokeData.getReason());
                break;

            case CaTypes.CA_EJBCA:
                EjbCa ejbCa = (EjbCa)ca;
                ejbcaCertificateService.revokeCert(ejbCa, revokeData.getSerialNumber(), revokeData.getReason());
                break;
        }

        // Mark as revoked
        cert.addHistoryEvent("revoked", "Certificate was revoked by user \'" + user.getUsername() + "\' with reason code: " + revokeData.getReason());
        // The record is marked revoked only after the issuer call returns, so an exception from
        // the issuer leaves the record unchanged.
        cert.setRevoked(true);
        CertManCertificate revokedCert = certRepository.save(cert);

        KLogger.Write("Certificate with ID: " + cert.getId() + ", Subject: [" + cert.getSubjectDn() +
                "], Issuer: [" + cert.getIssuerDn() + "] and Serial Number: " + cert.getSerialNumber() + " was revoked", KLogger.LOG_LEVEL_INFO);

        // The response carries the saved record's ID with an empty request ID, since no approval
        // is involved.
        return new RevokeCertificateResponseApi(revokedCert.getId(), RevokeCertificateResponseApi.STATUS_REVOKED, "");
    }

    /**
     * Turns expiry monitoring on or off. Visibility is checked through findById, then ownership
     * ignoring case or admin rights.
     */
    public CertManCertificate setExpiryTracking(String certId, boolean monitor)
    {
        Optional<CertManCertificate> cert = findById(certId);
        if (cert.isPresent()==false)
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "There is no certificate with ID " + certId + " unable to update expiry monitoring");

        CertManUser user = userService.loadCertManUserByUsername(UserUtils.GetLoggedInUsername());
        if (user == null)
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Unable to update expiry monitoring. You must be the owner or an administrator");

        if (!user.isAdmin() && user.getId().compareToIgnoreCase(cert.get().getOwnerUserId()) != 0)
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Unable to update expiry monitoring. You must be the owner or an administrator");

        cert.get().setTrackExpiry(monitor);
        // The history names the user as returned by userService.getLoggedInUser, a separate lookup
        // from the one used for the permission check.
        cert.get().addHistoryEvent("details updated", "Monitoring of expiry was " + (monitor ? "enabled" : "disabled") + " by user \'" + userService.getLoggedInUser().getUsername() + "\'");
        CertManCertificate updatedCert = this.save(cert.get());

        KLogger.Write("Expiry monitoring was " + (monitor ? "enabled" : "disabled") + " for certificate with ID: "
                + updatedCert.getId() + " Subject: " + updatedCert.getSubjectDn(), KLogger.LOG_LEVEL_INFO);

        return updatedCert;
    }

    /**
     * Priority is issuer ID, then issuerName, then caName. With caName "A" and issuerId "123" both
     * given, only "123" is looked up and "A" is ignored, even if "123" does not exist.
     */
    private Optional<CertAuthority> getIssuerFromNamesOrId(String caName, String issuerName, String issuerId)
    {
        if(!DataUtils.StrIsEmpty(issuerId))
            return caRepository.findById(issuerId);

        if(!DataUtils.StrIsEmpty(issuerName))
            return caRepository.findByCaName(issuerName);

        if(!DataUtils.StrIsEmpty(caName))
            return caRepository.findByCaName(caName);

        return Optional.empty();
    }

    /**
     * A null or empty permitted list allows every generator; otherwise the generator's ID must be
     * in the issuer's list.
     */
    private void checkCsrGeneratorIsPermitted(CsrGeneratorSettings csrGen, CertAuthority ca) throws Exception
    {
        // See if the CA has permitted CSR generators defined. If none are present then allow anything
        if (ca.getPermittedCsrGeneratorIds()==null || ca.getPermittedCsrGeneratorIds().length == 0)
            return;

        if (Arrays.asList(ca.getPermittedCsrGeneratorIds()).contains(csrGen.getId()) == false)
        {
            KLogger.Write("Attempted to request a certificate from a DN using CSR Generator " + csrGen.getName() +
                    ", but issuer '" + ca.getCaName() + "' is not configured to permit this generator.", KLogger.LOG_LEVEL_ERROR);
            throw new Exception("Issuer '" + ca.getCaName() + "' is not configured to allow CSR generation using CSR generator '" + csrGen.getName() + "'");
        }
    }

    /**
     * New certificate requests. This one doesn't take in a CSR but a DN.
     * The issuer is looked up by ID or name, a CSR is generated with the named CSR generator
     * and the issued certificate is returned as a PKCS12
     * @param requestData certificate request data
     * @param processWorkflow true if you want this call to trigger a workflow
     * @param requestingUsernameFromWorkflow passed in by the workflow method so we can ensure the user has permissions for certain things
     * @return
     */
    public CertificateResponseApi requestCert(CertificateRequestApi requestData, boolean processWorkflow, String requestingUsernameFromWorkflow)
    {
        // The order matters. Input, issuer and permission checks run before the workflow, so a
        // request that would be refused never starts an approval. The workflow runs once here, and
        // the inner CSR request is told to skip it.
        try
        {
            // Must have a password
            if (requestData.getP12Password() == null || requestData.getP12Password().length() == 0) {
                KLogger.Write("Attempted to request a certificate but no password was provided to protect the P12 data", KLogger.LOG_LEVEL_ERROR);
                throw new Exception("No password was provided to protect the P12 data");
            }

            // Non-ASCII passwords are refused with 422 before any issuer lookup.
            if (DataUtils.StringIsASCII(requestData.getP12Password()) == false)
                throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Please ensure that the P12 Password is ASCII encoded. See https://docs.example/ascii-characters.html");

            // Find the issuer, and get its ID
            Optional<CertAuthority> ca = getIssuerFromNamesOrId(requestData.getCaName(), requestData.getIssuerName(), requestData.getIssuerId());

            // The error text uses caName even when the issuer was looked up by ID or issuerName.
            if (ca.isPresent() == false) {
                KLogger.Write("Attempted to request a certificate from issuer '" + requestData.getCaName() + "' but no issuer could be found", KLogger.LOG_LEVEL_ERROR);
                throw new Exception("Issuer '" + requestData.getCaName() + "' was not found");
            }

            CertAuthority certAuth = ca.get();
            // Writing the resolved ID back means the workflow and the CSR path look up the same
            // issuer by ID, even if only a name was sent.
            requestData.setIssuerId(certAuth.getId());

            // allowDnRequests may not be set, in which case DN requests are allowed
            if (certAuth.getAllowDnRequests() != null && certAuth.getAllowDnRequests()==false)
            {
                // A null allowDnRequests counts as allowed; only an explicit false blocks issuance
                // from a DN.
                KLogger.Write("Attempted to request a certificate from a DN, but issuer '" + requestData.getCaName() + "' is not configured to permit this. Issuer must be configured to allow issuance from a DN.", KLogger.LOG_LEVEL_ERROR);
                throw new Exception("Issuer '" + requestData.getCaName() + "' is not configured to allow issuance from a DN");
            }

            // If user is not authorised to use this issuer type then error
            userHasPermissionsForCa(certAuth.getId(), requestingUsernameFromWorkflow);

            // The workflow sees the request before any key or CSR is generated.
            if(processWorkflow)
                workflowService.processWorkflow("Certificate Requested", requestData, null, null);

            // The CA's chain certificates are parsed now because the PKCS12 built later includes
            // them. A CA with none configured is refused before a CSR is generated.
            List<X509Certificate> caCerts = CertUtils.GetCertsFromPemList(certAuth.getCaCerts());

            if (caCerts == null)
            {
                KLogger.Write("Unable to process certificate request as the CA specified: '" + certAuth.getCaName() +"' does not have any certificates configured", KLogger.LOG_LEVEL_ERROR);
                throw new Exception("Unable to process certificate request as the CA specified: " + certAuth.getCaName() +" does not have any certificates configured");
            }

            // Find the CSR generator settings (attributes and key settings)
            String csrGeneratorName = requestData.getCsrGeneratorName();
            // Generators are looked up by name; their ID is stored on the CSR record further down
            // the CSR path.
            Optional<CsrGeneratorSettings> csrGenSettingsOpt = csrGeneratorRepository.findByName(csrGeneratorName);
            if (csrGenSettingsOpt.isPresent()==false)
            {
                KLogger.Write("There is no CSR generator with the name '"+ csrGeneratorName +"'. Provide the correct name or create the CSR generator", KLogger.LOG_LEVEL_ERROR);
                throw new Exception("There is no CSR Generator with name "+ csrGeneratorName);
            }

            CsrGeneratorSettings csrGenSettings = csrGenSettingsOpt.get();

            // Check the permitted generators and that this generator is permitted
            checkCsrGeneratorIsPermitted(csrGenSettings, certAuth);

            // The same CsrGenerator instance that produces the CSR is used later to build the
            // PKCS12 from the issued certificate.
            CsrGenerator csrGenerator = new CsrGenerator(csrGenSettings);
            String csr = csrGenerator.generateCsr(requestData.getDn(), requestData.getSubjectAltNames());

            // We can safely set the CSR from the generator as the user will not be generating one
            requestData.setCsr(csr);

            // Runs the CSR path with systemGeneratedCsr true and the generator ID, so the stored
            // request records the generator, and with processWorkflow false because the workflow
            // already ran above.
            CertificateResponseApi response = requestCertFromCsr(requestData, true, csrGenSettings.getId(), false, requestingUsernameFromWorkflow);

            //  Response contains the ID and the cert, we then create the P12 and return that
            X509Certificate issuedCert = CertUtils.GetCertFromPem(response.getPemCert());

            // The PKCS12 is protected with the caller's password and includes the CA certificates
            // parsed earlier.
            String p12B64Data = csrGenerator.getPkcs12(issuedCert, caCerts, requestData.getP12Password());
            // Store the P12 information
            storeP12Data(p12B64Data, response.getId(), requestData.getP12Password());

            // The response holds the record ID, the PEM certificate and the base64 PKCS12.
            CertificateResponseApi p12Resp = new CertificateResponseApi(response.getId(), response.getPemCert(), p12B64Data);

            KLogger.Write("Certificate request for Subject: " + requestData.getDn() + " from CA \'" + requestData.getCaName() + "\' was returned as a PKCS12 OK", KLogger.LOG_LEVEL_INFO);

            return p12Resp;
        }
        catch (ResponseStatusException respEx){
            // ResponseStatusExceptions are logged and rethrown unchanged so their status survives.
            KLogger.Write("A request was sent to the CA but there was a problem obtaining the response. " + respEx.getMessage(), KLogger.LOG_LEVEL_ERROR);
            throw respEx;
        } catch (AwaitingApprovalException approveEx) {
            String message = "Certificate issuance was halted as a workflow requires approval. Check your approvals for the status of this request.";
            KLogger.Write( message + ". Workflow: \'" + approveEx.getMessage() + "\'", KLogger.LOG_LEVEL_ERROR);
            // A pending approval is returned as a normal response carrying the approval request
            // ID, not as an error.
            return new CertificateResponseApi(CertificateResponseApi.STATUS_PENDING_APPROVAL, approveEx.getRequestId());
        } catch (CertManException e) {
            // Other CertManException failures are reported as workflow errors with status 422.
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "There was an error whilst processing the workflow. " + e.getMessage());
        } catch (Exception e){
            KLogger.Write("A request was sent to the CA but there was a problem obtaining the response. " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "A request was sent to the CA but there was a problem obtaining the response. " + e.getMessage());
        }
    }

    /**
     * Enforced only when CertManSettings.CERT_LIMIT is set. The count is taken before the new
     * insert with a strict greater-than, so with a limit of 100 a store holding 100 records still
     * accepts one more, and the call after that is refused.
     */
    private void checkForCertLimit()
    {
        // Cannot store more than the NUM certs stored
        if (CertManSettings.CERT_LIMIT) {
            long numCerts = certRepository.count();
            if (numCerts > CertManSettings.NUM_CERT_LIMIT)
                throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "This is the demo version and is limited to " + CertManSettings.NUM_CERT_LIMIT + " certificates. " +
                        "This limit has now been reached. Contact support@vendor.example for more details");
        }
    }

    /**
     * Keeps the PKCS12 and its password, the password encrypted with the system key, until an
     * expiry worked out from the retention period. A retention of zero minutes stores nothing.
     * Failures are logged and not thrown, so issuance still succeeds without stored key data.
     */
    private void storeP12Data(String p12B64Data, String certId, String password)
    {
        // Stores P12 data against its certificate ID
        // If required store the password as well so that it can be converted as required
        // Allow for expiry of this data
        int retentionPeriodMins = CmSettings.GetCurrentVersion().getPrivateKeyRetentionPeriodMinutes();

        if (retentionPeriodMins!= 0)
        {
            try
            {
                CertKeyStoreEntry keyStoreEntry = new CertKeyStoreEntry();
                keyStoreEntry.setCertId(certId);
                keyStoreEntry.setP12Data(p12B64Data);

                // Add to current time
                Date now = new Date();
                // The L suffix makes the product a long: 40,000 minutes times 60,000 is
                // 2,400,000,000, which is past the int maximum of 2,147,483,647. For comparison,
                // 30 minutes gives 1,800,000 ms.
                long retentionPeriodMs = retentionPeriodMins*60000L;
                Date expiry = new Date(now.getTime() + retentionPeriodMs);
                keyStoreEntry.setExpiry(expiry);

                // Get the encryption key for this system
                String clearEncryptionKey = CmSettings.GetClearEncryptionKey();

                // encrypt the password for putting safely in the database
                String encryptedPassword = Crypto.EncryptDataWithAesKey(clearEncryptionKey, password);
                // The password is stored encrypted so the data can later be converted to JKS or
                // PEM without asking the user again.
                keyStoreEntry.setEncryptedPassword(encryptedPassword);

                keyStoreRepository.insert(keyStoreEntry);
            }
            catch(Exception e)
            {
                KLogger.Write("The key retention period was set but there was a problem whilst attempting to save the information. " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
            }
        }
    }

    /**
     * Chooses the team for a new certificate. A user with no teams is refused. With no team name,
     * a user in exactly one team gets that team and a user in several must name one. A named team
     * is looked up by name.
     */
    private CertManTeam getTeam(CertManUser user, String teamName)
    {
        // Find the team to associate the certificate with
        String[] teamIds = user.getTeamsIds();
        if (teamIds.length==0)
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "User \'" + user.getUsername() + "\' is not a member of any teams. Cannot issue certificate");

        if (teamName == null || teamName.length()==0)
        {
            // If teamName is not provided and user only belongs to one team use that team
            if (teamIds.length == 1)
            {
                try {
                    // A lookup failure here is turned into a message explaining that the user's
                    // only team no longer exists.
                    return teamsService.getTeamById(teamIds[0]);
                }
                catch(ResponseStatusException respEx)
                {
                    // team may have been deleted
                    throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "User \'" + user.getUsername() + "\' is a member of one team with ID: " + teamIds[0] + ", but that team is no longer present");
                }
            }

            // Reached when no name was given and the user belongs to two or more teams.
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "User \'" + user.getUsername() + "\' is a member of multiple teams so teamName must be provided in order to associate the certificate with the correct team");
        }
        else{
            // A lookup by name does not check membership; userHasPermissionsForTeam does that
            // afterwards in the CSR path.
            Optional<CertManTeam> team = teamsService.getTeamByName(teamName);
            if (team.isPresent() == false)
                throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "There is no team called \'" + teamName + "\'");
            return team.get();
        }
    }

    /***
     * This is for certificate requests where the user wants a certificate issued from a CSR.
     * However, they may have previously obtained this certificate through a CSR that was system generated (the system generated the required key)
     * In this case to re-issue they wouldn't have the CSR could can't give us one
     * So we would have to generate one from the DN, but we would need other information. This is related to the KeyStore used and should be on the certificateRequest attached to the certificate
     * @param request
     * @param cert
     * @return
     * @throws Exception
     */
    private CertificateRequestApi getCsrDetailsForRenewal(CertificateRequestApi request, CertManCertificate cert) throws Exception
    {
        // Ensure we actually need to take any action (if a CSR was given we don't need to do anything)
        if (request.getCsr() != null && request.getCsr().isEmpty()==false)
            return request; // We have a CSR (that the user must have generated) so we don't need to do anything

        // A generator name from the caller means requestCert will make a fresh key and CSR, so
        // nothing from the old request is needed.
        if (request.getCsrGeneratorName() != null && request.getCsrGeneratorName().isEmpty()==false)
            return request; // We have a CSR Generator configured by the user, not us

        // Could have been a non generator CSR, so check this is present instead
        Optional<CertificateRequest> reqOpt = certRequestRepository.findById(cert.getCsrId());

        // With no stored request the renewal data is returned unchanged, with neither a CSR nor a
        // generator name.
        if (reqOpt.isPresent())
        {
            CertificateRequest req = reqOpt.get();
            // A generator ID on the old request means the previous key was system generated, so
            // the renewal reuses that generator by name and needs a PKCS12 password.
            if (req.getCsrGeneratorId() != null && req.getCsrGeneratorId().isEmpty() == false)
            {
                // Was created by key/csr generator so set the value we need using the key generator ID
                Optional<CsrGeneratorSettings> csrGen = csrGeneratorRepository.findById(req.getCsrGeneratorId());
                if (csrGen.isPresent() == false)
                    throw new Exception("The previous CSR generator no longer exists");

                request.setCsrGeneratorName(csrGen.get().getName());

                // Get the password from the certs key store
                if (request.getP12Password() == null || request.getP12Password().isEmpty())
                {
                    // Allow this to fail as we are expecting the value to be set in the request object
                    // If not, then we will try to find one in key store
                    Optional<CertKeyStoreEntry> kse = keyStoreRepository.findCertKeyStoreEntryByCertId(cert.getId());
                    // Falls back to the password stored with the old certificate's key data,
                    // decrypted with the system key. When no such entry exists the caller must
                    // supply a password.
                    if (kse.isPresent()==false)
                        throw new Exception("A password is required to protect the returned data");

                    // Decrypt the stored one
                    String encPassword = kse.get().getEncryptedPassword();

                    // Get password from master password
                    String clearEncryptionKey = CmSettings.GetClearEncryptionKey();
                    request.setP12Password(Crypto.DecryptDataWithAesKey(clearEncryptionKey, encPassword));
                }
            }
            else
            {
                // System may have had a CSR put into it
                if (req.getCsr() != null && req.getCsr().isEmpty() == false)
                {
                    // A user-supplied CSR stored with the old certificate is reused, so the
                    // renewed certificate has the same public key.
                    request.setCsr(req.getCsr());
                }
                else {
                    throw new Exception("No CSR was provided and the last CSR used for this certificate could not be obtained");
                }
            }
        }

        return request;
    }

    /**
     * Some data wasn't provided. Try to extract it from the previous certificate
     * Throw an exception if any data is not present when expected
     * @param request
     * @param cert
     * @return
     * @throws ResponseStatusException
     */
    private CertificateRequestApi populateMissingDataFromCert(CertificateRequestApi request, CertManCertificate cert) throws ResponseStatusException
    {
        // Each blank field falls back to the old certificate: DN, issuer name taken from the old
        // issuer ID, team name from the old team ID, extra emails and extra info. Any failure,
        // including those from getCsrDetailsForRenewal, becomes 422 with the underlying message.
        try
        {
            if (request.getDn() == null || request.getDn().isEmpty())
            {
                request.setDn(cert.getSubjectDn());
            }

            // Check previous issuer exists still
            if (request.getCaName() == null || request.getCaName().isEmpty())
            {
                // The issuer is read again by ID and its current name is used; a deleted issuer
                // means the caller has to name one.
                Optional<CertAuthority> certIssuer = caRepository.findById(cert.getIssuerId());
                if (certIssuer.isPresent() == false)
                    throw new Exception("The previous issuer no longer exists. You must provide a value for caName");

                request.setCaName(certIssuer.get().getCaName());
            }

            if (request.getTeamName() == null || request.getTeamName().isEmpty())
            {
                try
                {
                    // A team lookup failure is rethrown as a plain Exception so the outer catch
                    // turns it into 422.
                    CertManTeam team = teamsService.getTeamById(cert.getTeamId());
                    request.setTeamName(team.getName());
                }
                catch(ResponseStatusException ex)
                {
                    // team may have been deleted
                    throw new Exception("Extracted the team from the previous certificate but that team no longer exists");
                }
            }

            if (request.getExtraEmails() == null || request.getExtraEmails().length==0)
            {
                // An empty extra-emails array counts as missing, so the old certificate's emails
                // are copied over.
                request.setExtraEmails(cert.getExtraEmails());
            }

            if (request.getExtraInfo() == null || request.getExtraInfo().isEmpty())
            {
                request.setExtraInfo(cert.getExtraDetails());
            }

            // If it's a system generated CSR (not specified by the user) then we need to try to populate some fields from the previous request
            request = getCsrDetailsForRenewal(request, cert);

            // The request carries either a CSR, a generator name, or neither when the old
            // certificate had no stored request.
            return request;
        }
        catch(Exception e)
        {
            KLogger.Write("Failed to extract all of the required data from the previous certificate in order to process the renewal. " +
                    e.getMessage(), KLogger.LOG_LEVEL_INFO);
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, e.getMessage());
        }
    }

    /**
     * A certificate can be renewed from a system generated CSR or a user generated CSR.
     * @param cert
     * @return true if the certificate was issued from a CSR that was not system generated
     */
    public boolean certIssuedFromProvidedCsr(CertManCertificate cert)
    {
        // Optional.ofNullable guards the lookup, because Spring Data's findById rejects a null ID.
        // A certificate with no CSR record, such as one imported without a CSR, reports false.
        Optional<CertificateRequest> request = Optional.ofNullable(cert.getCsrId()).flatMap(certRequestRepository::findById);
        if (request.isPresent()==false)
            return false;
        if (request.get().getCsrGeneratorId()!=null && request.get().getCsrGeneratorId().isEmpty() == false)
            return false; // CSR was system generated (likely p12 format)

        return true;
    }

    /**
     * Renews a certificate for its owner, a member of its team, or an admin. Missing request data
     * is taken from the old certificate, then a new certificate is issued from a DN or a CSR. When
     * it is issued, the old and new records are linked both ways.
     */
    public CertificateResponseApi renewCert(String certToRenewId, CertificateRequestApi requestData, boolean processWorkflow)
    {
        // The limit is checked before any lookup; the CSR path checks it again.
        checkForCertLimit();

        Optional<CertManCertificate> certOpt = certRepository.findById(certToRenewId);
        if (certOpt.isPresent() == false)
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Unable to renew certificate as could not find a certificate with ID " + certToRenewId);
        CertManCertificate oldCert = certOpt.get();

        // Only the owner, a member of the certificate's team or an admin can renew a certificate
        boolean userIsAdmin = UserUtils.LoggedInUserIsAdmin();

        if (userIsAdmin == false)
        {
            CertManUser loggedInUser = userService.getLoggedInUser();
            // A non-admin who does not own the certificate may still renew it when one of their
            // teams is the certificate's team.
            if (oldCert.getOwnerUserId() == null || oldCert.getOwnerUserId().equals(loggedInUser.getId()) == false)
            {
                // User might not own the cert but if in the same team then can still re-new as they have no idea who own it
                List<CertManTeam> usersTeams = teamsService.getTeamsForUser(loggedInUser);
                if (usersTeams.stream().anyMatch(team -> team.getId().equals(oldCert.getTeamId())) == false)
                {
                    throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "You cannot renew this certificate. " +
                            "You must either be the owner, an admin or be in a team the certificate belongs to");
                }
            }
        }

        // Get a CSR if they don't provide because of a system generated CSR
        requestData = populateMissingDataFromCert(requestData, oldCert);

        // CSR or DN may have been provided
        CertificateResponseApi response = null;
        // A CSR that is still null after filling in means a DN request through requestCert; a CSR
        // from the caller or from the old record goes through the CSR path. Neither gets a
        // workflow username, since renewal always acts as the logged-in user.
        if (requestData.getCsr() == null)
        {
            response = requestCert(requestData, processWorkflow, null);
        }
        else {
            // Use CSR to re-issue
            response = requestCertFromCsr(requestData, processWorkflow, null);
        }

        // Only issued responses are linked; a pending approval or any other status returns without
        // touching the old certificate.
        if (response.getStatus().equalsIgnoreCase(CertificateResponseApi.STATUS_ISSUED))
        {
            // Get cert so we can set owner etc.
            Optional<CertManCertificate> newCertOpt = certRepository.findById(response.getId());
            // get() is called without a check because the CSR path inserts the new record before
            // returning an issued response.
            CertManCertificate newCert = newCertOpt.get();

            String username = UserUtils.GetLoggedInUsername();

            // Put new cert ID into old cert, and mark old cert as renewed
            // Also remove from cert expiry monitoring
            oldCert.addHistoryEvent("renewed", "User " + username + " renewed with certificate with ID: " + newCert.getId());
            oldCert.setRenewedByCertId(newCert.getId());
            oldCert.setRenewed(true);
            // The old certificate stops expiry tracking, so monitoring follows the new one
            // instead.
            oldCert.setTrackExpiry(false);
            certRepository.save(oldCert);

            newCert.addHistoryEvent("created","User " + username + " renewed old certificate with ID: " + oldCert.getId());
            newCert.setRenewsCertId(oldCert.getId());

            // If cert is being renewed by admin, set the ownership to that of the old cert
            if (userIsAdmin)
            {
                // The new record is owned by the requesting user, so an admin renewing someone
                // else's certificate would otherwise become its owner; copying the old owner keeps
                // ownership unchanged.
                newCert.setOwnerUserId(oldCert.getOwnerUserId());
                newCert.setOwnerUsername(oldCert.getOwnerUsername());
            }
            certRepository.save(newCert);
        }

        return response;
    }

    public CertificateResponseApi requestCertFromCsr(CertificateRequestApi request, boolean processWorkflow, String requestingUsernameFromWorkflow)
    {
        // Shorthand for a user-supplied CSR: systemGeneratedCsr is false and the generator ID is
        // an empty string.
        return requestCertFromCsr(request, false, "", processWorkflow, requestingUsernameFromWorkflow);
    }

    /**
     * Admins may use any team; other users must have the team's ID in their own team list or get
     * 422.
     */
    private void userHasPermissionsForTeam(CertManUser user, CertManTeam team)
    {
        // Admins are all mighty
        if (user.isAdmin())
            return;

        if (!Arrays.asList(user.getTeamsIds()).contains(team.getId())) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "The current logged in user is not a member of the team '" + team.getName() + "'. The certificate cannot be associated with this team");
        }
    }

    /**
     * Picks the issuer service by CA type and returns the issued certificate it produces. Only the
     * local issuer takes reverseCsrDn. The DigiCert type and unknown types throw.
     */
    private String issueCertificate(CertAuthority certAuth, String csrData, boolean reverseCsrDn) throws Exception
    {
        switch (certAuth.getCaType()) {
            case CaTypes.CA_LOCAL:
                LocalCa localCa = (LocalCa) certAuth;
                return localCertificateService.requestCert(localCa, csrData, reverseCsrDn);

            case CaTypes.CA_MICROSOFT:
                MicrosoftCA msCa = (MicrosoftCA) certAuth;
                return microsoftCertificateService.requestCert(msCa, csrData);

            case CaTypes.CA_DIGICERT:
                throw new Exception("DIGICERT is not a supported CA type");

            case CaTypes.CA_EJBCA:
                EjbCa ejbCa = (EjbCa) certAuth;
                return ejbcaCertificateService.requestCert(ejbCa, csrData);

            default:
                throw new Exception ("The CA type of " + certAuth.getCaType() + " was not recognised");
        }
    }

    /**
     * This will be hit when a CSR is supplied
     * This function focuses only on requesting certificates with CSR data
     * @param request
     * @return
     */
    public CertificateResponseApi requestCertFromCsr(CertificateRequestApi request, boolean systemGeneratedCsr, String csrGeneratorId, boolean processWorkflow, String requestingUsernameFromWorkflow)
    {
        // The steps run in a fixed order: cert limit, issuer lookup, CA permission, DN
        // restrictions on the CSR, team choice and membership, optional workflow, issuance, then
        // storing the CSR record and the certificate and emailing the user. All checks come before
        // the issuer is contacted, so a refused request issues nothing.
        String csrData = request.getCsr();

        if (request.getCsr() != null && request.getCsr().isEmpty() == false) {
            String caName = request.getCaName();
            String issuerName = request.getIssuerName();
            String issuerId = request.getIssuerId();
            String teamName = request.getTeamName();
            String extraInfo = request.getExtraInfo();
            String[] extraEmails = request.getExtraEmails();
            boolean reverseCsrDn = request.getReverseCsrDn();
            String historyMessage = "";

            try {
                checkForCertLimit();
                // Check the CA exists
                Optional<CertAuthority> ca = getIssuerFromNamesOrId(caName, issuerName, issuerId);
                if (!ca.isPresent()){
                    // The message joins whichever identifiers were sent, leaving out nulls.
                    throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY,
                            "There is no Certificate Issuer configured for: " + (caName == null ? "" : caName) + (issuerName == null ? "" : issuerName) + (issuerId == null ? "" : issuerId));
                }

                CertAuthority certAuth = ca.get();
                // The resolved ID is written back so the workflow and any later reader of the
                // request see the issuer actually used.
                request.setIssuerId(certAuth.getId());

                // The returned user becomes the owner of the new certificate, and it is the
                // workflow user when one was supplied.
                CertManUser user = userHasPermissionsForCa(certAuth.getId(), requestingUsernameFromWorkflow);

                // Check for DN restrictions and compare
                dnRestrictionsService.checkCsrAgainstDnRestrictions(certAuth.getDnRestrictionId(), csrData);

                // The team is chosen for that same user, using the request's team name if one was
                // given.
                CertManTeam team = getTeam(user, teamName);

                userHasPermissionsForTeam(user, team);

                // Validate against workflows
                if(processWorkflow)
                    workflowService.processWorkflow("Certificate Requested", request, null, null);

                // The request time is taken before issuance, so it marks when the request was sent
                // to the issuer.
                Date requestTime = new Date();

                KLogger.Write("Sending certificate request to Issuer " + "\'" +certAuth.getCaName() + "\'", KLogger.LOG_LEVEL_DEBUG);

                String issuedCert = issueCertificate(certAuth, csrData, reverseCsrDn);

                // The CSR record is stored only after the issuer returns. It carries the generator
                // ID, which is empty for a supplied CSR, and its ID links the certificate to it.
                CertificateRequest certreq = new CertificateRequest(certAuth.getId(), csrData, requestTime, user.getId(), team.getId(), csrGeneratorId);
                CertificateRequest certReqRecord = certRequestRepository.insert(certreq);

                // The history text says whether the system generated the CSR, following
                // systemGeneratedCsr.
                historyMessage = "Certificate created by user \'" + user.getUsername() + (systemGeneratedCsr ? "\'. The system generated a CSR on the user's behalf" : "\'. A CSR was provided");
                CertManCertificate c = new CertManCertificate(certAuth, issuedCert, certReqRecord, user, team, extraInfo, extraEmails, historyMessage);
                // If the DN was reversed from the CSR we will flag that here for future visibility
                c.setDnFromCsrWasReversed(reverseCsrDn);

                // Associate local CA ID if it was issued by a Local CA
                if (certAuth.getCaType() == CaTypes.CA_LOCAL)
                {
                    // Certificates from a local CA carry the local CA config ID, which delete
                    // checks for CA certificates.
                    LocalCa localCa = (LocalCa)certAuth;
                    String localCaId = localCa.getLocalCaConfigId();
                    if (localCaId != null)
                    {
                        c.setLocalCaId(localCaId);
                    }
                }

                // The local CA ID is set before the insert so a single write stores the complete
                // record.
                certRepository.insert(c);

                KLogger.Write("Certificate with details ID: " + c.getId() + ", Subject: [" + c.getSubjectDn() +
                        "], Issuer: [" + c.getIssuerDn() + "], Serial Number: " + c.getSerialNumber() +
                        " for user \'" + user.getUsername() + "\' was issued from issuer \'" + certAuth.getCaName() + "\' OK", KLogger.LOG_LEVEL_INFO);

                // A failed email is logged inside emailCertToUser and does not fail the request.
                emailCertToUser(c, user);

                return new CertificateResponseApi(c);
            }
            catch (ResponseStatusException re) {
                // ResponseStatusExceptions are logged and rethrown with their original status.
                KLogger.Write(re.getMessage(), KLogger.LOG_LEVEL_ERROR);
                throw re;
            } catch (AwaitingApprovalException approveEx) {
                String message = "Certificate issuance was halted as a workflow requires approval. Check your approvals for the status of this request.";
                KLogger.Write(message + ". Workflow: \'" + approveEx.getMessage() + "\'", KLogger.LOG_LEVEL_ERROR);
                // A pending approval becomes a response carrying the approval request ID; nothing
                // was issued.
                return new CertificateResponseApi(CertificateResponseApi.STATUS_PENDING_APPROVAL, approveEx.getRequestId());
            } catch (CertManException e) {
                throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "There was an error whilst processing the workflow. " + e.getMessage());
            } catch (Exception e) {
                KLogger.Write(e.getMessage(), KLogger.LOG_LEVEL_ERROR);
                throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, e.getMessage());
            }
        }

        // Reached when the CSR is null or empty, before any check or lookup.
        throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Cannot process request as the CSR data was empty");
    }

    private void emailCertToUser(CertManCertificate cert, CertManUser user){
        try{
            // Any exception from EmailService is caught so that issuance, which has already
            // happened, is not reported as failed.
            emailService.sendCertIssuedMail(user.getEmail(), cert);
        }
        catch (Exception e){
            KLogger.Write("Failed to send email to " + user.getEmail() + " for certificate certificate with Issuer DN: "
                    + cert.getIssuerDn() + " and Serial Number: " + cert.getSerialNumber() + " Details: " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
        }
    }

    /**
     * Returns the CSR record by ID with no visibility or ownership check.
     */
    public Optional<CertificateRequest> getCsrData(String id)
    {
        return certRequestRepository.findById(id);
    }

    /**
     * All CSR records, with no filter.
     */
    public List<CertificateRequest> getAllCsrs()
    {
        return certRequestRepository.findAll();
    }

    /**
     * True while a key store entry exists for the certificate; it says nothing about who may
     * download it.
     */
    public boolean certHasKeyData(String certId)
    {
        Optional<CertKeyStoreEntry> entryOpt = keyStoreRepository.findCertKeyStoreEntryByCertId(certId);
        return entryOpt.isPresent();
    }

    /**
     * Only the owner may get key data, matched by username ignoring case; admins get no exception
     * here. Non-ownership is reported as 404. A "downloaded" history event is saved before
     * returning, so each attempt is recorded even if a later conversion fails.
     */
    private CertKeyStoreEntry getKeyStoreEntry(String certId)
    {
        // Get the cert
        Optional<CertManCertificate> certOpt = certRepository.findById(certId);
        if (certOpt.isPresent() == false)
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "No certificate with the ID " + certId + " was found");

        // Current user must be the owner
        CertManCertificate cert = certOpt.get();
        String loggedInUsername = UserUtils.GetLoggedInUsername();
        if (cert.getOwnerUsername().compareToIgnoreCase(loggedInUsername) != 0)
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "User " + loggedInUsername + " does not own the certificate with ID " + certId + ". Only the owner can obtain the key data");

        Optional<CertKeyStoreEntry> entryOpt = keyStoreRepository.findCertKeyStoreEntryByCertId(certId);
        if (entryOpt.isPresent() == false)
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Certificate with ID " + certId + " does not have any associated key data (PKCS12, JKS or PEM). " +
                    "Either the data has passed the key retention period or the system did not generate the keys/CSR for this certificate");

        // Add a note to the history
        String user = UserUtils.GetLoggedInUsername();

        cert.addHistoryEvent("downloaded", "Key data was downloaded by user " + user);
        certRepository.save(cert);

        return entryOpt.get();
    }

    public String getP12Data(String certId)
    {
        // The stored base64 PKCS12 is returned as is, still protected by the password chosen at
        // issuance.
        String p12Data = getKeyStoreEntry(certId).getP12Data();
        KLogger.Write("PKCS12 data was downloaded for certificate with ID " + certId, KLogger.LOG_LEVEL_INFO);
        return p12Data;
    }

    /**
     * Decrypts the stored password with the system key and converts the PKCS12 to JKS.
     * ResponseStatusExceptions from getKeyStoreEntry pass through to keep their 404, and errors
     * from decryption or conversion become 500.
     */
    public String getJksData(String certId)
    {
        try
        {
            CertKeyStoreEntry keyEntry = getKeyStoreEntry(certId);

            // decrypt the password (CertDog master password will be used)
            String encryptedPassword = keyEntry.getEncryptedPassword();

            // Get password from master password
            String clearEncryptionKey = CmSettings.GetClearEncryptionKey();
            String clearPassword = Crypto.DecryptDataWithAesKey(clearEncryptionKey, encryptedPassword);

            String jksData = CertUtils.ConvertP12toJKS(keyEntry.getP12Data(), clearPassword);

            KLogger.Write("JKS data was downloaded for certificate with ID " + certId, KLogger.LOG_LEVEL_INFO);

            return jksData;
        }
        catch(ResponseStatusException resEx)
        {
            throw resEx;
        }
        catch(Exception e)
        {
            KLogger.Write("There was an error attempting to convert the stored Pkcs12 data to JKS format. " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Unable to convert the data to JKS format");
        }
    }

    /**
     * Same flow as getJksData, converting to PEM instead; clearPrivateKey is passed to
     * CertUtils.ConvertP12toPEM to set how the private key is written.
     */
    public String getPemData(String certId, boolean clearPrivateKey)
    {
        try
        {
            CertKeyStoreEntry keyEntry = getKeyStoreEntry(certId);

            // decrypt the password (CertDog master password will be used)
            String encryptedPassword = keyEntry.getEncryptedPassword();

            // Get password from master password
            String clearEncryptionKey = CmSettings.GetClearEncryptionKey();
            String clearPassword = Crypto.DecryptDataWithAesKey(clearEncryptionKey, encryptedPassword);

            String pemData = CertUtils.ConvertP12toPEM(keyEntry.getP12Data(), clearPassword, clearPrivateKey);

            KLogger.Write("PEM data was downloaded for certificate with ID " + certId, KLogger.LOG_LEVEL_INFO);

            return pemData;
        }
        catch(ResponseStatusException resEx)
        {
            throw resEx;
        }
        catch(Exception e)
        {
            KLogger.Write("There was an error attempting to convert the stored Pkcs12 data to PEM format. " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Unable to convert the data to PEM format");
        }
    }

    /**
     * Both values are required, but an empty string is accepted and clears the details. There is
     * no ownership or visibility check. A null previous value shows as empty in the history.
     */
    public CertManCertificate updateCertExtraDetails(String certId, String extraDetails)
    {
        if (certId != null && extraDetails != null)
        {
            Optional<CertManCertificate> certOpt = certRepository.findById(certId);
            if (certOpt.isPresent() == false)
                throw new ResponseStatusException( HttpStatus.NOT_FOUND,"Could not update data as no certificate with the ID " + certId + " was found");

            CertManCertificate cert = certOpt.get();

            String user = UserUtils.GetLoggedInUsername();
            String previousDetails = cert.getExtraDetails()!=null?cert.getExtraDetails():"";

            cert.addHistoryEvent("details updated", "Extra details changed by " + user + " from \'" + previousDetails + "\' to \'" + extraDetails + "\'");
            cert.setExtraDetails(extraDetails);
            CertManCertificate updatedCert = certRepository.save(cert);

            KLogger.Write("Extra details changed by " + user + " for certificate with Subject: [" + cert.getSubjectDn() + "] and ID " + certId + " from \'" + previousDetails + "\' to \'" + extraDetails + "\'" , KLogger.LOG_LEVEL_INFO);

            return updatedCert;
        }

        throw new ResponseStatusException( HttpStatus.BAD_REQUEST,"Please supply id (the certificate ID to update) and extraDetails fields");
    }

    /**
     * An empty array clears the emails, while a null array is refused with 400. There is no
     * ownership or visibility check.
     */
    public CertManCertificate updateCertExtraEmails(String certId, String[] extraEmails)
    {
        if (certId != null && extraEmails != null)
        {
            Optional<CertManCertificate> certOpt = certRepository.findById(certId);
            if (certOpt.isPresent() == false)
                throw new ResponseStatusException( HttpStatus.NOT_FOUND,"Could not update emails as no certificate with the ID " + certId + " was found");

            CertManCertificate cert = certOpt.get();

            String user = UserUtils.GetLoggedInUsername();
            String previousEmails = cert.getExtraEmails()!=null?Arrays.toString(cert.getExtraEmails()):"";

            cert.addHistoryEvent("emails updated", "Extra emails changed by " + user + " from \'" + previousEmails + "\' to \'" + Arrays.toString(extraEmails) + "\'");
            cert.setExtraEmails(extraEmails);
            CertManCertificate updatedCert = certRepository.save(cert);

            KLogger.Write("Extra emails changed by user " + user + " for certificate with Subject: [" + cert.getSubjectDn() + "] and ID " + certId + " from \'" + previousEmails + "\' to \'" + Arrays.toString(extraEmails) + "\'" , KLogger.LOG_LEVEL_INFO);

            return updatedCert;
        }

        throw new ResponseStatusException( HttpStatus.BAD_REQUEST,"Please supply id (the certificate ID to update) and extraEmails fields. To overwrite emails send an empty array");
    }

    /**
     * Adds a local CA's own certificate, linked to its CSR and local CA ID, unless a record with
     * the same issuer DN and serial already exists; in that case the stored record is returned.
     * The user lookup is inside a try because during setup there may be no authentication, and the
     * user then stays null.
     */
    public CertManCertificate addLocalCaCertToRepo(LocalCaConfig ca, String issuerId, String csrId)
    {
        CertManUser user = null;
        try
        {
            // Might be setup, which there won't be a logged in user for
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            user = userService.loadCertManUserByUsername(authentication.getName());
        }
        catch(Exception e){

        }

        CertManCertificate cmCert = new CertManCertificate(ca, user);
        // Auto generated local CA - associate the CSR that was used
        cmCert.setCsrId(csrId);
        cmCert.setLocalCaId(ca.getId());

        // The check by issuer DN and serial makes repeated calls for the same CA certificate
        // harmless.
        List<CertManCertificate> certs = certRepository.findCertManCertificateByIssuerDnAndSerialNumber(cmCert.getIssuerDn(), cmCert.getSerialNumber());
        if (certs.size() == 0) {
            cmCert = certRepository.insert(cmCert);
            KLogger.Write("Added CA certificate " + cmCert.getSubjectDn() + " for Local CA " + ca.getName() + " OK", KLogger.LOG_LEVEL_INFO);
        }
        else {
            cmCert = certs.get(0);
            KLogger.Write("Not adding CA certificate " + cmCert.getSubjectDn() + " for Local CA " + ca.getName() + " as it is already stored", KLogger.LOG_LEVEL_INFO);
        }

        return cmCert;
    }

    /**
     * Will add the certificate to the database if not present.
     * @param pemCert PEM data for the certificate
     * @param historyMessage optional history message
     * @return certificate added to the database
     */
    public CertManCertificate addCertToRepo(String pemCert, String historyMessage)
    {
        // Builds the record from PEM and adds it unless an equal issuer DN and serial pair is
        // already stored. A history message is recorded only when one is given.
        CertManCertificate cmCert = new CertManCertificate(pemCert);

        if (historyMessage != null && historyMessage.isEmpty() == false)
            cmCert.addHistoryEvent("imported by system", historyMessage);

        List<CertManCertificate> certs = certRepository.findCertManCertificateByIssuerDnAndSerialNumber(cmCert.getIssuerDn(), cmCert.getSerialNumber());
        CertManCertificate certToReturn = null;
        if (certs.size() == 0)
        {
            certToReturn = certRepository.insert(cmCert);
            // Linking to the issuer needs the new record's ID, because getIssuerCertId reloads the
            // certificate by ID. failNicely true stores "" when no issuer is stored, and a
            // self-signed root gets its own ID.
            certToReturn.setIssuerCertId(this.getIssuerCertId(certToReturn.getId(), true));
            certRepository.save(certToReturn);
            KLogger.Write("Added CA certificate " + cmCert.getSubjectDn() + " OK", KLogger.LOG_LEVEL_INFO);
        }
        else
        {
            // A duplicate returns the existing record, and the supplied history message is not
            // added to it.
            certToReturn = certs.get(0);
            KLogger.Write("Not adding CA certificate " + cmCert.getSubjectDn() + " as it is already stored", KLogger.LOG_LEVEL_INFO);
        }
        return certToReturn;
    }

    /**
     * Adds an issuer's CA certificate as a record with no CSR or team and links it to its stored
     * issuer, unless the same issuer DN and serial is already stored. It returns nothing either
     * way.
     */
    public void addCaCertToRepo(CertAuthority ca, String caCert)
    {
        CertManUser user = null;
        try
        {
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            user = userService.loadCertManUserByUsername(authentication.getName());
        }
        catch(Exception e){

        }
        String historyMessage = "CA Certificate imported by Certdog when user '" + user.getUsername() + "' created issuer '" + ca.getCaName() + "'";
        // The record is built with no CSR record, no team, no extra emails and a fixed
        // extra-details text.
        CertManCertificate cmCert = new CertManCertificate(ca, caCert, null, user, null, "CA certificate added by Certdog", null, historyMessage);

        List<CertManCertificate> certs = certRepository.findCertManCertificateByIssuerDnAndSerialNumber(cmCert.getIssuerDn(), cmCert.getSerialNumber());
        if (certs.size() == 0)
        {
            cmCert = certRepository.insert(cmCert);
            // The issuer link is set after the insert for the same reason as in addCertToRepo: the
            // lookup needs the stored ID.
            cmCert.setIssuerCertId(this.getIssuerCertId(cmCert.getId(), true));
            certRepository.save(cmCert);
            KLogger.Write("Added CA certificate " + cmCert.getSubjectDn() + " for Issuer " + ca.getCaName() + " OK", KLogger.LOG_LEVEL_INFO);
        }
        else
        {
            KLogger.Write("Not adding CA certificate " + cmCert.getSubjectDn() + " for Issuer " + ca.getCaName() + " as it is already stored", KLogger.LOG_LEVEL_INFO);
        }
    }

    /**
     * Throws a plain Exception for an unknown ID and does no visibility check; callers turn it
     * into their own error.
     */
    public CertManCertificate getCertFromId(String certId) throws Exception
    {
        Optional<CertManCertificate> cert = certRepository.findById(certId);
        if (cert.isPresent() == false)
            throw new Exception("Could not locate certificate with ID " + certId);

        return cert.get();
    }

    /**
     * Based on a given certificate get the issuing certificate.
     * @param cert the certificate to find the issuer for
     * @return Certificate from DB
     * @throws ResponseStatusException in case of an issue
     */
    public X509Certificate getIssuerCert(X509Certificate cert) throws ResponseStatusException
    {
        // A root certificate is returned as its own issuer. Otherwise the candidates are stored
        // certificates whose subject DN equals this certificate's issuer DN. Several can share a
        // DN, for example a CA certificate and its renewal with a new key, so each is tested and
        // only one that CertUtils.CertIsIssuer accepts is returned.
        try {
            if (CertUtils.IsCertificateRoot(cert))
                return cert;

            X509Certificate issuerCert = null;
            List<CertManCertificate> potentialIssuers = findBySubjectDn(CertUtils.GetIssuerDn(cert));
            if (potentialIssuers.size() == 0)
                throw new Exception("No issuer certificate could not be found");

            // Must test each potential issuer cert
            for(CertManCertificate issuerCertMan: potentialIssuers)
            {
                issuerCert = CertUtils.GetCertFromPem(issuerCertMan.getPemCert());
                if (CertUtils.CertIsIssuer(cert, issuerCert))
                    return issuerCert;
            }
        }
        catch(Exception e) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Unable to get issuer for the certificate " + CertUtils.GetSubjectDn(cert) + " Error: " + e.getMessage());
        }

        // Reached when candidates exist but none of them is accepted as the issuer.
        throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Unable to get issuer for the certificate " + CertUtils.GetSubjectDn(cert));
    }

    /**
     * Based on a given certificate get the issuing certificate
     * @param certId the ID of the cert we want to get the issuer for
     * @return Certificate from DB.
     * @throws ResponseStatusException in case of an issue
     */
    public X509Certificate getIssuerCert(String certId) throws ResponseStatusException
    {
        X509Certificate cert = null;
        try {
            // Loads and parses the stored certificate, then runs the same search as the
            // X509Certificate overload.
            cert = CertUtils.GetCertFromPem(getCertFromId(certId).getPemCert());

            if (cert == null) // Will throw a generalised exception from the below catch.
                throw new Exception("Could not find an issuer");
        }
        catch(Exception e) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Unable to get issuer for the certificate with ID " + certId + ". " + e.getMessage());
        }

        // Errors while loading are reported with the certificate ID; errors in the issuer search
        // are reported with its subject DN.
        return getIssuerCert(cert);
    }

    /**
     * Based on a given certificate get the ID of the issuing certificate
     * @param certId the ID of the cert we want to get the issuer for
     * @param failNicely return an empty string instead of throwing when the issuer cannot be found
     * @return ID of the issuer certificate in the DB.
     * @throws ResponseStatusException in case of an issue
     */
    public String getIssuerCertId(String certId, boolean failNicely) throws ResponseStatusException
    {
        // Same search as getIssuerCert, but returns the stored record's ID. With failNicely true
        // every failure, including an unknown certificate ID, gives an empty string instead of an
        // exception.
        X509Certificate cert = null;
        try {
            cert = CertUtils.GetCertFromPem(getCertFromId(certId).getPemCert());

            if (CertUtils.IsCertificateRoot(cert))
                return certId;

            X509Certificate issuerCert = null;
            List<CertManCertificate> potentialIssuers = findBySubjectDn(CertUtils.GetIssuerDn(cert));
            if (potentialIssuers.size() == 0)
                throw new Exception("No issuer certificate could not be found");

            // Must test each potential issuer cert
            for(CertManCertificate issuerCertMan: potentialIssuers)
            {
                issuerCert = CertUtils.GetCertFromPem(issuerCertMan.getPemCert());
                if (CertUtils.CertIsIssuer(cert, issuerCert))
                    return issuerCertMan.getId();
            }
        }
        catch(Exception e) {
            if (failNicely)
                return "";
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Unable to get issuer for the certificate with ID " + certId + ". " + e.getMessage());
        }

        if (failNicely)
            return "";
        // Reached when candidates exist but none matches.
        throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Unable to get issuer for the certificate with ID " + certId + " as the issuer certificate could not be found");
    }

    /**
     * Based on a given certificate get the full chain and return it as a P7
     * @param certId the ID of the cert we want to get the chain for
     * @param orderEndEntityFirst true to put the end entity certificate first
     * @return PEM encoded P7 data for the certificate stored.
     * @throws ResponseStatusException in case of an issue
     */
    public String getP7ChainData(String certId, boolean orderEndEntityFirst) throws ResponseStatusException
    {
        // The chain starts with the certificate itself, and each issuer found is added after it,
        // so the list runs leaf to root, for example [EE, intermediate, root].
        ArrayList<String> certChain = new ArrayList<>();
        try {
            CertManCertificate cert = this.getCertFromId(certId);
            certChain.add(cert.getPemCert());

            X509Certificate lastCert = CertUtils.GetCertFromPem(cert.getPemCert());
            if (CertUtils.IsCertificateRoot(lastCert) == false)
            {
                // The walk stops at a root, when no stored certificate has the needed subject DN,
                // or when none of the candidates issued the current certificate. A partial chain
                // without a root is still returned.
                boolean foundRoot = false;
                while (lastCert != null && foundRoot == false) {
                    // It is not a root cert, so we need to find the issuer root cert
                    List<CertManCertificate> potentialIssuers = findBySubjectDn(CertUtils.GetIssuerDn(lastCert));
                    if (potentialIssuers.size() == 0)
                    {
                        lastCert=null; // this will end the search and will mean we don't have a root
                    }
                    else
                    {
                        boolean foundIssuerCert = false;
                        // Must test each potential issuer cert
                        for (CertManCertificate issuerCertMan : potentialIssuers) {
                            X509Certificate issuerCert = CertUtils.GetCertFromPem(issuerCertMan.getPemCert());
                            if (CertUtils.CertIsIssuer(lastCert, issuerCert)) {
                                certChain.add(issuerCertMan.getPemCert());

                                foundIssuerCert = true;
                                if (CertUtils.IsCertificateRoot(issuerCert)) {
                                    foundRoot = true;
                                }

                                // The matched issuer becomes the next certificate to look up,
                                // moving the walk one level toward the root.
                                lastCert = issuerCert; // Change to the new cert so we can search for its issuer
                                break;
                            }
                        }

                        // None of the candidates issued the cert, so end the search
                        if (foundIssuerCert == false)
                            lastCert = null;
                    }
                }
            }

            // Default comes back in reverse, we might want EE first
            if (orderEndEntityFirst == false)
                Collections.reverse(certChain);

            // orderEndEntityFirst false reverses the chain, so [EE, intermediate, root] becomes
            // [root, intermediate, EE] before the P7 is built.
            String[] certs = certChain.toArray(new String[0]);
            return CertUtils.GetP7FromCerts(certs);
        }
        catch(Exception e) {
            // Any failure, including an unknown ID or unparsable PEM, becomes 422.
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Unable to create a P7 for the certificate with ID " + certId + ". " + e.getMessage());
        }
    }

    /**
     * Counts every record, whatever its state or owner.
     */
    public long getTotalNumberOfCerts()
    {
        return certRepository.count();
    }

    /**
     * Counts revoked certificates that are not yet expired. A null username counts all owners;
     * otherwise only that owner's records.
     */
    public long getTotalNumberOfRevokedCerts(String username)
    {
        if (username == null)
            return certRepository.countCertManCertificateByValidToAfterAndRevoked(new Date(), true);

        return certRepository.countCertManCertificateByValidToAfterAndRevokedAndOwnerUsername(new Date(), true, username);
    }

    /**
     * Counts certificates whose validTo is before now, whether revoked or renewed. A null username
     * counts all owners. The long count is cast to int.
     */
    public int getNumExpiredCerts(String username)
    {
        if (username == null)
            return (int)certRepository.countCertManCertificateByValidToBefore(new Date());

        return (int)certRepository.countCertManCertificateByValidToBeforeAndOwnerUsername(new Date(), username);
    }

    /**
     * Active here means not yet expired, not revoked and not renewed, the same rule as the
     * search's "active" status.
     */
    public long getTotalNumberOfActiveCerts(String username)
    {
        if (username == null)
            return certRepository.countCertManCertificateByValidToAfterAndRevokedAndRenewed(new Date(), false, false);

        return certRepository.countCertManCertificateByValidToAfterAndRevokedAndRenewedAndOwnerUsername(new Date(), false, false, username);
    }

    /**
     * Counts by validTo falling between the dates. A null username covers all owners.
     */
    public int getNumCertsExpiringBetween(Date from, Date to, String username)
    {
        if (username == null)
            return (int)certRepository.countCertManCertificateByValidToBetween(from, to);

        return (int)certRepository.countCertManCertificateByValidToBetweenAndOwnerUsername(from, to, username);
    }

    /**
     * Counts by validFrom falling between the dates, used as the issuance time. A null username
     * covers all owners.
     */
    public int getNumCertsIssuedBetween(Date from, Date to, String username)
    {
        if (username == null)
            return (int)certRepository.countCertManCertificateByValidFromBetween(from, to);

        return (int)certRepository.countCertManCertificateByValidFromBetweenAndOwnerUsername(from, to, username);
    }

    /**
     * Active here means not expired and not revoked; renewed certificates are still counted,
     * unlike in getTotalNumberOfActiveCerts.
     */
    public int getNumActiveCertsByAlgorithm(String algorithm, String username)
    {
        if (username == null)
            return (int)certRepository.countCertManCertificateByValidToAfterAndSignatureAlgorithmAndRevoked(new Date(), algorithm, false);

        return (int)certRepository.countCertManCertificateByValidToAfterAndSignatureAlgorithmAndRevokedAndOwnerUsername(new Date(), algorithm, false, username);
    }

    /**
     * Same active rule as by signature algorithm, grouped by hash algorithm instead.
     */
    public int getNumActiveCertsByHash(String algorithm, String username)
    {
        if (username == null)
            return (int)certRepository.countCertManCertificateByValidToAfterAndHashAlgorithmAndRevoked(new Date(), algorithm, false);

        return (int)certRepository.countCertManCertificateByValidToAfterAndHashAlgorithmAndRevokedAndOwnerUsername(new Date(), algorithm, false, username);
    }

    /**
     * The key size is matched as a string, so the value must be in the same form as the stored
     * field.
     */
    public int getNumActiveCertsByKeySize(String keySize, String username)
    {
        if (username == null)
            return (int)certRepository.countCertManCertificateByValidToAfterAndKeySizeAndRevoked(new Date(), keySize, false);

        return (int)certRepository.countCertManCertificateByValidToAfterAndKeySizeAndRevokedAndOwnerUsername(new Date(), keySize, false, username);
    }

    /**
     * Active certificates from one issuer DN, matched exactly; a null username covers all owners.
     */
    public int getNumActiveCertsByIssuer(String issuerDn, String username)
    {
        if (username == null)
            return (int)certRepository.countCertManCertificateByIssuerDnAndValidToAfterAndRevoked(issuerDn, new Date(), false);

        return (int)certRepository.countCertManCertificateByIssuerDnAndValidToAfterAndRevokedAndOwnerUsername(issuerDn, new Date(), false, username);
    }

}
