package com.misario.pki.certman.service;

import com.misario.pki.certman.CertManException;
import com.misario.pki.certman.model.users.CertManTeam;
import com.misario.pki.certman.model.users.AccountTypes;
import com.misario.pki.certman.model.users.CertManUser;
import com.misario.pki.certman.model.users.LocalUserGroups;
import com.misario.pki.certman.model.users.ad.ActiveDirectoryUser;
import com.misario.pki.certman.repositories.LocalUserRepository;
import com.misario.pki.certman.security.auth.JwtTokenProvider;
import com.misario.pki.certman.utils.CmSettings;
import com.misario.pki.certman.utils.DataUtils;
import com.misario.pki.certman.utils.KLogger;
import com.misario.pki.certman.utils.PasswordUtils;
import com.misario.pki.certman.utils.UserUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ResponseStatusException;

@Component
public class MongoUserDetailsService implements UserDetailsService {

	@Autowired
	LocalUserRepository userRepository;

	@Autowired
	private PasswordEncoder bCryptPasswordEncoder;

	@Autowired
	AuthenticationManager authenticationManager;

	@Autowired
	JwtTokenProvider jwtTokenProvider;

	@Autowired
	private TeamsService teamsService;

	@Autowired
	ActiveDirectoryService adService;

	@Autowired
	EmailService emailService;

	@Bean
	public PasswordEncoder passwordEncoder() {
		return new BCryptPasswordEncoder();
	}

	/**
	 * BCrypt hashes carry their own salt, so the same password encodes differently each time.
	 * Always compare with matches, never by re-encoding.
	 */
	public boolean verifyPassword(String providedPassword, String storedHashedPassword) {
		return bCryptPasswordEncoder.matches(providedPassword, storedHashedPassword);
	}

	public ResponseEntity logoutSession(String token, String username) {
		jwtTokenProvider.logoutSession(token);
		Map<Object, Object> model = new HashMap<>();
		model.put("username", username);
		return ResponseEntity.ok(model);
	}

	public ResponseEntity logoutEverywhere(String username) {
		jwtTokenProvider.logoutEverywhere(username);
		Map<Object, Object> model = new HashMap<>();
		model.put("username", username);
		return ResponseEntity.ok(model);
	}


	/**
	 * An Admin account can be delayed a number of seconds before being allowed to log in.
	 * This is configurable in the settings
	 *
	 * @param user - The user to test
	 */
	private void checkLockoutPeriod(CertManUser user) {
		// Only local admin accounts are delayed; other users are disabled instead. A stored time
		// of 0 means no delay. For example, 90500 ms remaining is logged as 90 seconds, because
		// integer division truncates.
		if (user.getAccountType() == AccountTypes.LOCAL && user.isAdmin()) {
			long currTime = System.currentTimeMillis();
			long nextAllowedLogonTime = user.getNextAllowedLogonTime();
			if (nextAllowedLogonTime > 0 && nextAllowedLogonTime > currTime) {
				long timeTillEnabledSecs = (nextAllowedLogonTime - currTime) / 1000;
				KLogger.Write("Admin user " + user.getUsername() + " failed to authenticate as the account is locked for another " + timeTillEnabledSecs + " seconds due to exceeding the number of failed logins", KLogger.LOG_LEVEL_INFO);
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Failed to log in with the details provided (account delay applied)");
			}
		}
	}


	/**
	 * Returns the Team IDs that match a list of AD Groups
	 * @param adGroups - The list of AD groups
	 * @return The team IDs that the user should belong to
	 */
	private String[] getTeamIdsFromADGroups(List<String> adGroups) {
		List<CertManTeam> teams = teamsService.getAllTeams();
		ArrayList<String> usersTeams = new ArrayList<>();
		for (String g : adGroups) {
			for (CertManTeam t : teams) {
				// The duplicate check keeps each team once, even when several AD groups map to it.
				if (t.getAdGroups() != null && Arrays.asList(t.getAdGroups()).contains(g) && !usersTeams.contains(t.getId())) {
					usersTeams.add(t.getId());
				}
			}
		}

		return usersTeams.toArray(new String[0]);
	}



