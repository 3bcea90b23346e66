/*
 * Checked exception raised by the backup daemon's operations and commands, carrying an optional
 * message.
 */
package uk.co.solvifen.backup.client;

import uk.co.solvifen.backup.BackupException;

public class BackupDaemonException
extends BackupException {

    public BackupDaemonException()
    {
        super();
    }
    
    public BackupDaemonException(String message)
    {
        super(message);
    }
}
