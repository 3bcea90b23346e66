/*
 * BackupException subtype adding only no-argument and message constructors that pass straight to
 * the superclass.
 */
package uk.co.solvifen.backup.client;

import uk.co.solvifen.backup.BackupException;

public class ClientEnvironmentException
	extends BackupException
{

	/**
	 * Constructors
	 */
	
	public ClientEnvironmentException()
	{
		super();
	}
	
	public ClientEnvironmentException(String _message)
	{
		super(_message);
	}

}
