/*
 * Connects a backup client to a remote service over RMI. It makes sure the ISP link is up through
 * the connection manager, looks up a receptionist by name, gets a per-user lobby from it and logs
 * in to obtain a session token. It then asks the lobby for catalogue and file server references.
 * checkServers() drives this chain each time it is called: it reuses any reference whose liveness
 * probe still answers and reloads the latest and partial catalogues. Every later remote call
 * passes the shared token, so the catalogue, file and delta methods depend on checkServers()
 * having succeeded. After login a daemon thread pings the lobby and both servers until logout
 * clears the thread field.
 */
package uk.co.solvifen.backup.client;

import java.io.OutputStream;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.util.NoSuchElementException;

import uk.co.solvifen.backup.AlreadyLoggedInException;
import uk.co.solvifen.backup.AsyncJobResult;
import uk.co.solvifen.backup.AuthenticationException;
import uk.co.solvifen.backup.Catalogue;
import uk.co.solvifen.backup.CatalogueIndex;
import uk.co.solvifen.backup.CatalogueIndexEntry;
import uk.co.solvifen.backup.CatalogueServerException;
import uk.co.solvifen.backup.ClientBackupStats;
import uk.co.solvifen.backup.FileServerException;
import uk.co.solvifen.backup.InvalidArgumentException;
import uk.co.solvifen.backup.LobbyException;
import uk.co.solvifen.backup.NameValidator;
import uk.co.solvifen.backup.StoredFile;
import uk.co.solvifen.backup.clientinterface.AsyncJob;
import uk.co.solvifen.backup.clientinterface.CatalogueServerWrapper;
import uk.co.solvifen.backup.clientinterface.FileServerWrapper;
import uk.co.solvifen.backup.clientinterface.Lobby;
import uk.co.solvifen.backup.clientinterface.Receptionist;

/**
 * Handles backing up for Online server
 */
public class OnlineTransferManager implements TransferManager, Runnable
{
	private ClientEnvironment _clientEnv;
	private ClientLog _log;
	/**
	 * _token is the session token returned by the lobby login and sent with every later server
	 * call; it stays null until a login succeeds.
	 */
	private String _user, _backupDef, _pass, _receptionistName, _token;
	
	private ConnectionManager _connMan;
	private CatalogueServerWrapper _catServ;
	private FileServerWrapper _fileServ;
	/**
	 * Null before login, and again after a successful logout; lobbyAlive() treats null as dead,
	 * which makes checkLogin() log in again.
	 */
	private Lobby _lobby;

	/**
	 * Set by getLatestCatalogue(): either the server copies or fresh empty catalogues; both stay
	 * null until checkServers() has run.
	 */
	private Catalogue _oldCat, _storedPartialCat;
	
	/**
	 * Read from the file server each time a new file server reference is obtained; it is 0 until
	 * then.
	 */
	private long _fileBlockLength;
	
	/** The keep-alive thread */
	private volatile Thread _thread;

/* ---------------------------------------------------------------------------*/
		
	/**
	 * Instantiates an OnlineTransferManager
	 * @param user Online user name
	 * @param pass Backup password
	 * @param receptionistName RMI object name for remote receptionist object
	 * @param connectionManager ISP connection manager
	 * @param backupDef Backup definition name
	 * @exception InvalidArgumentException Invalid user, password or backup definition name
	 */
    public OnlineTransferManager(
    	ClientEnvironment environment, String backupDef, String user, String pass, String receptionistName, ConnectionManager connectionManager)
    	throws InvalidArgumentException
    {
    	// All three names are checked before anything is assigned or the JVM-wide trust store
    	// property is set, so a rejected argument changes nothing.
    	if (!NameValidator.checkUserName(user)) throw new InvalidArgumentException("bad user name");
    	if (!NameValidator.checkPassword(pass)) throw new InvalidArgumentException("bad password");
    	if (!NameValidator.checkBackupDefName(backupDef)) throw new InvalidArgumentException("bad backup definition name");

		// The setting is JVM-wide. The relative trust store path resolves against the working
		// directory.
		System.setProperty("javax.net.ssl.trustStore", "clientkeys");

    	_clientEnv = environment;

    	_backupDef = backupDef;
    	_user = user;
    	_pass = pass;
    	_receptionistName = receptionistName;
    	_connMan = connectionManager;
    	
    	_log = _clientEnv.getLog();
    	
    	_oldCat = null;
    	_storedPartialCat = null;
    }
    
    
    // ----------------------------------------------------
    // Server setup
    // ----------------------------------------------------
    
