/*
 * Subclass of BackupManagerAbortException, so handlers for that type also catch this.
 */
package uk.co.solvifen.backup.client;

public class BackupManagerPartialException extends BackupManagerAbortException
{
    public BackupManagerPartialException() { super(); }
    public BackupManagerPartialException(String msg) { super(msg); }
}
