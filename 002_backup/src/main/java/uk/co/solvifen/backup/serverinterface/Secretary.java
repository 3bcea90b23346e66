package uk.co.solvifen.backup.serverinterface;

import java.io.File;
import java.rmi.Remote;

import uk.co.solvifen.backup.CatalogueServerException;
import uk.co.solvifen.backup.FileServerException;
import uk.co.solvifen.backup.InvalidArgumentException;
import uk.co.solvifen.backup.clientinterface.CatalogueServerWrapper;
import uk.co.solvifen.backup.clientinterface.FileServerWrapper;
import uk.co.solvifen.backup.server.LobbySession;
import uk.co.solvifen.backup.server.SecretaryException;

/**
 * This interface is used by all internal Lobby components of the backup service
 * with which to communicate with the secretary.
 * 
 */
public interface Secretary extends Remote {
	/**
	 * This method is used to create a Catalogue Server for the specified user
	 * and backup definition and returns a wrapper for it.
	 * 
	 * @throws java.rmi.RemoteException
	 *             raised when the Java RMI architecture detects an error
	 * @throws InvalidArgumentException
	 *             raised when the Secretary does not supply the correct
	 *             arguments for the request
	 * @throws SecretaryException
	 *             raised when the Secretary encounters an error with the
	 *             request
	 */
	public CatalogueServerWrapper createCatalogueServer(String username, String password, String backupName, File logLocation, File tmpLocation,
		File localCatalogueLocation, byte[] b, boolean distributed, boolean compressed, LobbyServer lobby, boolean availability) throws java.rmi.RemoteException,
		CatalogueServerException, uk.co.solvifen.backup.InvalidArgumentException, SecretaryException;

	/**
	 * Takes the same eleven parameters in the same order as createCatalogueServer, but throws
	 * FileServerException in place of CatalogueServerException. Keep the two signatures aligned
	 * when either changes. The three File parameters and the four booleans are positional, so a
	 * swapped pair still compiles. An exported LobbyServer is passed as a remote reference rather
	 * than a copy, so calls the new server makes on lobby go back to the running Lobby.
	 */
	public FileServerWrapper createFileServer(String username, String password, String backupName, File logLocation, File tmpLocation, File
		localCatalogueLocation, byte[] b, boolean distributed, boolean compressed, LobbyServer lobby, boolean availability) throws java.rmi.RemoteException,
		FileServerException, uk.co.solvifen.backup.InvalidArgumentException, SecretaryException;

	/**
	 * This method is used by the Lobby to verify that the Secretary is still
	 * available.
	 * 
	 * @throws java.rmi.RemoteException
	 *             raised when the Java RMI architecture detects an error
	 * @throws SecretaryException
	 *             raised when the Secretary encounters an error with the
	 *             request
	 */
	public boolean isAvailable() throws java.rmi.RemoteException, SecretaryException;

	/**
	 * This method is used to set Secretary availability by the Garbage
	 * Collector.
	 * 
	 * @param available
	 *            true if the Secretary is to be marked as available
	 * @throws java.rmi.RemoteException
	 *             raised when the Java RMI architecture detects an error
	 * @throws SecretaryException
	 *             raised when the Secretary encounters an error with the
	 *             request
	 */
	public void setAvailable(boolean available) throws java.rmi.RemoteException, SecretaryException;

	/**
	 * This method is used to inform the Secretary that the backup definition
	 * has been deleted for the specified user. The secretary in informed in
	 * since the definition might still exist if the definition was deleted at
	 * runtime.
	 * 
	 * @param username
	 *            email address of the backup service user
	 * @param backupName
	 *            name of the backup definition required by the Garbage
	 *            Collector
	 * @param localCatalogueLocation
	 *            directory where per-backup definition data is stored
	 * @throws java.rmi.RemoteException
	 *             raised when the Java RMI architecture detects an error
	 * @throws InvalidArgumentException
	 *             raised when the Secretary does not supply the correct
	 *             arguments for the request
	 * @throws SecretaryException
	 *             raised when the Secretary encounters an error with the
	 *             request
	 */
	public void deleteBackupDef(String username, String backupName, File localCatalogueLocation, File baseCacheLocation, File cacheLocation, File tmpLocation,
		File logLocation, File catalogueLocation, LobbySession ls) throws java.rmi.RemoteException,
		uk.co.solvifen.backup.InvalidArgumentException, SecretaryException;

