package uk.co.solvifen.backup.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import uk.co.solvifen.backup.AlreadyLoggedInException;
import uk.co.solvifen.backup.AuthenticationException;
import uk.co.solvifen.backup.Catalogue;
import uk.co.solvifen.backup.CatalogueIndex;
import uk.co.solvifen.backup.CatalogueServerException;
import uk.co.solvifen.backup.CatalogueTreeNode;
import uk.co.solvifen.backup.FileBlock;
import uk.co.solvifen.backup.FileServerException;
import uk.co.solvifen.backup.HashStream;
import uk.co.solvifen.backup.InvalidArgumentException;
import uk.co.solvifen.backup.LobbyBackupDefException;
import uk.co.solvifen.backup.LobbyException;
import uk.co.solvifen.backup.MacUtils;
import uk.co.solvifen.backup.NameValidator;
import uk.co.solvifen.backup.PosixAttributes;
import uk.co.solvifen.backup.Stat;
import uk.co.solvifen.backup.UnixUtils;
import uk.co.solvifen.backup.client.io.VirtualBackupFile;
import uk.co.solvifen.backup.clientinterface.CatalogueServerWrapper;
import uk.co.solvifen.backup.clientinterface.FileServerWrapper;
import uk.co.solvifen.backup.clientinterface.Lobby;

/**
 * Represents a current restore session. Takes care of contacting the appropriate
 * backup server and retrieving files.
 */
public class RestoreSession implements Runnable
{
	private ClientEnvironment _clientEnv;
	private ClientLog _log;

	private volatile Thread _thread;
	
	private String _user;
	private String _backupDef;
	private String _pass;
	private String _token;
	
	private CatalogueServerWrapper _catServ;
	private FileServerWrapper _fileServ;
	private Lobby _lobby;
	
	private RestoreManager _restoreMan;

	/**
	 * OverwriteConfirmer confirm method is called to determine if a file that exists
	 * locally should be overwritten. Set to null if no overwrite checking required.
	 */
	private OverwriteConfirmer _overwriteConfirmer = null;

	/**
	 * RestoreProgressMeter updateRPM method is called continuously during a restore
	 * to update progress and status information. May return true to pause the
	 * restore. Set to null if no updates required.
	 */
	private RestoreProgressMeter _rpm = null;
	
	/**
	 * Is updated regularly with current restore progress.
	 */
	private String _currentFile;


		/**
		 * _filesDone and _filesNotDone hold target File objects. _filesTotal excludes files
		 * currently held in _filesNotDone.
		 */
		private HashSet _filesDone;
	private int _filesTotal;
	private HashSet _filesNotDone;

	private int _directoriesRestored;

	private long _currentBytesDone;
	private long _currentBytesTotal;

	private long _totalBytesDone;
	private long _totalBytesTotal;

	private Vector _filesFailed;
	private Vector _filesFailedReasons;
	
	private boolean _aborted;
	
	/**
	 * By default send a restore complete e-mail when restore completes.
	 */
	private boolean _sendOK;
	
	/**
	 * Brand to be added to restore report(s).
	 */
	private String _brand;

