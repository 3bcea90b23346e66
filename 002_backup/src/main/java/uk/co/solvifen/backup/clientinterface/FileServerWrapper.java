/*
 * Remote interface for storing and retrieving backup files and for computing deltas between a
 * server file and a local one. Reading follows openRead, repeated read calls by file name, then
 * closeRead; writing follows openWrite with a StoredFile, repeated write calls, then closeWrite.
 * Delta work begins with startDelta and must end with endDelta (or partialEnd) before startDelta
 * is called again. Several steps have Async forms that return an AsyncJob whose getResult yields
 * the outcome later instead of blocking the call.
 */
package uk.co.solvifen.backup.clientinterface;

import java.rmi.Remote;
import java.rmi.RemoteException;

import uk.co.solvifen.backup.FileServerException;
import uk.co.solvifen.backup.InvalidArgumentException;
import uk.co.solvifen.backup.StoredFile;

public interface FileServerWrapper extends Remote {

    String getName(String sessionID) throws
            RemoteException, FileServerException, InvalidArgumentException;

    /**
     * Takes a count, so several names can be fetched in one round trip instead of calling getName
     * repeatedly.
     */
    String[] getNames(String sessionID, int count) throws
            RemoteException, FileServerException, InvalidArgumentException;

    StoredFile openRead(String sessionID, String fileName) throws
            RemoteException, FileServerException, InvalidArgumentException;
    /**
     * bytesToRead bounds the chunk returned by this call.
     */
    byte[] read(String sessionID, String fileName, int bytesToRead) throws
            RemoteException, FileServerException, InvalidArgumentException;
    void closeRead(String sessionID, String fileName) throws
            RemoteException, FileServerException, InvalidArgumentException;
    void openWrite(String sessionID, StoredFile storedFile) throws
            RemoteException, FileServerException, InvalidArgumentException;

    void write(String sessionID, String fileName, byte[] data) throws
            RemoteException, FileServerException, InvalidArgumentException;
    void closeWrite(String sessionID, String fileName) throws
            RemoteException, FileServerException, InvalidArgumentException;

    boolean isAlive(String sessionID) throws RemoteException;
    /**
     * Unlike its neighbours it does not declare InvalidArgumentException.
     */
    byte[] getHash(String sessionID, String fileName) throws
                                            RemoteException, FileServerException;

    /**
     * Works out the differences between two files.
     * The first file is on the server (and provided StoredFile does not refer to it - fileName
     * does). The second is provided by a StoredFile that is on the local machine.
     * Both files should exist before startDelta is called.
     * endDelta must be called before startDelta can be called again.
     *
     * @param sessionID the session ID
     * @param fileName the file on the server
     * @param clientRafStub client file on local machine
     * @throws RemoteException
     * @throws FileServerException
     * @throws InvalidArgumentException
     */
    byte[] startDelta (String sessionID, String fileName, StoredFile clientRafStub) throws
                                                        RemoteException, FileServerException, InvalidArgumentException;

    /**
     * Same as startDelta above, with extra deltaHashes supplied by the caller.
     */
    byte[] startDelta (String sessionID, String fileName, StoredFile clientRafStub, byte[] deltaHashes) throws
                                                        RemoteException, FileServerException, InvalidArgumentException;

    /**
     * Asynchronous form of startDelta; its result is fetched through the returned AsyncJob.
     */
    AsyncJob startDeltaAsync (String sessionID, String fileName, StoredFile clientRafStub) throws
                                                        RemoteException, FileServerException, InvalidArgumentException;

    /**
     * Sends a piece of delta data for the file between startDelta and endDelta.
     */
    void sendDelta (String sessionID, String fileName, byte[] delta) throws
                                                                    RemoteException, FileServerException, InvalidArgumentException;

    byte[] endDelta (String sessionID, String fileName) throws
                                    RemoteException, FileServerException, InvalidArgumentException;

    /**
     * Variant of endDelta that carries a final piece of delta data with the closing call.
     */
    byte[] endDelta (String sessionID, String fileName, byte[] delta) throws
                                    RemoteException, FileServerException, InvalidArgumentException;

    /**
     * Asynchronous form of the endDelta call that carries delta data.
     */
    AsyncJob endDeltaAsync (String sessionID, String fileName, byte[] delta) throws
                                    RemoteException, FileServerException, InvalidArgumentException;

    /**
     * Alternative way to close a delta session, with no return value; partialEndAsync is its
     * asynchronous form.
     */
    void partialEnd (String sessionID, String fileName) throws
                                            RemoteException, FileServerException, InvalidArgumentException;

    AsyncJob partialEndAsync (String sessionID, String fileName) throws
                                            RemoteException, FileServerException, InvalidArgumentException;

    /**
     * Takes only a session ID, so any cleanup applies to that whole session rather than to one
     * file.
     */
    void cleanUpDelta (String sessionID) throws
                                                        RemoteException, FileServerException, InvalidArgumentException;

    /**
     * The two temp names returned here are what concatDeltaTemps takes as temp1Name and temp2Name.
     */
    String getDeltaTemp1 (String sessionID) throws
                                                                                                        RemoteException, FileServerException, InvalidArgumentException;
    String getDeltaTemp2 (String sessionID) throws
                                            RemoteException, FileServerException, InvalidArgumentException;

    /**
     * Combines the two named temp files into the destination StoredFile; concatDeltaTempsAsync
     * does the same through an AsyncJob.
     */
    void concatDeltaTemps (String sessionID, String temp1Name, String temp2Name,
                                                        StoredFile destination) throws
                                                                RemoteException, FileServerException, InvalidArgumentException;

    public AsyncJob concatDeltaTempsAsync (String sessionID, String temp1Name,
                                                                String temp2Name, StoredFile destination) throws
                                    RemoteException, FileServerException, InvalidArgumentException;

    /**
     * Block length the server uses for files in this session.
     */
    public long getFileBlockLength (String sessionID) throws
                                                                RemoteException, FileServerException, InvalidArgumentException;

}
