package uk.co.solvifen.backup;

/**
 *  <p>Application-specific checked exception for reporting problems
 *  with lobby arguments.
 */
public class LobbyException
	extends BackupException
{
	public LobbyException() {
		super();
	}

	public LobbyException(String msg) {
		super(msg);
	}
}
