/*
 * Sits four levels below BackupException, so catching BackupManagerException2 also catches it.
 */
package uk.co.solvifen.backup.client;

public class BackupManagerIOException extends BackupManagerException3
{
    public BackupManagerIOException() { super(); }
    public BackupManagerIOException(String msg){ super(msg); }
}
