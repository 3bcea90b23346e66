/*
 * Uploads a backup that was written to a local drive earlier, re-sending each stored file to the
 * remote servers. The constructor derives a Blowfish key by Diffie-Hellman from a local private
 * key and the folder's public key, then decrypts the saved catalogue with it. upload() logs in
 * over RMI and refuses a backup whose date is already on the server. It then streams every file
 * block and partial block, swaps in the server's names and stores the catalogue last. While logged
 * in, a daemon thread pings the servers, and an optional progress meter can abort the upload
 * between reads.
 */
package uk.co.solvifen.backup.client;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.rmi.Naming;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.SecretKeySpec;

import uk.co.solvifen.backup.Catalogue;
import uk.co.solvifen.backup.CatalogueIndex;
import uk.co.solvifen.backup.CatalogueTreeNode;
import uk.co.solvifen.backup.FileBlock;
import uk.co.solvifen.backup.HashStream;
import uk.co.solvifen.backup.StoredFile;
import uk.co.solvifen.backup.clientinterface.CatalogueServerWrapper;
import uk.co.solvifen.backup.clientinterface.FileServerWrapper;
import uk.co.solvifen.backup.clientinterface.Lobby;
import uk.co.solvifen.backup.clientinterface.Receptionist;

public class OfflineUploadManager implements Runnable
{
	private ClientEnvironment _clientEnv;
	private ClientLog _log;

	private OfflineBackupInformation _obi;
	private File _dir;
	/**
	 * Set by uploadFile for the file just sent and read by uploadFileBlocks straight after it; the
	 * next uploadFile call overwrites both.
	 */
	private byte[] _uploadHash;
	private long _uploadLength;
	/**
	 * Shared by the constructor and every uploadFile call, so it is re-initialised before each
	 * stored file is read.
	 */
	private Cipher _cipher;
	private SecretKeySpec _sKeySpec;

	//backupmanager variables
	private Lobby _lobby;
	private CatalogueServerWrapper _catServ;
	private FileServerWrapper _fileServ;
	private String _token;
	private long _totalBytes;
	private long _bytesUploaded;
	private long _totalFiles;
	private long _filesUploaded;
	private long _startTime;
	private OfflineUploadProgressMeter _oupm;
	/**
	 * Volatile so that run() sees stop() clearing it and ends its keep-alive loop.
	 */
	private volatile Thread _thread;

	public OfflineUploadManager(ClientEnvironment clientEnv, String bDefName, File path) throws BackupManagerException
	{
		_clientEnv = clientEnv;
		_log = _clientEnv.getLog();

		// Sets a JVM-wide property, so every later SSL connection in this process uses the trust
		// store file named clientkeys in the working directory.
		System.setProperty("javax.net.ssl.trustStore", "clientkeys");

		// For example, bDefName "work" gives the folder offline_backup_work under path, the same
		// form that getBackupDefsOnDrive strips back to "work".
		_dir = new File(path, new StringBuffer().append("offline_backup_")
							.append(bDefName).toString());
		if(!_dir.exists())
		{
			throw new BackupManagerException(new StringBuffer().append(_dir)
												.append(" does not exist")
												.toString());
		}

		File bkupFile = new File(_dir, "catalogue");
		File publicKeyFile = new File(_dir, "public_key");

		if(!(publicKeyFile).exists())
		{
			throw new BackupManagerException(new StringBuffer().append(publicKeyFile)
												.append(" does not exist")
												.toString());
		}
		if(!(bkupFile).exists())
		{
			throw new BackupManagerException(new StringBuffer().append(bkupFile)
												.append(" does not exist")
												.toString());
		}

		try
		{
			//get our private key
			ObjectInputStream in = new ObjectInputStream(
										new FileInputStream(
										new File("offline_backup_private")));
			PrivateKey pk = (PrivateKey)in.readObject();
			in.close();

			//get the remote public key
			in = new ObjectInputStream(new FileInputStream(publicKeyFile));
			PublicKey ppk = (PublicKey)in.readObject();
			in.close();

			//generate shared key
			KeyAgreement ka = KeyAgreement.getInstance("DiffieHellman");
			ka.init(pk);
			ka.doPhase(ppk, true);
			//Generate the secret key
			byte [] keyData = ka.generateSecret();
			// Only the first 16 bytes of the shared secret are used, giving a 128-bit Blowfish
			// key.
			_sKeySpec = new SecretKeySpec(keyData, 0, 16, "Blowfish");

			_cipher = Cipher.getInstance("Blowfish");
			_cipher.init(Cipher.DECRYPT_MODE, _sKeySpec);

			//read in our catalogue
			in = new ObjectInputStream(new CipherInputStream(new BufferedInputStream(
								new FileInputStream(bkupFile), 32768), _cipher));
			_obi = (OfflineBackupInformation)in.readObject();
			in.close();
		}
		catch(Exception e)
		{
			//possibility of encryption problems
			e.printStackTrace();
			throw new BackupManagerException(e.toString());
		}

		_totalBytes = _obi.getCatalogue().totalSize();
		_bytesUploaded = 0;
		_totalFiles = _obi.getCatalogue().totalFiles();
		_filesUploaded = 0;

		// Checked only after decryption because the version is stored inside the encrypted
		// information; a newer offline format is rejected before any network work starts.
		if(_obi.getProtocolVersion() > _clientEnv.getProtocolVersion())
		{
			throw new BackupManagerException("Offline backup has newer protocol version");
		}
	}