	/**
	 * Sets up servers for backup
	 * @exception BackupManagerException If problem obtaining or connecting to servers
	 */
	public void checkServers() throws BackupManagerException
	{
		// Order matters: server references come from the lobby and need the token, and
		// getLatestCatalogue() reads through _catServ, so login and the catalogue server must come
		// first.
		checkLogin();
		if (!catServAlive()) getCatalogueServer();
		getLatestCatalogue();
		if (!fileServAlive()) getFileServer();
	}

	/** Checks to see if lobby still responds */
	private boolean lobbyAlive()
	{
		boolean alive = false;
		
		// A false answer, a null reference and a RemoteException all count as dead, so the caller
		// reconnects instead of failing.
		try {alive = ((_lobby != null) && _lobby.isAlive(_user, _backupDef, _token));}
		catch (RemoteException e) {}

		return alive;
	}

	/**
	 * Same probe as lobbyAlive(), for the catalogue server; a RemoteException or null reference
	 * reports false.
	 */
	private boolean catServAlive()
	{
		boolean alive = false;

		try {alive = ((_catServ != null) && _catServ.isAlive(_token));}
		catch (RemoteException e) {}

		return alive;
	}
	
	/**
	 * Same probe for the file server; getFileServer() nulls _fileServ on failure so this reports
	 * false afterwards.
	 */
	private boolean fileServAlive()
	{
		boolean alive = false;

		try {alive = ((_fileServ != null) && _fileServ.isAlive(_token));}
		catch (RemoteException e) {}

		return alive;
	}
	
	/** Logs into server and sets lobby object */
	private void checkLogin() throws BackupManagerException
	{
		// The ISP link is ensured first because the RMI lookup and lobby calls need the network.
		checkConnection();

		try
		{
			// BackupManagerException from login() is rethrown unchanged, so the authentication and
			// already-logged-in subtypes reach the caller; anything else is wrapped as
			// BackupManagerException3.
			if (!lobbyAlive()) login();
		} 
		catch (BackupManagerException e) {throw e;}
		catch (Exception e)
		{
			_log.logDiag("Backup: Unable to login: " + e);
			throw new BackupManagerException3("Unable to connect: " + e);
		}
	}
	
	private void login() throws BackupManagerException
	{
		Receptionist receptionist;
		
		try {receptionist = (Receptionist)Naming.lookup(_receptionistName);}
		catch (Exception e)
		{
			_log.logDiag("Backup: Cannot connect to RMI registry for " + _receptionistName + " : " + e);
			throw new BackupManagerException3("Cannot connect to RMI registry for " + _receptionistName + " : " + e);
		}

		if (receptionist == null)
		{
			_log.logDiag("Backup: Receptionist is null");
			throw new BackupManagerException3("Receptionist is null");
		}
		
		try {_lobby = receptionist.getUserLobby(_user);}
		catch (Exception e)
		{
			_log.logDiag("Backup: Unable to find lobby: " + e);
			throw new BackupManagerException3("Unable to find lobby: " + e);
		}
	
		if (_lobby == null)
		{
			_log.logDiag("Backup: Lobby is null");
			throw new BackupManagerException3("Lobby is null");
		}

		try
		{
			// A null token throws BackupManagerException3 inside this try, so the final catch
			// (Exception) intercepts it and rethrows it wrapped as "Unable to connect: ...".
			_token = _lobby.login(_user, _pass, _backupDef, true, _clientEnv.getTransferEncryption(), _clientEnv.getProtocolVersion());
			if (_token == null)
			{
				_log.logDiag("Backup: Token is null");
				throw new BackupManagerException3("Token is null");
			}
		}
		catch (AuthenticationException e) {throw new BackupManagerAuthenticationException(e.getMessage());}
		catch (AlreadyLoggedInException e) {throw new BackupManagerAlreadyLoggedInException(e.getMessage());}
		catch (RemoteException e)
		{
			_log.logError("Backup: Unable to connect to server", e.toString());
			throw new BackupManagerException3("Unable to connect: " + e);
		}
		catch (InvalidArgumentException e)
		{
			_log.logError("Backup: Internal error","Invalid argument: " + e.getMessage());
			throw new BackupManagerException3("Invalid argument: " + e.getMessage());
		}
		catch (Exception e)
		{
			_log.logError("Backup: Unable to connect", e.toString());
			throw new BackupManagerException3("Unable to connect: " + e);
		}
		
		_log.logDiag("Backup: Logged in to lobby");
	
		// A keep-alive thread starts only after a successful login; each new login replaces
		// _thread, and the previous thread exits when its loop sees the field changed.
		start();
	}

