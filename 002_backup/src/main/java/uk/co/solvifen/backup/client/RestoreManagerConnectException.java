/*
 * Thrown for registry, lookup and remote call failures; catching RestoreManagerException2 also
 * catches it.
 */
package uk.co.solvifen.backup.client;

public class RestoreManagerConnectException extends RestoreManagerException2 {

	public RestoreManagerConnectException() {
		super();
	}
	
	public RestoreManagerConnectException(String message) {
		super(message);
	}
	
}
