package uk.co.solvifen.backup.serverinterface;

import uk.co.solvifen.backup.InvalidArgumentException;
import uk.co.solvifen.backup.clientinterface.CatalogueServerWrapper;
import uk.co.solvifen.backup.server.SecretaryException;

/**
 * This interface is added to the {@link CatalogueServerWrapper} interface when
 * the Catalogue Server is accessed from server classes such as the Secretary
 * and Lobby. The methods listed below are usually called by the server when the
 * client is exiting or when a specific error occurs. The server uses a
 * SecurityToken in order to verify that the client is authorised to make the
 * request, refer to the Lobby for more information on the security model.
 *
 */
public interface CatalogueServerWrapperServer extends CatalogueServerWrapper
{
	/**
	 * This method is used to call logout on the CatalogueServer. This should
	 * only be called by the Secretary by calling the callLogout method in the
	 * CatalogueServerWrapper class whilst performing the shutdown sequence.
	 * 
	 * @param securityToken
	 *            String representation of the security token
	 * @throws java.rmi.RemoteException
	 *             raised when the Java RMI architecture detects an error
	 * @throws InvalidArgumentException
	 *             raised when the client does not supply the correct arguments
	 *             for the request
	 * @throws SecretaryException
	 *             raised when the secretary encounters an error with the
	 *             request
	 */
	public void logout(String securityToken)
		throws java.rmi.RemoteException, InvalidArgumentException,
		SecretaryException;

	/**
	 * This method is used to disable a directory for the backup definition on
	 * the catalogue server by providing the file identifier and backup
	 * identifier. The directory is disabled if the file or backup identifier
	 * provided do not match the definition as this does not harm the backup
	 * process.
	 * 
	 * @param fileId
	 *            identifier for the file associated with the directory
	 * @param backupId
	 *            identifier for the backup associated with the directory
	 * @throws java.rmi.RemoteException
	 *             raised when the Java RMI architecture detects an error
	 * @throws InvalidArgumentException
	 *             raised when the client does not supply the correct arguments
	 *             for the request
	 * @throws SecretaryException
	 *             raised when the secretary encounters an error with the
	 *             request
	 */
	public void directoryDisable(int fileId, int backupId)
		throws java.rmi.RemoteException, InvalidArgumentException,
		SecretaryException;
}