	public OfflineBackupInformation getObi()
	{
		return _obi;
	}

	public long getTotalBytes()
	{
		return _totalBytes;
	}

	public long getTotalFiles()
	{
		return _totalFiles;
	}

	public void upload() throws BackupManagerException
	{
		try
		{
			_log.logInfo(new StringBuffer().append("Upload: Commencing upload for local backup \"")
						.append(_dir).append("\"").toString());
			_startTime = System.currentTimeMillis();
			// Order matters: login sets the token and server handles used by every later step, and
			// the catalogue goes last so it holds the remote name of every block sent before it.
			login();
			checkForCatalogue();
			uploadFiles(_obi.getCatalogue().getTree());
			uploadPartialFiles();
			uploadCatalogue();

			_log.logInfo(new StringBuffer().append("Upload: Sucessfully completed upload for local backup \"")
						.append(_dir).append("\"").toString());
		}
		catch(BackupManagerException bme)
		{
			_log.logInfo(new StringBuffer().append("Upload: Upload failed for \"")
						.append(_dir).append("\" (").append(bme.getMessage())
						.append(")").toString());
			throw bme;
		}
		finally
		{
			// Runs on success and failure alike so the keep-alive thread stops; logout swallows
			// its own errors so the original exception is the one that propagates.
			logout();
		}
	}

	private void login() throws BackupManagerException
	{
		//log in
		try
		{
			_lobby = ((Receptionist)Naming.lookup(_obi
								.getReceptionistName()))
								.getUserLobby(_obi.getUser());
			_token = _lobby.login(_obi.getUser(), _obi.getPass(),
							_obi.getBackupDef(), true,
							_clientEnv.getTransferEncryption(),
							_obi.getProtocolVersion());

			_catServ = _lobby.getCatalogueServer(_obi.getUser(),
									_obi.getBackupDef(), _token);
			_fileServ = _lobby.getFileServer(_obi.getUser(),
									_obi.getBackupDef(), _token);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new BackupManagerException(e.toString());
		}

		start();
	}

	private void logout()
	{
		stop();
		try
		{
			_lobby.logout(_obi.getUser(), _obi.getBackupDef(), _token);
			_lobby = null;
		}
		catch(Exception e){}
	}

	private void checkForCatalogue() throws BackupManagerException
	{
		//ensure catalogue does not exist
		try
		{
			CatalogueIndex ci = _catServ.getCatalogueIndex(_token);
			Date tryDate = _obi.getCatalogue().getCreationDate();
			// A backup counts as present if a complete catalogue has the same creation date, or if
			// the server's single partial catalogue does.
			if(ci.getEntry(tryDate) != null)
			{
				throw new BackupManagerException(new StringBuffer().append("Backup dated '")
									.append(_obi.getCatalogue().getCreationDate())
									.append("' is already on server").toString());
			}
			if((ci.getPartialCatalogue() != null) &&
				(ci.getPartialCatalogue().getCreationDate().equals(tryDate)))
			{
				throw new BackupManagerException(new StringBuffer().append("Backup dated '")
									.append(_obi.getCatalogue().getCreationDate())
									.append("' is already on server").toString());
			}
		}
		catch(BackupManagerException bme)
		{
			// Rethrown unchanged so the generic handler below does not wrap it a second time.
			throw bme;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new BackupManagerException(e.toString());
		}
	}

	/**
	 * Walks the tree depth first, handling a node's own blocks, then its resource node, then each
	 * child, and updating the blocks in place.
	 */
	private void uploadFiles(CatalogueTreeNode node) throws BackupManagerException
	{
		//upload any files to the server ensuring that they have been correctly
		//transferred and remoteNames are correct
		if(node.isFile())
		{
			//does not upload partial file - check backup stores it somewhere
			List fbList = node.getFileBlocks();
			uploadFileBlocks(fbList);
			//the file counts once, when its last block is sent
			_filesUploaded += 1;
			updateProgress();
			//set the fbList into the node
			node.setFileBlocks(fbList);
		}

		if(node.getResource() != null)
		{
			uploadFiles(node.getResource());
		}

		//upload any children
		CatalogueTreeNode[] child = node.getChildren();
		for(int i=0; i<child.length; i++)
		{
			uploadFiles(child[i]);
		}
	}

