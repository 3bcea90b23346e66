package uk.co.solvifen.backup;

/**
 * FileServerException is thrown when there is a problem trying to execute a command with the FileServer
 */
public class FileServerException extends BackupException {

    /**
     * Extends BackupException, so handlers for BackupException also receive this.
     */
    public FileServerException() {
    }

    public FileServerException(String message) {
        super(message);
    }
}
