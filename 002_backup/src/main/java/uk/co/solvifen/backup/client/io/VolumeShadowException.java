/*
 * Exception type with a no-argument constructor and a message constructor, both passing straight
 * to BackupManagerException3.
 */
package uk.co.solvifen.backup.client.io;

import uk.co.solvifen.backup.client.BackupManagerException3;

public class VolumeShadowException extends BackupManagerException3 {
	public VolumeShadowException() {
		super();
	}
	
	public VolumeShadowException(String msg) {
		super(msg);
	}
}
