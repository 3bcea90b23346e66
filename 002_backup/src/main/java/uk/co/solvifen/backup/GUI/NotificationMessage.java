/*
 * Turns backup and monitor failures into notices for the user. Static factories build an HTML main
 * message and an optional plain-text extra message, and choose which link and buttons the notice
 * offers. backupFailed is the entry point for error text: it tests the text against an ordered
 * list of patterns and passes it to one private builder. Connection errors are first cut down to a
 * short reason by connectError. Each builder reads the brand name and support contact from the
 * ClientEnvironment it receives. The class has no setters, so a notice does not change after it is
 * built.
 */
package uk.co.solvifen.backup.GUI;

import uk.co.solvifen.backup.client.ClientEnvironment;

/**
 * Holds the text and optional buttons for one notification. The main message is HTML wrapped in
 * MAIN_START/MAIN_END. The extra message is plain text that uses "\n" line breaks, or null. Every
 * factory below builds the main text in the same shape: a heading in BIG_START/BIG_END, then
 * paragraphs separated by "<p>&nbsp;<p>".
 */
public class NotificationMessage {

	/**
	 * HTML body of the notice; the constructors store whatever they receive without checking it.
	 */
	private String _mainMessage;
	/**
	 * Plain-text details. Factories that set it start it with the raw error followed by a blank
	 * line; the rest leave it null.
	 */
	private String _extraMessage;
	/**
	 * Link target that pairs with _urlTitle. noBackupsDefined, clientLockedOut and serverError set
	 * the title and pass their url through, which may be null or empty.
	 */
	private String _url;
	private String _urlTitle;
	/**
	 * Set by noBackupsDefined and alreadyLoggedInForBackup, whose bodies tell the user to click
	 * the caption that getLaunchAppText builds.
	 */
	private boolean _appButton;
	/**
	 * Set by badUserOrPassword and userDoesNotExist, whose bodies tell the user to click the
	 * LAUNCH_REG caption.
	 */
	private boolean _regButton;

	/**
	 * Wrap every main message; daemonNotRunning writes the closing tag as a literal string, which
	 * gives the same text.
	 */
	private static final String MAIN_START = "<html>";
	private static final String MAIN_END = "</html>";

	/**
	 * Raises the heading one step above the base font size through the HTML font size attribute.
	 */
	private static final String BIG_START = "<font size=\"+1\">";
	private static final String BIG_END = "</font>";

	/**
	 * badUserOrPassword, userDoesNotExist and clientLockedOut quote these strings in their bodies,
	 * and clientLockedOut and serverError store PASSWORD_RESET and SERVICE_STATUS as link titles,
	 * so the caption named in the text matches the stored title.
	 */
	public static final String LAUNCH_REG = "Update My Account Details...";
	public static final String PASSWORD_RESET = "Reset Password...";
	public static final String SERVICE_STATUS = "Service Status...";

	/**
	 * Stores the arguments unchecked, so a title without a url, or both button flags set to true,
	 * is accepted.
	 */
	public NotificationMessage(String mainMessage, String extraMessage, String url, String urlTitle, boolean appButton, boolean regButton) {

		_mainMessage = mainMessage;
		_extraMessage = extraMessage;
		_url = url;
		_urlTitle = urlTitle;
		_appButton = appButton;
		_regButton = regButton;
	}

	/**
	 * No link and no buttons; extraMessage may be null.
	 */
	public NotificationMessage(String mainMessage, String extraMessage) {

		this(mainMessage, extraMessage, null, null, false, false);
	}

	/**
	 * Main text only: the extra message, link and buttons are all absent.
	 */
	public NotificationMessage(String mainMessage) {

		this(mainMessage, null);
	}

	public String getMainMessage() { return _mainMessage; }
	public String getExtraMessage() { return _extraMessage; }
	public String getUrl() { return _url; }
	public String getUrlTitle() { return _urlTitle; }
	public boolean hasAppButton() { return _appButton; }
	public boolean hasRegButton() { return _regButton; }

