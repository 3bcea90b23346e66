/*
 * Another LobbyException subclass, with only a no-argument constructor and a message constructor.
 */
package uk.co.solvifen.backup;

public class AuthenticationException extends LobbyException
{
	public AuthenticationException()
	{
		super();
	}
	public AuthenticationException(String message)
	{
		super(message);
	}
}