	/** Logs out of lobby then disconnects from ISP */
	public void logoutDisconnect() throws BackupManagerException
	{
		// Logout runs first so the lobby call can still reach the server before the ISP link is
		// dropped.
		logout();
		disconnect();
	}
	
	/** Logs out of lobby */
	private void logout()
	{
		// If the logout call throws, the error is ignored and _lobby keeps its reference.
		stop();
		try
		{
			_lobby.logout(_user, _backupDef, _token);
			_lobby = null;
		}
		catch (Exception e) {}
	}

	/** Checks that TransferManager is connected to ISP */
	public void checkConnection() throws BackupManagerException
	{
		if (!_connMan.isConnected()) connect();
	}
	
	/** Connect to ISP */
	private void connect() throws BackupManagerException
	{
		try {_connMan.connect();}
		catch (Exception e)
		{
			_log.logDiag("Backup: Unable to connect to ISP: " + e);
			// ISP failures use BackupManagerException2, while lobby and server failures use
			// BackupManagerException3.
			throw new BackupManagerException2("Unable to connect to ISP: " + e);
		}
	}

	/** Disconnect from ISP */
	private void disconnect()
	{
		try {_connMan.disconnect();}
		catch (Exception e) {} // do nothing
	}
	
	/** Gets a catalogue server reference from the lobby */
	private void getCatalogueServer() throws BackupManagerException
	{
		try
		{
			// A null reference throws inside this try and is caught by the catch below, so the
			// message reads "Unable to get catalogue server: ..." wrapping "Catalogue server is
			// null".
			_catServ = _lobby.getCatalogueServer(_user, _backupDef, _token);
			if (_catServ == null)
			{
				_log.logDiag("Backup: Catalogue server is null");
				throw new BackupManagerException3("Catalogue server is null");
			}
		}
		catch (Exception e)
		{
			_log.logDiag("Backup: Unable to get catalogue server: " + e);
			throw new BackupManagerException3("Unable to get catalogue server: " + e);
		}
	}
	
	/** Gets a file server reference from the lobby */
	private void getFileServer() throws BackupManagerException
	{
		try
		{
			_fileServ = _lobby.getFileServer(_user, _backupDef, _token);
			if (_fileServ == null)
			{
				_log.logDiag("Backup: File server is null");
				throw new BackupManagerException3("File server is null");
			}
			// The block length is fetched with each new reference. If it fails, _fileServ is
			// cleared below, so the next checkServers() fetches both again.
			_fileBlockLength = _fileServ.getFileBlockLength(_token);
		}
		catch (Exception e)
		{
			_fileServ = null;
			_log.logDiag("Backup: Unable to get file server: " + e);
			throw new BackupManagerException3("Unable to get file server: " + e);
		}
	}
		
	
	
	// ----------------------------------------------------
	// Lobby services
	// ----------------------------------------------------

	public void sendBackupCompleteMail(String backupEndTime, boolean success, boolean compressed)
	{
		// Any failure is swallowed, including a NullPointerException when no lobby is set, so the
		// caller never sees an error from these notifications.
		try {_lobby.sendBackupCompleteMail(_user, _backupDef, _token, backupEndTime, success, compressed);}
		catch (Exception e) {} // do nothing
	}
	
	public void uploadClientLog(String log, ClientBackupStats stats)
	{
		try {_lobby.uploadClientLog(_user, _backupDef, _token, log, stats);}
		catch (Exception e) {} // do nothing
	}
	
