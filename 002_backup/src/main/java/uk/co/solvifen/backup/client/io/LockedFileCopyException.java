/*
 * Error type that LockedFileCopy throws for unsupported systems, missing files or directories,
 * network sources, low disk space and copy-tool failures.
 */
package uk.co.solvifen.backup.client.io;

import uk.co.solvifen.backup.client.BackupManagerException3;

public class LockedFileCopyException extends BackupManagerException3 {
	public LockedFileCopyException() {
		super();
	}
	
	public LockedFileCopyException(String msg) {
		super(msg);
	}
}
