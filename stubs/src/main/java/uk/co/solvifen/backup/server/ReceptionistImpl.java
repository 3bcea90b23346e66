// Stands in for the provider's backup server, which is not part of this project.
package uk.co.solvifen.backup.server;

import uk.co.solvifen.backup.clientinterface.Lobby;
import uk.co.solvifen.backup.clientinterface.Receptionist;

/**
 * The object bound in the registry. Every user is served by the one Lobby; it checks the
 * accounts.
 */
public class ReceptionistImpl implements Receptionist
{
	private final Lobby _lobby;

	ReceptionistImpl(Lobby lobby)
	{
		_lobby = lobby;
	}

	public Lobby getUserLobby(String user)
	{
		return _lobby;
	}
}
