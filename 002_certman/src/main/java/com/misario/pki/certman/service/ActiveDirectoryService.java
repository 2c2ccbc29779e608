/*
 * Keeps a single stored Active Directory configuration and uses it to build two Spring LDAP
 * templates, one rooted at the user base and one at the group base. Both bind with a stored
 * credential's username and decrypted password. getSettings loads the settings or creates them
 * with defaults, updateSettings merges and validates them, and updateContext applies them to the
 * templates, which also happens once when the application is ready. The query methods search users
 * and groups, check a password by binding and list a user's group names through those templates,
 * so they always use whatever settings updateContext last applied.
 */
package com.misario.pki.certman.service;

import com.misario.pki.certman.CertManException;
import com.misario.pki.certman.model.creds.CaCredential;
import com.misario.pki.certman.model.users.ad.ActiveDirectorySettings;
import com.misario.pki.certman.model.users.ad.ActiveDirectoryUser;
import com.misario.pki.certman.repositories.AdSettingsRepository;
import com.misario.pki.certman.utils.KLogger;

import java.util.List;
import java.util.Optional;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.http.HttpStatus;
import org.springframework.ldap.CommunicationException;
import org.springframework.ldap.core.AttributesMapper;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.ldap.query.LdapQuery;
import org.springframework.ldap.query.LdapQueryBuilder;
import org.springframework.ldap.query.SearchScope;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

import static org.springframework.ldap.query.LdapQueryBuilder.query;

@Service("activeDirectoryService")
public class ActiveDirectoryService {
    /**
     * Both templates are replaced outright by updateContext; until that runs with a credential
     * that resolves, searches use the templates the container injected.
     */
    @Autowired
    private LdapTemplate userLdapTemplate;

    @Autowired
    private LdapTemplate groupLdapTemplate;

    @Autowired
    private AdSettingsRepository adRepository;

    @Autowired
    private CaCredentialService credentialsService;

    /**
     * Defaults for a newly created settings row: at most 100 entries per search and a 5000 ms
     * search time limit.
     */
    private static final int COUNT_LIMIT_DEFAULT = 100;
    private static final int TIME_LIMIT_DEFAULT = 5 * 1000; // 5 seconds

    /**
     * Only the first stored row is used. When none exist, a row with default limits and no URL or
     * credential is inserted and returned, so on an empty store this call writes.
     */
    public ActiveDirectorySettings getSettings() throws Exception {
        List<ActiveDirectorySettings> allAdSettings = adRepository.findAll();

        if (allAdSettings == null || allAdSettings.isEmpty()) {
            // There is no settings held - create one and return
            ActiveDirectorySettings settings = new ActiveDirectorySettings();
            settings.setCountLimit(COUNT_LIMIT_DEFAULT);
            settings.setTimeLimit(TIME_LIMIT_DEFAULT);
            return adRepository.insert(settings);
        } else {
            // Return first setting
            return allAdSettings.get(0);
        }
    }

