/*
 * Extends BackupException, so BackupException handlers catch it; the constructors differ only in
 * passing a reason.
 */
package uk.co.solvifen.backup.server;

import uk.co.solvifen.backup.BackupException;

public class UserDatabaseException extends BackupException {
    public UserDatabaseException() {
        super();
    }

    public UserDatabaseException(String reason) {
        super(reason);
    }

}
