/*
 * Declares yes-or-no confirmation callbacks; the overwrite one compares old and new lengths and
 * dates.
 */
package uk.co.solvifen.backup.client;

public interface OverwriteConfirmer
{
	public boolean overwriteConfirm(String filename, String defType, long lengthOld, long lengthNew, long dateOld, long dateNew);
	public boolean linkWarnConfirm(String alias, String link);
}
