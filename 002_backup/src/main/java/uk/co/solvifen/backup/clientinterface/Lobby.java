/*
 * Remote per-user entry point, reached through Receptionist, for starting and ending sessions and
 * for account-level actions. login takes credentials, client name and version and returns a
 * String; most other calls take a sessionID. getCatalogueServer and getFileServer hand back the
 * remote wrappers used for catalogue and file traffic, and logout ends the session. The remaining
 * methods cover deleting backup definitions and catalogues, notification mail, log upload,
 * password change, client updates and session removal.
 */
package uk.co.solvifen.backup.clientinterface;

import java.rmi.Remote;
import java.rmi.RemoteException;

import uk.co.solvifen.backup.BackupDefIndex;
import uk.co.solvifen.backup.BackupException;
import uk.co.solvifen.backup.ClientBackupStats;
import uk.co.solvifen.backup.InvalidArgumentException;
import uk.co.solvifen.backup.LobbyException;

public interface Lobby extends Remote {

    /**
     * takeOverLock is passed along with the client name, letting a caller ask to take over an
     * existing lock.
     */
    String login(String userName, String password, String clientName, boolean takeOverLock, int clientVersion) throws
            RemoteException, BackupException;
    /**
     * Overload that also sends a productID.
     */
    String login(String userName, String password, String clientName, boolean takeOverLock, 
                int clientVersion, int productID) throws
            RemoteException, BackupException;

    /**
     * Returns a remote stub, so later catalogue calls go straight to that wrapper rather than
     * through the lobby.
     */
    CatalogueServerWrapper getCatalogueServer(String sessionID, String defName, String catServerName) throws
            RemoteException, BackupException;

    FileServerWrapper getFileServer(String sessionID, String defName, String fileServerName) throws
            RemoteException, BackupException;

    void logout(String sessionID, String defName, String catServerName) throws
            RemoteException, BackupException;

    /**
     * Takes the user name and password directly rather than a session ID.
     */
    BackupDefIndex listBackupDefs(String user, String password) throws RemoteException, BackupException;

    /**
     * Declares only RemoteException.
     */
    boolean isAlive(String sessionID, String defName, String catServerName) throws
            RemoteException;

    void deleteBackupDef(String sessionID, String defName, String backupDefName) throws RemoteException,
                                                                                                LobbyException, InvalidArgumentException;

    void deleteCatalogue(String sessionID, String defName, String uid, String cat) throws
            RemoteException, LobbyException, InvalidArgumentException;

    // Sends the backup complete report to the user specified in user name
    void sendBackupCompleteMail(String sessionID, String defName, String user, String backupDefName, boolean success, boolean warnings) throws RemoteException,
                                                                            LobbyException, InvalidArgumentException;

    // Sends the restore complete report to the user specified in user name
    void sendRestoreCompleteMail(String sessionID, String defName, String user, String backupDefName, boolean success, boolean warnings) throws RemoteException,
                                                                            LobbyException, InvalidArgumentException;

    void uploadClientLog(String sessionID, String user, String backupDefName, String clientLogFile) throws RemoteException,
                                    LobbyException, InvalidArgumentException;

    /**
     * Overload that also sends the run statistics for the backup.
     */
    void uploadClientLog(String sessionID, String user, String backupDefName, String clientLogFile,
                            ClientBackupStats runStats) throws RemoteException,
                                    LobbyException, InvalidArgumentException;

    void updatePass(String sessionID, String password, String newPass) throws
            RemoteException, LobbyException, InvalidArgumentException;

    // returns null if way of getting update not set up
    String getClientUpdate(int version, int revision, int build) throws RemoteException, LobbyException,
                                                                            InvalidArgumentException;

    // returns null if way of getting update not set up
    String getBrandedClientUpdate(String accountBrand, int version, int revision, int build) throws RemoteException, LobbyException,
                                                                            InvalidArgumentException;

    /**
     * Takes no session ID.
     */
    boolean userAllowedExchange(String userName) throws
            RemoteException, InvalidArgumentException, LobbyException;

    /**
     * Takes no arguments.
     */
    boolean getClientAutoUploadPartialCats() throws RemoteException;

    /**
     * Its second argument is named unused1.
     */
    boolean removeSession(String sessionID, String unused1, String uid) throws RemoteException,
                                LobbyException, InvalidArgumentException;

}
