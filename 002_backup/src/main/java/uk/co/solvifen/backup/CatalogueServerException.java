/*
 * A BackupException subclass with only a no-argument constructor and a message constructor.
 */
package uk.co.solvifen.backup;

public class CatalogueServerException extends BackupException
{
	public CatalogueServerException()
	{
		super();
	}
	public CatalogueServerException(String message)
	{
		super(message);
	}
}
