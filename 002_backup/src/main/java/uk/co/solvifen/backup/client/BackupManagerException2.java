/*
 * Intermediate level under BackupManagerException, extended by BackupManagerException3 and
 * BackupManagerAlreadyLoggedInException.
 */
package uk.co.solvifen.backup.client;

public class BackupManagerException2 extends BackupManagerException
{
    public BackupManagerException2() { super(); }
    public BackupManagerException2(String msg){ super(msg); }
}
