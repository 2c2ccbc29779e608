/*
 * Manages teams for a certificate manager: creating, updating and deleting them, their membership,
 * their IP white lists and the certificate authorities they may use. Teams and users are stored
 * separately. A user holds an array of team IDs, and a team holds arrays of authorised CA IDs,
 * admin usernames and AD groups, so membership changes save the user and CA changes save the team.
 * Failures are thrown as ResponseStatusException with an HTTP status. The admin rules in
 * deleteTeam, updateTeam and removeUserFromTeam all count admin teams and their members so that at
 * least one admin team, and at least one admin member, remains.
 */
package com.misario.pki.certman.service;

import com.misario.pki.certman.model.CertManSettings;
import com.misario.pki.certman.model.ca.CertAuthority;
import com.misario.pki.certman.model.users.CertManTeam;
import com.misario.pki.certman.model.users.CertManUser;
import com.misario.pki.certman.model.users.LocalUserGroups;
import com.misario.pki.certman.model.users.api.UserTeamApi;
import com.misario.pki.certman.repositories.CertAuthorityRepository;
import com.misario.pki.certman.repositories.LocalUserRepository;
import com.misario.pki.certman.repositories.TeamsRepository;
import com.misario.pki.certman.utils.CmSettings;
import com.misario.pki.certman.utils.DataUtils;
import com.misario.pki.certman.utils.KLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.server.ResponseStatusException;

@Service
public class TeamsService
{
    @Autowired
    TeamsRepository teamsRepository;

    @Autowired
    LocalUserRepository usersRepository;

    @Autowired
    private CertAuthorityRepository caRepository;

    public List<CertManTeam> getAllTeams()
    {
        // Returns every stored team, with no filtering by user or group.
        return teamsRepository.findAll();
    }

    /**
     * Returns an empty Optional when the ID is unknown, unlike getTeamById, which throws.
     */
    public Optional<CertManTeam> getTeam(@PathVariable("id") String id) {
        return teamsRepository.findById(id);
    }

    public Optional<CertManTeam> getTeamByName(@PathVariable("name") String name) {
        return teamsRepository.findByName(name);
    }

    public String getIpWhiteListForUser(CertManUser user)
    {
        StringBuilder ipWhiteList = new StringBuilder();

        List<CertManTeam> usersTeams = getTeamsForUser(user);
        // Get a list of all IP addresses that belong to the same teams as the user - this is the list of IP
        // addresses that the user is allowed to connect from

        // Teams with no IP white list add no entries; if none of the teams has one, an empty string is returned
        for (CertManTeam t : usersTeams)
        {
            if (t.getIpWhiteList() != null && !t.getIpWhiteList().isEmpty())
            {
                ipWhiteList.append(t.getIpWhiteList() + ",");
            }
        }

        // Loopback is added only when at least one team restricts addresses. An empty result is
        // left empty so that it still means no restriction.
        if (ipWhiteList.length() > 0)
        {
            ipWhiteList.append("127.0.0.1,");
            ipWhiteList.append("0:0:0:0:0:0:0:1");
            return ipWhiteList.substring(0, ipWhiteList.length());
        }
        return "";
    }

