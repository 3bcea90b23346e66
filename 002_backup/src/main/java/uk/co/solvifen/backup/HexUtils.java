/*
 * Converts between byte arrays and lowercase hexadecimal text, formats byte counts and time spans
 * for display, estimates an initial backup time and does literal string replacement. All methods
 * are static and share only the digit table and the number format. The hex methods throw
 * InvalidArgumentException on null or malformed input; the others return a value for any input.
 */
package uk.co.solvifen.backup;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 *  Conversion between bytes and hexadecimal strings
 */
public class HexUtils {

	/**
	 * Each character's index is its nibble value, so charAt encodes and indexOf decodes. indexOf
	 * gives -1 for anything else, uppercase included, which is why hexToBytes lowercases first.
	 */
	private static String _hexDigits = "0123456789abcdef";

	public static String bytesToHex(byte[] bytes) throws InvalidArgumentException {
		if (bytes == null) {
			throw new InvalidArgumentException("null bytes");
		}

		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < bytes.length; i++) {
			// The byte is promoted to a sign-extended int, so the mask keeps only the high nibble:
			// 0xA5 gives 10 here and 5 below, producing "a5".
			buffer.append(_hexDigits.charAt((bytes[i] >>> 4) & 0x0f));
			buffer.append(_hexDigits.charAt(bytes[i] & 0x0f));
		}

		return buffer.toString();
	}

	public static byte[] hexToBytes(String hex) throws InvalidArgumentException {
		if (hex == null) {
			throw new InvalidArgumentException("null hex");
		}

		hex = hex.trim();
		hex = hex.toLowerCase();

		// Parity is checked before the digits, so "abc" is reported as odd. An empty or all-space
		// string passes both checks and yields an empty array.
		if ((hex.length() % 2) != 0) {
			throw new InvalidArgumentException("odd number of hex digits");
		}

		int bytesLength = hex.length() / 2;

		if (!check(hex)) {
			throw new InvalidArgumentException("bad hex digits");
		}

		byte[] bytes = new byte[bytesLength];

		for (int i = 0; i < bytes.length; i++) {
			// Example "ff": 15 shifted gives 240, which casts to byte -16, and adding 15 gives -1,
			// the byte 0xff.
			bytes[i] = (byte) (_hexDigits.indexOf(hex.substring(i * 2, i * 2 + 1)) << 4);
			bytes[i] += (byte) _hexDigits.indexOf(hex.substring(i * 2 + 1, i * 2 + 2));
		}

		return bytes;
	}

	public static String intToHex(int value, int bytes) {
		StringBuffer buffer = new StringBuffer();

		// Emits one hex digit per count, most significant first, so intToHex(255, 4) gives "00ff"
		// and bits above the requested width are dropped.
		for (int i = bytes - 1; i >= 0; i--) {
			int hex = (value >> (i * 4)) & 0x0f;
			buffer.append(_hexDigits.charAt(hex));
		}

		return buffer.toString();
	}

	private static boolean check(String hex) {
		boolean ok = true;

		if (hex == null) {
			ok = false;
		} else {
			for (int i = 0; i < hex.length(); i++) {
				if (_hexDigits.indexOf(hex.substring(i, i + 1)) == -1) {
					ok = false;
				}
			}
		}

		return ok;
	}

	private static String head(String s, int n) {
		if (s.length() > n && n >= 0) {
			return s.substring(0, n);
		}

		else {
			return s;
		}
	}

	/**
	 * Always two decimals, no grouping and at least one integer digit, so 0.5 prints as "0.50".
	 */
	private static final NumberFormat _bytesFormat = new DecimalFormat();
	static {
		_bytesFormat.setMaximumFractionDigits(2);
		_bytesFormat.setMinimumFractionDigits(2);
		_bytesFormat.setMinimumIntegerDigits(1);
		_bytesFormat.setGroupingUsed(false);
	}

	public static String formatBytes(long size) {
		boolean negative = false;

		if (size < 0) {
			negative = true;
		}

		size = Math.abs(size);

		double divisor;
		String unit;

		// Below ten thousand million the size is shown in millions, otherwise in thousand
		// millions, rounded up at the second decimal. Example 1,234,567: 123.4567 becomes 124,
		// then 1.24, giving "1.24MB".
		if (size < 10000000000l) {
			divisor = 10000.0;
			unit = "MB";
		}

		else {
			divisor = 10000000.0;
			unit = "GB";
		}

		double result = Math.ceil(((double) size) / divisor);
		result /= 100;

		String resultString = "";
		resultString = _bytesFormat.format(result);

		resultString += unit;

		if (negative) {
			resultString = "-" + resultString;
		}

		return resultString;
	}

	public static String formatTimePeriod(long millis) {
		// The largest nonzero unit is shown together with the next smaller one. Example 3,725,000
		// ms gives "1 hour 2 mins", and anything under one second gives an empty string.
		long seconds = (millis - (millis % 1000)) / 1000;

		long secondsLimited = seconds % 60;
		long minutes = (seconds - secondsLimited) / 60;

		long minutesLimited = minutes % 60;
		long hours = (minutes - minutesLimited) / 60;

		long hoursLimited = hours % 24;
		long days = (hours - hoursLimited) / 24;

		String result = "";

		if (days > 0) {
			result += "" + days + (days == 1 ? " day " : " days ")
				+ hoursLimited + (hoursLimited == 1 ? " hour" : " hours");
		}

		else if (hoursLimited > 0) {
			result += "" + hoursLimited + (hoursLimited == 1 ? " hour " : " hours ")
				+ minutesLimited + (minutesLimited == 1 ? " min" : " mins");
		}

		else if (minutesLimited > 0) {
			result += "" + minutesLimited + (minutesLimited == 1 ? " min " : " mins ")
				+ secondsLimited + (secondsLimited == 1 ? " sec" : " secs");
		}

		else if (secondsLimited > 0) {
			result += "" + secondsLimited + (secondsLimited == 1 ? " second" : " seconds");
		}

		return result;
	}

	public static final String DIALUP_DESCRIPTION = "dial-up connection";
	public static final String NON_DIALUP_DESCRIPTION = "broadband connection";

	private static final long FILE_OVERHEAD = 7040;
	private static final double BLOCK_OVERHEAD = 0.738;
	private static final long DIALUP_SPEED = 3360;
	private static final long NON_DIALUP_SPEED = 32000;

	public static long estimateInitialBackupTime(long totalFiles, long totalBlockBytes, boolean isDialupMode) {
		long numberOfBytes = FILE_OVERHEAD * totalFiles + (long) (BLOCK_OVERHEAD * (double) totalBlockBytes);
		long speed = isDialupMode ? DIALUP_SPEED : NON_DIALUP_SPEED;
		// Example: 10 files, no block bytes, dial-up: 70400 × 1000 / 3360 = 20952 after integer
		// division.
		return (numberOfBytes * 1000) / speed;
	}

	public static String substitute(String source, String find, String replace) {
		String result = source;
		int position;

		if (source == null || find == null || find.equals("")) {
			return result;
		}

		int from = 0;

		// The search resumes after the inserted text, so a replacement that contains find cannot
		// loop: substitute("aaa", "a", "aa") gives "aaaaaa". A null replace is inserted as "null".
		while ((position = result.indexOf(find, from)) > -1) {
			result = result.substring(0, position)
				+ replace
				+ result.substring(position + find.length(), result.length());
			from = position + String.valueOf(replace).length();
		}

		return result;
	}

}