	public String getBrandedClientUpdate()
	{
		String download = null;
		
		// Returns null both when the server returns none and when the call fails for any reason.
		try{download = _lobby.getBrandedClientUpdate(_user, _clientEnv.getVersionX(), _clientEnv.getVersionY(), _clientEnv.getVersionZ());}
		catch (Exception e){}

		return download;
	}
	
	public byte[] getHashFromServer(String file) throws BackupManagerException
	{
		byte[] hash = null;

		try
		{
			// A null file name and a FileServerException both yield null; only a RemoteException
			// is raised, as BackupManagerException3.
			if (file != null) hash = _fileServ.getHash(_token, file);
		}
		catch (FileServerException e) {}
		catch (RemoteException e)
		{
			_log.logDiag("Backup: Problem checking file: " + e);
			throw new BackupManagerException3("Problem checking file: " + e);
		}

		return hash;
	}
	
	public boolean userAllowedExchange() throws RemoteException, InvalidArgumentException, LobbyException
	{
		return _lobby.userAllowedExchange(_user);
	}

	public boolean getClientAutoUploadPartialCats() throws RemoteException
	{
		return _lobby.getClientAutoUploadPartialCats();
	}

	/**
	 * Read from the local client environment, not from the server.
	 */
	public boolean getDeltaBlockEnabled()
	{
		return _clientEnv.getDeltaBlockEnabled();
	}

	public int getMaxBackup2Attempts()
	{
		return _clientEnv.getMaxBackup2Attempts();
	}
	
	
	
	// ----------------------------------------------------
	// Stuff to do with the catalogues
	// ----------------------------------------------------

	private void getLatestCatalogue() throws BackupManagerException
	{
		// catIndex stays null if the index fetch throws; the partial-catalogue step below then
		// falls back to an empty catalogue.
		CatalogueIndex catIndex = null;

		try
		{
			//get latest
			catIndex = _catServ.getCatalogueIndex(_token);
			try
			{
				CatalogueIndexEntry catEntry = catIndex.getLatest();
				_oldCat = _catServ.getCatalogue(_token, catEntry.getName());
			} 
			catch (NoSuchElementException e) 
			{
				// An empty index is sent down the same CatalogueServerException path, so a client
				// with no catalogues gets a fresh empty old catalogue instead of an error.
				throw new CatalogueServerException();
			}
			
			_log.logDiag("Backup: Got old catalogue");
			
		} 
		catch (CatalogueServerException e)
		{
			try  
			{
				// new client
				_oldCat = new Catalogue(new java.util.Date(), "", _backupDef);
			} 
			catch (InvalidArgumentException ex) 
			{
				_log.logDiag("Backup: Could not create new old catalogue: " + ex);
				throw new BackupManagerException2("Could not create new old catalogue: " + ex);
			}
			_log.logDiag("Backup: Could not get old catalogue");
		}
		catch (RemoteException e)
		{
			_log.logDiag("Backup: Could not get old catalogue: " + e);
			throw new BackupManagerException3("Could not get old catalogue: " + e);
		}
		catch (InvalidArgumentException e)
		{
			_log.logDiag("Backup: Could not get old catalogue: " + e);
			throw new BackupManagerException3("Could not get old catalogue: " + e);
		}

		// Get partial cat; falls back to an empty catalogue on any failure
		try
		{
			// When catIndex is null, or the index has no partial entry, the resulting exception
			// lands in the fallback below.
			_storedPartialCat = _catServ.getCatalogue(_token, catIndex.getPartialCatalogue().getName());
			_log.logDiag("Backup: Got partial catalogue from server");
		}
		catch (Exception e)
		{
			try
			{
				_storedPartialCat = new Catalogue(new java.util.Date(), "", _backupDef);
			}
			catch (InvalidArgumentException ex) {}
		}
	}
	
	public Catalogue getOldCat()
	{
		return _oldCat;
	}
	
	public Catalogue getStoredPartialCat()
	{
		return _storedPartialCat;
	}
	
	public String putCat(Catalogue cat) throws BackupManagerException
	{
		String catName = null;
		
		// Upload to catalogue server
		try
		{
			// The server chooses the catalogue name; it is written into the caller's Catalogue
			// object before upload, and the same name is returned.
			catName = _catServ.getName(_token);
			cat.setName(catName); 
			_catServ.putCatalogue(_token, cat);
		} 
		catch (Exception e)
		{
			_log.logDiag("Backup: Unable to upload catalogue: " + e);
			throw new BackupManagerException3("Unable to upload catalogue: " + e);
		}
		
		return catName;
	}
	