	/**
	 * Fixed-text notice with only a main message; the bracketed phrase gives support a fixed tag
	 * to quote.
	 */
	public static NotificationMessage daemonNotRunning(ClientEnvironment environment) {

		return new NotificationMessage(new StringBuffer()
			.append(MAIN_START)
			.append(BIG_START)
			.append("Your scheduled backups do not appear to be running")
			.append(BIG_END)
			.append("<p>&nbsp;<p>")
			.append("Please ")
			.append(environment.getSupportContact())
			.append(" for assistance quoting [backup monitor cannot connect]")
			.append("</html>")
			.toString());
	}

	/**
	 * Same heading as daemonNotRunning, but errorText is shown escaped in a <tt> block, so it must
	 * not be null. Example: "a<b\nc" is shown as a&lt;b<br>c.
	 */
	public static NotificationMessage daemonError(ClientEnvironment environment, String errorText) {

		return new NotificationMessage(new StringBuffer()
			.append(MAIN_START)
			.append(BIG_START)
			.append("Your scheduled backups do not appear to be running")
			.append(BIG_END)
			.append("<p>&nbsp;<p>")
			.append("Please ")
			.append(environment.getSupportContact())
			.append(" for assistance quoting:<p>&nbsp;<p>")
			.append("<tt>")
			.append(convertNewlinesToBr(errorText))
			.append("</tt>")
			.append(MAIN_END)
			.toString());
	}

	/**
	 * Offers the app button and a "Help..." link to url. When url is null or empty, the body
	 * points to the support documentation instead of the Help button, but the title is still
	 * stored alongside the empty url.
	 */
	public static NotificationMessage noBackupsDefined(ClientEnvironment environment, String url) {

		return new NotificationMessage(new StringBuffer()
			.append(MAIN_START)
			.append(BIG_START)
			.append("You have not set-up your backups")
			.append(BIG_END)
			.append("<p>&nbsp;<p>")
			.append("To do this please open the ")
			.append(environment.getBrand())
			.append(" software by clicking the '")
			.append(getLaunchAppText(environment.getBrand()))
			.append("' button below and select the files you ")
			.append("wish to backup.<p>&nbsp;<p>")
			.append("For further assistance on setting up your backups please ")
			.append(url == null || url.equals("") ? new StringBuffer()
				.append("refer to the ")
				.append(environment.getBrand())
				.append(" support documentation.")
				.toString()
				: "click the 'Help' button below.")
			.append(MAIN_END)
			.toString(), null, url, "Help...", true, false);
	}

