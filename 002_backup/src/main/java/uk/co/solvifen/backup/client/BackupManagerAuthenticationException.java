/*
 * Direct subclass of BackupManagerException that adds no state, only message-forwarding
 * constructors.
 */
package uk.co.solvifen.backup.client;

public class BackupManagerAuthenticationException extends BackupManagerException
{
    public BackupManagerAuthenticationException() { super(); }
    public BackupManagerAuthenticationException(String msg) { super(msg); }
}