	private static final DateFormat _restoreDate = new SimpleDateFormat(
		"yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Constructor.
	 * @param clientEnv the client environment object.
	 * @param user the user to restore.
	 * @param backupDef the backup definition to restore.
	 * @param pass the password.
	 * @param restoreMan the RestoreManager.
	 * @param brand an optional brand to include with restore reports.
	 * @throws InvalidArgumentException if arguments are invalid.
	 * @throws RestoreManagerException
	 */
	public RestoreSession(ClientEnvironment clientEnv, String user,
		String backupDef, String pass, 
		RestoreManager restoreMan, String brand)
		throws InvalidArgumentException, RestoreManagerException
	{
		if(clientEnv == null)
		{
			throw new InvalidArgumentException("null clientEnv");
		}
		
		if(!NameValidator.checkUserName(user))
		{
			throw new InvalidArgumentException("bad user name");
		}
		if(!NameValidator.checkBackupDefName(backupDef))
		{
			throw new InvalidArgumentException("bad backup definition name");
		}
		if(!NameValidator.checkPassword(pass))
		{
			throw new InvalidArgumentException("bad password");
		}

		if(restoreMan == null)
		{
			throw new InvalidArgumentException("null restoreMan");
		}
		
		_clientEnv = clientEnv;
		_user = user;
		_backupDef = backupDef;
		_pass = pass;

		_restoreMan = restoreMan;
		
		_sendOK = true;
		
		_brand = brand;
		
		_log = _clientEnv.getLog();
		
		resetProgress();
		
		// Construction fails with RestoreManagerException if the lobby or servers cannot be
		// reached. resetProgress runs before this so the progress fields are never null.
		checkServers();
	}

	/**
	 * Register a (new) RPM (restore progress meter).
	 * @param rpm the RestoreProgressMeter.
	 */
	public void setRPM(RestoreProgressMeter rpm)
	{
		_rpm = rpm;
	}
	
	/**
	 * Register a new OverwriteConfirmer.
	 * @param oc the OverwriteConfirmer.
	 */
	public void setOverwriteConfirmer(OverwriteConfirmer oc)
	{
		_overwriteConfirmer = oc;
	}

	/**
	 * Send or don't send restore reports on successful completion of restore
	 * @param b true if report to be sent
	 */
	public void setSendOK(boolean b)
	{
		_sendOK = b;
	}
	
	/**
	 * Ensure that login session is valid, connected to server, and got file
	 * and catalogue servers. If any exceptions are thrown resulting from
	 * bad connection, the connection is reset and checkServers called once
	 * only.
	 * @throws RestoreManagerException if something goes wrong.
	 */
	private void checkServers() throws RestoreManagerException
	{
		boolean ready = false;
		// There are at most two passes. If a server is unreachable on the first pass, the session
		// logs out so that the next checkLogin logs in afresh. A second failure throws. ready is
		// set only once the file server check passes, which happens after the catalogue check.
		for(int checkServersCount = 0; !ready && checkServersCount < 2;
			checkServersCount++)
		{
			checkLogin();
			if(!catServAlive())
			{
				getCatalogueServer();
				if(!catServAlive())
				{
					//Log out and try again
					if(checkServersCount == 0)
					{
						logout();
						continue;
					}
					_log.logInfo("Restore: Unable to contact catalogue server");
					throw new RestoreManagerException(
						"Unable to contact catalogue server");
				}
			}
			if(!fileServAlive())
			{
				getFileServer();
				if(!fileServAlive())
				{
					//Log out and try again
					if(checkServersCount == 0)
					{
						logout();
						continue;
					}
					_log.logInfo("Restore: Unable to contact file server");
					throw new RestoreManagerException(
						"Unable to contact file server");
				}
				else
				{
					ready = true;
				}
			}
			else
			{
				ready = true;
			}
		}
	}

	/**
	 * Determine whether _catServ is alive (it can take some time to be able to
	 * access it from a fresh login, hence the alive check), never throws
	 * exceptions.
	 * @return true or false.
	 */
	private boolean catServAlive()
	{
		boolean ret = false;
		try
		{
			if(_catServ != null && _catServ.isAlive(_token))
			{
				ret = true;
			}
		}
		catch(Exception ex){}
		return ret;
	}
	
	/**
	 * Determine whether _fileServ is alive (it can take some time to be able to
	 * access it from a fresh login, hence the alive check), never throws
	 * exceptions.
	 * @return true or false.
	 */
	private boolean fileServAlive()
	{
		boolean ret = false;
		try
		{
			if(_fileServ != null && _fileServ.isAlive(_token))
			{
				ret = true;
			}
		}
		catch(Exception ex){}
		return ret;
	}
	
	/**
	 * Ensure that a useful lobby is got and that this lobby is still alive 
	 * with our existing login session. If it is not then log in again.
	 * @throws RestoreManagerException if something goes wrong.
	 */
	private void checkLogin() throws RestoreManagerException
	{
		//Look up lobby
		_lobby = _restoreMan.lookup();

		try
		{
			//Check lobby session
			if(!_lobby.isAlive(_user, _backupDef, _token))
			{
				//Got lobby but not logged in: login
				login();
			}
			//Otherwise things seem fair
		}
		catch(RestoreManagerException rme)
		{
			// RestoreManagerException subtypes from login pass through unchanged, so callers can
			// tell authentication, already-logged-in and backup definition errors apart. Anything
			// else becomes a connect exception.
			throw rme;
		}
		catch(Exception ex)
		{
			throw new RestoreManagerConnectException(
				"Unable to connect: " + ex);
		}
	}

	/**
	 * Request a login session with the lobby (does not do lookup).
	 * @throws RestoreManagerException if something goes wrong.
	 */
	private void login() throws RestoreManagerException
	{
		try
		{
			_token = _lobby.login(_user, _pass, _backupDef, false,
				_clientEnv.getTransferEncryption(),
				_clientEnv.getProtocolVersion());
			if(_token == null)
			{
				_log.logInfo("Restore: Token is null");
				// A null token is reported as RestoreManagerException2, which restoreCTN treats as
				// retryable.
				throw new RestoreManagerException2("Token is null");
			}
			_log.logDiag("Restore: Logged in to lobby");
		}
		catch(AuthenticationException ae)
		{
			_log.logInfo("Restore: " + ae.getMessage());
			throw new RestoreManagerAuthenticationException(
				ae.getMessage());
		}
		catch(AlreadyLoggedInException ae)
		{
			_log.logInfo("Restore: " + ae.getMessage());
			throw new RestoreManagerAlreadyLoggedInException(
				ae.getMessage());
		}
		catch(LobbyBackupDefException bde)
		{
			_log.logInfo("Restore: " + bde.getMessage());
			throw new RestoreManagerBackupDefException(
				bde.getMessage());
		}
		catch(LobbyException le)
		{
			_log.logError("Restore: Unable to connect to server",
				le.getMessage());
			throw new RestoreManagerConnectException(
				"Unable to connect: " + le.getMessage());
		}
		catch(RemoteException re)
		{
			_log.logError("Restore: Unable to connect to server", re.toString());
			throw new RestoreManagerConnectException(
				"Unable to connect: " + re);
		}
		catch(InvalidArgumentException iae)
		{
			//Should not happen
			_log.logError("Restore: Internal error", iae.toString());
			throw new RestoreManagerException2(
				"Invalid argument: " + iae.getMessage());
		}
		catch(Exception ex)
		{
			_log.logError("Restore: Unable to connect to server", ex.toString());
			throw new RestoreManagerConnectException(
				"Unable to connect: " + ex);
		}
	}
	
	/**
	 * Close existing lobby login session (does not do lookup).
	 */
	public void logout()
	{
		try
		{
			_lobby.logout(_user, _backupDef, _token);
			_log.logDiag("Restore: Logged out of lobby");
		}
		catch(AuthenticationException ae)
		{
			_log.logDiag("Restore: AuthenticationException: "
				+ ae.getMessage());
		}
		catch(Exception ex)
		{
			_log.logDiag("Restore: Unable to log out: " + ex.toString());
		}
	}
	
	/**
	 * Attempt to get a new catalogue server from the login manager.
	 * @throws RestoreManagerException if something goes wrong.
	 */
	private void getCatalogueServer() throws RestoreManagerException
	{		
		try
		{
			_catServ = _lobby.getCatalogueServer(_user, _backupDef, _token);
			if(_catServ == null)
			{
				_log.logInfo("Restore: Catalogue server is null");
				throw new RestoreManagerException2(
					"Catalogue server is null");
			}
		}
		catch(Exception ex)
		{
			_log.logError("Restore: Unable to get catalogue server",
				ex.toString());
			throw new RestoreManagerException2(
				"Unable to get catalogue server: " + ex);
		}

		_log.logDiag("Restore: Got catalogue server");	
	}

	/**
	 * Attempt to get a new file server from the login manager.
	 * @throws RestoreManagerException if something goes wrong.
	 */
	private void getFileServer() throws RestoreManagerException
	{		
		try
		{
			_fileServ = _lobby.getFileServer(_user, _backupDef, _token);
			if(_fileServ == null)
			{
				_log.logInfo("Restore: File server is null");
				throw new RestoreManagerException2(
					"File server is null");
			}
		}
		catch(Exception ex)
		{
			_log.logError("Restore: Unable to get file server", ex.toString());
			throw new RestoreManagerException2(
				"Unable to get file server: " + ex);
		}

		_log.logDiag("Restore: Got file server");
	}

	/**
	 * Attempt to get the CatalogueIndex for the user/backupDef specified for
	 * this RestoreSession.
	 * @return the CatalogueIndex
	 * @throws RestoreManagerException if something goes wrong.
	 */
	public CatalogueIndex getCatalogueIndex() throws RestoreManagerException
	{
		try
		{
			_log.logDiag("Restore: Getting catalogue index");
			return _catServ.getCatalogueIndex(_token);
		}
		catch(Exception ex)
		{
			// One retry follows a re-check of the servers. The first exception is discarded, and a
			// failure in checkServers propagates as it is.
			checkServers();

			try
			{
				return _catServ.getCatalogueIndex(_token);
			}
			catch(InvalidArgumentException iae)
			{
				//Should not happen
				_log.logError("Restore: Internal error", iae.toString());
				throw new RestoreManagerException2(
					"Invalid argument: " + iae.getMessage());
			}
			catch(CatalogueServerException cse)
			{
				//Should not happen
				_log.logError("Restore: Server error", cse.toString());
				throw new RestoreManagerException2(cse.toString());
			}
			catch(RemoteException re)
			{
				_log.logError("Restore: Unable to connect to server",
					re.toString());
				throw new RestoreManagerConnectException(
					"Unable to connect: " + re);
			}
			catch(Exception ex2)
			{
				_log.logError("Restore: Unable to get catalogue index",
					ex2.toString());
				throw new RestoreManagerException(
					"Unable to get catalogue index: " + ex2.toString());
			}
		}
	}
	
	/**
	 * Attempt to get the latest Catalogue for the user/backupDef specified for
	 * this RestoreSession.
	 * @return the catalogue.
	 * @throws RestoreManagerException if something goes wrong.
	 */
	public Catalogue getLatestCatalogue() throws RestoreManagerException
	{
		try
		{
			_log.logDiag("Restore: Getting latest catalogue");
			return _catServ.getLatestCatalogue(_token);
		}
		catch(Exception ex)
		{
			checkServers();
			
			try
			{
				return _catServ.getLatestCatalogue(_token);
			}
			catch(InvalidArgumentException iae)
			{
				//Should not happen
				_log.logError("Restore: Internal error", iae.toString());
				throw new RestoreManagerException2(
					"Invalid argument: " + iae.getMessage());
			}
			catch(CatalogueServerException cse)
			{
				//Should not happen
				_log.logError("Restore: Server error", cse.toString());
				throw new RestoreManagerException2(cse.toString());
			}
			catch(RemoteException re)
			{
				_log.logError("Restore: Unable to connect to server",
					re.toString());
				throw new RestoreManagerConnectException(
					"Unable to connect: " + re);
			}
			catch(Throwable t)
			{
				_log.logError("Restore: Unable to get catalogue",
					t.toString());
				throw new RestoreManagerException(
					"Unable to get catalogue: " + t.toString());
			}
		}
		catch(Throwable t)
		{
			_log.logError("Restore: Unable to get catalogue",
				t.toString());
			throw new RestoreManagerException(
				"Unable to get catalogue: " + t.toString());
		}
	}

	/**
	 * Attempt to get the specified Catalogue for the user/backupDef specified
	 * for this RestoreSession.
	 * @param name the catalogue name.
	 * @return the catalogue.
	 * @throws RestoreManagerException if something goes wrong.
	 */
	public Catalogue getCatalogue(String name) throws RestoreManagerException
	{
		try
		{
			_log.logDiag("Restore: Getting catalogue " + name);
			return _catServ.getCatalogue(_token, name);
		}
		catch(Exception ex)
		{
			checkServers();
			try
			{
				return _catServ.getCatalogue(_token, name);
			}
			catch(InvalidArgumentException iae)
			{
				//Should not happen
				_log.logError("Restore: Internal error", iae.toString());
				throw new RestoreManagerException2(
					"Invalid argument: " + iae.getMessage());
			}
			catch(CatalogueServerException cse)
			{
				//Should not happen
				_log.logError("Restore: Server error", cse.toString());
				throw new RestoreManagerException2(cse.toString());
			}
			catch(RemoteException re)
			{
				_log.logError("Restore: Unable to connect to server",
					re.toString());
				throw new RestoreManagerConnectException(
					"Unable to connect: " + re);
			}
			catch(Throwable t)
			{
				_log.logError("Restore: Unable to get catalogue " + name,
					t.toString());
				throw new RestoreManagerException(
					"Unable to get catalogue: " + t.toString());
			}
		}
		catch(Throwable t)
		{
			_log.logError("Restore: Unable to get catalogue " + name,
				t.toString());
			throw new RestoreManagerException(
				"Unable to get catalogue: " + t.toString());
		}
	}

	/**
	 * Restore a catalogue tree node to the location file. An existing local
	 * file is left alone if it is unchanged or if overwriting is not confirmed.
	 * @param ctn the node to restore.
	 * @param file the file to restore to (ignored for certain node types).
	 * @throws RestoreManagerException if something goes wrong.
	 * @throws InvalidArgumentException if arguments are badly wrong.
	 */
	private void restoreFile2(CatalogueTreeNode ctn, File file)
		throws RestoreManagerException, InvalidArgumentException
	{		
		// This stops a write through a symbolic link at the target path unless the confirmer's
		// linkWarnConfirm accepts it.
		if(_clientEnv.getUseUnixUtils()) checkFileForLink(file);

		//If OverwriteConfirmer is present then check local files against
		//catalogued files already present.

		long len = ctn.getFileLength();

		// The confirmer is asked only when the file exists and differs from the catalogue. An
		// unchanged file is skipped without asking, and a changed one is overwritten only if
		// confirm returns true.
		if(file.exists() && (!isLocalFileChanged(file, ctn)
				|| !confirm(file.toString(), ctn.getFile().toString(),
				file.lastModified(), ctn.getModifiedDate().getTime(),
				file.length(), len)))
		{
			//Already have a file or proposed file in place
			if(!_filesDone.contains(file) && _filesNotDone.add(file))
			{
				_filesTotal--;
				_totalBytesTotal -= ctn.getFileLength();
			}
			updateProgress();
		}
		else
		{
			int failedBefore = _filesFailed.size();
			restoreFile3(ctn.getFileBlocks(), file, len);
			if(_filesFailed.size() > failedBefore) return;

			CatalogueTreeNode rsrc = ctn.getResource();
			if(rsrc != null && ClientEnvironment.isMacOS())
			{
				//Resource forks look like:
				//BackupDir/MyFile/rsrc
				File resrc = new File(file, "rsrc");
				// The resource fork is written only when file/rsrc already exists and the stored
				// resource is a file.
				if(resrc.exists() && rsrc.isFile())
				{
					restoreFile3(rsrc.getFileBlocks(), resrc,
						ctn.getResource().getFileLength());
					if(_filesFailed.size() > failedBefore) return;
				}
			}

			//Set last modified date
			long mod = ctn.getModifiedDate().getTime();
			// File.setLastModified throws IllegalArgumentException for a negative time, so dates
			// before the epoch are not applied.
			if(mod >= 0)
			{
				file.setLastModified(mod);
			}

			//Restore UNIX attributes
			if(ctn.getAttributes() != null && _clientEnv.getUseUnixUtils())
			{
				PosixAttributes a = ctn.getAttributes();

				try
				{
					// Mode and ownership failures are only logged, and the file still counts as
					// restored. The mode is set after chown, which clears setuid and setgid.
					UnixUtils.chown(file.getPath(),
						a.getUID(), a.getGID());
				}
				catch(IOException ioe)
				{
					_log.logInfo(
						"Restore: Unable to set ownership for "
						+ file + " : " + ioe.toString());
				}
				
				try
				{
					UnixUtils.chmod(file.getPath(), a.getMode());
				}
				catch(IOException ioe)
				{
					_log.logInfo("Restore: Unable to set mode for "
						+ file + " : " + ioe.toString());
				}

				if(ClientEnvironment.isMacOS())
				{
					try
					{
						MacUtils.setFileTypeAndCreator(
							file.getPath(), a.getFileType(), a.getFileCreator());
					}
					catch(IOException ioe)
					{
						_log.logInfo("Restore: Unable to set type and creator for "
							+ file + " : " + ioe.toString());
					}
				}
			}

			_filesDone.add(file);
		}
	}

	/**
	 * Restore the specified list of FileBlocks into the specified file.
	 * @param fbl the list of FileBlocks.
	 * @param saveFile the file to restore to.
	 * @param len the total length.
	 * @throws RestoreManagerException if something goes wrong.
	 * @throws InvalidArgumentException if an invalid argument is detected.
	 */
	private void restoreFile3(List fbl, File saveFile, long len)
		throws RestoreManagerException, InvalidArgumentException
	{
		BufferedOutputStream bos = null;
		// This is set before the try so that a failure before the first block does not subtract
		// the previous file's byte count in the catch blocks.
		_currentBytesDone = 0;

		try
		{
			_currentFile = saveFile.toString();
			_currentBytesDone = 0;
			_currentBytesTotal = len;

			//Remove from files not done, and count it
			//towards the totals again
			if(_filesNotDone.remove(saveFile))
			{
				_filesTotal++;
				_totalBytesTotal += len;
			}
			updateProgress();
			// The Exchange prefix is tested before the virtual server check, and each of those
			// paths writes through its manager's stream instead of the local filesystem.
			if(saveFile.getPath().startsWith(ExchangeBrickLevelManager.getInstance().getRef()))
			{
				saveFile= new VirtualBackupFile(saveFile.getPath());
				System.out.println("virtual mailbox found : " + saveFile.getPath());
				bos = ExchangeBrickLevelManager.getInstance().getOStream((VirtualBackupFile)saveFile);
			}
			else if(VirtualBackupFileManager.getInstance().inVirtualServer(saveFile.getPath()))
			{
				saveFile= new VirtualBackupFile(saveFile.getPath());
				System.out.println("virtual file found : " + saveFile.getPath());
				bos = VirtualBackupFileManager.getInstance().getOStream((VirtualBackupFile)saveFile);
			}
			else bos =
				new BufferedOutputStream(new FileOutputStream(saveFile));

			for(Iterator i = fbl.iterator(); i.hasNext();)
			{
				FileBlock fb = (FileBlock)i.next();

				//Establish an input stream inflating the
				//downloaded block
				Inflater inf = new Inflater();
				InflaterInputStream iis = null;
				try
				{
					// The block is opened on the server before the DownloadInputStream reads it.
					// The finally block always calls closeRead and swallows its errors, so an
					// exception from the read is the one that propagates.
					_fileServ.openRead(_token, fb.getStoredName());
					iis = new InflaterInputStream(
						new DownloadInputStream(_clientEnv, _fileServ, _token,
							fb.getStoredName()),
						inf);

					//Buffer between inflater and output
					byte[] d = new byte[_clientEnv.getRestoreBlocksize()];

					//Unzip data to local file
					int len2 = 0;
					while(len2 != -1)
					{
						len2 = iis.read(d);
						if(len2 > 0)
						{
							bos.write(d, 0, len2);

							_currentBytesDone += len2;
							_totalBytesDone += len2;
							// updateProgress can throw RestoreManagerAbortException here. That
							// exception is not caught by this method, so a pause leaves the method
							// mid-file.
							updateProgress();
						}

					}

					//Cleanup
					iis.close();
				}
				finally
				{
					try
					{
						if(iis != null) iis.close();
					}
					catch(Exception ex){}
					inf.end();
					try
					{
						_fileServ.closeRead(_token, fb.getStoredName());
					}
					catch(Exception ex){}
				}
			}

			//Cleanup
			bos.flush();
			bos.close();
			bos = null;
		}
		catch(RemoteException re)
		{
			// Bytes written for the failed file are removed from the overall count, so
			// _totalBytesDone covers only files that completed.
			_totalBytesDone -= _currentBytesDone;
			_log.logError("Restore: Unable to connect to server",
				re.toString());
			throw new RestoreManagerConnectException(
				"Restore: Unable to connect: " + re.toString());
		}
		catch(IOException ioe)
		{
			_totalBytesDone -= _currentBytesDone;
			_log.logError("Restore: WARNING: Unable to restore file "
				+ saveFile, ioe.toString());

			_filesFailed.add(saveFile);
			_filesFailedReasons.add(ioe.toString());
		}
		catch(FileServerException fse)
		{
			_totalBytesDone -= _currentBytesDone;
			//FileServerException means that file not retrieved
			//properly
			_log.logError("Restore: Unable to restore file",
				fse.toString());
			// RestoreManagerException2 is the type restoreCTN retries, so a block that was not
			// retrieved properly causes the whole attempt to be repeated.
			throw new RestoreManagerException2(
				"Unable to restore file: " + fse.toString());
		}
		finally
		{
			try
			{
				if(bos != null) bos.close();
			}
			catch(Exception ex){}
		}
	}

	/**
	 * Report on restore and send e-mail.
	 */
	private void report()
	{
		boolean ok = (_filesFailed.size() == 0);
		
		StringWriter sw = new StringWriter();

		Date d = new Date();
		synchronized(_restoreDate)
		{
			sw.write("Restore date: " + _restoreDate.format(d) + "\n");
		}
		sw.write("\n");
		if(_aborted) sw.write("This restore was paused therefore some of the files requested "
			+ "will\nnot have been restored to the requested location\n\n");

		// Skipped files were taken out of _filesTotal, so the requested count adds them back. For
		// example, 10 files counted with 3 unchanged gives _filesTotal 7, so 7 + 3 = 10 requested.
		sw.write("Total files requested:                          "
			+ (_filesTotal + _filesNotDone.size()) + "\n");
		sw.write("Total files restored:                           "
			+ _filesDone.size() + "\n");
		sw.write("Total files unchanged:                          "
			+ _filesNotDone.size() + "\n");
		sw.write("Files failed to be restored:                    "
			+ _filesFailed.size() + "\n");

		if(!ok) sw.write("\n" + _brand + " has not been able to restore "
			+ _filesFailed.size()
			+ " files out of a total " + (_filesTotal + _filesNotDone.size())
			+ "\n" + "files, the balance "
			+ (_filesDone.size() + _filesNotDone.size())
			+ " files have been restored successfully.");

		try
		{
			// A failure to send the mail is only printed, so reporting never fails the restore.
			_lobby.sendRestoreCompleteMail(
				_user, _backupDef, _token, sw.toString(), _sendOK, ok);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Restore a catalogue tree node to the location file. If the file being restored to
	 * exists and is identical then it is left alone.
	 * @param ctn the node to restore.
	 * @param file the file to restore to (ignored for certain node types).
	 * @throws RestoreManagerException if something goes wrong.
	 * @throws RestoreManagerAbortException if the restore is paused
	 * @throws InvalidArgumentException if arguments are badly wrong.
	 */
	public void restoreCTN(CatalogueTreeNode ctn, File file)
		throws RestoreManagerException, InvalidArgumentException
	{
		restoreCTN(new CatalogueTreeNode[] { ctn }, file);
	}

	/**
	 * Restore an array of catalogue tree nodes to the location file. If the file being
	 * restored to exists and is identical then it is left alone.
	 * @param ctna the array of nodes to restore.
	 * @param file the file to restore to (ignored for certain node types).
	 * @throws RestoreManagerException if something goes wrong.
	 * @throws RestoreManagerAbortException if the restore is paused
	 * @throws InvalidArgumentException if arguments are badly wrong.
	 */
	public void restoreCTN(CatalogueTreeNode[] ctna, File file)
		throws RestoreManagerException, InvalidArgumentException
	{
		// An empty selection is rejected before any progress is reset or any server is contacted.
		if(ctna.length < 1)
		{
			throw new RestoreManagerException(
				"No files selected");
		}

		_log.logInfo("Restore: Commencing restore for " + _user + "/"
			+ _backupDef);

		boolean ok = false;

		resetProgress();

		for(int i = 0; i < ctna.length; i++)
		{
			countFiles(ctna[i]);
		}

		int attempts = 0;
		while(!ok && attempts < _clientEnv.getMaxRestoreAttempts())
		{
			attempts++;
			_directoriesRestored = 0;

			try
			{
				//Close all in case we are resuming
				//after an error occurred previously or paused
				try{ _fileServ.closeRead(_token, ""); }
				catch(Exception ex) {}
				checkServers();

				// A fresh keep-alive thread is started on each attempt, and the finally block's
				// stop() ends it after its current sleep.
				start();
				//"Normal" processing begins
				
				for(int i = 0; i < ctna.length; i++)
				{
					if(file == null)
					{
						//Restore to original locations
						File rFile = ctna[i].getFile();
						if(!fsRootExists(rFile))
						{
							throw new RestoreManagerException(
								"Filesystem root does not exist for: "
								+ rFile);
						}
						_log.logInfo("Restore: Restoring " + ctna[i]
							+ " to original location");
					}
					else
					{
						//Restore to new location
						_log.logInfo("Restore: Restoring " + ctna[i]
							+ " to " + file);
					}

					//restoreCTN2 will restore all included nodes
					//but _filesDone will only include those files that are
					//actually restored
					System.out.println("base=" + file);
					// Only new-location restores are checked for "..". Original-location restores
					// use the catalogued path as stored.
					if(file != null && hasParentReference(ctna[i].getName()))
					{
						throw new RestoreManagerException(
							"Did not restore due to invalid name: "
							+ ctna[i].getName());
					}
					File bprev = (file != null)
						? new File(file, ctna[i].getName())
						: ctna[i].getFile();

					// Every ancestor of the target is checked, not just the target, so a link
					// anywhere on the path stops the restore.
					if(_clientEnv.getUseUnixUtils()) checkPathForLink(bprev);

					//Make sure parent dir(s) actually exists
					if(bprev.getParentFile()!=null && !bprev.getParentFile().isDirectory() && !bprev.getParentFile().isFile())
					{
						bprev.getParentFile().mkdirs();
					}
					
					restoreCTN2(ctna[i], file);
					
					updateProgress();
				}

				report();

				//Worked fine
				ok = true;
			}
			catch(RestoreManagerAbortException abe)
			{
				// A pause still sends a report, which states that the restore was paused because
				// _aborted is set. The catches for RestoreManagerAbortException and
				// RestoreManagerException2 must stay ahead of the RestoreManagerException catch,
				// or they would be taken there and rethrown without a report or a retry.
				report();
				throw abe;
			}
			catch(RestoreManagerException2 me)
			{
				// Only RestoreManagerException2 is retried, after getRestoreRetryDelay, up to
				// getMaxRestoreAttempts in all. Progress is not reset between attempts, so files
				// written earlier are found unchanged and skipped on the next pass. The exception
				// from the last attempt is rethrown.
				if(attempts < _clientEnv.getMaxRestoreAttempts())
				{
					//Give it a rest
					try
					{
						Thread.sleep(_clientEnv.getRestoreRetryDelay());
					}
					catch(InterruptedException ie){}
				}
				else
				{
					//Finally record this exception
					throw me;
				}
			}
			catch(RestoreManagerException me2)
			{
				//Don't retry for this
				throw me2;
			}
			catch(InvalidArgumentException iae)
			{
				//Don't retry for this
				throw iae;
			}
			catch(Throwable t)
			{
				_log.logError("Restore: Throwable: ", t.toString());
				throw new RestoreManagerException(t.toString());
			}
			finally
			{
				stop();
			}
		}
		
		if(!ok)
		{
			throw new RestoreManagerException("failed");
		}
		else
		{
			_log.logInfo("Restore: Completed restore for " + _user + "/"
				+ _backupDef);
		}
	}

	/**
	 * Restore a catalogue tree node to the location file. If the file being restored to
	 * exists and is identical then it is left alone.
	 * @param ctn the node to restore.
	 * @param file the file to restore to (ignored for certain node types).
	 * @throws RestoreManagerException if something goes wrong.
	 * @throws InvalidArgumentException if arguments are badly wrong.
	 */
	private void restoreCTN2(CatalogueTreeNode ctn, File file)
		throws RestoreManagerException, InvalidArgumentException
	{
		if(file != null && hasParentReference(ctn.getName()))
		{
			throw new RestoreManagerException(
				"Did not restore due to invalid name: " + ctn.getName());
		}

		File prev = null;
		// Under the Exchange reference, a node named exactly as the reference maps to the target
		// itself. Its leaf children get a ".pst" suffix, while non-leaf children keep their name.
		// Deeper nodes always get ".pst".
		if(ctn.getFile().getPath().startsWith(ExchangeBrickLevelManager.getInstance().getRef()))
		{
			if(file!=null){
				if(ctn.getName().equals(ExchangeBrickLevelManager.getInstance().getRef())) prev = new File(file.getPath());
				else if(ctn.getParent().getName().equals(ExchangeBrickLevelManager.getInstance().getRef()))
				{
					if(ctn.isLeaf()) prev = new File(file,ctn.getName()+".pst");
					else prev = new File(file,ctn.getName());
				}
				else prev = new File(file,ctn.getName()+".pst");
			}
			else prev = ctn.getFile();
		}
		else prev = (file != null)
			? new File(file, ctn.getName())
			: ctn.getFile();

		//Depending on what ctn is do appropriate things. The top-level
		//node itself is not restored, only its children
		PosixAttributes dirAttributes = null;
		if(ctn.getParent() != null)
		{
			if(file!=null && ctn.getParent().getParent()==null && !ctn.getName().equals(ExchangeBrickLevelManager.getInstance().getRef()))
			{
				// When restoring to a new location, a child of the top-level node is placed under
				// only the first character of its name, so a child named "Cxyz" goes to file/C.
				// This overrides the Exchange-specific name chosen above. An empty name makes
				// substring throw StringIndexOutOfBoundsException.
				prev = new File(file,ctn.getName().substring(0,1));
			}

			if(ctn.isDir())
			{
				// A directory named as the Exchange reference is never created on disk.
				if(!ctn.getName().equals(ExchangeBrickLevelManager.getInstance().getRef()))
				{
					if(_clientEnv.getUseUnixUtils()) checkFileForLink(prev);

					//Force any creation omitted
					if(!prev.isDirectory() && !prev.mkdirs())
					{
						_log.logInfo("Restore: Unable to create directory: "
							+ prev);
					}
					else
					{
						dirAttributes = ctn.getAttributes();
						
						if(ctn.isBackedUpDir())
						{
							_directoriesRestored++;
						}
					}
				}
			}
			else if(ctn.isLink())
			{
				//Restore UNIX attributes
				PosixAttributes a = ctn.getAttributes();

				if(_clientEnv.getUseUnixUtils() && a != null &&
					a.getLink() != null)
				{
					//Link target is held in the attributes
					try
					{
						UnixUtils.symlink(a.getLink(), prev.getPath());
					}
					catch(IOException ioe)
					{
						_log.logInfo(
							"Restore: Unable to create symlink "
							+ prev + " -> " + a.getLink()
							+ " : " + ioe.toString());
					}
					
					try
					{
						// lchown changes the ownership of the link itself, not of its target.
						UnixUtils.lchown(prev.getPath(),
							a.getUID(), a.getGID());
					}
					catch(IOException ioe)
					{
						_log.logInfo(
							"Restore: Unable to set ownership for "
							+ prev + " : " + ioe.toString());
					}
				}
			}
			else
			{
				restoreFile2(ctn, prev);
			}
		}

		CatalogueTreeNode[] ctna = ctn.getChildren();
		for(int i = 0; i < ctna.length; i++)
		{
			// Restoring to a new location nests each child under its parent's computed path. With
			// a null base, each node uses its own original path.
			restoreCTN2(ctna[i], (file != null) ? prev : null);
		}

		//Restore a folder's UNIX attributes after its children, so a
		//read-only folder still gets them
		if(_clientEnv.getUseUnixUtils() && dirAttributes != null)
		{
			try
			{
				UnixUtils.chown(prev.getPath(), dirAttributes.getUID(),
					dirAttributes.getGID());
			}
			catch(IOException ioe)
			{
				_log.logInfo(
					"Restore: Unable to set ownership for "
					+ prev + " : " + ioe.toString());
			}

			try
			{
				UnixUtils.chmod(prev.getPath(), dirAttributes.getMode());
			}
			catch(IOException ioe)
			{
				_log.logInfo(
					"Restore: Unable to set mode for "
					+ prev + " : " + ioe.toString());
			}
		}
	}

	/**
	 * Determine whether a node name contains a parent directory reference.
	 * @param name the node name.
	 * @return true if any element of the name is "..".
	 */
	private static boolean hasParentReference(String name)
	{
		if(name == null) return false;
		// The name is split on both '/' and '\' on every platform. For example, "a/../b" and
		// "a\..\b" both return true, while "..." does not.
		String[] parts = name.split("[/\\\\]");
		for(int i = 0; i < parts.length; i++)
		{
			if(parts[i].equals(".."))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Reset to nil all the progress variables. Call before
	 * starting a new restore.
	 */
	private void resetProgress()
	{
		_currentFile = "";
		
		_filesDone = new HashSet();
		_filesTotal = 0;

		_filesNotDone = new HashSet();

		_directoriesRestored = 0;

		_currentBytesDone = 0;
		_currentBytesTotal = 0;

		_totalBytesDone = 0;
		_totalBytesTotal = 0;

		_filesFailed = new Vector();
		_filesFailedReasons = new Vector();

		_aborted = false;
	}

	/**
	 * Update external status information (and retrieve status information
	 * from an online RPM). Throws a RestoreManagerAbortException if restore
	 * to be paused.
	 * @throws RestoreManagerAbortException
	 */
	private void updateProgress()
		throws RestoreManagerAbortException
	{
		if(_rpm != null && _rpm.updateRPM(_currentFile, _filesDone.size(),
			_filesTotal, _filesNotDone.size(), _filesFailed.size(),
			_directoriesRestored, _currentBytesDone, _currentBytesTotal,
			_totalBytesDone, _totalBytesTotal))
		{
			// _aborted is read by report() to add the paused notice.
			_aborted = true;
			_log.logInfo("Restore: Restore paused");
			throw new RestoreManagerAbortException("Restore paused");
		}
	}

	/**
	 * Count the number of files in a given node.
	 * @param ctn the CatalogueTreeNode.
	 */
	private void countFiles(CatalogueTreeNode ctn)
	{
		//No point increasing progress here since not
		//sure if file will actually be restored or not
		if(ctn.isFile())
		{
			_filesTotal++;
			_totalBytesTotal += ctn.getFileLength();

			if(ClientEnvironment.isMacOS())
			{
				//MacOS resource fork?
				if(ctn.getResource() != null)
				{
					// Resource fork bytes add to the byte total but not to the file count.
					_totalBytesTotal += ctn.getResource().getFileLength();
				}
			}
		}

		CatalogueTreeNode[] ctna = ctn.getChildren();
		for(int i = 0; i < ctna.length; i++)
		{
			countFiles(ctna[i]);
		}
	}

	/**
	 * Call out to OverwriteConfirmer to see if overwrite should
	 * take place.
	 * @param localPath the local path.
	 * @param remotePath the remote path.
	 * @param localLastModified the local modified date.
	 * @param remoteLastModified the remote modified date.
	 * @param localLength the local length.
	 * @param remoteLength the remote length.
	 * @return true or false (defaults to true if no OverwriteConfirmer
	 * specified).
	 */
	private boolean confirm(String localPath, String remotePath,
		long localLastModified, long remoteLastModified,
		long localLength, long remoteLength)
	{
		//Default
		boolean ret = true;
		//Ask overwriteConfirmer if present
		if(_overwriteConfirmer != null)
		{
			ret = _overwriteConfirmer.overwriteConfirm(localPath,
				remotePath, localLastModified,
				remoteLastModified, localLength, remoteLength);
		}
		return ret;
	}

	/**
	 * Return a RestoreSessionInfo object for this RestoreSession to
	 * monitor restore progress.
	 * @return the RestoreSessionInfo.
	 */
	public RestoreSessionInfo getRestoreSessionInfo()
	{
		return new RestoreSessionInfo(_user, _backupDef, _currentFile,
			_filesDone, _filesTotal, _filesNotDone, _directoriesRestored,
			_currentBytesDone, _currentBytesTotal, _totalBytesDone,
			_totalBytesTotal, _filesFailed, _filesFailedReasons);
	}

	/**
	 * Determine whether local file is the same as CatalogueTreeNode.
	 * @param local the local file.
	 * @param ctn the CatalogueTreeNode.
	 * @return true if file has been changed or false.
	 */
	private boolean isLocalFileChanged(File local, CatalogueTreeNode ctn)
	{
		try
		{
			//Check last modified date, file length and block hashes
			boolean ret = (local.lastModified() != ctn.
				getModifiedDate().getTime())
				|| (local.length() != ctn.getFileLength())
				|| !compareHashes(ctn.getFileBlocks(), local);

			//Now if there is still a chance it is the same
			//check the resource fork (if any)
			if(!ret && ctn.getResource() != null && ClientEnvironment.isMacOS())
			{
				//Find resource fork
				File rFile = new File(local, "rsrc");
				CatalogueTreeNode ctnRsrc = ctn.getResource();
				// If the local resource fork is missing, only the data fork decides whether the
				// file has changed.
				if(rFile.exists())
				{
					ret = (rFile.length() != ctnRsrc.getFileLength())
						|| !compareHashes(ctnRsrc.getFileBlocks(), rFile);
				}
			}

			return ret;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		// Any failure while comparing treats the file as changed, so it is restored rather than
		// skipped.
		return true;
	}
	
	/**
	 * Determine whether stored hashes correspond to local file.
	 * @param l the list of FileBlocks.
	 * @param localFile the local file.
	 * @return true if the hashes match, otherwise false.
	 */
	private boolean compareHashes(List l, File localFile)
	{
		boolean ret = true;
		
		//Loop through each hash block, get appropriate length
		//of input data and generate its hash

		//Read the source file
		InputStream fileIS = null;

		try
		{
			// The read buffer is 0x00020000, which is 131072 bytes.
			fileIS = new BufferedInputStream(new FileInputStream(
				localFile), 0x00020000);

			//Do for each block
			for(Iterator i = l.iterator(); i.hasNext();)
			{	
				FileBlock fb = (FileBlock)i.next();
				
				//Hash the next block of the local file
				MessageDigest md = MessageDigest.getInstance("SHA");
				byte[] calcHash = HashStream.hashStream(md, fileIS,
					fb.getLength());
				
				ret &= hashEquals(fb.getHash(), calcHash);
			}

			//Now ensure that nothing else is left
			ret &= (fileIS.read() == -1);
		}
		catch(Exception ex)
		{
			_log.logError("Restore: Unable to calculate hash for "
				+ localFile, ex.toString());
			ret = false;
		}
		finally
		{
			try
			{
				if(fileIS != null) fileIS.close();
			}
			catch(Exception ex){}
		}

		return ret;
	}
	
	/**
	 * Determine whether two arrays contain identical contents.
	 * @param hash1 the first array.
	 * @param hash2 the second array.
	 * @return true if hashes equal or false.
	 */
	private boolean hashEquals(byte[] hash1, byte[] hash2)
	{
		boolean ret = true;
		
		// A null on either side, including both null, counts as not equal.
		if(hash1 == null || hash2 == null)
		{
			ret = false;
		}
		else if(hash1.length != hash2.length)
		{
			ret = false;
		}
		else
		{
			for(int i = 0; i < hash1.length && ret; i++)
			{
				if(hash1[i] != hash2[i])
				{
					ret = false;
				}
			}
		}

		return ret;
	}

	/**
	 * Get the user name for this restore session.
	 * @return the user name.
	 */
	public String getUser()
	{
		return _user;
	}
	
	/**
	 * Get the backup definition name for this restore session.
	 * @return the backup definition name.
	 */
	public String getBackupDef()
	{
		return _backupDef;
	}
	
	/**
	 * Determine whether the root of the filesystem of the specified
	 * file exists or not. A missing root is still accepted for the
	 * Windows network root, a virtual server or the Exchange root.
	 * @param file the file to check.
	 * @return true or false.
	 */
	private boolean fsRootExists(File file)
	{
		File parent = file.getParentFile();
		if(parent == null)
		{
			//Root seems to exist

			boolean ret = true;
			if(!file.exists())
			{
				// A missing root is still accepted for the two-character "\\" root on Windows, for
				// a virtual server name, and for the Exchange reference.
				if(!ClientEnvironment.isWindows()
					|| !file.toString().equals("\\\\"))
				{
					if(!VirtualBackupFileManager.getInstance().hasServer(file.toString()))
					{
						// The Exchange root is accepted as it is completely virtual
						if(!ExchangeBrickLevelManager.getInstance().getRef().equals(file.toString()))
						{
							ret=false;
						}
					}
				}
			}

			return ret;
		}
		else
		{
			//The root is elsewhere
			return (fsRootExists(parent));
		}
	}

	/**
	 * Check specified file path (and its parent) to determine if any part
	 * of contains a symlink.
	 * @param file the File.
	 * @throws RestoreManagerException if a symlink found.
	 */
	private void checkPathForLink(File file)
		throws RestoreManagerException
	{
		checkFileForLink(file);

		File parentFile = file.getParentFile();
		if(parentFile != null)
		{
			checkPathForLink(parentFile);
		}
	}
	
	/**
	 * Check specified file to determine if it is a link.
	 * @param file the File.
	 * @throws RestoreManagerException if a symlink found.
	 */
	private void checkFileForLink(File file)
		throws RestoreManagerException
	{
		try
		{
			Stat s = new Stat(file.getPath(), false);
			boolean ret = false;
			
			if(s.getIsLnk() && _overwriteConfirmer != null)
			{
				ret = _overwriteConfirmer.linkWarnConfirm(file.getPath(),
					s.getLink());
			}
			
			// A link is refused unless a confirmer exists and its linkWarnConfirm returns true. A
			// Stat IOException lets the restore go ahead.
			if(s.getIsLnk() && !ret)
			{
				throw new RestoreManagerException(
					"Did not restore due to symbolic link: " + file.getPath()
					+ " -> " + s.getLink());
			}
		}
		catch(IOException ioe)
		{
			//Something went wrong: just continue
		}
	}

	/**
	 * Start the keep alive thread.
	 */
	private void start()
	{
		_thread = new Thread(this);
		_thread.setDaemon(true);
		_thread.start();		
	}
	
	/**
	 * Stop the keep alive thread.
	 */
	private void stop()
	{
		_thread = null;
	}
	
	/**
	 * Keep alive thread: keep the session alive during periods of inactivity.
	 */
	public void run()
	{
		Thread thisThread = Thread.currentThread();
		// The loop ends once stop() or a later start() replaces _thread. _thread is volatile so
		// that this change is seen here.
		while(_thread == thisThread)
		{
			//Keep lobby alive
			try
			{
				// Results and exceptions are ignored, because these calls exist only to keep the
				// lobby and server sessions active during long transfers.
				_lobby.isAlive(_user, _backupDef, _token);
				fileServAlive();
				catServAlive();
			}
			catch(Exception ex) {}
			
			//Wait for next cycle
			try
			{
				Thread.sleep(_clientEnv.getBackupManagerKeepAlivePeriod());
			}
			catch(InterruptedException ie) { }
		}
	}
}