	/**
	 * Tests the patterns in order and the first match wins. Each test matches the whole string,
	 * and (?s) lets "." cross newlines, so the phrase may appear anywhere in a multi-line trace.
	 * Example: "java.net.SocketTimeoutException: Read timed out" fails the first six tests and the
	 * ConnectException test, then matches SocketTimeoutException. It would also match
	 * SocketException, so that test must come later. url reaches only clientLockedOut, and
	 * serverUrl reaches only serverError.
	 */
	public static NotificationMessage backupFailed(ClientEnvironment environment, String backupName, String error, String url, String serverUrl) {

		// Every pattern test below would throw on null, so a null error goes to the generic
		// builder with placeholder text instead.
		if (error == null) {

			return unrecognisedError(environment, backupName, "null error");
		}

		// Any of these phrases sends the error to serverError, even when the same text also names
		// a connection exception further down the list.
		if (error.matches("(?s).*ServerException.*")
				|| error.matches("(?s).*Garbage collection in progress.*")
				|| error.matches("(?s).*Synchronisation in progress.*")
				|| error.matches("(?s).*Service unavailable.*")
				|| error.matches("(?s).*Database error.*")
				|| error.matches("(?s).*FileServer Error.*")) {

			return serverError(environment, backupName, error, serverUrl);

		} else if (error.matches("(?s).*ConnectException.*")) {

			// The split pattern is a regex, hence the escaped dots. The other branches split on
			// the bare class name, so any package prefix stays in the text before it.
			return connectError(environment, backupName, error, "Connection refused", "java\\.net\\.ConnectException: ");

		} else if (error.matches("(?s).*UnknownHostException.*")) {

			return connectError(environment, backupName, error, "Unknown host", "UnknownHostException: ");

		} else if (error.matches("(?s).*NoRouteToHostException.*")) {

			return connectError(environment, backupName, error, "No route to host", "NoRouteToHostException: ");

		} else if (error.matches("(?s).*SocketTimeoutException.*")) {

			return connectError(environment, backupName, error, "Read timed out", "SocketTimeoutException: ");

		} else if (error.matches("(?s).*SocketException.*")) {

			return connectError(environment, backupName, error, "Socket exception", "SocketException: ");

		} else if (error.matches("(?s).*Already logged in for backup.*")) {

			return alreadyLoggedInForBackup(environment, backupName, error);

		} else if (error.matches("(?s).*Already logged in for (web )?restore.*")) {

			// The optional "web " sends both "restore" and "web restore" wording to the same
			// builder.
			return alreadyLoggedInForRestore(environment, backupName, error);

		} else if (error.matches("(?s).*Bad user / password.*")) {

			return badUserOrPassword(environment, backupName, error);

		} else if (error.matches("(?s).*Client locked out.*")) {

			return clientLockedOut(environment, backupName, error, url);

		} else if (error.matches("(?s).*User: \\w+ does not exist.*")) {

			// \w+ accepts a single run of letters, digits or underscores as the name, so a name
			// with a dot or space does not match and falls through to unrecognisedError.
			return userDoesNotExist(environment, backupName, error);

		} else {

			// Any text that no pattern matches is shown verbatim, escaped, by the generic builder.
			return unrecognisedError(environment, backupName, error);
		}
	}

	/**
	 * Takes the text after the exception marker, up to the first ";", as the heading reason.
	 * Example: "java.net.ConnectException: Connection refused; retry" gives parts[1] as
	 * "Connection refused; retry" and the reason "Connection refused". If the marker is absent,
	 * split returns one part and defaultReason is kept.
	 */
	private static NotificationMessage connectError(ClientEnvironment environment, String backupName, String error, String defaultReason, String splitRegex) {

		String reason = defaultReason;
		// If the marker appears more than once, parts[1] is only the text between the first and
		// second occurrences. If the error ends with the marker, split drops the trailing empty
		// string and leaves one part.
		String[] parts = error.split(splitRegex);

		if (parts.length >= 2) {

			// When parts[1] is only separators, such as ";", split drops every trailing empty
			// string and returns no fields, so the default reason stays. A leading ";" gives an
			// empty reason.
			String[] fields = parts[1].split(";");

			if (fields.length >= 1) {

				reason = fields[0];
			}
		}

		// The full original error is passed on for the extra message, not just the reason.
		return cannotConnect(environment, backupName, reason, error);
	}

	/**
	 * reason is escaped because it comes from error text; the full error goes unescaped into the
	 * plain-text extra message. No link or buttons are set.
	 */
	private static NotificationMessage cannotConnect(ClientEnvironment environment, String backupName, String reason, String error) {

		return new NotificationMessage(new StringBuffer()
			.append(MAIN_START)
			.append(BIG_START)
			.append("Backup '")
			.append(backupName)
			.append("': ")
			.append(convertNewlinesToBr(reason))
			.append(BIG_END)
			.append("<p>&nbsp;<p>")
			.append("Please ensure that you are connected to the Internet as ")
			.append(environment.getBrand())
			.append(" requires this to operate.<p>&nbsp;<p>")
			.append("If you are sure that you have a connection and this error ")
			.append("is still occurring it is likely that you have a firewall in place that ")
			.append("is blocking ")
			.append(environment.getBrand())
			.append(" from accessing the Internet.<p>&nbsp;<p>")
			.append("If a firewall is present it must allow outgoing TCP connections to ")
			.append("ports in the range 44400-44408. The ")
			.append(environment.getBrand())
			.append(" service is called javaw.exe ")
			.append("and this should be allowed.<p>&nbsp;<p>")
			.append("Once allowed through your firewall ")
			.append(environment.getBrand())
			.append(" should run fine and without problems.")
			.append(MAIN_END)
			.toString(),
			new StringBuffer()
			.append(error)
			.append("\n\n")
			.append("If you keep getting this error message please contact your firewall ")
			.append("provider for assistance.\n\n")
			.append("If this does not remedy the situation please ")
			.append(environment.getSupportContact())
			.append(" quoting the above error message.")
			.toString());
	}