	/**
	 * The outcome comes back as a boolean that callers must check, because failures are reported
	 * separately through SecretaryException, InvalidArgumentException and RemoteException. It
	 * takes the same username and backupName pair as interruptGC and directoryDisableGC, plus the
	 * extra touch flag.
	 */
	public boolean singleGC(String username, String backupName, boolean touch) throws java.rmi.RemoteException,
		uk.co.solvifen.backup.InvalidArgumentException, SecretaryException;

	/**
	 * This method attempts to interrupt the current Garbage collection job (if
	 * permitted) for the specified uri. The Secretary sets a flag that is
	 * processed by the Garbage Collector at certain points in order to cleanly
	 * shutdown.
	 * 
	 * @param username
	 *            email address of the backup service user
	 * @param backupName
	 *            name of the backup definition required by the Garbage
	 *            Collector
	 * @throws java.rmi.RemoteException
	 *             raised when the Java RMI architecture detects an error
	 * @throws InvalidArgumentException
	 *             raised when the Secretary does not supply the correct
	 *             arguments for the request
	 * @throws SecretaryException
	 *             raised when the Secretary encounters an error with the
	 *             request
	 */
	public void interruptGC(String username, String backupName) throws java.rmi.RemoteException,
		uk.co.solvifen.backup.InvalidArgumentException, SecretaryException;

	/**
	 * This method is used to set the status of a folder in a definition. It
	 * passes the directory ID and group ID to the CatalogueServer, which
	 * validates the ID and disables the directory.
	 * 
	 * @param username
	 *            email address of the backup service user
	 * @param backupName
	 *            name of the backup definition required by the Garbage
	 *            Collector
	 * @param directoryId
	 *            identifier of the directory to disable
	 * @param groupId
	 *            identifier of the group that the directory to disable belongs
	 *            to
	 * @throws java.rmi.RemoteException
	 *             raised when the Java RMI architecture detects an error
	 * @throws InvalidArgumentException
	 *             raised when the Secretary does not supply the correct
	 *             arguments for the request
	 * @throws SecretaryException
	 *             raised when the Secretary encounters an error with the
	 *             request
	 */
	public void directoryDisableGC(String username, String backupName, int directoryId, int groupId)
		throws java.rmi.RemoteException, uk.co.solvifen.backup.InvalidArgumentException,
		SecretaryException;

	/**
	 * This method is called by an administrator when a garbage collector gets stuck.
	 * 
	 * @throws java.rmi.RemoteException
	 *             raised when the Java RMI architecture detects an error
	 * @throws SecretaryException
	 *             raised when the Secretary encounters an error with the
	 *             request
	 */
	public void kickGC() throws java.rmi.RemoteException, SecretaryException;

	/**
	 * This method is called by an administrator to disable a secretary.
	 * 
	 * @throws java.rmi.RemoteException
	 *             raised when the Java RMI architecture detects an error
	 * @throws SecretaryException
	 *             raised when the Secretary encounters an error with the
	 *             request
	 */
	public void disableSecretary() throws java.rmi.RemoteException, SecretaryException;

	/**
	 * This method is called by an administrator to enable a disabled
	 * secretary.
	 * 
	 * @throws java.rmi.RemoteException
	 *             raised when the Java RMI architecture detects an error
	 * @throws SecretaryException
	 *             raised when the Secretary encounters an error with the
	 *             request
	 */
	public void enableSecretary() throws java.rmi.RemoteException, SecretaryException;
}
