/*
 * Exposes the admin endpoints for managing local user accounts and their API tokens under
 * /admin/users, with most lookups and writes handed to MongoUserDetailsService. Create and update
 * requests first pass through a private check method that rejects bad input with an HTTP status
 * and forces the account type to LOCAL before the service is called. The "email password" variants
 * pass the same flag to both the check and the service call, so the check can demand an email
 * address. Token creation chains a user lookup, JWT creation by JwtTokenProvider and storage by
 * ApiTokenService. Successful creates, updates and deletes are written to KLogger.
 */
package com.misario.pki.certman.controller;

import com.google.api.client.util.Lists;
import com.misario.pki.certman.CertManException;
import com.misario.pki.certman.model.users.AccountTypes;
import com.misario.pki.certman.model.users.ApiToken;
import com.misario.pki.certman.model.users.CertManUser;
import com.misario.pki.certman.model.users.api.AddApiTokenApi;
import com.misario.pki.certman.security.auth.JwtTokenProvider;
import com.misario.pki.certman.service.ApiTokenService;
import com.misario.pki.certman.service.MongoUserDetailsService;
import com.misario.pki.certman.utils.DataUtils;
import com.misario.pki.certman.utils.KLogger;
import com.mongodb.client.DistinctIterable;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping("/admin/users")
public class UserController
{
    @Autowired
    private MongoUserDetailsService userService;
    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    JwtTokenProvider jwtTokenProvider;

    @Autowired
    ApiTokenService apiTokenService;

    /**
     * Returns the service's Optional as it is; this method adds no not-found handling.
     */
    @Operation(summary= "Get a user given its ID", hidden = false)
    @GetMapping("/{id}")
    public Optional<CertManUser> getUserbyId(@PathVariable("id") String id)
    {
        return userService.findById(id);
    }

    @Operation(summary= "Get a user given its username", hidden = false)
    @GetMapping("/username/{username}")
    public Optional<CertManUser> getUserbyUsername(@PathVariable("username") String username)
    {
        return userService.findByUsername(username);
    }

    @Operation(summary= "Return all users", hidden = false)
    @GetMapping("")
    public List<CertManUser> getAllUsers()
    {
        return	userService.getAll();
    }

    /**
     * Validates a new user and normalises it in place, returning the same instance. A username
     * that is null or "" gives 400, as does one containing a backslash. When emailPassword is
     * true, a missing or empty email gives 422. Checks run in that order, so a request with no
     * username and no email reports only the username error.
     */
    private CertManUser checkNewUser(CertManUser user, boolean emailPassword)
    {
        if ((user.getUsername() == null) || (user.getUsername().length() == 0))
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "A username must be specified for a new user");