	public Optional<CertManUser> loginAdUser(Optional<CertManUser> userOpt, String username, String password) throws CertManException {
		ActiveDirectoryUser adUser = null;
		try {
			// Drops everything up to and including the first backslash, so "DOMAIN\jsmith" becomes
			// "jsmith". With no backslash, indexOf returns -1 and the whole name is kept.
			username = username.substring(username.indexOf("\\") + 1);
			username = username.trim();
			adUser = adService.authenticateUser(username, password);
		} catch (Exception e) {
			// Every AD failure is wrapped as CertManException, which login turns into a 401 with
			// the generic message.
			throw new CertManException(e.getMessage());
		}

		CertManUser user = null;
		boolean existingUser = false;

		if (userOpt.isPresent()) {
			user = userOpt.get();
			existingUser = true;
		} else {
			// See if the user exists (using the new principal name, as the user may have changed from a local account to
			// an AD account and is now logging in with the new principal name)
			Optional<CertManUser> userByPrincipal = userRepository.findByUsername(adUser.getPrincipal());
			if (!userByPrincipal.isPresent()) {
				// Add a new user
				user = new CertManUser();
				user.setAccountType(AccountTypes.ACTIVEDIRECTORY);
				user.setUsername(adUser.getPrincipal());
				user.setEnabled(true);
			} else {
				existingUser = true;
				user = userByPrincipal.get();
			}
		}

		List<String> adGroups = adService.getUsersGroupsFromDn(adUser.getDn());
		// Team membership is replaced on every AD login, from exact, case-sensitive group name
		// matches. If no group matches, the user is left with an empty team list.
		user.setTeamsIds(getTeamIdsFromADGroups(adGroups));
		user.setEmail(adUser.getEmail());

		// As the user now belongs to different groups, we should update their group (for backwards compatibility)
		if (isUserAdmin(user)) {
			user.setGroup(LocalUserGroups.ADMIN_GROUP);
		} else {
			user.setGroup(LocalUserGroups.USER_GROUP);
		}

		CertManUser savedUser = userRepository.save(user);

		return Optional.of(savedUser);
	}

	/**
	 * Both passwords must be non-empty and differ exactly (case-sensitive). Only local accounts
	 * qualify. The old password is then verified through login, with no token issued.
	 */
	public ResponseEntity changePassword(String username, String oldPassword, String newPassword, String ipAddress) {
		if (newPassword == null || newPassword.isEmpty()) {
			throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "A new password is required to change a password");
		}

