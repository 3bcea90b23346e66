/*
 * Checked Exception base with no-argument and message constructors; CatalogueServerException
 * extends it.
 */
package uk.co.solvifen.backup;

public class BackupException extends Exception
{
	public BackupException()
	{
		super();
	}
	public BackupException(String message)
	{
		super(message);
	}
}