        if (user.getUsername() != null && user.getUsername().contains("\\"))
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "A local username cannot contain '\\'");

        if (emailPassword && (user.getEmail() == null || user.getEmail().length() == 0))
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "An email address must be provided in order to be able to email the user a password");

        // Only an unset enabled flag is defaulted; an explicit false from the caller is kept.
        if (user.isEnabled() == null)
            user.setEnabled(true);

        // Every user created here is LOCAL, whatever account type the request body carried.
        user.setAccountType(AccountTypes.LOCAL);
        return user;
    }

    @Operation(summary= "Add a new user", hidden = false)
    @RequestMapping(value="/add", method = RequestMethod.POST)
    public CertManUser addNewUser(@RequestBody CertManUser user)
    {
        user = checkNewUser(user, false);
        // The false flag matches the one given to checkNewUser, so no email address was required.
        CertManUser newUser = userService.insert(user, false);
        KLogger.Write("User '"+newUser.getUsername()+"' with ID "+ newUser.getId()+" was added", KLogger.LOG_LEVEL_INFO);
        return newUser;
    }

    @Operation(summary= "Add an API token for a user", hidden = false)
    @RequestMapping(value="/addapitoken", method = RequestMethod.POST)
    public ApiToken addApiTokenForUser(@RequestBody AddApiTokenApi tokenReq)
    {
        // The outer try lets the 422 errors raised inside pass through with their own status,
        // while any other failure, such as from storing the token or reading its expiry, becomes a
        // 500.
        try
        {
            // The user is looked up before the token name is checked, so an unknown username is
            // reported even when the name is also missing.
            Optional<CertManUser> optUser = userService.findByUsername(tokenReq.getUsername());
            if (optUser.isEmpty())
                throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Cannot add an API token for user: " + tokenReq.getUsername() + " as no user exists with that usernaname");

            if (tokenReq.getTokenName() == null || tokenReq.getTokenName().length() == 0)
                throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Cannot add an API token for user: " + tokenReq.getUsername() + ". A name for the token is required");

            String jwtToken;
            try
            {
                // Any exception from JWT creation is turned into a 422 carrying its message,
                // instead of falling to the 500 handler below.
                jwtToken = jwtTokenProvider.createApiToken(tokenReq.getUsername(), tokenReq.getValiditySeconds());
            } catch (Exception e) {
                throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Could not create API token for user: " + tokenReq.getUsername() + ". Error: " + e.getMessage());
            }

            // The stored expiry is read back from the signed token itself, not worked out from the
            // requested validity seconds.
            return apiTokenService.addToken(optUser.get(), tokenReq.getTokenName(), jwtToken, jwtTokenProvider.getExpiryFromToken(jwtToken));
        }
        catch (ResponseStatusException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Could not create API token for user: '" + tokenReq.getUsername() + "'. Error: " + e.getMessage());
        }
    }

    @Operation(summary= "Gets API tokens for a user", hidden = false)
    @GetMapping("/{id}/getapitokens")
    public ApiToken[] getApiTokensForUser(@PathVariable("id") String id)
    {
        return apiTokenService.getTokensForUser(id);
    }

    @Operation(summary= "Revoke an API token", hidden = false)
    @PostMapping("/revokeapitoken/{id}")
    public void revokeApiToken(@PathVariable("id") String id)
    {
        apiTokenService.revokeToken(id);
    }

    @Operation(summary= "Add a new user, creates a random password and emails to the user setting their account to require a password reset on first logon", hidden = false)
    @RequestMapping(value="/addandemailpassword", method = RequestMethod.POST)
    public CertManUser addUserAndEmailPassword(@RequestBody CertManUser user)
    {
        // Passing true makes checkNewUser require an email, and the same flag goes to insert.
        user = checkNewUser(user, true);
        CertManUser newUser = userService.insert(user, true);
        KLogger.Write("User '"+newUser.getUsername()+"' with ID "+ newUser.getId()+" was added", KLogger.LOG_LEVEL_INFO);
        return newUser;
    }

    @SuppressWarnings("unchecked")
    @Operation(summary= "Returns a list of all usernames", hidden = false)
    @GetMapping("/usernames")
    public List<String> getUsernames()
    {
        // Reads the distinct values of the "username" field straight from the "users" collection,
        // so repeated names appear once; the result order is whatever MongoDB returns.
        DistinctIterable<String> usernames = mongoTemplate.getCollection("users").distinct("username", String.class);
        // Copies the iterable into a List so it can be returned as the response body.
        return Lists.newArrayList(usernames);
    }

    @Operation(summary= "Update a user", hidden = false)
    @PatchMapping("/{id}/update")
    public CertManUser updateUser(@PathVariable("id") String id, @RequestBody CertManUser updatedUser) throws CertManException 
    {
        updatedUser = checkUpdateUser(id, updatedUser, false);

        CertManUser newUser = userService.update(id, updatedUser, false);

        // Logs a copy, not newUser itself, with the password blanked so it does not appear in the
        // JSON log line; the returned user is left unchanged.
        CertManUser logUser = new CertManUser();
        DataUtils.CopyNonNullProperties(newUser, logUser);
        logUser.setPassword("");

        KLogger.Write("User '"+newUser.getUsername()+"' with ID "+ newUser.getId()+" was updated. New settings: " + DataUtils.ObjectToJsonString(logUser), KLogger.LOG_LEVEL_INFO);
        return newUser;
    }

    /**
     * Shared check for the update-by-ID endpoints: 404 when the ID is unknown, 422 when the stored
     * account is not LOCAL. With emailPassword set it gives 422 only when neither the request body
     * nor the stored record has a non-empty email. For example, a body with no email passes if the
     * stored user has one.
     */
    private CertManUser checkUpdateUser(String userId, CertManUser updatedUser, boolean emailPassword)
    {
        Optional<CertManUser> currentUser = userService.findById(userId);
        if (!currentUser.isPresent())
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "There is no user with id " + userId);

        if (currentUser.get().getAccountType() != AccountTypes.LOCAL)
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "You can only update local accounts. This account is managed by " + AccountTypes.name(currentUser.get().getAccountType()) );

        if (emailPassword) {
            if ((updatedUser.getEmail() == null || updatedUser.getEmail().isEmpty()) && (currentUser.get().getEmail() == null || currentUser.get().getEmail().isEmpty())) {
                throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "The user requires an email address for the password to be emailed");
            }
        }

        // Pins the account type to LOCAL so an update body cannot turn the account into another
        // type.
        updatedUser.setAccountType(AccountTypes.LOCAL);
        return updatedUser;
    }

    @Operation(summary= "Updates a user, creates a random password and emails to the user setting their account to require a password reset at next logon", hidden = false)
    @PatchMapping("/{id}/updateandemailpassword")
    public CertManUser updateUserAndEmailPassword(@PathVariable("id") String id, @RequestBody CertManUser updatedUser) throws CertManException 
    {
        updatedUser = checkUpdateUser(id, updatedUser, true);

        CertManUser newUser = userService.update(id, updatedUser, true);

        KLogger.Write("User '"+newUser.getUsername()+"' with ID "+ newUser.getId()+" was updated", KLogger.LOG_LEVEL_INFO);
        return newUser;
    }

    @Operation(summary= "Update a user based on their username", hidden = false)
    @PatchMapping("/{username}/updatebyusername")
    public CertManUser updateUserByUsername(@PathVariable("username") String username, @RequestBody CertManUser user) throws CertManException
    {
        // Resolves the username to a stored user and then updates by that user's ID. It repeats
        // the not-found and LOCAL-only checks but has no email handling, since it always passes
        // false.
        Optional<CertManUser> currentUser = userService.findByUsername(username);
        if (!currentUser.isPresent())
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "There is no user with username " + username);

        if (currentUser.get().getAccountType() != AccountTypes.LOCAL)
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "You can only update local accounts. This account is managed by " + AccountTypes.name(currentUser.get().getAccountType()));

        user.setAccountType(AccountTypes.LOCAL);

        CertManUser newUser = userService.update(currentUser.get().getId(), user, false);
        KLogger.Write("User '"+newUser.getUsername()+"' with ID "+ newUser.getId()+" was updated", KLogger.LOG_LEVEL_INFO);
        return newUser;
    }

    @Operation(summary= "Delete a user", hidden = false)
    @DeleteMapping("/{id}")
    public void deleteUser(@PathVariable("id") String id)
    {
        // The lookup happens before the delete so an unknown ID gives 404, and so the username is
        // still available for the log line once the record is gone.
        Optional<CertManUser> user = userService.findById(id);
        if (!user.isPresent())
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "There is no user with ID "+ id);

        userService.delete(id);
        KLogger.Write("User '" + user.get().getUsername() + "' with ID " + id + " was deleted", KLogger.LOG_LEVEL_INFO);
    }

    @Operation(summary= "Returns all CAs this user is authorised for - including those attributed via teams", hidden = false)
    @GetMapping("/{id}/authorisedcas")
    public List<String> getAuthorisedCas(@PathVariable("id") String id)
    {
        return userService.getAuthorisedCas(id);
    }

}
