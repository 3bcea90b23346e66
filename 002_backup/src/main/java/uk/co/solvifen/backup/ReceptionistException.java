package uk.co.solvifen.backup;

/**
 *  <p>Application-specific exception for reporting problems
 *  with receptionist arguments.
 */
public class ReceptionistException
	extends BackupException
{
	public ReceptionistException() {
		super();
	}

	public ReceptionistException(String msg) {
		super(msg);
	}
}