	public boolean checkForExistingCat(String name)
	{
		try
		{
			// The search includes the partial catalogue's entry; any failure returns false, the
			// same as no match.
			CatalogueIndexEntry[] entries = _catServ.getCatalogueIndex(_token).toArrayIncPartial();
			for (int i = 0; i < entries.length; i ++)
			{
				if (entries[i].getName().equals(name)) return true;
			}
			return false;
		}
		catch (Exception e) {return false;}
	}
	
	public void deletePartialCat() throws BackupManagerException
	{
		try {_catServ.deletePartialCatalogue(_token);}
		catch (Exception e)
		{
			_log.logDiag("Backup: Unable to delete partial catalogue: " + e);
			throw new BackupManagerException3("Unable to delete partial catalogue: " + e);
		}
	}
	
	
	
	// ----------------------------------------------------
	// File stuff
	// ----------------------------------------------------

	public String getName() throws RemoteException, FileServerException, InvalidArgumentException
	{
		return _fileServ.getName(_token);
	}
	
	public void openWrite(StoredFile storedFile) throws RemoteException, FileServerException, InvalidArgumentException
	{
		_fileServ.openWrite(_token, storedFile);
	}
	
	/**
	 * The stream is built from the file server reference and token held at this moment.
	 */
	public OutputStream getOutputStream(String tempName) throws InvalidArgumentException
	{
		return new UploadOutputStream(_clientEnv, _fileServ, _token, tempName);
	}

	public void closeWrite(String tempName) throws RemoteException, FileServerException, InvalidArgumentException
	{
		_fileServ.closeWrite(_token, tempName);
	}
	
	
	
	// ----------------------------------------------------
	// Keep alive thread
	// ----------------------------------------------------
	
	private void start()
	{
		// A daemon thread does not keep the JVM running once other threads finish.
		_thread = new Thread(this);
		_thread.setDaemon(true);
		_thread.start();
	}

	private void stop()
	{
		// Only clears the field; the running thread notices on its next loop check, which can be
		// up to one keep-alive period later.
		_thread = null;
	}

	/** Keeps sending keep-alives to lobby, file and catalogue server */
	public void run()
	{
		Thread t = Thread.currentThread();
		// The loop runs only while this thread is the one recorded in _thread, so stop() or a
		// newer start() ends it.
		while (_thread == t)
		{
			try
			{
				// A failed lobby ping is caught below; the two server probes swallow their own
				// RemoteExceptions.
				_lobby.isAlive(_user, _backupDef, _token);
				fileServAlive();
				catServAlive();
			}
			catch (Exception e) {} // do nothing
			
			// An interrupt only cuts the sleep short; the loop keeps going while _thread still
			// names this thread.
			try {Thread.sleep(_clientEnv.getBackupManagerKeepAlivePeriod());}
			catch (InterruptedException e) {}
		}
	}
	
	
	// ----------------------------------------------------
	// delta client
	// ----------------------------------------------------

	public byte[] startDelta(String tempName, StoredFile storedFile)
		throws RemoteException, FileServerException, InvalidArgumentException
	{
		// With async enabled the server starts a job and this call blocks, polling until the job
		// yields a result, which is cast to byte[].
		if (_clientEnv.getAsyncEnabled())
		{
			return (byte[]) getAsyncJobResult(_token, _fileServ.startDeltaAsync(_token, tempName, storedFile)).getResult();
		}
		else return _fileServ.startDelta(_token, tempName, storedFile);
	}
	
	public void sendDelta(String tempName, byte[] delta)
	throws RemoteException, FileServerException, InvalidArgumentException
	{
		// Always synchronous, unlike startDelta, endDelta, partialEnd and concatDeltaTemps.
		_fileServ.sendDelta(_token, tempName, delta);
	}

