/*
 * Checks user names, passwords and backup definition names against fixed character sets and
 * inclusive length limits. Each specific checker delegates to check and may add its own rules. The
 * results are booleans, and only a null character set throws.
 */
package uk.co.solvifen.backup;

public class NameValidator {

	/**
	 * Only lowercase letters and digits are allowed, so "Bob" fails while "bob" passes.
	 */
	public static final String USERNAME_ALLOWED_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
	public static final int USERNAME_MINIMUM_LENGTH = 2;
	public static final int USERNAME_MAXIMUM_LENGTH = 24;

	public static final String PASSWORD_ALLOWED_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	public static final int PASSWORD_MINIMUM_LENGTH = 6;
	public static final int PASSWORD_MAXIMUM_LENGTH = 16;

	public static final String LETTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	public static final String NUMBERS = "0123456789";

	public static final String BACKUPDEFNAME_ALLOWED_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789 -_";
	public static final int BACKUPDEFNAME_MINIMUM_LENGTH = 1;
	public static final int BACKUPDEFNAME_MAXIMUM_LENGTH = 32;

	public static boolean checkUserName(String userName)
		throws InvalidArgumentException
	{
		return check(userName,
			USERNAME_ALLOWED_CHARS, USERNAME_MINIMUM_LENGTH, USERNAME_MAXIMUM_LENGTH);
	}

	public static boolean checkPassword(String password)
		throws InvalidArgumentException
	{
		return check(password,
			PASSWORD_ALLOWED_CHARS, PASSWORD_MINIMUM_LENGTH, PASSWORD_MAXIMUM_LENGTH);
	}

	/**
	 * Beyond the plain password check, this needs at least one letter and one digit: "abcdef"
	 * fails and "abc123" passes.
	 */
	public static boolean checkNewPassword(String password)
		throws InvalidArgumentException
	{
		return check(password,
			PASSWORD_ALLOWED_CHARS, PASSWORD_MINIMUM_LENGTH, PASSWORD_MAXIMUM_LENGTH)
			&& containsLetter(password) && containsNumber(password);
	}

	public static boolean checkBackupDefName(String defName)
		throws InvalidArgumentException
	{
		return check(defName,
			BACKUPDEFNAME_ALLOWED_CHARS, BACKUPDEFNAME_MINIMUM_LENGTH, BACKUPDEFNAME_MAXIMUM_LENGTH)
			&& defName.equals(defName.trim());
	}

	public static boolean check(String s, String allowedChars, int minimumLength, int maximumLength)
		throws InvalidArgumentException
	{
		if (allowedChars == null) {
			throw new InvalidArgumentException("null allowedChars");
		}

		boolean ok = true;

		// A null string, or one outside the inclusive length range, is rejected before any
		// character is examined. A length equal to either limit passes.
		if (s == null) {
			ok = false;
		} else if (s.length() < minimumLength || s.length() > maximumLength) {
			ok = false;
		} else {
			// Each one-character substring is looked up in the allowed set, and the scan continues
			// past a failure.
			for (int i = 0; i < s.length(); i++) {
				if (allowedChars.indexOf(s.substring(i, i + 1)) == -1) {
					ok = false;
				}
			}
		}

		return ok;
	}

	public static boolean containsLetter(String s) {
		boolean contains = false;
		if (s != null) {
			for (int i = 0; i < s.length(); i++) {
				if (LETTERS.indexOf(s.substring(i, i + 1)) != -1) {
					contains = true;
				}
			}
		}
		return contains;
	}

	public static boolean containsNumber(String s) {
		boolean contains = false;
		if (s != null) {
			for (int i = 0; i < s.length(); i++) {
				if (NUMBERS.indexOf(s.substring(i, i + 1)) != -1) {
					contains = true;
				}
			}
		}
		return contains;
	}

}