	/**
	 * Uses the full constructor to request the app button with no link. The extra message adds
	 * reboot advice and a fixed tag for support.
	 */
	private static NotificationMessage alreadyLoggedInForBackup(ClientEnvironment environment, String backupName, String error) {

		return new NotificationMessage(new StringBuffer()
			.append(MAIN_START)
			.append(BIG_START)
			.append("Already logged in for backup: '")
			.append(backupName)
			.append("'")
			.append(BIG_END)
			.append("<p>&nbsp;<p>")
			.append("This means that ")
			.append(environment.getBrand())
			.append(" is in the process of running a ")
			.append("task for you.<p>&nbsp;<p>")
			.append("It may be still in the process of carrying out a large backup.<p>&nbsp;<p>")
			.append("To check this please open the ")
			.append(environment.getBrand())
			.append(" software by clicking the '")
			.append(getLaunchAppText(environment.getBrand()))
			.append("' button below and then clicking on the 'backup status'")
			.append(" button on the top right of the toolbar.<p>&nbsp;<p>")
			.append("If a backup is in progress, the progress meter will be displayed, in ")
			.append("which case please wait until the backup is completed (this may take ")
			.append("some time) or you can elect to pause the backup (and continue it at a later ")
			.append("time) by selecting that option on the progress meter.<p>&nbsp;<p>")
			.append("This error may also occur if you have set up ")
			.append(environment.getBrand())
			.append(" on more than one machine ")
			.append("using the same definition names.<p>&nbsp;<p>")
			.append("If this is the case please delete the backup definition and set it up ")
			.append("so that each definition has a unique name.")
			.append(MAIN_END)
			.toString(),
			new StringBuffer()
			.append(error)
			.append("\n\n")
			.append("If there is no backup in progress the 'backup status' will be greyed out ")
			.append("and no progress meter will be displayed in which case please reboot ")
			.append("your machine.\n\n")
			.append("Please wait at least 10 minutes after rebooting your machine before retrying ")
			.append("the backup.\n\n")
			.append("If you still receive this same error after rebooting please ")
			.append(environment.getSupportContact())
			.append(" for assistance quoting [client already logged ")
			.append("in for backup]")
			.toString(), null, null, true, false);
	}

	/**
	 * Main text only, with the definition name in the heading and the brand and support contact in
	 * the body.
	 */
	private static NotificationMessage alreadyLoggedInForRestore(ClientEnvironment environment, String backupName, String error) {

		return new NotificationMessage(new StringBuffer()
			.append(MAIN_START)
			.append(BIG_START)
			.append("You are already logged in for restore for definition '")
			.append(backupName)
			.append("'")
			.append(BIG_END)
			.append("<p>&nbsp;<p>")
			.append("This error message suggests that you are already logged ")
			.append("into ")
			.append(environment.getBrand())
			.append(" and restoring data.  Once you have finished restoring data ")
			.append("the Backup should run again without further issue.<p>&nbsp;<p>")
			.append("If you do not believe this to be the case please ")
			.append(environment.getSupportContact())
			.append(".")
			.append(MAIN_END)
			.toString());
	}

