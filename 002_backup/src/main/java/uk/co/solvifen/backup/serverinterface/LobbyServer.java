package uk.co.solvifen.backup.serverinterface;

import java.rmi.Remote;
import java.rmi.RemoteException;

import uk.co.solvifen.backup.CatalogueIndex;
import uk.co.solvifen.backup.InvalidArgumentException;
import uk.co.solvifen.backup.LobbyException;
import uk.co.solvifen.backup.server.GarbageCollectorInfo;
import uk.co.solvifen.backup.server.LobbySession;
import uk.co.solvifen.backup.server.RegistrationInfo;
import uk.co.solvifen.backup.server.SecretaryException;
import uk.co.solvifen.backup.server.UserDatabaseException;

/**
 * This interface is used by all internal Catalog components of the backup
 * service with which to communicate with the Lobby.
 * 
 */
public interface LobbyServer extends Remote {
	/**
	 * This method is used by the Secretary to register itself with the Lobby
	 * when it is created by a Garbage Collector.
	 * 
	 * @param secretary
	 *            reference to the Secretary for registration
	 * @param password
	 *            password required to authenticate the Secretary with the Lobby
	 * @return true if the Secretary was successfully registered
	 * @throws java.rmi.RemoteException
	 *             raised when the Java RMI architecture detects an error
	 * @throws LobbyException
	 *             raised when the Lobby encounters a processing error
	 * @throws SecretaryException
	 *             raised when the Secretary encounters a processing error
	 * @throws InvalidArgumentException
	 *             raised when the Lobby does not supply the correct arguments
	 *             for the request
	 */
	public boolean registerSecretary(Secretary secretary, String password)
		throws RemoteException, LobbyException, SecretaryException,
		uk.co.solvifen.backup.InvalidArgumentException;

	/**
	 * This method is used to authenticate a user with the User Database to
	 * determine whether they should be allowed access the backup service. In
	 * order to be allowed access to the backup service, their account must be
	 * active and the username and password must match an account in the
	 * database.
	 * 
	 * @param username
	 *            email address of the backup service user
	 * @param password
	 *            password of the backup service user
	 * @param ip
	 *            internet protocol number of the applicant
	 * @throws java.rmi.RemoteException
	 *             raised when the Java RMI architecture detects an error
	 * @throws InvalidArgumentException
	 *             raised when the Lobby does not supply the correct arguments
	 *             for the request
	 * @throws LobbyException
	 *             raised when the Lobby encounters a processing error
	 */
	public boolean checkAuth(String username, String password, String ip)
		throws java.rmi.RemoteException, uk.co.solvifen.backup.InvalidArgumentException,
		LobbyException;

	/**
	 * This method is used by a Garbage Collector to request that the Lobby
	 * return the Secretary reference for the associated backup definition given
	 * the specified username and secretary password. If authorisation succeeds
	 * then the client is recorded and the reference is returned.
	 * 
	 * @param username
	 *            email address of the backup service user
	 * @param backupName
	 *            name of the backup definition required by Garbage Collector
	 * @param gc
	 *            reference to Garbage Collector in order to perform callbacks
	 * @throws java.rmi.RemoteException
	 *             raised when the Java RMI architecture detects an error
	 * @throws InvalidArgumentException
	 *             raised when the Lobby does not supply the correct arguments
	 *             for the request
	 * @throws LobbyException
	 *             raised when the Lobby encounters a processing error
	 */
	public LobbySession loginGC(String username, String backupName, Secretary gc, String password)
		throws java.rmi.RemoteException, LobbyException,
		InvalidArgumentException;

	/**
	 * This method is used by a Garbage Collector to request that the Lobby log
	 * it out from the specified backup. This occurs when the Garbage Collector
	 * is terminating.
	 * 
	 * @param use
	 *            upload session from client
	 * @throws java.rmi.RemoteException
	 *             raised when the Java RMI architecture detects an error
	 * @throws InvalidArgumentException
	 *             raised when the Lobby does not supply the correct arguments
	 *             for the request
	 * @throws LobbyException
	 *             raised when the Lobby encounters a processing error
	 */
	public void logoutGC(LobbySession use) throws java.rmi.RemoteException,
		uk.co.solvifen.backup.InvalidArgumentException, LobbyException;

