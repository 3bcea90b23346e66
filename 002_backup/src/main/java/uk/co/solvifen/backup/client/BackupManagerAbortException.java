/*
 * Checked exception under BackupManagerException, built with or without a message.
 */
package uk.co.solvifen.backup.client;

public class BackupManagerAbortException extends BackupManagerException
{
    public BackupManagerAbortException() { super(); }
    public BackupManagerAbortException(String msg) { super(msg); }
}