	/**
	 * Sets only the registration flag, to match the body's instruction to click LAUNCH_REG. The
	 * error plus support advice forms the extra message.
	 */
	private static NotificationMessage badUserOrPassword(ClientEnvironment environment, String backupName, String error) {

		return new NotificationMessage(new StringBuffer()
			.append(MAIN_START)
			.append(BIG_START)
			.append("Invalid username or password")
			.append(BIG_END)
			.append("<p>&nbsp;<p>")
			.append("This is usually caused by not completing the initial set-up of ")
			.append(environment.getBrand())
			.append(" software and is easily remedied.<p>&nbsp;<p>")
			.append("Please read the following instructions before clicking the '")
			.append(LAUNCH_REG)
			.append("' button to ")
			.append("confirm and re-enter your username and password.<p>&nbsp;<p>")
			.append("1. When this window opens up, confirm if you have anything in the ")
			.append("'Username or 'Password' fields?<p>&nbsp;<p>")
			.append("2. If not, please put in your ")
			.append(environment.getBrand())
			.append(" Username and Password that you ")
			.append("created when setting up the account.<p>&nbsp;<p>")
			.append("Your Username will be on your Welcome email. (Only you will know your ")
			.append("password and it will be a combination of letters and numbers i.e. ")
			.append("sarah1 or brian55)<p>&nbsp;<p>")
			.append("3. Once you have put in your 'Username' and 'Password', scroll down to ")
			.append("the 'connection section' and leave this blank if you have either ")
			.append("broadband or cable and scroll down further to the bottom of the page ")
			.append("and click 'SUBMIT'.<p>&nbsp;<p>")
			.append("4. A small box will now appear saying 'Settings Changed'")
			.append("<p>&nbsp;</p>")
			.append("5. Click OK<p>&nbsp;<p>")
			.append("You should now be able to use your ")
			.append(environment.getBrand())
			.append(" account without problems.")
			.append(MAIN_END)
			.toString(),
			new StringBuffer()
			.append(error)
			.append("\n\n")
			.append("If this does not remedy the situation please ")
			.append(environment.getSupportContact())
			.append(" quoting the above error message.")
			.toString(),
			null, null, false, true);
	}

	/**
	 * Always stores PASSWORD_RESET as the link title, but the extra message mentions that button
	 * only when url is non-empty. With no url, it tells the user to ask support for a reset.
	 */
	private static NotificationMessage clientLockedOut(ClientEnvironment environment, String backupName, String error, String url) {

		return new NotificationMessage(new StringBuffer()
			.append(MAIN_START)
			.append(BIG_START)
			.append("You have been temporarily locked out of ")
			.append(environment.getBrand())
			.append(BIG_END)
			.append("<p>&nbsp;<p>")
			.append("For your protection, if you enter the wrong password more than 2 ")
			.append("times ")
			.append(environment.getBrand())
			.append(" will lock you out.<p>&nbsp;<p>")
			.append("Please leave the software alone for at least 60 minutes before ")
			.append("returning to it.<p>&nbsp;<p>")
			.append("When you return to ")
			.append(environment.getBrand())
			.append(" please ensure you have the correct password ")
			.append("and/or username. You can check your username by looking at ")
			.append("your welcome email and your password will be that selected by you (a ")
			.append("combination of letters and numbers).")
			.append(MAIN_END)
			.toString(),
			new StringBuffer()
			.append(error)
			.append("\n\n")
			.append("If you cannot recall your password please ")
			.append(url == null || url.equals("") ?
				new StringBuffer()
				.append(environment.getSupportContact())
				.append(" requesting a password reset.")
				.toString()
				:
				new StringBuffer()
				.append("click the '")
				.append(PASSWORD_RESET)
				.append("' button and follow the instructions for resetting your password.  You will need to have your ")
				.append(environment.getBrand())
				.append(" username and security answer available to carry out the request. ")
				.append("Please note that even if you reset your password you ")
				.append("will need to wait at least 60 minutes before attempting to use ")
				.append(environment.getBrand())
				.append(" again.")
				.toString())
			.toString(), url, PASSWORD_RESET, false, false);
	}

