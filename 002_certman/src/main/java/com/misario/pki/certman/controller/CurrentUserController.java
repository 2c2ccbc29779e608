/*
 * Serves data scoped to the logged-in user under /currentuser, taking the username from
 * UserUtils.GetLoggedInUsername. Team lookups pass that username straight to TeamsService. CA
 * authorisations and API tokens are keyed by stored user ID, so those handlers first load the user
 * through MongoUserDetailsService and answer 500 if it is missing. The issuer-name list reuses the
 * authorised-CA handler and maps each ID to a name through the CA repository.
 */
package com.misario.pki.certman.controller;

import com.misario.pki.certman.model.ca.CertAuthority;
import com.misario.pki.certman.model.users.ApiToken;
import com.misario.pki.certman.model.users.CertManTeam;
import com.misario.pki.certman.model.users.CertManUser;
import com.misario.pki.certman.repositories.CertAuthorityRepository;
import com.misario.pki.certman.service.ApiTokenService;
import com.misario.pki.certman.service.MongoUserDetailsService;
import com.misario.pki.certman.service.TeamsService;
import com.misario.pki.certman.utils.KLogger;
import com.misario.pki.certman.utils.UserUtils;

import io.swagger.v3.oas.annotations.Operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping("/currentuser")
public class CurrentUserController {

    /**
     * The services and repository are injected by Spring after construction, and the handlers rely
     * on them being set.
     */
    @Autowired
    MongoUserDetailsService userService;

    @Autowired
    TeamsService teamsService;

    @Autowired
    private CertAuthorityRepository caRepository;

    @Autowired
    ApiTokenService apiTokenService;


    @Operation(summary = "Returns the current logged in user's details", hidden = false)
    @GetMapping(value = "")
    public CertManUser getUser() {
        Optional<CertManUser> user = userService.findByUsername(UserUtils.GetLoggedInUsername());
        if (user.isEmpty()) {
            // A missing user record is reported here as 404, while the handlers below report the
            // same condition as 500.
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "No user is logged in");
        }
        return user.get();
    }


    @Operation(summary = "Returns all available teams", hidden = false)
    @GetMapping(value = "/teams")
    public List<CertManTeam> getAllTeams() {
        return teamsService.getAllTeams();
    }


    @Operation(summary = "Returns a team", hidden = false)
    @GetMapping(value = "/team/{id}")
    public Optional<CertManTeam> getTeam(@PathVariable("id") String id) {
        // The service's Optional is returned without a 404 check.
        return teamsService.getTeam(id);
    }


    @Operation(summary = "Returns the current logged in user's teams", hidden = false)
    @GetMapping(value = "/myteams")
    public List<CertManTeam> getMyTeams() {
        // The username goes to the service directly, so no user record lookup happens in this
        // handler.
        return teamsService.getTeamsForUsername(UserUtils.GetLoggedInUsername());
    }



    @Operation(summary = "Returns the current logged in user's teams that can be searched", hidden = false)
    @GetMapping(value = "/mysearchteams")
    public List<CertManTeam> getMySearchTeams() {
        // This differs from /myteams only in the service method called, which returns the teams
        // the user may search.
        return teamsService.getSearchTeamsForUsername(UserUtils.GetLoggedInUsername());
    }



    @Operation(summary = "Updates the current logged in user's details", hidden = false)
    @PatchMapping(value = "/update")
    public CertManUser updateUser(@RequestBody CertManUser updatedUser) {
        // The log line uses the username and ID from the object the service returns, so it shows
        // the values after the update.
        CertManUser u = userService.updateCurrentUser(updatedUser);
        KLogger.Write("Own user details were updated for user '" + u.getUsername() + "' with ID: " + u.getId(), KLogger.LOG_LEVEL_INFO);
        return u;
    }

    @Operation(summary = "Returns all issuer names the current user is authorised for", hidden = false)
    @GetMapping(value = "/myissuers")
    public List<String> getAuthorisedIssuerNames() {
        List<String> authorisedCaNames = new ArrayList<>();
        // This calls the handler below as an ordinary method, so a missing user stops this request
        // with the same 500.
        List<String> authorisedCaIds = getAuthorisedCas();
        for (String caId : authorisedCaIds) {
            Optional<CertAuthority> ca = caRepository.findById(caId);
            // IDs with no stored CA are skipped without error, so three authorised IDs of which
            // one has no record yield two names. Names keep the order of the ID list.
            if (ca.isPresent()) {
                authorisedCaNames.add(ca.get().getCaName());
            }
        }
        return authorisedCaNames;
    }



    @Operation(summary = "Returns all issuer IDs the current user is authorised for", hidden = false)
    @GetMapping(value = "/authorisedcas")
    public List<String>  getAuthorisedCas() {
        Optional<CertManUser> userOpt = userService.findByUsername(UserUtils.GetLoggedInUsername());
        if (userOpt.isEmpty()) {
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Unable to get the logged in user");
        }
        // Authorisation is resolved from the stored user ID, not the username, which is why the
        // user record is loaded first.
        return userService.getAuthorisedCas(userOpt.get().getId());
    }


    @Operation(summary = "Returns all API tokens associated with the current user", hidden = false)
    @GetMapping(value = "/myapitokens")
    public ApiToken[] getApiTokens() {
        Optional<CertManUser> userOpt = userService.findByUsername(UserUtils.GetLoggedInUsername());
        if (userOpt.isEmpty()) {
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Unable to get the logged in user");
        }
        // Tokens are fetched by the stored user ID and come back as an array rather than a list.
        return apiTokenService.getTokensForUser(userOpt.get().getId());
    }



    @Operation(summary = "Revoke an API token", hidden = false)
    @PostMapping(value = "/revokeapitoken/{id}")
    public void revokeApiToken(@PathVariable("id") String id) {
        apiTokenService.revokeToken(id);
    }




}
