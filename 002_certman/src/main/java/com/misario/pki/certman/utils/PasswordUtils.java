/*
 * Validates and generates passwords against the minimum counts read from
 * CmSettings.GetCurrentVersion() on every call. CheckPasswordComplexity counts each character
 * class and stops at the first shortfall. GenerateRandomPassword draws each class's minimum from
 * its own alphabet, fills to length from all of them, then shuffles. Both methods share one
 * SecureRandom.
 */
package com.misario.pki.certman.utils;

import com.misario.pki.certman.model.CertManSettings;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.IntPredicate;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

/**
 * The password rules are the minimums in the current CertManSettings. Any character that is not
 * a letter or a digit counts as special.
 */
public class PasswordUtils {
	private static final SecureRandom RANDOM = new SecureRandom();

	private static final String DIGITS = "0123456789";
	private static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final String LOWER = "abcdefghijklmnopqrstuvwxyz";
	// Printable ASCII without <, > and &, because generated passwords are sent in HTML e-mails
	private static final String SPECIAL = "!\"#$%'()*+,-./:;=?@[\\]^_`{|}~";

	/**
	 * Throws a 422 naming the first rule the password breaks. null counts as empty.
	 */
	public static void CheckPasswordComplexity(String password) {
		CertManSettings settings = CmSettings.GetCurrentVersion();
		// null becomes "", so every count is 0 and any positive minimum fails.
		String pw = password == null ? "" : password;

		// The rules are checked in this order. With a minimum of 8 characters and 1 digit, "abc"
		// is reported for its characters, not for its digits.
		CheckRule(pw.length(), settings.getPasswordMinChars(), "characters");
		CheckRule(Count(pw, Character::isDigit), settings.getPasswordMinNumbers(), "numbers");
		CheckRule(Count(pw, Character::isUpperCase), settings.getPasswordMinUpperCase(), "upper case characters");
		CheckRule(Count(pw, Character::isLowerCase), settings.getPasswordMinLowerCase(), "lower case characters");
		// Anything that is not a letter or a digit counts here, spaces and non-ASCII symbols
		// included.
		CheckRule(Count(pw, c -> !Character.isLetterOrDigit(c)), settings.getPasswordMinSpecialChars(), "special characters");
	}

	/**
	 * The result passes CheckPasswordComplexity: it is made longer than len when the rules need
	 * more characters.
	 */
	public static String GenerateRandomPassword(int len) {
		CertManSettings settings = CmSettings.GetCurrentVersion();
		List<Character> chars = new ArrayList<>();

		// Each class first gets exactly its minimum, so every count is met before the fill is
		// added.
		AddRandom(chars, DIGITS, settings.getPasswordMinNumbers());
		AddRandom(chars, UPPER, settings.getPasswordMinUpperCase());
		AddRandom(chars, LOWER, settings.getPasswordMinLowerCase());
		AddRandom(chars, SPECIAL, settings.getPasswordMinSpecialChars());
		// The fill reaches the larger of len and the minimum length. Minimums of 1, 1, 1 and 1
		// with minChars 12 and len 8 give 4 required characters plus 8 more, 12 in all. When the
		// required characters already exceed that target, the count is negative and nothing is
		// added.
		AddRandom(chars, DIGITS + UPPER + LOWER + SPECIAL, Math.max(len, settings.getPasswordMinChars()) - chars.size());
		// Shuffling moves the required characters away from their fixed places at the front.
		Collections.shuffle(chars, RANDOM);

		StringBuilder sb = new StringBuilder();
		chars.forEach(sb::append);
		return sb.toString();
	}

	private static long Count(String pw, IntPredicate test) {
		return pw.chars().filter(test).count();
	}

	private static void CheckRule(long count, int min, String what) {
		if (count < min) {
			throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, "The password does not meet the complexity rules. It must contain at least " + min + " " + what);
		}
	}

	private static void AddRandom(List<Character> chars, String from, int count) {
		for (int i = 0; i < count; i++) {
			chars.add(from.charAt(RANDOM.nextInt(from.length())));
		}
	}
}