	/**
	 * The heading is the part of the error that the pattern in backupFailed matched. Example:
	 * "Login failed: User: bob does not exist.\n\tat ..." gives "User: bob does not exist". Text
	 * before and after it is dropped.
	 */
	private static NotificationMessage userDoesNotExist(ClientEnvironment environment, String backupName, String error) {

		// The reluctant .*? stops at the first occurrence of the phrase, and the trailing .* with
		// (?s) takes the rest of the text, newlines included, so the whole string is replaced by
		// the group. backupFailed already matched this phrase, so the group is always found.
		String userMessage = error.replaceFirst("(?s).*?(User: \\w+ does not exist).*", "$1");

		return new NotificationMessage(new StringBuffer()
			.append(MAIN_START)
			.append(BIG_START)
			.append(userMessage)
			.append(BIG_END)
			.append("<p>&nbsp;<p>")
			.append("This error message suggests that the ")
			.append(environment.getBrand())
			.append(" software has ")
			.append("not been set-up correctly.<p>&nbsp;<p>")
			.append("Please read the following instructions before clicking the '")
			.append(LAUNCH_REG)
			.append("' button to open the ")
			.append(environment.getBrand())
			.append(" set-up form.<p>&nbsp;<p>")
			.append("In the window that opens please ensure that the username displayed is ")
			.append("the same as you originally registered with.  In order to confirm your ")
			.append("Username, you can check the welcome email sent by ")
			.append(environment.getBrand())
			.append(" when you ")
			.append("first registered.<p>&nbsp;<p>")
			.append("If this error persists after you have confirmed and updated your ")
			.append("username please ")
			.append(environment.getSupportContact())
			.append(".")
			.append(MAIN_END)
			.toString(), null, null, null, false, true);
	}

	/**
	 * Fallback for unmatched errors and for a null error, which arrives as the text "null error".
	 * The error is escaped into a <tt> block, and no extra message is set.
	 */
	private static NotificationMessage unrecognisedError(ClientEnvironment environment, String backupName, String error) {

		return new NotificationMessage(new StringBuffer()
			.append(MAIN_START)
			.append(BIG_START)
			.append("The backup '")
			.append(backupName)
			.append("' failed to run due to the following error:")
			.append(BIG_END)
			.append("<p>&nbsp;<p>")
			.append("<tt>")
			.append(convertNewlinesToBr(error))
			.append("</tt><p>&nbsp;<p>")
			.append("If this error persists, please ")
			.append(environment.getSupportContact())
			.append(" quoting the above error message.")
			.append(MAIN_END)
			.toString());
	}

	/**
	 * url is the serverUrl from backupFailed, stored with the SERVICE_STATUS title. The raw error
	 * goes to the extra message, so the main text stays short.
	 */
	private static NotificationMessage serverError(ClientEnvironment environment, String backupName, String error, String url) {

		return new NotificationMessage(new StringBuffer()
			.append(MAIN_START)
			.append(BIG_START)
			.append("The backup '")
			.append(backupName)
			.append("' failed to run as the ")
			.append(environment.getBrand())
			.append(" service is temporarily unavailable")
			.append(BIG_END)
			.append("<p>&nbsp;<p>")
			.append("Please try again later or wait for the next scheduled backup to run.")
			.append(MAIN_END)
			.toString(),
			new StringBuffer()
			.append(error)
			.append("\n\n")
			.append("If you receive this error again after 24 hours please ")
			.append(environment.getSupportContact())
			.append(" quoting the above error message.")
			.toString(), url, SERVICE_STATUS, false, false);
	}

	/**
	 * '&', '<' and '>' are escaped so the text shows literally. Only "\n" becomes a line break,
	 * so "\r\n" becomes "\r<br>". text must not be null.
	 */
	private static String convertNewlinesToBr(String text) {

		// "&" must be replaced first. Doing it later would turn the "&lt;" produced for "<" into
		// "&amp;lt;". replaceAll reads "\\n" as the regex for a newline.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replaceAll("\\n", "<br>");
	}

	/**
	 * Also used inside the bodies of noBackupsDefined and alreadyLoggedInForBackup, so the caption
	 * quoted there matches this return value. Example: brand "Demo" gives "Open the Demo
	 * Software...".
	 */
	public static String getLaunchAppText(String brand) {

		return new StringBuffer()
			.append("Open the ")
			.append(brand)
			.append(" Software...")
			.toString();
	}
}