    /**
     * Merges into the stored settings: only non-empty strings and positive limits overwrite, so a
     * request with countLimit 0 keeps the stored 100. Validation runs on the merged result, so a
     * request may leave out the URL when one is already stored.
     */
    public ActiveDirectorySettings updateSettings(ActiveDirectorySettings newSettings) throws ResponseStatusException {
        try {
            ActiveDirectorySettings currentSettings = getSettings();

            if (newSettings.getUrl() != null && newSettings.getUrl().length() > 0) {
                currentSettings.setUrl(newSettings.getUrl());
            }

            if (newSettings.getCredentialId() != null && !newSettings.getCredentialId().isEmpty()) {
                // The credential must exist before its ID is accepted into the settings.
                Optional<CaCredential> c = credentialsService.findById(newSettings.getCredentialId());
                if (c.isPresent()) {
                    currentSettings.setCredentialId(newSettings.getCredentialId());
                } else {
                    throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "The credential ID specified does not relate to a stored credential");
                }
            }

            if (newSettings.getUserBase() != null && newSettings.getUserBase().length() > 0) {
                currentSettings.setUserBase(newSettings.getUserBase());
            }
            if (newSettings.getGroupBase() != null && newSettings.getGroupBase().length() > 0) {
                currentSettings.setGroupBase(newSettings.getGroupBase());
            }
            if (newSettings.getCountLimit() > 0) {
                currentSettings.setCountLimit(newSettings.getCountLimit());

            }
            if (newSettings.getTimeLimit() > 0) {
                currentSettings.setTimeLimit(newSettings.getTimeLimit());
            }
            if (currentSettings.getUrl() == null || currentSettings.getUrl().isEmpty()) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "The LDAP URL field is required");
            }

            if (!currentSettings.getUrl().startsWith("ldap")) {
                throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "The LDAP URL must start ldap or ldaps");
            }

            if (currentSettings.getCredentialId() == null || currentSettings.getCredentialId().isEmpty()) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "A credential for an account that has read-only permissions to AD is required");
            }

            // Templates are rebuilt before the save, so a credential that fails to resolve stops
            // the save and leaves the stored row unchanged.
            updateContext(currentSettings);

            return adRepository.save(currentSettings);
        } catch (ResponseStatusException respEx) {
            // Every ResponseStatusException, including the BAD_REQUEST ones above, reaches the
            // caller as 422 with its original reason.
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, respEx.getReason());
        } catch (Exception e) {
            // Any other failure, such as a repository or decryption error, is logged with its
            // detail and replaced by a generic 422 message.
            KLogger.Write("There was an error saving the Active Directory settings. " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "There was an error saving the Active Directory settings. Check the logs for more information");
        }
    }

    /**
     * Removes all rows, and the next getSettings call recreates the defaults. The live templates
     * keep their current connection until updateContext runs again.
     */
    public void deleteSettings() {
        adRepository.deleteAll();
    }

    /**
     * Runs once startup is complete so the templates use the stored settings. Failures are only
     * logged, which leaves the injected templates in place and the application running.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void initialise() {
        try {
            ActiveDirectorySettings adSettings = getSettings();
            updateContext(adSettings);
        } catch (Exception e) {
            KLogger.Write("There was an error during Active Directory initialisation. " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
        }
    }

    /**
     * The context source is created outside the Spring container, so afterPropertiesSet must be
     * called here to initialise it before the template uses it.
     */
    private LdapTemplate getTemplate(String url, String base, String credUsername, String credPassword, int timeLimit, int countLimit) {
        LdapContextSource ctxSrc = new LdapContextSource();
        ctxSrc.setUrl(url);
        ctxSrc.setBase(base);
        ctxSrc.setUserDn(credUsername);
        ctxSrc.setPassword(credPassword);
        ctxSrc.afterPropertiesSet();

        LdapTemplate template = new LdapTemplate(ctxSrc);
        // These limits become the defaults for every search made through this template; the time
        // limit is in milliseconds.
        template.setDefaultTimeLimit(timeLimit);
        template.setDefaultCountLimit(countLimit);
        template.setIgnorePartialResultException(true); // allows for ref errors

        return template;
    }


    /**
     * Does nothing when no credential ID is set. Otherwise both templates are rebuilt with the
     * same URL, credential and limits and differ only in base. A credential ID that no longer
     * resolves throws 422 and leaves both templates as they were.
     */
    public void updateContext(ActiveDirectorySettings adSettings) throws CertManException {
        if (adSettings.getCredentialId() != null && !adSettings.getCredentialId().isEmpty()) {
            // Perform lookup of credential
            Optional<CaCredential> cred = credentialsService.findById(adSettings.getCredentialId());
            if (cred.isPresent()) {
                // Get username from credential
                String credUsername = cred.get().getUsername();
                // Get decrypted password from credential service
                String credPassword = credentialsService.getCredentialClearPassword(adSettings.getCredentialId());

                userLdapTemplate = getTemplate(adSettings.getUrl(),
                        adSettings.getUserBase(),
                        credUsername,
                        credPassword,
                        adSettings.getTimeLimit(),
                        adSettings.getCountLimit());

                groupLdapTemplate = getTemplate(adSettings.getUrl(),
                        adSettings.getGroupBase(),
                        credUsername,
                        credPassword,
                        adSettings.getTimeLimit(),
                        adSettings.getCountLimit());
            } else {
                throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Could not locate credential with ID " + adSettings.getCredentialId() + ". The credential may not exist or has been deleted. A credential containing an account with read-only access to Active Directory is required");
            }
        }
    }

    /*
     * Get all groups containing a filter value
     */
    public List<String> getAllGroupsContaining(String containing) throws Exception {
        // Null or empty search text is refused before any LDAP call is made.
        if (containing == null || containing.isEmpty()) {
            throw new Exception("Please provide some text to search for groups containing that text");
        }

        try {
            // Requests only cn and matches group entries whose cn contains the text, so "adm"
            // becomes the pattern *adm*; the result is the list of those cn values.
            LdapQuery query = LdapQueryBuilder.query()
                    .attributes("cn")
                    .where("objectClass").is("group")
                    .and("cn").like("*" + containing + "*");

            List<String> search = groupLdapTemplate.search(query,
                    new AttributesMapper<String>() {
                        public String mapFromAttributes(Attributes attributes) throws NamingException {
                            return getAttribute("cn", attributes);
                        }
                    });

            return search;
        } catch (CommunicationException commsEx) {
            // Communication failures get a message about reachability, while every other error is
            // reported as a settings or permission problem; both are logged with the search text.
            KLogger.Write("There was an error communicating with the domain controller - unable to obtain groups from Active Directory. Search string was '" + containing + "'. Error was: " + commsEx.getMessage(), KLogger.LOG_LEVEL_ERROR);
            throw new Exception("Unable to obtain the groups from Active Directory as there was an error contacting the server. Ensure the settings are correct and the Active Directory server is up and reachable");
        } catch (Exception e) {
            KLogger.Write("There was an error obtaining the groups from Active Directory. Search string was '" + containing + "'. Error was: " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
            throw new Exception("There was an error obtaining the groups from Active Directory. Ensure the settings are correct and the AD User configured has the correct permissions to read from Active Directory");
        }
    }

    /**
     * Returns "" when the attribute is absent or its first value cannot be read as a String, so
     * the mappers never receive null for a missing attribute.
     */
    private String getAttribute(String attribName, Attributes attribs) {
        if (attribs.get(attribName) == null) {
            return "";
        }
        try {
            return (String) attribs.get(attribName).get(0);
        } catch (Exception e) {
            return "";
        }
    }

    public ActiveDirectoryUser getUser(String username) throws Exception {

        // The filter combines objectClass user, objectCategory person and a match on
        // samaccountname or userprincipalname, so either login form can find the account.
        LdapQuery query = LdapQueryBuilder.query()
                .where("objectClass").is("user")
                .and(query()
                        .where("objectCategory").is("person")
                        .and(query().where("samaccountname").is(username))
                        .or(query().where("userprincipalname").is(username)));

        // Attribute names are given in lower case, which works because LDAP attribute names are
        // case-insensitive.
        List<ActiveDirectoryUser> search = userLdapTemplate.search(query,
                new AttributesMapper<ActiveDirectoryUser>() {
                    public ActiveDirectoryUser mapFromAttributes(Attributes attributes) throws NamingException {
                        return new ActiveDirectoryUser(getAttribute("cn", attributes),
                                getAttribute("displayname", attributes),
                                getAttribute("userprincipalname", attributes),
                                getAttribute("samaccountname", attributes),
                                getAttribute("distinguishedname", attributes),
                                getAttribute("mail", attributes));
                    }
                });

        if (search == null || search.isEmpty()) {
            throw new Exception("User " + username + " was not found in Active Directory");
        }


        // When several entries satisfy the filter, only the first match is returned.
        return search.get(0);
    }

    /**
     * The user is looked up first, so an unknown name fails with the not-found message from
     * getUser before any password is tried.
     */
    public ActiveDirectoryUser authenticateUser(String username, String password) throws Exception {
        ActiveDirectoryUser user = getUser(username);

        LdapQuery query = LdapQueryBuilder.query()
                .where("objectClass").is("user")
                .and(query()
                        .where("objectCategory").is("person")
                        .and(query().where("samaccountname").is(username))
                        .or(query().where("userprincipalname").is(username)));

        try {
            // An empty password is refused here, so it never reaches the server as a bind attempt.
            if (password == null || password.isEmpty()) {
                throw new Exception("Empty password");
            }
            // authenticate searches with the same filter and binds as the found entry using the
            // given password; any failure, including a wrong password, becomes one generic
            // message.
            userLdapTemplate.authenticate(query, password);
        } catch (Exception e) {
            throw new Exception("User exists in Active Directory but failed to authenticate with the provided password");
        }

        return user;
    }

    public List<String> getUsersGroupsFromDn(String userDn) {
        // Searches the whole subtree under the group base for groups whose member attribute
        // matches userDn under the matching rule named in the filter, and maps each result to its
        // cn as a string.
        List<String> allGroups = groupLdapTemplate.search(query().searchScope(SearchScope.SUBTREE)
                        .where("member:1.2.840.113556.1.4.1941:").is(userDn),
                (AttributesMapper<String>) attribs -> attribs.get("cn").get().toString());


        return allGroups;
    }

}