	public byte[] endDelta(String tempName, byte[] delta)
		throws RemoteException, FileServerException, InvalidArgumentException
	{
		if (_clientEnv.getAsyncEnabled())
		{
			_log.logVerbose("endDeltaAsync " + tempName);
			AsyncJob asyncJob = _fileServ.endDeltaAsync(_token, tempName, delta);
			_log.logVerbose("endDeltaAsync " + tempName + " returned");
			AsyncJobResult asyncJobResult = getAsyncJobResult(_token, asyncJob);
			_log.logVerbose("endDeltaAsync " + tempName + " got result");
			return (byte[]) asyncJobResult.getResult();
		}
		else return _fileServ.endDelta(_token, tempName, delta);
	}
	
	public void partialEnd(String tempName)
		throws RemoteException, FileServerException, InvalidArgumentException
	{
		if (_clientEnv.getAsyncEnabled())
		{
			// The job result is discarded; the call only waits for the job to complete or fail.
			getAsyncJobResult(_token, _fileServ.partialEndAsync(_token, tempName));
		}
		else _fileServ.partialEnd(_token, tempName);
	}
	
	public void cleanUpDelta() throws RemoteException, FileServerException, InvalidArgumentException
	{
		_fileServ.cleanUpDelta(_token);
	}

	public void concatDeltaTemps(String temp1, String temp2, StoredFile storedFile)
	throws RemoteException, FileServerException, InvalidArgumentException
	{
		if (_clientEnv.getAsyncEnabled())
		{
			getAsyncJobResult(_token, _fileServ.concatDeltaTempsAsync(_token, temp1, temp2, storedFile));
		}
		else _fileServ.concatDeltaTemps(_token, temp1, temp2, storedFile);
	}
	
	public String getDeltaTemp1() throws RemoteException, FileServerException, InvalidArgumentException
	{
		return _fileServ.getDeltaTemp1(_token);
	}
	
	public String getDeltaTemp2() throws RemoteException, FileServerException, InvalidArgumentException
	{
		return _fileServ.getDeltaTemp2(_token);
	}
	
	
	
	// ----------------------------------------------------
	// stats
	// ----------------------------------------------------
	
	public long getFileBlockLength()
	{
		return _fileBlockLength;
	}
	
	
	
	// ----------------------------------------------------
	// helper functions
	// ----------------------------------------------------
	
	private AsyncJobResult getAsyncJobResult(String token, AsyncJob asyncJob) 
		throws RemoteException, FileServerException, InvalidArgumentException
	{
		AsyncJobResult asyncJobResult = null;
		
		// The delay doubles after each sleep and is capped at the max poll period: with an initial
		// 500 and a max of 4000, the sleeps run 500, 1000, 2000, 4000, 4000 and so on.
		long delay = _clientEnv.getAsyncJobInitialPollPeriod(); // poll delay between poll attempts (ms)
		int pollFailureCount = 0;
		
		long startTime = System.currentTimeMillis();
		
		// A null result from the job keeps the loop polling; only a non-null result ends it.
		while (asyncJobResult == null)
		{
			// Elapsed time counts from before the first sleep and is checked before each sleep.
			if ((System.currentTimeMillis() - startTime) > _clientEnv.getAsyncJobTimeLimit()) 
				throw new FileServerException("AsyncJobTimeLimit exceeded");
			
			try 
			{
				Thread.sleep(delay);
				// exponentially back off plus enforce max poll delay
				delay *= 2;
				if (delay > _clientEnv.getAsyncJobMaxPollPeriod()) delay = _clientEnv.getAsyncJobMaxPollPeriod();
			} 
			catch (InterruptedException e) {}
			
			try
			{
				asyncJobResult = asyncJob.getResult(_token);
				// The counter resets on any successful poll, so only consecutive RemoteExceptions
				// count: with a limit of 3, the fourth one in a row is rethrown.
				pollFailureCount = 0;
			} 
			catch (RemoteException e)
			{
				pollFailureCount ++;
				// this allows transient connection problems to slide
				if (pollFailureCount > _clientEnv.getAsyncJobMaxPollFailures())
				{
					throw e;
				}
			}
			catch (FileServerException e) {throw e;}
			catch (InvalidArgumentException e) {throw e;}
			catch (Exception e) 
			{
				// Unexpected exceptions are wrapped in FileServerException, so callers see only
				// the three declared exception types.
				throw new FileServerException(e.toString());
			}
		}

		return asyncJobResult;
	}
}
