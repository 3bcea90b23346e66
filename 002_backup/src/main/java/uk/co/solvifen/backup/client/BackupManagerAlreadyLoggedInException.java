/*
 * Subclass of BackupManagerException2 whose constructors only forward an optional message upward.
 */
package uk.co.solvifen.backup.client;

public class BackupManagerAlreadyLoggedInException extends BackupManagerException2
{
    public BackupManagerAlreadyLoggedInException() { super(); }
    public BackupManagerAlreadyLoggedInException(String msg) { super(msg); }
}
