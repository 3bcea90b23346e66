/*
 * Reports an invalid backup definition setting, such as an out-of-range schedule field or
 * frequency.
 */
package uk.co.solvifen.backup.client;

import uk.co.solvifen.backup.BackupException;

public class BackupDefinitionException extends BackupException
{
    public BackupDefinitionException() { super(); }
    public BackupDefinitionException(String msg) { super(msg); }
}
