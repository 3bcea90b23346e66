/*
 * Restore failure subtype that callers can catch apart from other restore exceptions.
 */
package uk.co.solvifen.backup.client;

public class RestoreManagerAbortException extends RestoreManagerException {

	public RestoreManagerAbortException() {
		super();
	}
	
	public RestoreManagerAbortException(String message) {
		super(message);
	}
	
}
