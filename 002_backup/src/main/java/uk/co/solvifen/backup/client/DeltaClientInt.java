/*
 * Callbacks through which DeltaClient.sync drives a delta upload. startDelta returns the server
 * signature, openInputStream supplies local bytes, progressDelta and checkUploadPartialCatalogue
 * are called while reading, getDigestHash follows the read and endDelta closes a round. On failure
 * sync calls partialEnd for a BackupManagerPartialException and cleanUpDelta otherwise.
 */
package uk.co.solvifen.backup.client;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.security.NoSuchAlgorithmException;

import uk.co.solvifen.backup.FileServerException;
import uk.co.solvifen.backup.InvalidArgumentException;
import uk.co.solvifen.backup.StoredFile;

public interface DeltaClientInt
{
	/**
	 * The signature is 8 timestamp bytes, a 4-byte block size and 20 bytes per block; sync treats
	 * null as an error.
	 */
	public byte[] startDelta(String oldName, StoredFile sf)
		throws RemoteException, FileServerException, InvalidArgumentException;

	public void sendDelta(String newName, byte[] bs)
		throws RemoteException, FileServerException, InvalidArgumentException;

	/**
	 * Null means finished; a new signature makes sync repeat, for at most five rounds.
	 */
	public byte[] endDelta(String newName, byte[] hash)
		throws RemoteException, FileServerException, InvalidArgumentException;
		
	public void partialEnd(String newName)
		throws RemoteException, FileServerException, InvalidArgumentException;
		
	public void cleanUpDelta()
		throws RemoteException, FileServerException, InvalidArgumentException;
		
	public void progressDelta(long bytesUploaded)
		throws BackupManagerException;
		
	public InputStream openInputStream(File localFile)
		throws IOException, NoSuchAlgorithmException;

	public byte[] getDigestHash();
	
	public void checkUploadPartialCatalogue();

}
