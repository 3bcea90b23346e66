/*
 * Declares the operations the backup client performs against its servers: checking servers and the
 * connection, logging out, mailing a completion notice, uploading the client log, and reading
 * server settings such as the block length and the delta-block flag. It also covers storing and
 * fetching full and partial catalogues, opening and closing remote file writes, and the steps of a
 * delta transfer. Most methods declare either BackupManagerException or the RemoteException,
 * FileServerException and InvalidArgumentException group, and userAllowedExchange adds
 * LobbyException. sendBackupCompleteMail, uploadClientLog, the catalogue getters and several
 * setting getters declare no checked exception.
 */
package uk.co.solvifen.backup.client;

import java.io.OutputStream;
import java.rmi.RemoteException;

import uk.co.solvifen.backup.Catalogue;
import uk.co.solvifen.backup.ClientBackupStats;
import uk.co.solvifen.backup.FileServerException;
import uk.co.solvifen.backup.InvalidArgumentException;
import uk.co.solvifen.backup.LobbyException;
import uk.co.solvifen.backup.StoredFile;

public interface TransferManager
{
    void checkServers() throws BackupManagerException;

    void logoutDisconnect() throws BackupManagerException;
    void checkConnection() throws BackupManagerException;
    void sendBackupCompleteMail(String backupSetName, boolean backupFailed, boolean onlyIncomplete);
    void uploadClientLog(String username, ClientBackupStats cbs);
    String getBrandedClientUpdate();
    byte[] getHashFromServer(String filename) throws BackupManagerException;
    boolean userAllowedExchange() throws RemoteException, InvalidArgumentException, LobbyException;
    boolean getClientAutoUploadPartialCats() throws RemoteException;
    boolean getDeltaBlockEnabled();
    int getMaxBackup2Attempts();
    long getFileBlockLength();
    String getName() throws RemoteException, FileServerException, InvalidArgumentException;
    void openWrite(StoredFile f) throws RemoteException, FileServerException, InvalidArgumentException;
    /**
     * Unlike openWrite and closeWrite, this takes a token string rather than a StoredFile or
     * remote id, and it can fail only with InvalidArgumentException.
     */
    OutputStream getOutputStream(String token) throws InvalidArgumentException;
    void closeWrite(final String remoteId) throws RemoteException, FileServerException, InvalidArgumentException;
    Catalogue getOldCat();
    Catalogue getStoredPartialCat();
    String putCat(Catalogue myCatalogue) throws BackupManagerException;
    boolean checkForExistingCat(String run);
    void deletePartialCat() throws BackupManagerException;
    String getDeltaTemp1() throws RemoteException, FileServerException, InvalidArgumentException;
    String getDeltaTemp2() throws RemoteException, FileServerException, InvalidArgumentException;
    byte[] startDelta(String remoteId, StoredFile sf) throws RemoteException, FileServerException, InvalidArgumentException;
    void sendDelta(String diffs_temp2, byte[] delta) throws RemoteException, FileServerException, InvalidArgumentException;
    byte[] endDelta(String remoteId, byte[] client_checksum) throws RemoteException, FileServerException, InvalidArgumentException;
    void partialEnd(String remoteID) throws RemoteException, FileServerException, InvalidArgumentException;
    void cleanUpDelta() throws RemoteException, FileServerException, InvalidArgumentException;
    void concatDeltaTemps(String diffs_temp1, String diffs_temp2, StoredFile f) throws RemoteException, FileServerException, InvalidArgumentException;
}
