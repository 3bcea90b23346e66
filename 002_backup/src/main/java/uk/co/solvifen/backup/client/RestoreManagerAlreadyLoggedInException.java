/*
 * Restore failure subtype that carries an optional message to callers who catch it.
 */
package uk.co.solvifen.backup.client;

public class RestoreManagerAlreadyLoggedInException extends RestoreManagerException {
    
	public RestoreManagerAlreadyLoggedInException() {
        super();
    }
    
    public RestoreManagerAlreadyLoggedInException(String message) {
        super(message);
    }
    
}
