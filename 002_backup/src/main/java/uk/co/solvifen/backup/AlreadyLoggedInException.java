/*
 * A LobbyException subclass that adds nothing beyond a no-argument constructor and a message
 * constructor.
 */
package uk.co.solvifen.backup;

public class AlreadyLoggedInException extends LobbyException
{
	public AlreadyLoggedInException()
	{
		super();
	}
	public AlreadyLoggedInException(String message)
	{
		super(message);
	}
}