	/**
	 * This method is used by a Garbage Collector to inform the Lobby that it is
	 * still alive. The secret is sent by the Garbage Collectors in order to
	 * ensure that the Lobby is not interefering with a different connection
	 * that might mistakenly connect to the Garbage Collector's thread.
	 * 
	 * @param use
	 *            upload session from client
	 * @throws java.rmi.RemoteException
	 *             raised when the Java RMI architecture detects an error
	 * @throws InvalidArgumentException
	 *             raised when the Lobby does not supply the correct arguments
	 *             for the request
	 * @throws LobbyException
	 *             raised when the Lobby encounters a processing error
	 */
	public void gcKeepAlive(LobbySession use)
		throws java.rmi.RemoteException, uk.co.solvifen.backup.InvalidArgumentException,
		LobbyException;

	/**
	 * Update the Garbage Collector information for the specified user and store
	 * in the User Database.
	 * 
	 * @param i
	 *            garbage collector information
	 * @throws java.rmi.RemoteException
	 *             raised when the Java RMI architecture detects an error
	 * @throws InvalidArgumentException
	 *             raised when the Lobby does not supply the correct arguments
	 *             for the request
	 * @throws LobbyException
	 *             raised when the Lobby encounters a processing error
	 */
	public void updateGCI(GarbageCollectorInfo i)
		throws java.rmi.RemoteException, uk.co.solvifen.backup.InvalidArgumentException,
		LobbyException;

	/**
	 * Get the catalogue index associated with the specified user and backup
	 * definition.
	 * 
	 * @param username
	 *            email address of the backup service user
	 * @param backupName
	 *            name of the backup definition required by the Garbage
	 *            Collector
	 * @throws java.rmi.RemoteException
	 *             raised when the Java RMI architecture detects an error
	 * @throws InvalidArgumentException
	 *             raised when the Lobby does not supply the correct arguments
	 *             for the request
	 * @throws LobbyException
	 *             raised when the Lobby encounters a processing error
	 */
	public CatalogueIndex getCatalogueIndex(String username, String backupName)
		throws java.rmi.RemoteException, uk.co.solvifen.backup.InvalidArgumentException,
		LobbyException;

	/**
	 * Update the catalogue index associated with the specified user and backup
	 * definition.
	 * 
	 * @param username
	 *            email address of the backup service user
	 * @param backupName
	 *            name of the backup definition required by the Garbage
	 *            Collector
	 * @param index
	 *            catalogue index to update
	 * @throws java.rmi.RemoteException
	 *             raised when the Java RMI architecture detects an error
	 * @throws InvalidArgumentException
	 *             raised when the Lobby does not supply the correct arguments
	 *             for the request
	 * @throws LobbyException
	 *             raised when the Lobby encounters a processing error
	 */
	public void putCatalogueIndex(String username, String backupName, CatalogueIndex index)
		throws java.rmi.RemoteException, uk.co.solvifen.backup.InvalidArgumentException,
		LobbyException;

	/**
	 * Update the catalogue index associated with the specified user and backup
	 * definition with information about a new directory. Note that values are
	 * picked up from the user database: UseSize which is the total use of the
	 * catalogue as calculated by the Garbage Collector and MainCount which is
	 * the largest counter identifier created for a temporary directory in the
	 * definition.
	 * 
	 * @param username
	 *            email address of the backup service user
	 * @param backupName
	 *            name of the backup definition required by the Garbage
	 *            Collector
	 * @param path
	 *            location of the file for the new directory
	 * @param timestamp
	 *            timestamp position of the catalogue directory for the new
	 *            directory
	 * @param i
	 *            identifier used for new directories by the Catalogue Server
	 * @throws java.rmi.RemoteException
	 *             raised when the Java RMI architecture detects an error
	 * @throws InvalidArgumentException
	 *             raised when the Lobby does not supply the correct arguments
	 *             for the request
	 * @throws LobbyException
	 *             raised when the Lobby encounters a processing error
	 */
	public void updateCatalogueIndex(String username, String backupName, String path, long timestamp,
		int i) throws java.rmi.RemoteException, uk.co.solvifen.backup.InvalidArgumentException,
		LobbyException;