		if (oldPassword == null || oldPassword.isEmpty() || oldPassword.compareTo(newPassword) == 0) {
			throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "The new password must differ from the old password");
		}

		Optional<CertManUser> userOpt = userRepository.findByUsername(username);
		if (!userOpt.isPresent()) {
			KLogger.Write("User " + username + " failed to authenticate as that username does not exist", KLogger.LOG_LEVEL_INFO);
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Failed to log in with the details provided");
		}

		CertManUser user = userOpt.get();

		// AD-managed accounts get the same generic 401 as an unknown user.
		if (!(user.getAccountType() == AccountTypes.LOCAL)) {
			KLogger.Write("A call was made to change the password for user " + username + " but that account is not a local account", KLogger.LOG_LEVEL_INFO);
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Failed to log in with the details provided");
		}

		return login(username, oldPassword, ipAddress, true, newPassword);
	}


	public ResponseEntity login(String username, String password, String ipAddress, boolean changePassword, String newPassword) {
		try {
			Optional<CertManUser> userOpt = Optional.empty();
			if (!username.contains("\\")) {
				// We only check for the local user, if this isn't in SamAccount (AD format), as this is never used in a local account
				userOpt = userRepository.findByUsername(username);
			}
			// Names not found locally, and accounts of type 1, go to Active Directory. loginAdUser
			// may create and save a new record, so any name that authenticates against AD ends up
			// with a stored account.
			if (!userOpt.isPresent() || (userOpt.isPresent() && userOpt.get().getAccountType() == AccountTypes.ACTIVEDIRECTORY)) {
				userOpt = loginAdUser(userOpt, username, password);
			}

			if (!userOpt.isPresent()){
				KLogger.Write("User " + username + " failed to authenticate as that username does not exist", KLogger.LOG_LEVEL_INFO);
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Failed to log in with the details provided");
			}

			CertManUser user = userOpt.get();

			// Was the user logging in from a whitelisted IP
			DataUtils.IpMatchesAllowedList(ipAddress, teamsService.getIpWhiteListForUser(user));

			// The delay check runs before the password is verified. A delayed admin is refused
			// without trying the password, and the ResponseStatusException it throws is not caught
			// below, so it does not add a failed attempt.
			checkLockoutPeriod(user);

			if (!changePassword) {
				// If we are not changing the password, verify that the user isn't required to change their password at next log in
				if (user.getMustChangePassword() != null && user.getMustChangePassword()) {
					throw new ResponseStatusException(HttpStatus.FORBIDDEN, "User must change password");
				}
			}

			// If the account type is a local account, verify the password is CORRECT
			if (user.getAccountType() == AccountTypes.LOCAL) {
				// Only local accounts (type 0) are checked here, because AD accounts were already
				// verified in loginAdUser. A wrong password throws AuthenticationException, and a
				// disabled account throws DisabledException.
				authenticationManager.authenticate(new UsernamePasswordAuthenticationToken(username, password));
			}

			Map<Object, Object> model = new HashMap<>();
			model.put("username", user.getUsername());
			// No token is issued when changing a password. The caller must log in again with the
			// new password.
			if (!changePassword) {
				model.put("token", jwtTokenProvider.createToken(user.getUsername(), ipAddress));
			}

			KLogger.Write("User " + username + " authenticated OK on IP address " + ipAddress, KLogger.LOG_LEVEL_INFO);

			// Reset the password count on a successful log-in
			user = userRepository.findByUsername(user.getUsername()).get();

			user.setNumFailedLoginAttempts(0);
			user.setNextAllowedLogonTime(0);

			user.setLastLoginIpAddress(ipAddress);
			user.setLastLoginTime(new Date());

			if (changePassword) {
				// If this rejects the new password by throwing, nothing below is saved, including
				// the reset of the failure count.
				PasswordUtils.CheckPasswordComplexity(newPassword);

				user.setPassword(bCryptPasswordEncoder.encode(newPassword));
				user.setMustChangePassword(false);
				model.put("message", "Password was changed OK. Login with the new password");
				KLogger.Write("User " + username + " changed password ok", KLogger.LOG_LEVEL_INFO);
			}

			userRepository.save(user);

			return ResponseEntity.ok(model);
		} catch (DisabledException dise) {
			KLogger.Write("User " + username + " failed to authenticate as the account is disabled", KLogger.LOG_LEVEL_INFO);
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Failed to log in with the details provided (account disabled)");
		} catch (AuthenticationException e) {
			Optional<CertManUser> userOpt = userRepository.findByUsername(username);
			CertManUser user = userOpt.get();

			user.setNumFailedLoginAttempts(user.getNumFailedLoginAttempts() + 1);
			if (user.getNumFailedLoginAttempts() >= CmSettings.GetCurrentVersion().getMaxUserFailedPasswordAttempts()) {
				if (user.isAdmin()) {
					long currTime = System.currentTimeMillis();
					long newDelayLoginTime = currTime + CmSettings.GetCurrentVersion().getFailedAdminLoginDelaySecs() * 1000;
					user.setNextAllowedLogonTime(newDelayLoginTime);
					user.setUserMessage("Account access has been delayed as there were too many failed login attempts");
				} else {
					user.setEnabled(false);
					user.setUserMessage("Account has been disabled as there were too many failed login attempts");
				}
			}


			CertManUser updatedUser = userRepository.save(user);

			KLogger.Write("User " + username + " failed to authenticate as the password was incorrect. User has " + updatedUser.getNumFailedLoginAttempts() + " failed password attempts", KLogger.LOG_LEVEL_INFO);

			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Failed to log in with the details provided");
		} catch (CertManException cmex) {
			KLogger.Write("User '" + username + "' failed to authenticate. Reason: " + cmex.getMessage(), KLogger.LOG_LEVEL_INFO);
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Failed to log in with the details provided");
		}
	}


	public List<CertManUser> getAll() {
		return userRepository.findAll();
	}

	public Optional<CertManUser> findById(String id) {
		return userRepository.findById(id);
	}

	public Optional<CertManUser> findByUsername(String username) {
		return userRepository.findByUsername(username);
	}

	/**
	 * An email address is required. With emailNewPassword, a random password is generated and must
	 * be changed at first login; otherwise the supplied password must pass the complexity check.
	 * New users are always local accounts in USER_GROUP.
	 */
	public CertManUser insert(CertManUser user, boolean emailNewPassword) {
		if (user.getEmail() == null || user.getEmail().length() == 0) {
			throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "An email address is required for a new user");
		}

		if (emailNewPassword) {
			user.setPassword(PasswordUtils.GenerateRandomPassword(20));
			user.setMustChangePassword(true);
		} else {
			PasswordUtils.CheckPasswordComplexity(user.getPassword());
		}

		// Check the user doesn't exist
		Optional<CertManUser> existingUser = userRepository.findByUsername(user.getUsername());
		if (existingUser.isPresent()) {
			throw new ResponseStatusException(HttpStatus.CONFLICT, "A user with username " + user.getUsername() + " already exists. Please choose a unique username");
		}

		// Stores false instead of null for new users. login still tolerates null on existing
		// records.
		if (user.getMustChangePassword() == null) {
			user.setMustChangePassword(false);
		}

		// Note - We only allow new users to be created an LocalUserGroups.USER_GROUP, this stops users escalating their own privileges
		//        Only admins can change the group
		user.setGroup(LocalUserGroups.USER_GROUP);
		user.setAccountType(AccountTypes.LOCAL);		// AD accounts cannot be manually inputted, they can only be loaded by logging in

		// Before we encrypt the password, if we need to email the password, do so now. If I do it after the hashing, then the user has to reset their password first
		if (emailNewPassword) {
			try {
				emailService.sendPasswordEmail(user.getEmail(), user.getUsername(), user.getPassword());
			} catch (Exception e) {
				throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "User details were OK but the password could not be emailed to the user. Check the email settings have been configured correctly. You may still set a password manually for the user");
			}
		}

		user.setPassword(bCryptPasswordEncoder.encode(user.getPassword()));

		return userRepository.insert(user);
	}

	List<SimpleGrantedAuthority> getUserAuthorities(CertManUser user) {
		if (isUserAdmin(user)) {
			// The ROLE_ prefix is the form that Spring's hasRole checks expect.
			return Arrays.asList(new SimpleGrantedAuthority("ROLE_ADMIN"));
		} else {
			return Arrays.asList(new SimpleGrantedAuthority("ROLE_USER"));
		}
	}

	/**
	 * Returns true if the user belongs to a team that has a role of ADMIN
	 */
	public boolean isUserAdmin(CertManUser user) {
		List<CertManTeam> teams = teamsService.getTeamsForUser(user);
		for (CertManTeam t : teams) {
			if (t.getInternalGroup().compareToIgnoreCase("ADMIN") == 0) {
				return true;
			}
		}
		return false;
	}


	/**
	 * This is used by Spring to authorise users
	 *
	 * @param username - The username to get the user details for
	 * @return the UserDetails associated with the username
	 * @throws UsernameNotFoundException if there is no results for username found.
	 */
	@Override
	public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
		Optional<CertManUser> certManUser = userRepository.findByUsername(username);
		if (!certManUser.isPresent()) {
			throw new UsernameNotFoundException("User not found");
		}

		CertManUser user = certManUser.get();

		if (isUserAdmin(user)) {
			user.setGroup(LocalUserGroups.ADMIN_GROUP);
		} else {
			user.setGroup(LocalUserGroups.USER_GROUP);
		}

		userRepository.save(user);

		return user.getSpringUser();
	}

	/**
	 * Returns the stored user for a username
	 *
	 * @param username - The username to look up
	 * @return the CertManUser associated with the username
	 * @throws UsernameNotFoundException if there is no results for username found.
	 */
	public CertManUser loadCertManUserByUsername(String username) throws UsernameNotFoundException {

		Optional<CertManUser> certManUser = userRepository.findByUsername(username);
		if (!certManUser.isPresent()) {
			throw new UsernameNotFoundException("User not found");
		}

		return certManUser.get();
	}


	/**
	 * AD accounts cannot be edited here. Admin status comes from the stored group, not from team
	 * lookup. Non-admins can change only their password and email; every other field they send is
	 * ignored.
	 */
	public CertManUser updateCurrentUser(CertManUser updatedUser) {

		Optional<CertManUser> user = userRepository.findByUsername(UserUtils.GetLoggedInUsername());
		if (user.isPresent()) {
			CertManUser currentUser = user.get();

			if (currentUser.getAccountType() == AccountTypes.ACTIVEDIRECTORY) {
				throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "The account (" + currentUser.getUsername() + ") is managed by Active Directory. You cannot make changes to this account");
			}

			if (currentUser.getGroup().compareToIgnoreCase(LocalUserGroups.ADMIN_GROUP) == 0) {

				String[] teamIds = updatedUser.getTeamsIds();
				if (teamIds != null) {

					// A supplied team list must be non-empty and include at least one admin team,
					// so an admin cannot lock themselves out of admin rights. IDs that match no
					// team are not counted, but they are still saved.
					if (teamIds.length == 0) {
						throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "A user must have at least one team membership");
					}

					// Check the user is not removing themselves from all admin team
					int numAdmins = 0;
					for (int i = 0; i < teamIds.length; i++) {
						Optional<CertManTeam> t = teamsService.getTeam(teamIds[i]);
						if (t.isPresent()) {
							if (LocalUserGroups.IsAdmin(t.get().getInternalGroup())) {
								numAdmins++;
							}
						}
					}

					if (numAdmins == 0) {
						throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "You cannot remove your own account from all admin teams. Another admin must remove you from the admin team, if this is intentional");
					}
				}

				return userRepository.save(updateChangedFields(updatedUser, currentUser, false));
			} else {
				// only check to see if the password or email has changed (the rest can't be changed by non admins
				if (updatedUser.getPassword() != null && !updatedUser.getPassword().isEmpty()) {

					PasswordUtils.CheckPasswordComplexity(updatedUser.getPassword());
					currentUser.setPassword(bCryptPasswordEncoder.encode(updatedUser.getPassword()));
				}

				if (updatedUser.getEmail() != null && !updatedUser.getEmail().isEmpty()) {
					currentUser.setEmail(updatedUser.getEmail());
				}

				return userRepository.save(currentUser);
			}
		} else {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "No user is logged in");
		}
	}

	/**
	 * A null or empty field in userWithUpdates means leave that field unchanged. The username can
	 * differ only in letter case, and it is never copied across.
	 */
	private CertManUser updateChangedFields(CertManUser userWithUpdates, CertManUser userToUpdate, boolean emailNewPassword) {
		// Check username isn't being changed
		if (userWithUpdates.getUsername() != null && userWithUpdates.getUsername().compareToIgnoreCase(userToUpdate.getUsername()) != 0) {
			throw new ResponseStatusException(HttpStatus.CONFLICT, "Cannot change username for an existing user");
		}

		// Check the new user doesn't already exist
		Optional<CertManUser> existingUser = userRepository.findByUsername(userWithUpdates.getUsername());
		if (existingUser.isPresent()) {
			if (existingUser.get().getId().compareToIgnoreCase(userToUpdate.getId()) != 0) {
				throw new ResponseStatusException(HttpStatus.CONFLICT, "A user with username " + userWithUpdates.getUsername() + " already exists. Please choose a unique name");
			}
		}

		// Counters are reset only when a disabled user is re-enabled. An admin who was delayed but
		// stays enabled keeps the delay.
		if (!userToUpdate.isEnabled() && Boolean.TRUE.equals(userWithUpdates.isEnabled())) {
			// if we are enabling the user again, reset the failed count (but only if they have been disabled, not delayed
			userToUpdate.setNumFailedLoginAttempts(0);
			userToUpdate.setNextAllowedLogonTime(0);
		}

		if (userWithUpdates.getEmail() != null && !userWithUpdates.getEmail().isEmpty()) {
			userToUpdate.setEmail(userWithUpdates.getEmail());
		}

		// This is applied before emailNewPassword, so choosing to email a password always forces a
		// change at next login.
		if (userWithUpdates.getMustChangePassword() != null) {
			userToUpdate.setMustChangePassword(userWithUpdates.getMustChangePassword());
		}

		if (emailNewPassword) {
			String randomPwd = PasswordUtils.GenerateRandomPassword(20);
			userToUpdate.setMustChangePassword(true);
			userToUpdate.setPassword(bCryptPasswordEncoder.encode(randomPwd));

			// We do this after we hash the password
			try {
				emailService.sendPasswordEmail(userToUpdate.getEmail(), userToUpdate.getUsername(), randomPwd);
			} catch (Exception e) {
				throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "User details were OK but the password could not be emailed to the user. Check the email settings have been configured correctly. You may still set a password manually for the user");
			}
		} else if (userWithUpdates.getPassword() != null && !userWithUpdates.getPassword().isEmpty()) {
			PasswordUtils.CheckPasswordComplexity(userWithUpdates.getPassword());
			userToUpdate.setPassword(bCryptPasswordEncoder.encode(userWithUpdates.getPassword()));
		}

		if (userWithUpdates.isEnabled() != null) {
			userToUpdate.setEnabled(userWithUpdates.isEnabled());
		}

		if (userWithUpdates.getTeamsIds() != null) {
			userToUpdate.setTeamsIds(userWithUpdates.getTeamsIds());
		}

		return userToUpdate;
	}

	public CertManUser update(String id, CertManUser userWithUpdates, boolean emailNewPassword) throws CertManException {
		Optional<CertManUser> currentUser = userRepository.findById(id);
		if (currentUser.isPresent()) {

			CertManUser currentUserData = currentUser.get();
			CertManUser newUser = updateChangedFields(userWithUpdates, currentUserData, emailNewPassword);

			return userRepository.save(newUser);
		} else {
			throw new ResponseStatusException(HttpStatus.NOT_FOUND, "No user with id " + id + " was found.  Unable to update");
		}
	}

	public void delete(String id) {
		Optional<CertManUser> user = findById(id);
		if (!user.isPresent()) {
			throw new ResponseStatusException(HttpStatus.NOT_FOUND, "A user with ID " + id + " was not found");
		}
		userRepository.deleteById(id);
	}

	/**
	 * Returns the union of CA IDs across all the user's teams, each listed once, in first-seen
	 * order. A null team list or null CA arrays produce an empty list.
	 */
	public List<String> getAuthorisedCas(String id) {
		ArrayList<String> allAuthorisedCas = new ArrayList<String>();
		List<CertManTeam> usersTeams = teamsService.getTeamsForUserId(id);

		if (usersTeams != null) {
			for (CertManTeam t : usersTeams) {
				String[] teamCas = t.getAuthorisedCas();
				if (teamCas != null) {
					for (String caId : teamCas) {
						if (!allAuthorisedCas.contains(caId)) {
							allAuthorisedCas.add(caId);
						}
					}
				}
			}
		}

		return allAuthorisedCas;
	}

	public CertManUser getLoggedInUser() {
		String username = UserUtils.GetLoggedInUsername();
		Optional<CertManUser> user = findByUsername(username);
		if (user.isPresent()) {
			return user.get();
		} else {
			throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Unable to obtain logged in user from username: " + username);
		}
	}
}
