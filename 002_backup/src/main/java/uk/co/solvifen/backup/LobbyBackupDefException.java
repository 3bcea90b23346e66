package uk.co.solvifen.backup;

/**
 *  Application-specific checked exception for reporting problems
 *  with backup definition arguments
 */
public class LobbyBackupDefException
	extends LobbyException
{
	public LobbyBackupDefException() {
		super();
	}

	public LobbyBackupDefException(String msg) {
		super(msg);
	}
}
