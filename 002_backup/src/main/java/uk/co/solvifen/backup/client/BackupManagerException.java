package uk.co.solvifen.backup.client;

import uk.co.solvifen.backup.BackupException;

/** General class for Exceptions that are thrown by BackupManager.
 */
public class BackupManagerException extends BackupException
{
    /**
     * Root of every BackupManager exception here, itself a BackupException.
     */
    public BackupManagerException() { super(); }
    public BackupManagerException(String msg){ super(msg); }
}
