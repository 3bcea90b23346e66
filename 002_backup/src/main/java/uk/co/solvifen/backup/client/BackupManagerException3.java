/*
 * Subclass of BackupManagerException2 and parent of BackupManagerIOException; adds no state.
 */
package uk.co.solvifen.backup.client;

public class BackupManagerException3 extends BackupManagerException2
{
    public BackupManagerException3() { super(); }
    public BackupManagerException3(String msg){ super(msg); }
}
