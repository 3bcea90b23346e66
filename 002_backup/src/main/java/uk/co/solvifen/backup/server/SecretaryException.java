/*
 * Extends BackupException so callers catching BackupException also catch it; the constructors
 * differ only in passing a reason.
 */
package uk.co.solvifen.backup.server;

import uk.co.solvifen.backup.BackupException;

/**
 * <p>
 * Exception occurred within Secretary.
 * </p>
 */
public class SecretaryException extends BackupException {

    public SecretaryException() {
        super();
    }

    public SecretaryException(String reason) {
        super(reason);
    }
}
