/*
 * Root of the restore exceptions, itself a BackupException, so generic backup handlers catch it.
 */
package uk.co.solvifen.backup.client;

import uk.co.solvifen.backup.BackupException;

public class RestoreManagerException extends BackupException {
	
	public RestoreManagerException() {
		super();
	}
	
	public RestoreManagerException(String message) {
		super(message);
	}
	
}
