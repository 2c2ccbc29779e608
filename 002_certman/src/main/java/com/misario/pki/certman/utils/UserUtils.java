/*
 * Reads the Authentication that SecurityContextHolder holds for the current thread, giving the
 * current username and whether one of its authorities is exactly "ROLE_ADMIN".
 */
package com.misario.pki.certman.utils;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Reads the user of the current request. Outside a request (timers, logging) there is no
 * authentication: the name is then null and the user is not an admin.
 */
public class UserUtils {

	public static String GetLoggedInUsername() {
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		return auth == null ? null : auth.getName();
	}

	public static boolean LoggedInUserIsAdmin() {
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		// The match is exact and case-sensitive, so an authority "ADMIN" without the prefix does
		// not count.
		return auth != null && auth.getAuthorities().stream().anyMatch(a -> "ROLE_ADMIN".equals(a.getAuthority()));
	}
}
