package uk.co.solvifen.backup.client;

/** An Exception that indicates that a BackupFilter contains invalid data.
 */
public class BackupFilterFormatException extends Exception
{
    /**
     * Thrown for blank suffixes and filter strings lacking '[' or '('.
     */
    public BackupFilterFormatException() { super(); }
    public BackupFilterFormatException(String msg) { super(msg); }
}