	private void uploadFileBlocks(List fbList) throws BackupManagerException
	{
		ListIterator i = fbList.listIterator();
		while(i.hasNext())
		{
			FileBlock fb = (FileBlock)i.next();
			// uploadFile leaves the length and hash of the data it sent in the shared fields, and
			// these are checked against the catalogue entry before moving on.
			String remoteName = uploadFile(fb.getStoredName());

			//ensure uploaded data has same length and hash as its backed up version
			if(fb.getLength() != _uploadLength)
			{
				throw new BackupManagerException(new StringBuffer()
								.append("Length mismatch (catalogue ")
								.append(fb.getLength()).append(", actual ")
								.append(_uploadLength).append(") for: ")
								.append(fb.getStoredName()).toString());
			}

			// Both values describe the uncompressed plaintext, so they match the catalogue
			// regardless of how the data was compressed on the drive or on the wire.
			if(!HashStream.hashEquals(fb.getHash(), _uploadHash))
			{
				throw new BackupManagerException(new StringBuffer()
								.append("Hash mismatch for: ")
								.append(fb.getStoredName()).toString());
			}
			//everything is ok, save the remoteName to fileblock
			i.set(new FileBlock(fb.getHash(), fb.getLength(), remoteName));
		}
	}

	private void uploadPartialFiles() throws BackupManagerException
	{
		//we've already ensured that the files are correct by running the uploadFiles
		//method first, however we now need to update the partial file blocks to
		//contain the new filenames
		Catalogue c = _obi.getCatalogue();
		String[] partialFiles = c.getPartialBlocks();
		for(int i=0; i<partialFiles.length; i++)
		{
			// Partial blocks are re-sent without a length or hash check; only the new remote name
			// is recorded against each partial block name.
			String remoteName = uploadFile(c.getPartialBlockStoredName(partialFiles[i]));
			c.addPartialBlock(partialFiles[i], remoteName);
		}

		//we need to upload any fileblocks that were part of the partial upload
		String[] partialNames = c.getPartialFileBlocks();
		for(int i=0; i<partialNames.length; i++)
		{
			uploadFileBlocks(c.getPartialFileBlocks(partialNames[i]));
		}
	}

	private String uploadFile(String storedName) throws BackupManagerException
	{
		//use a joiner inputstream to pipe the fileblock files
		//through the cipher and inflater with object input stream on the top,
		//then out through a digest output stream
		InputStream in = null;
		// A new Deflater is created for each file and ended in the finally block, which frees its
		// native memory even on failure.
		Deflater def = new Deflater(Deflater.BEST_SPEED, false);
		// Starts empty so the finally block can still call closeWrite if the failure came before
		// the server issued a name.
		String remoteName = "";
		try
		{
			// The source may span several files on the drive, which JoinerInputStream reads as one
			// stream before it is decrypted.
			File srcFile = OfflineTransferManager.createPath(_dir, storedName);
			//initialize the cypher
			_cipher.init(Cipher.DECRYPT_MODE, _sKeySpec);
			in = new ObjectInputStream(new CipherInputStream(
						new BufferedInputStream(new JoinerInputStream(srcFile),
						32768), _cipher));

			//read the storedfile header
			StoredFile stf = (StoredFile)((ObjectInputStream)in).readObject();
			//get the new remote name of the file
			remoteName = _fileServ.getName(_token);
			// The copied header keeps the file, date, length, definition and data of the original
			// and changes only the stored name, to the one the server issued.
			StoredFile newStf = new StoredFile(stf.getFile(), stf.getModifiedDate(),
						stf.getLength(), remoteName, stf.getBackupDef(), stf.getData());
			//wrap our inputstream in an inflaterinputstream
			in = new InflaterInputStream(in);


			//open the fileserver for writing
			_fileServ.openWrite(_token, newStf);

			// The digest stream wraps the deflater, so the hash is taken over the inflated bytes
			// before they are re-compressed at best speed for sending.
			DeflaterOutputStream defOut = new DeflaterOutputStream(
							new UploadOutputStream(_clientEnv,
							_fileServ, _token, remoteName),
							def);

			MessageDigest md = MessageDigest.getInstance("SHA");

			DigestOutputStream dos = new DigestOutputStream(defOut, md);

			byte[] buffer = new byte[_clientEnv.getBackupBlocksize()];
			int read = 0;
			_uploadLength = 0;
			// Progress is reported before each read, so an abort from the meter takes effect
			// between buffers and goes through the same cleanup in finally.
			while(read != -1)
			{
				updateProgress();
				read = in.read(buffer);
				if(read > 0)
				{
					dos.write(buffer, 0, read);
					_bytesUploaded += read;
					_uploadLength += read;
				}
			}
			//close output streams
			defOut.finish();
			dos.flush();
			dos.close();
			// The hash is taken only after every byte has passed through the digest stream.
			_uploadHash = md.digest();
			updateProgress();
			return remoteName;
		}
		catch(BackupManagerException bme)
		{
			throw bme;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new BackupManagerException(e.toString());
		}
		finally
		{
			try
			{
				_fileServ.closeWrite(_token, remoteName);
			}
			catch(Exception e){}
			try
			{
				in.close();
			}
			catch(Exception e){}
			def.end();
		}
	}