	/**
	 * Update the catalogue index associated with the specified user and backup
	 * definition with information about a new directory. Note that values are
	 * picked up from the user database: UseSize which is the total use of the
	 * catalogue as calculated by the Garbage Collector and MainCount which is
	 * the largest counter identifier created for a temporary directory in the
	 * definition.
	 * 
	 * @param username
	 *            email address of the backup service user
	 * @param backupName
	 *            name of the backup definition required by the Garbage
	 *            Collector
	 * @param path
	 *            location of the file for the new directory
	 * @param timestamp
	 *            timestamp position of the catalogue directory for the new
	 *            directory
	 * @param i
	 *            identifier used for new directories by the Catalogue Server
	 * @param r
	 *            set to true indicates the catalogue is complete
	 * @throws java.rmi.RemoteException
	 *             raised when the Java RMI architecture detects an error
	 * @throws InvalidArgumentException
	 *             raised when the Lobby does not supply the correct arguments
	 *             for the request
	 * @throws LobbyException
	 *             raised when the Lobby encounters a processing error
	 */
	public void updateCatalogueIndex(String username, String backupName, String path, long timestamp,
		int i, boolean r) throws java.rmi.RemoteException,
		uk.co.solvifen.backup.InvalidArgumentException, LobbyException;

	/**
	 * Delete any partial catalogue backups for the specified user and backup
	 * were required. A partial backup is deleted when there is a processing
	 * error during a backup.
	 * 
	 * @param username
	 *            email address of the backup service user
	 * @param backupName
	 *            name of the backup definition required by the Garbage
	 *            Collector
	 * @throws java.rmi.RemoteException
	 *             raised when the Java RMI architecture detects an error
	 * @throws InvalidArgumentException
	 *             raised when the Lobby does not supply the correct arguments
	 *             for the request
	 * @throws LobbyException
	 *             raised when the Lobby encounters a processing error
	 */
	public void deletePartialCatalogue(String username, String backupName)
		throws java.rmi.RemoteException, uk.co.solvifen.backup.InvalidArgumentException,
		LobbyException;

	/**
	 * This method is used to notify an administrator of an event that has
	 * occurred during processing. This is a security mechanism used to report
	 * errors such as data corruption and rsync failure so that they may be
	 * investigated.
	 * 
	 * @param username
	 *            email address of the backup service user
	 * @param title
	 *            title of the message to send to administrator
	 * @param message
	 *            contents of the message to send to administrator
	 * @throws java.rmi.RemoteException
	 *             raised when the Java RMI architecture detects an error
	 * @throws InvalidArgumentException
	 *             raised when the Lobby does not supply the correct arguments
	 *             for the request
	 * @throws LobbyException
	 *             raised when the Lobby encounters a processing error
	 */
	public void notifyAdmin(String username, String title, String message)
		throws java.rmi.RemoteException, uk.co.solvifen.backup.InvalidArgumentException,
		LobbyException;

	/**
	 * This method is used to notify the lobby only (and not the user) of a
	 * directory job that has failed during catalogue processing. This
	 * information is used for statistical/informational purposes only.
	 * 
	 * @param username
	 *            email address of the backup service user
	 * @param backupName
	 *            name of the backup definition required by the Garbage
	 *            Collector
	 * @param directoryId
	 *            the id of the directory row on the catalogue server
	 * @param failedFiles
	 *            the number of files that have failed
	 * @throws java.rmi.RemoteException
	 *             raised when the Java RMI architecture detects an error
	 * @throws InvalidArgumentException
	 *             raised when the Lobby does not supply the correct arguments
	 *             for the request
	 * @throws LobbyException
	 *             raised when the Lobby encounters a processing error
	 */
	public void directoryFail(String username, String backupName, int directoryId, int failedFiles)
		throws java.rmi.RemoteException, uk.co.solvifen.backup.InvalidArgumentException,
		LobbyException;

