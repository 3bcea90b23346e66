package uk.co.solvifen.backup;

/**
 * DuplicateUserException is thrown if there is an attempt to create a duplicate account on the Backup Service.
 */
public class DuplicateUserException extends LobbyException {

    /**
     * Extends LobbyException, so handlers for LobbyException also receive this.
     */
    public DuplicateUserException() {
    }

    public DuplicateUserException(String message) {
        super(message);
    }

}
