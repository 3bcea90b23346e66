package uk.co.solvifen.backup.client;

import uk.co.solvifen.backup.BackupException;

/** Any exceptions thrown by the RASDialup class will be of this type */
public class RASDialupException extends BackupException
{
	/** Constructor */
	public RASDialupException() {}
	
	/**
	 * Constructor with description
	 * @param s Description
	 */	
	public RASDialupException(String s) {super(s);}
}