    private String checkIpListValid(String ipList)
    {
        if (ipList != null)
        {
            // Only spaces are stripped, so "a, b" is validated and stored as "a,b". A null list is
            // passed on to the validator unchanged.
            ipList = ipList.replaceAll(" ", "");  // Remove whitespace
        }
        if (!DataUtils.ValidIpList(ipList))  // Validate the IP address white list
        {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "The permitted IP address list was not valid. Leave blank to allow all IP addresses. Or specify individual, wildcarded or ranges of IP addresses. e.g. 126.0.0.1, 10.15.6.1-10.15.6.128, 10.15.*.*");
        }
        return ipList;
    }

    public CertManTeam addNewTeam(@RequestBody CertManTeam team)
    {
        // A missing or empty name is refused with status 400 before any other check.
        if (team.getName() == null || team.getName().length() == 0)
        {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "A name must be specified for a new team");
        }

        // The white list is validated and normalised before the defaults and the duplicate-name
        // check. An invalid list is therefore reported with 422 even when the name is already
        // taken.
        team.setIpWhiteList(checkIpListValid(team.getIpWhiteList()));   // validate the IP address white list

        // A missing or empty internal group makes the new team a user team, never an admin team.
        if (team.getInternalGroup() == null || team.getInternalGroup().length() == 0)
        {
            team.setInternalGroup(LocalUserGroups.USER_GROUP);
        }

        if (team.getDontSendEmailsOnIssue() == null)
        {
            team.setDontSendEmailsOnIssue(false);
        }

        if (team.getDontSendReminderEmails() == null)
        {
            team.setDontSendReminderEmails(false);
        }
        // Names are unique across teams. A second team with the same name is refused with 422
        // before anything is written.
        Optional<CertManTeam> existingTeam = teamsRepository.findByName(team.getName()) ;
        if (existingTeam.isPresent())
        {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Cannot add team '" + team.getName() + "' as a team with that name already exists");
        }

        // The null arrays are replaced with empty arrays so that code that reads them later sees
        // an empty array rather than null.
        if (team.getAuthorisedCas() == null)
        {
            team.setAuthorisedCas(new String[0]);
        }

        if (team.getAdminUsernames() == null)
        {
            team.setAdminUsernames(new String[0]);
        }

        if (team.getAdGroups() == null)
        {
            team.setAdGroups(new String[0]);
        }

        // insert is used instead of save, so the team is stored as a new record.
        CertManTeam newTeam = teamsRepository.insert(team);

        KLogger.Write("Team '" + team.getName() + "' with ID " + team.getId() + " was added", KLogger.LOG_LEVEL_INFO);

        return newTeam;
    }

    public boolean userIsMemberOfTeam(String username, CertManTeam team)
    {
        // Resolving the username throws 400 for null and 422 for an unknown user, so this never
        // returns false for a missing user. The team IDs are compared with equals, which is
        // case-sensitive.
        List<CertManTeam> usersTeams = getTeamsForUsername(username);
        return usersTeams.stream().filter(o -> o.getId().equals(team.getId())).findFirst().isPresent();
    }

    public void deleteTeam(@PathVariable("id") String id)
    {
        Optional<CertManTeam> teamOpt = teamsRepository.findById(id);
        if (!teamOpt.isPresent())
        {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "There is no team with ID " + id);
        }
        CertManTeam team = teamOpt.get();

        // Teams that are not admin teams are deleted with no check on their members or on other
        // teams.
        if (LocalUserGroups.IsAdmin(team.getInternalGroup()))
        {
            // Check that there are no users in team
            List<CertManUser> teamUsers = usersRepository.findAllByTeamsIds(id);
            if (teamUsers != null && teamUsers.size() > 0)
            {
                throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "The team '" + team.getName() + "' is an admin team and still has users associated with it. First remove all users from the team, then delete");
            }

            // Now check that it's not the last admin team
            List<CertManTeam> allTeams = getAllTeams();
            // This counts every admin team, including the one being deleted. A count of 1 means
            // this team is the only admin team left.
            int numAdminTeams = 0;
            for (CertManTeam t : allTeams)
            {
                if (LocalUserGroups.IsAdmin(t.getInternalGroup()))
                {
                    numAdminTeams++;
                }
            }
            if (numAdminTeams == 1)
            {
                throw  new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "The team '" + team.getName() + "' is the last admin team and can not be deleted");
            }
        }
        // The delete happens only after both admin checks pass.
        teamsRepository.deleteById(id);
        KLogger.Write("Team '" + team.getName() + "' with ID " + id + " was deleted", KLogger.LOG_LEVEL_INFO);
    }

    private CertManTeam updateChangedFields(CertManTeam teamWithUpdates, CertManTeam teamToUpdate)
    {
        // The name check runs first. Keeping the same name on the same team is allowed because the
        // match is against this team's own ID, compared ignoring case.
        if (teamWithUpdates.getName() != null && !teamWithUpdates.getName().isEmpty())
        {
            // Check that the name isn't already used
            Optional<CertManTeam> existingTeam = teamsRepository.findByName(teamWithUpdates.getName()) ;
            if (existingTeam.isPresent() && existingTeam.get().getId().compareToIgnoreCase(teamToUpdate.getId()) != 0)
            {
                throw new ResponseStatusException(HttpStatus.CONFLICT, "Cannot change the team name to '" + teamWithUpdates.getName() + "' as a team with that name already exists. Please choose a unique name");
            }
            teamToUpdate.setName(teamWithUpdates.getName());
        }

        // Captured before CopyNonNullProperties, which may overwrite the ID and name with the ones in the
        // request body.
        String currentId = teamToUpdate.getId();
        // The name read here already includes any accepted new name, so restoring it after the
        // copy keeps the checked value.
        String currentName = teamToUpdate.getName();

        // Copy in the changed fields
        DataUtils.CopyNonNullProperties(teamWithUpdates, teamToUpdate);
        teamToUpdate.setName(currentName);

        // Description and white list are set again explicitly after the general copy, with the
        // same null-means-unchanged rule.
        if (teamWithUpdates.getDescription() != null)
        {
            teamToUpdate.setDescription(teamWithUpdates.getDescription());
        }

        if (teamWithUpdates.getIpWhiteList() != null)
        {
            teamToUpdate.setIpWhiteList(teamWithUpdates.getIpWhiteList());
        }

        // Set to same ID so it gets updated on save, rather than creating a new record
        teamToUpdate.setId(currentId);
        return  teamToUpdate;
    }

    public CertManTeam updateTeam(@PathVariable("id") String id, @RequestBody CertManTeam team)
    {
        Optional<CertManTeam> currentTeam = teamsRepository.findById(id);
        if (currentTeam.isPresent())
        {
            // The white list is validated on every update. The checks after it run against the
            // stored team, currentTeam, and the requested group, not the merged result.
            team.setIpWhiteList(checkIpListValid(team.getIpWhiteList())); // Validate the IP address white list

            // If changing admin team to be a user team, check that there are other admins (a member of another admin team)
            if (LocalUserGroups.IsAdmin(currentTeam.get().getInternalGroup()) && LocalUserGroups.IsUser(team.getInternalGroup()))
            {
                // First, check it's not the last admin team
                List<CertManTeam> allAdminTeams = teamsRepository.findAllByInternalGroup(LocalUserGroups.ADMIN_GROUP);
                // The repository lookup includes this team, so a size of 1 means this team is the
                // only admin team.
                if (allAdminTeams.size() == 1)
                {
                    throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Cannot update this team to be a user team as this is the last admin team");
                }

                // Now check that there are members of other admin teams
                if (numOtherAdminTeamsWithMembers(currentTeam.get()) == 0) {
                    throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Cannot update this team to be a user team as there are no other members of admin teams. There must always be at least one administrator");
                }
            }

            // Fields are merged onto the stored team and then saved. The restored ID makes save
            // overwrite the existing record.
            CertManTeam updatedTeam = updateChangedFields(team, currentTeam.get());
            CertManTeam newTeam = teamsRepository.save(updatedTeam);
            // The log line includes the full saved team serialised as JSON.
            KLogger.Write("Team '" + newTeam.getName() + "' with ID " + newTeam.getId() + " was updated. New settings: " + DataUtils.ObjectToJsonString(newTeam), KLogger.LOG_LEVEL_INFO);
            return newTeam;
        }
        else
        {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "There is no team with id " + id);
        }
    }

    private int numOtherAdminTeamsWithMembers(CertManTeam excludeThisTeam)
    {
        List<CertManTeam> allAdminTeams = teamsRepository.findAllByInternalGroup(LocalUserGroups.ADMIN_GROUP);

        // For example, with admin teams A (two members), B (no members) and the excluded team C,
        // only A is counted, so the result is 1.
        int numAdminTeamsWithMembers = 0;
        for (CertManTeam adminTeam : allAdminTeams)
        {
            // Skip this team
            if (adminTeam.getId().compareToIgnoreCase(excludeThisTeam.getId()) != 0)
            {
                // Each lookup goes through getMembersByTeamId, which looks the team up again by ID
                // before querying its users.
                List<CertManUser> adminTeamMembers = getMembersByTeamId(adminTeam.getId());
                if (adminTeamMembers != null && adminTeamMembers.size() > 0) numAdminTeamsWithMembers++;
            }
        }
        return numAdminTeamsWithMembers;
    }

    private CertManUser manageUsersTeam(CertManUser user, CertManTeam team, boolean add)
    {
        String[] usersCurrentTeams = user.getTeamsIds();
        ArrayList<String> userTeams;
        if (usersCurrentTeams != null)
        {
            // The array is copied into a new ArrayList because the fixed-size list from
            // Arrays.asList cannot add or remove elements.
            userTeams = new ArrayList<>(Arrays.asList(usersCurrentTeams));
        }
        else
        {
            userTeams = new ArrayList<>();
        }

        if (add)
        {
            // Adding is idempotent: a team ID already present is not added a second time.
            if (!userTeams.contains(team.getId())) userTeams.add(team.getId());
        }
        else
        {
            // Removing an ID the user does not hold changes nothing. The user is still saved.
            userTeams.remove(team.getId());
        }

        String[] updatedUserTeams = userTeams.toArray(new String[0]);

        user.setTeamsIds(updatedUserTeams);
        // Returns the user as saved by the repository, with the updated team IDs.
        return usersRepository.save(user);
    }

    private CertManUser checkAndGetUser(String username)
    {
        // A null or empty username is refused with 422, the same status as an unknown user.
        if (username == null || username.isEmpty())
        {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Please provide a username");
        }
        Optional<CertManUser> userOpt = usersRepository.findByUsername(username);
        if (!userOpt.isPresent())
        {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Unable to add user to team as could not find a user with username '" + username + "'");
        }
        return userOpt.get();
    }

    private CertManTeam checkAndGetTeam(UserTeamApi userTeam)
    {
        String teamname = userTeam.getTeamname();
        if (teamname == null || teamname.isEmpty())
        {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Please provide a teamname");
        }
        // The team is found by its unique name, not its ID.
        Optional<CertManTeam> teamOpt = teamsRepository.findByName(teamname);
        if (!teamOpt.isPresent())
        {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Unable to add user to team as could not find a team with name '" + teamname + "'");
        }
        return teamOpt.get();
    }

    public CertManUser addUserToTeam(UserTeamApi userTeam)
    {
        CertManUser user = checkAndGetUser(userTeam.getUsername());
        // The user is checked before the team, so a request with both missing reports only the
        // missing user.
        CertManTeam team = checkAndGetTeam(userTeam);
        return manageUsersTeam(user, team, true);
    }

    public CertManUser removeUserFromTeam(UserTeamApi userTeam)
    {
        CertManUser user = checkAndGetUser(userTeam.getUsername());
        CertManTeam team = checkAndGetTeam(userTeam);

        // Don't let the user remove the last member of the last administrator team
        if (LocalUserGroups.IsAdmin(team.getInternalGroup()))
        {
            // This team is an admin team. Are we removing the last admin user?
            List<CertManUser> members = getMembersByTeamId(team.getId());
            // The last-admin check applies only when the admin team has exactly one member.
            // Removal then also needs some other admin team to have a member.
            if (members.size() == 1)
            {
                // Now unless there are other admin teams with at least one member, we are trying to remove the last admin user
                if (numOtherAdminTeamsWithMembers(team) == 0)
                {
                    throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Cannot remove user '" + user.getUsername() + "' from team '" + team.getName() + "' as this is the last admin user");
                }
            }
        }
        return manageUsersTeam(user, team, false);
    }

    public List<CertManUser> getMembersByTeamId(String id)
    {
        // A null ID is refused with 400. An ID with no team gives 422.
        if (id == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Unable to get members of team as no team ID was provided");
        }

        Optional<CertManTeam> team = teamsRepository.findById(id);
        if (!team.isPresent()) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Unable to get members of team as no team with ID " + id + " could be found");
        }

        // Returns the users whose team ID arrays contain this ID.
        return usersRepository.findAllByTeamsIdsContaining(id);
    }

    public CertManTeam getTeamById(String id)
    {
        Optional<CertManTeam> team = teamsRepository.findById(id);
        if (!team.isPresent()) {
            // An unknown ID is reported with 422 here, where deleteTeam and updateTeam use 404.
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "There is no team with ID " + id);
        }
        return team.get();
    }

    public List<CertManUser> getMembersByTeamName(String teamName)
    {
        if (teamName == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Unable to get members of team as no team name was provided");
        }

        Optional<CertManTeam> team = teamsRepository.findByName(teamName);
        if (!team.isPresent()) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Unable to get members of team as no team with name " + teamName + " could be found");
        }

        // The name is first turned into the team's ID, and members are then found by that ID, as
        // in getMembersByTeamId.
        return usersRepository.findAllByTeamsIdsContaining(team.get().getId());
    }

    public List<CertManTeam> getSearchTeamsForUsername(String username)
    {
        if (username == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Unable to get teams for user as no username was provided");
        }

        Optional<CertManUser> user = usersRepository.findByUsername(username);
        if (!user.isPresent()) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Unable to get teams for user with username '" + username + "' as no user could be found with that name");
        }

        // Differs from getTeamsForUsername only in the final call, which may widen the result to
        // every team.
        return getSearchTeamsForUser(user.get());
    }

    public List<CertManTeam> getTeamsForUsername(String username)
    {
        if (username == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Unable to get teams for user as no username was provided");
        }

        Optional<CertManUser> user = usersRepository.findByUsername(username);
        if (!user.isPresent()) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Unable to get teams for user with username '" + username + "' as no user could be found with that name");
        }

        return getTeamsForUser(user.get());
    }

    public List<CertManTeam> getSearchTeamsForUser(CertManUser user)
    {
        String[] teamIds = user.getTeamsIds();
        // A user with no team IDs gets an empty list before the admin check, so this applies to
        // admins as well.
        if (teamIds == null)
        {
            return new ArrayList<CertManTeam>();
        }

        // Admins, and all users when users may see all certificates, search across all teams
        if (!LocalUserGroups.IsAdmin(user.getGroup()) && CmSettings.GetCurrentVersion().getUsersCanSeeCerts() != CertManSettings.USERS_SEE_ALL_CERTS)
        {
            // Returns only the teams whose IDs the user holds. IDs with no matching team produce
            // no entry.
            return teamsRepository.findByIdIn(Arrays.asList(teamIds));
        }
        else
        {
            return teamsRepository.findAll();
        }
    }

    public List<CertManTeam> getTeamsForUser(CertManUser user)
    {
        String[] teamIds = user.getTeamsIds();
        if (teamIds != null)
        {
            // Membership is always limited to the user's own team IDs, whatever the user's group
            // or the settings.
            return teamsRepository.findByIdIn(Arrays.asList(teamIds));
        }
        else
        {
            return new ArrayList<CertManTeam>();
        }

    }

    public List<CertManTeam> getTeamsForUserId(String id)
    {
        if (id == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Unable to get teams for user as no user ID was provided");
        }

        Optional<CertManUser> user = usersRepository.findById(id);
        if (!user.isPresent()) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Unable to get teams for user with ID '" + id + "' as no user could be found with that ID");
        }

        return getTeamsForUser(user.get());
    }

    public List<String> getAuthorisedCaIds(String id)
    {
        if (id == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Unable to get authorised CAs of team as no team ID was provided");
        }

        Optional<CertManTeam> team = teamsRepository.findById(id);
        if (!team.isPresent()) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "Unable to get authorised CAs of team as no team with ID " + id + " could be found");
        }

        // Returns a new mutable list, so changing it does not change the team's array.
        return new ArrayList<>(Arrays.asList(team.get().getAuthorisedCas()));
    }

    public void addCaToTeams(String caId, String[] teamIds)
    {
        if (caId == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Unable to add CA to teams as no caId was provided");
        }
        if (teamIds == null || teamIds.length == 0) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Unable to add CA to teams as no team IDs were provided");
        }

        // An unknown CA stops the whole call with 404, before any team is changed.
        Optional<CertAuthority> ca = caRepository.findById(caId);
        if (!ca.isPresent()) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Unable to add CA to teams as CA with ID " + caId + " does not exist");
        }

        for (String teamId : teamIds)
        {
            // An unknown team ID is logged and skipped, so the other teams in the array are still
            // updated.
            Optional<CertManTeam> teamToUpdate = teamsRepository.findById(teamId);
            if (!teamToUpdate.isPresent()) {
                KLogger.Write("Could not add CA '" + ca.get().getCaName() + "' with ID " + caId + " to team with ID " + teamId + " as no team with that ID exists", KLogger.LOG_LEVEL_ERROR);
                continue;
            }
            CertManTeam team = teamToUpdate.get();
            String[] currentAuthCas = team.getAuthorisedCas();
            ArrayList<String> newAuthCaList;
            if (currentAuthCas == null)
            {
                newAuthCaList = new ArrayList<>();
            }
            else
            {
                newAuthCaList = new ArrayList<>(Arrays.asList(currentAuthCas));
            }
            // A CA already authorised is not added again, so repeating the call leaves the list
            // unchanged.
            if (!newAuthCaList.contains(caId)) newAuthCaList.add(caId);
            team.setAuthorisedCas(newAuthCaList.toArray(new String[0]));
            // Each team is saved as soon as it is updated. If a later team fails, the earlier ones
            // stay saved.
            teamsRepository.save(team);
            KLogger.Write("Added CA '" + ca.get().getCaName() + "' (ID: " + caId + ") to team '" + team.getName() + "' OK", KLogger.LOG_LEVEL_INFO);
        }
    }

    public void removeCaFromAllTeams(String caId) {

        List<CertManTeam> allTeams = getAllTeams();

        for (CertManTeam t : allTeams) {

            // Remove the CA from the list of authorised CAs for this team
            String[] authorisedCas = t.getAuthorisedCas();
            if (authorisedCas != null && authorisedCas.length > 0) {
                ArrayList<String> newAuthCaList = new ArrayList<>(Arrays.asList(authorisedCas));
                // ArrayList.remove(Object) removes only the first match. addCaToTeams never adds a
                // CA ID twice, so one removal is enough for lists it built.
                if (newAuthCaList.contains(caId)) {
                    newAuthCaList.remove(caId);
                    t.setAuthorisedCas(newAuthCaList.toArray(new String[0]));
                }
            }
            // Every team is saved, including teams whose CA list did not change.
            teamsRepository.save(t);
        }
    }
}
