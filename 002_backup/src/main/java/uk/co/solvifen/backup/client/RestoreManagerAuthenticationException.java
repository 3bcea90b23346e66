/*
 * Thrown by RestoreManager when the lobby rejects the user's credentials.
 */
package uk.co.solvifen.backup.client;

public class RestoreManagerAuthenticationException extends RestoreManagerException {
    
	public RestoreManagerAuthenticationException() {
        super();
    }
    
    public RestoreManagerAuthenticationException(String message) {
        super(message);
    }
    
}
