package com.misario.pki.certman.controller;

import com.misario.pki.certman.CertManException;
import com.misario.pki.certman.model.users.CertManTeam;
import com.misario.pki.certman.model.users.CertManUser;
import com.misario.pki.certman.model.users.api.AddCaToTeamsApi;
import com.misario.pki.certman.model.users.api.UserTeamApi;
import com.misario.pki.certman.service.TeamsService;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * API for Teams
 */
@RestController
@RequestMapping("/admin/teams")
public class TeamsController
{
    /**
     * All team rules live in TeamsService. This controller only maps routes under /admin/teams.
     */
    @Autowired
    TeamsService teamsService;

    /**
     * Get all teams
     *
     * @return a List of CertManTeam
     */
    @Operation(summary = "Return all teams", hidden = false)
    @GetMapping("")
    public List<CertManTeam> getAllTeams()
    {
        return teamsService.getAllTeams();
    }

    /**
     * Get team by ID
     *
     * @param id
     *      The team id
     *
     * @return the CertManTeam
     */
    @Operation(summary = "Return a team based on ID", hidden = false)
    @GetMapping("/{id}")
    public Optional<CertManTeam> getTeam(@PathVariable("id") String id)
    {
        // Empty when no team has this id.
        return teamsService.getTeam(id);
    }

    /**
     * Get team by name
     *
     * @param name
     *      The team name
     *
     * @return the CertManTeam
     */
    @Operation(summary = "Return a team based its name", hidden = false)
    @GetMapping("/byname/{name}")
    public Optional<CertManTeam> getTeamByName(@PathVariable("name") String name)
    {
        // Looks up by name instead of id; empty when none matches.
        return teamsService.getTeamByName(name);
    }

    /**
     * Add a new team
     *
     * @param team
     *      The new team
     *
     * @return the CertManTeam
     */
    @Operation(summary = "Add a new team")
    @RequestMapping(value = "/add", method = RequestMethod.POST)
    public CertManTeam addNewTeam(@RequestBody CertManTeam team)
    {
       // Declared with RequestMapping and POST, which maps the same way as PostMapping.
       return  teamsService.addNewTeam(team);
    }

    /**
     * Delete a team
     *
     * @param id
     *      The team id
     */
    @Operation(summary = "Delete a team")
    @DeleteMapping("/{id}")
    public void deleteTeam(@PathVariable("id") String id)
    {
        // With a void return Spring replies with an empty body when the service does not throw.
        teamsService.deleteTeam(id);
    }

    /**
     * Update a team
     *
     * @param id
     *      the team id
     * @param team
     *      the updated team
     *
     * @return the CertManTeam
     *
     * @throws CertManException
     *      If something fails update a team
     */
    @Operation(summary = "Update a team", hidden = false)
    @PatchMapping("/{id}/update")
    public CertManTeam updateTeam(@PathVariable("id") String id, @RequestBody CertManTeam team) throws CertManException
    {
        // The path id selects the team and the body carries the new values. A CertManException
        // from the service propagates to Spring's error handling.
        return teamsService.updateTeam(id, team);
    }

    /**
     * Add user to a team
     *
     * @param userTeam
     *      UserTeamApi describing what's happening
     *
     * @return the CertManUser
     */
    @Operation(summary = "Add a user to a team", hidden = false)
    @PostMapping("/adduser")
    public CertManUser addUserToTeam(@RequestBody UserTeamApi userTeam)
    {
        // The body names both the user and the team. The updated user is returned so the caller
        // sees the new membership.
        return teamsService.addUserToTeam(userTeam);
    }

    /**
     * Remove a user from a team
     *
     * @param userTeam
     *      UserTeamApi describing what's happening
     *
     * @return the CertManUser
     */
    @Operation(summary = "Remove a user from a team", hidden = false)
    @PostMapping("/removeuser")
    public CertManUser removeUserFromTeam(@RequestBody UserTeamApi userTeam)
    {
        // Same body shape as adduser. The returned user reflects the removal.
        return teamsService.removeUserFromTeam(userTeam);
    }

    /**
     * Get members of a team given the team name
     *
     * @param teamname
     *      The team name
     *
     * @return a List of CertManUser
     */
    @Operation(summary = "Get members of a team", hidden = false)
    @GetMapping("/membersfromname/{teamname}")
    public List<CertManUser> getMembersByTeamName(@PathVariable("teamname") String teamname)
    {
        // Members by team name. The /membersfromid route below does the same by id.
        return teamsService.getMembersByTeamName(teamname);
    }

    /**
     * Get members of a team given the team id
     *
     * @param id
     *      The team id
     *
     * @return a List of CertManUser
     */
    @Operation(summary = "Get members of a team", hidden = false)
    @GetMapping("/membersfromid/{id}")
    public List<CertManUser> getMembersByTeamId(@PathVariable("id") String id)
    {
        // Members by team id. The service decides what an unknown id returns.
        return teamsService.getMembersByTeamId(id);
    }

    /**
     * Get teams for a user
     *
     * @param username
     *      The user name
     *
     * @return a List of CertManTeam
     */
    @Operation(summary = "Get a users teams by specifying the username", hidden = false)
    @GetMapping("/forusername/{username}")
    public List<CertManTeam> getTeamsForUsername(@PathVariable("username") String username)
    {
        // Teams by username. The /foruserid route below does the same by user id.
        return teamsService.getTeamsForUsername(username);
    }

    /**
     * Get teams for a user
     *
     * @param id
     *      The user id
     *
     * @return a List of CertManTeam
     */
    @Operation(summary = "Get members of a team", hidden = false)
    @GetMapping("/foruserid/{id}")
    public List<CertManTeam> getTeamsForUserId(@PathVariable("id") String id)
    {
        // The operation summary repeats the members text, but this returns the teams of the user
        // with this id.
        return teamsService.getTeamsForUserId(id);
    }

    /**
     * Add a CA ID as an authorised CA to the provided team IDs
     *
     * @param caToTeams
     *      AddCaToTeamsApi detailing the required changes
     */
    @Operation(summary = "Add a CA ID as an authorised CA to the provided team IDs", hidden = false)
    @PostMapping("/addcatoteams")
    public void addCaIdToTeams(@RequestBody AddCaToTeamsApi caToTeams)
    {
        // One CA id is added to every team id in the list. Empty lists and unknown ids are handled
        // by the service.
        teamsService.addCaToTeams(caToTeams.getCaId(), caToTeams.getTeamIds());
    }
}
