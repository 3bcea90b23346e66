/*
 * Restore failure subtype, optionally with a message, that callers can catch on its own.
 */
package uk.co.solvifen.backup.client;

public class RestoreManagerBackupDefException extends RestoreManagerException {

	public RestoreManagerBackupDefException() {
		super();
	}
	
	public RestoreManagerBackupDefException(String message) {
		super(message);
	}
	
}
