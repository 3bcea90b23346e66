package uk.co.solvifen.backup.serverinterface;

import java.rmi.Remote;

import uk.co.solvifen.backup.AuthenticationException;
import uk.co.solvifen.backup.DuplicateUserException;
import uk.co.solvifen.backup.InvalidArgumentException;
import uk.co.solvifen.backup.ReceptionistException;
import uk.co.solvifen.backup.clientinterface.Lobby;

/**
 * This interface is used by all internal Catalog components of the backup
 * service with which to communicate with the Receptionist.
 * 
 */
public interface ReceptionistServer extends Remote {
	/**
	 * This method is used by the lobby to authenaticate with the receptionist
	 * and then it will be added to the list of registered lobbys
	 * 
	 * @param lobbyRef
	 *            Lobby to register with the Receptionist
	 * @param securityToken
	 *            security token for authentication of the Lobby
	 * @throws java.rmi.RemoteException
	 *             raised when the Java RMI architecture detects an error
	 * @throws ReceptionistException
	 *             raised when the Receptionist encounters a processing error
	 * @throws InvalidArgumentException
	 *             raised when the Lobby does not supply the correct arguments
	 *             for the request
	 * @throws AuthenticationException
	 *             raised when authentication to the Receptionist fails
	 */
	public void registerLobby(Lobby lobbyRef, String securityToken)
		throws java.rmi.RemoteException, ReceptionistException,
		uk.co.solvifen.backup.InvalidArgumentException, AuthenticationException;

	/**
	 * This method will check to see if a lobby exists in the registered list
	 * 
	 * @param securityToken
	 *            security token required to authenticate the Lobby
	 * @return true if the lobby exists in the list
	 * @throws java.rmi.RemoteException
	 *             raised when the Java RMI architecture detects an error
	 * @throws ReceptionistException
	 *             raised when the Receptionist encounters a processing error
	 * @throws AuthenticationException
	 *             raised when authentication to the Receptionist fails
	 */
	public boolean checkLobby(String securityToken)
		throws java.rmi.RemoteException, ReceptionistException, AuthenticationException;

	/**
	 * This method is used by the lobby to authenaticate with the receptionist
	 * and then it will be removed to the list of registered lobbys
	 * 
	 * @param lobbyRef
	 *            Lobby to unregister with the Receptionist
	 * @param securityToken
	 *            security token required to authenticate the Lobby for
	 *            unregistration
	 * @throws java.rmi.RemoteException
	 *             raised when the Java RMI architecture detects an error
	 * @throws ReceptionistException
	 *             raised when the Receptionist encounters a processing error
	 * @throws InvalidArgumentException
	 *             raised when the Lobby does not supply the correct arguments
	 *             for the request
	 * @throws AuthenticationException
	 *             raised when authentication to the Receptionist fails
	 */
	public void unRegisterLobby(Lobby lobbyRef, String securityToken)
		throws java.rmi.RemoteException, ReceptionistException,
		uk.co.solvifen.backup.InvalidArgumentException, AuthenticationException;

	/**
	 * This method is used to add a new user on to the receptionist so that they
	 * can be assigned to a lobby later
	 * 
	 * @param lobbyRef
	 *            Lobby used to authenticate the Receptionist request
	 * @param username
	 *            email address of the backup service user to add
	 * @param backupDefinition
	 *            definition of the backup for the additional user
	 * @throws java.rmi.RemoteException
	 *             raised when the Java RMI architecture detects an error
	 * @throws ReceptionistException
	 *             raised when the Receptionist encounters a processing error
	 * @throws InvalidArgumentException
	 *             raised when the Lobby does not supply the correct arguments
	 *             for the request
	 * @throws DuplicateUserException
	 *             raised when the user already exists
	 * @throws AuthenticationException
	 *             raised when authentication to the Receptionist fails
	 */
	public void addUser(Lobby lobbyRef, String username, String backupDefinition)
		throws java.rmi.RemoteException, ReceptionistException,
		uk.co.solvifen.backup.InvalidArgumentException, DuplicateUserException, AuthenticationException;
}
