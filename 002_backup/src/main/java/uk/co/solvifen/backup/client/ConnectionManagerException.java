/*
 * BackupException subtype adding only no-argument and message constructors that pass straight to
 * the superclass.
 */
package uk.co.solvifen.backup.client;

import uk.co.solvifen.backup.BackupException;

public class ConnectionManagerException
	extends BackupException
{

	/**
	 * Constructors
	 */
	
	public ConnectionManagerException()
	{
		super();
	}
	
	public ConnectionManagerException(String _message)
	{
		super(_message);
	}

}