	/**
	 * This method is used by Rsync Manager reference to the Secretary for the
	 * specified user and backup definition. The Secretary returned has already
	 * been allocated a Garbage Collector and is ready for processing. This
	 * request only works if the backup definition has not been locked.
	 * 
	 * @param username
	 *            email address of the backup service user
	 * @param manager
	 *            rsync manager for registration on the lobby
	 * @throws java.rmi.RemoteException
	 *             raised when the Java RMI architecture detects an error
	 * @throws InvalidArgumentException
	 *             raised when the Lobby does not supply the correct arguments
	 *             for the request
	 * @throws LobbyException
	 *             raised when the Lobby encounters a processing error
	 */
	public LobbySession getRsyncJob(String username, Secretary manager)
		throws java.rmi.RemoteException, uk.co.solvifen.backup.InvalidArgumentException,
		LobbyException;

	/**
	 * This method is used by Rsync Manager to request the lobby to logout the
	 * specified user and backup definition. This request ensures that that the
	 * backup definition lock is released.
	 * 
	 * @param use
	 *            upload session from client
	 * @throws java.rmi.RemoteException
	 *             raised when the Java RMI architecture detects an error
	 * @throws InvalidArgumentException
	 *             raised when the Lobby does not supply the correct arguments
	 *             for the request
	 * @throws LobbyException
	 *             raised when the Lobby encounters a processing error
	 */
	public void logoutRsync(LobbySession use)
		throws java.rmi.RemoteException, uk.co.solvifen.backup.InvalidArgumentException,
		LobbyException;

	/**
	 * This method is used by Rsync Manager to inform the lobby that it is
	 * still alive for the specified session.
	 * 
	 * @param use
	 *            upload session from client
	 * @throws java.rmi.RemoteException
	 *             raised when the Java RMI architecture detects an error
	 * @throws InvalidArgumentException
	 *             raised when the Lobby does not supply the correct arguments
	 *             for the request
	 * @throws LobbyException
	 *             raised when the Lobby encounters a processing error
	 */
	public void rsyncIsAlive(LobbySession use)
		throws java.rmi.RemoteException, uk.co.solvifen.backup.InvalidArgumentException,
		LobbyException;

	/**
	 * This method is called by the Rsync Manager to update the Lobby if it has
	 * not been able to finish transferring files to the Catalogue Server.
	 * 
	 * @param use
	 *            upload session from client
	 * @param remainingFiles
	 *            number of remaining files
	 * @throws java.rmi.RemoteException
	 *             raised when the Java RMI architecture detects an error
	 * @throws InvalidArgumentException
	 *             raised when the Lobby does not supply the correct arguments
	 *             for the request
	 * @throws LobbyException
	 *             if Lobby encounters a processing error
	 */
	public void rsyncSuccess(LobbySession use, int remainingFiles)
		throws java.rmi.RemoteException, uk.co.solvifen.backup.InvalidArgumentException,
		LobbyException;

	/**
	 * This method is used allow the client to request a GC for the user.
	 * 
	 * @param username
	 *            email address of the backup service user
	 * @throws java.rmi.RemoteException
	 *             raised when the Java RMI architecture detects an error
	 * @throws InvalidArgumentException
	 *             raised when the client does not supply the correct arguments
	 *             for the request
	 * @throws LobbyException
	 *             raised when the Lobby encounters a processing error
	 */
	public void requestGCJob(String username)
		throws java.rmi.RemoteException, uk.co.solvifen.backup.InvalidArgumentException,
		LobbyException;