	private void uploadCatalogue() throws BackupManagerException
	{
		try
		{
			String name = _catServ.getName(_token);
			_obi.getCatalogue().setName(name);
			_catServ.putCatalogue(_token, _obi.getCatalogue());
			String message = new StringBuffer()
							.append("This backup was performed via a local drive.\n\n")
							.append(_obi.getMessage()).toString();
			_lobby.sendBackupCompleteMail(_obi.getUser(), _obi.getBackupDef(),
							_token, message, _obi.getSendSuccess(), _obi.getSuccess());
			if(_obi.getLog() != null)
			{
				_lobby.uploadClientLog(_obi.getUser(), _obi.getBackupDef(),
								_token, _obi.getLog());
			}
		}
		catch(Exception e)
		{
			throw new BackupManagerException(e.toString());
		}
	}

	public void setOUPM(OfflineUploadProgressMeter oupm)
	{
		_oupm = oupm;
	}

	private void updateProgress() throws BackupManagerAbortException
	{
		if(_oupm != null)
		{
			long eta = 0;
			// Both guards keep the division from using zero. For example, with 750 of 1000 bytes
			// left after 250 bytes in 10000 ms, the estimate is 750 * 10000 / 250 = 30000 ms.
			if((_bytesUploaded > 0) && (System.currentTimeMillis() > _startTime))
			{
				eta = ((_totalBytes - _bytesUploaded) *
							(System.currentTimeMillis() - _startTime)) / _bytesUploaded;
			}
			boolean abort = _oupm.updateOUPM(_bytesUploaded, _totalBytes, _filesUploaded,
									_totalFiles, eta);
			// The abort exception passes up through uploadFile and upload, so logout still runs.
			if(abort) throw new BackupManagerAbortException("Upload aborted");
		}
	}

	private void start()
	{
		_thread = new Thread(this);
		_thread.setDaemon(true);
		_thread.start();
	}

	private void stop()
	{
		// Clearing the field makes run() exit, but only after its current sleep ends, since the
		// thread is not interrupted.
		_thread = null;
	}

	public void run()
	{
		Thread me = Thread.currentThread();

		// Loops only while this thread is still the registered one, so a stopped thread finishes
		// even if start() has since made a new one.
		while(_thread == me)
		{
			try
			{
				_lobby.isAlive(_obi.getUser(), _obi.getBackupDef(), _token);
				_fileServ.isAlive(_token);
				_catServ.isAlive(_token);
			}
			catch(Exception e){}
			try
			{
				Thread.sleep(_clientEnv.getBackupManagerKeepAlivePeriod());
			}
			catch(InterruptedException e){}
		}
	}

	/**
	 * Delete this local backup's folder, and all in it, from the drive.
	 * @throws BackupManagerException if the folder is still there afterwards.
	 */
	public void deleteFromDrive() throws BackupManagerException
	{
		delete(_dir);
		if(_dir.exists())
		{
			throw new BackupManagerException(new StringBuffer().append("Unable to delete \"")
						.append(_dir).append("\"").toString());
		}
	}

	private static void delete(File file)
	{
		// A link is deleted, not followed, so nothing outside the folder goes.
		File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
		if(children != null)
		{
			for(int i=0; i<children.length; i++)
			{
				delete(children[i]);
			}
		}
		// The result of delete is ignored here; deleteFromDrive checks afterwards whether the
		// folder still exists.
		file.delete();
	}

	public static boolean offlinePrivateKeyPresent()
	{
		return new File("offline_backup_private").exists();
	}

	public static String[] getBackupDefsOnDrive(File srcDir)
	{
		// Null when srcDir is not a readable directory, which gives an empty result.
		File[] dirList = srcDir.listFiles();
		Vector retVec = new Vector();
		if(dirList != null)
		{
			for(int i=0; i<dirList.length; i++)
			{
				if(dirList[i].isDirectory() && dirList[i].getName().startsWith("offline_backup_"))
				{
					// Only directories with the prefix count, and the returned name is the backup
					// definition, for example "offline_backup_home" gives "home".
					retVec.add(dirList[i].getName().substring("offline_backup_".length()));
				}
			}
		}

		return (String[])retVec.toArray(new String[]{});
	}
}