	/**
	 * This method is simply used to verify that the Lobby is online.
	 * 
	 * @throws java.rmi.RemoteException
	 *             raised when the Java RMI architecture detects an error
	 * @throws LobbyException
	 *             raised when the Lobby encounters a processing error
	 */
	public boolean isAlive() throws java.rmi.RemoteException, LobbyException;

	/**
	 * This method is used to get the percentage lobby filessystem usage.
	 * @return double
	 * @throws java.rmi.RemoteException
	 *             raised when the Java RMI architecture detects an error
	 * @throws LobbyException
	 *             raised when the Lobby encounters a processing error
	 */
	public double getLobbyUsage()
		throws java.rmi.RemoteException, LobbyException;

	/**
	 * Registers a new user from the supplied registration details and returns a String to the
	 * caller. Because LobbyServer extends Remote, info crosses RMI by serialization unless
	 * RegistrationInfo is itself an exported remote object, so any change the Lobby makes to it is
	 * not seen on the caller's side. Unlike the methods above, this one also declares
	 * UserDatabaseException, so callers must handle a user database failure separately from
	 * LobbyException.
	 */
	public String addUser(RegistrationInfo info)
		throws UserDatabaseException, uk.co.solvifen.backup.InvalidArgumentException,
		LobbyException, RemoteException;

	/**
	 * The result is a single String rather than a collection, so any splitting into separate
	 * entries is left to the caller. It declares the same four exceptions as addUser, including
	 * UserDatabaseException, and any change here should keep the two in step.
	 */
	public String getPriceBandsList(String country)
		throws UserDatabaseException, uk.co.solvifen.backup.InvalidArgumentException,
		LobbyException, RemoteException;

	/**
	 * Five boolean flags of the same type follow the username, so the compiler cannot catch a
	 * swapped pair. Callers and implementations must keep the order availableFileDefinitions,
	 * meter, enabledOnLogin, availableGarbageCollection, paymentProcessed. Inserting, removing or
	 * reordering a flag breaks every caller silently, since the old argument list would still
	 * compile.
	 */
	public void capabilitySignup(String username, boolean availableFileDefinitions, boolean
		meter, boolean enabledOnLogin, boolean availableGarbageCollection, boolean
		paymentProcessed)
		throws UserDatabaseException, uk.co.solvifen.backup.InvalidArgumentException,
		LobbyException, RemoteException;

	/**
	 * Returns raw bytes rather than an object. Over RMI the whole array is copied into one
	 * response, so its size is limited by the memory at both ends. The three String arguments are
	 * positional, like the flags above, and must be given in this order. UserDatabaseException is
	 * named here by its full package name, but it is the same type as the one imported at the top,
	 * so callers catch it the same way as for addUser.
	 */
	public byte[] sendReceipt(String emailAddress, String password, String steamId, boolean
		withFailure)
		throws java.rmi.RemoteException, uk.co.solvifen.backup.InvalidArgumentException,
		LobbyException, uk.co.solvifen.backup.server.UserDatabaseException;

	/**
	 * Answers a yes or no question about the given user as a boolean. It declares no
	 * UserDatabaseException, so an implementation must wrap any checked database failure as
	 * LobbyException or InvalidArgumentException. Only unchecked exceptions and RemoteException
	 * can reach the caller any other way.
	 */
	public boolean userAllowedExchange(String username)
		throws java.rmi.RemoteException, uk.co.solvifen.backup.InvalidArgumentException,
		LobbyException;

	/**
	 * The boolean is only a snapshot taken when the remote call runs. Another session can log the
	 * user in or out before the caller acts on the answer, so it must not be treated as a lock. As
	 * with userAllowedExchange, checked database failures can only reach the caller as
	 * LobbyException or InvalidArgumentException.
	 */
	public boolean userLoggedIn(String username)
		throws java.rmi.RemoteException, uk.co.solvifen.backup.InvalidArgumentException,
		LobbyException;
}
