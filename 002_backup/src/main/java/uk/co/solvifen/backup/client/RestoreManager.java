/*
 * Client-side gateway for restore work against a remote backup server, built once from the user's
 * credentials, a receptionist name and a ConnectionManager. Before each server operation it makes
 * sure the connection manager reports a connection, looks up a Receptionist in the RMI registry
 * and asks it for the user's Lobby, storing that in _lobby. The list and delete methods then call
 * the Lobby with the user and password and turn each failure into a RestoreManagerException
 * subtype: authentication failures, connection failures and server-reported invalid arguments each
 * get their own type. getSession only validates the name and builds a RestoreSession that is
 * handed this manager.
 */
package uk.co.solvifen.backup.client;

import java.rmi.Naming;
import java.rmi.RemoteException;

import uk.co.solvifen.backup.AuthenticationException;
import uk.co.solvifen.backup.BackupDefIndex;
import uk.co.solvifen.backup.InvalidArgumentException;
import uk.co.solvifen.backup.NameValidator;
import uk.co.solvifen.backup.clientinterface.Lobby;
import uk.co.solvifen.backup.clientinterface.Receptionist;

public class RestoreManager {

	private ClientEnvironment _clientEnv;	
	private ClientLog 		  _log;
	private String 	    	  _user;
	private String 	    	  _pass;
	private String 	    	  _receptionistName;
	private Lobby		      _lobby;
	private String	          _brand;
	private ConnectionManager _connMan;
	
	//===========================================================================
	//=== public methods
	//===========================================================================
	
	public RestoreManager(ClientEnvironment clientEnv, String user, 
						  String pass, String receptionistName,
						  ConnectionManager connMan, String brand)
	throws InvalidArgumentException, RestoreManagerException
	{
		// All checks run before any field is set; brand is not checked and may be null, and is
		// passed on to every RestoreSession.
		if (clientEnv == null)                    throw new InvalidArgumentException("null clientEnv");
		if (!NameValidator.checkUserName(user))   throw new InvalidArgumentException("bad user name");
		if (!NameValidator.checkPassword(pass))   throw new InvalidArgumentException("bad password");
		if (receptionistName == null)             throw new InvalidArgumentException("null receptionistName");
		if (connMan == null)                      throw new InvalidArgumentException("null connMan");

		_clientEnv        = clientEnv;
		_user             = user;
		_pass             = pass;
		_receptionistName = receptionistName;
		_connMan          = connMan;
		_brand            = brand;
	
		// The log is fetched once here, and every later method logs through it.
		_log = _clientEnv.getLog();
	}

	/**
	 * Looks up the user's lobby through the receptionist registered under the receptionist name.
	 */
	public Lobby lookup()
	throws RestoreManagerException
	{
		// A failure to connect here surfaces as a plain RestoreManagerException, not the connect
		// subtype thrown below, so callers can tell a failed link from an unreachable registry.
		checkConnection();

		Receptionist receptionist;
		try {
			// Any lookup failure, such as a malformed name, a name not bound or an unreachable
			// registry, is mapped to RestoreManagerConnectException.
			receptionist = (Receptionist)Naming.lookup(_receptionistName);
		} 
		catch (Exception ex) 
		{
			_log.logError("Restore: Unable to connect to server",
					"Cannot connect to RMI registry for " + _receptionistName + " : " + ex);
			throw new RestoreManagerConnectException("Cannot connect to RMI registry for " + _receptionistName + " : " + ex);
		}
		if (receptionist == null)
		{
			_log.logInfo("Restore: Receptionist is null");
			throw new RestoreManagerConnectException("Receptionist is null");
		}
		try {
			// The result is kept in _lobby, which the list and delete methods read straight after
			// calling lookup, so each operation works on a freshly fetched lobby.
			_lobby = receptionist.getUserLobby(_user);
		} 
		catch (Exception ex) 
		{
			_log.logError("Restore: Unable to connect to server",
							"Unable to find lobby: " + ex);
			throw new RestoreManagerConnectException("Unable to find lobby: " + ex);
		}
		if (_lobby == null)
		{
			_log.logInfo("Restore: Lobby is null");
			throw new RestoreManagerConnectException("Lobby is null");
		}
		return _lobby;
	}

	//---------------------------------------------------------------------------
	//connection methods
	//---------------------------------------------------------------------------
	private void checkConnection()
	throws RestoreManagerException 
	{		
		if (!_connMan.isConnected()) connect();
	}
	
	private void connect()
	throws RestoreManagerException 
	{
		try
		{
			_connMan.connect();
		}
		catch (Exception ex)
		{
			_log.logError("Restore: Unable to connect to ISP", ex.toString());			
			throw new RestoreManagerException("Unable to connect to ISP: " + ex);				
		}
	}
	
	/**
	 * Failures are logged and swallowed, so this can be called during cleanup without its own try
	 * block.
	 */
	public void disconnect() 
	{		
		try
		{
			_connMan.disconnect();
		}
		catch (Exception ex)
		{
			_log.logError("Restore: Unable to disconnect from ISP", ex.toString());
		}
	}

	//===========================================================================
	//=== public methods
	//===========================================================================
	
	public BackupDefIndex listBackupDefs() 
	throws RestoreManagerException
	{
		// lookup is called outside the try, so its RestoreManagerException subtypes reach the
		// caller unchanged instead of being rewrapped by the generic catch below.
		lookup();
		try {
			_log.logDiag("Restore: Listing backup definitions");
			// The catches run from specific to generic, so the last clause only receives
			// exceptions that are none of the three named types, for example runtime errors raised
			// by the lobby.
			return _lobby.listBackupDefs(_user, _pass);
		} 
		catch (AuthenticationException ex) 
		{
			_log.logInfo("Restore: " + ex.getMessage());
			throw new RestoreManagerAuthenticationException(ex.getMessage());
		} 
		catch (RemoteException ex) 
		{
			_log.logError("Restore: Unable to connect to server", ex.toString());
			throw new RestoreManagerConnectException("Unable to connect: " + ex);
		} 
		catch (InvalidArgumentException ex) 
		{
			_log.logError("Restore: Internal error", ex.toString());
			// A server-side InvalidArgumentException is reported as RestoreManagerException2
			// rather than rethrown as is, so callers see it as a restore failure, not as a fault
			// in their own argument.
			throw new RestoreManagerException2("Invalid argument: " + ex.getMessage());
		} 
		catch (Exception ex) 
		{
			_log.logError("Restore: Unable to list backup definitions", ex.toString());
			throw new RestoreManagerException("Unable to list backup definitions: " + ex.toString());
		}
	}

	/**
	 * No server contact happens here; only the name format is checked, and the session is given
	 * this manager so it can use the same connection and lookup path.
	 */
	public RestoreSession getSession(String backupDefName)
	throws RestoreManagerException, InvalidArgumentException
	{
		if (!NameValidator.checkBackupDefName(backupDefName))
			throw new InvalidArgumentException("bad backup definition name");
		_log.logDiag("Restore: Getting RestoreSession");

		return new RestoreSession(_clientEnv, _user, backupDefName, _pass, this, _brand);
	}

    public void deleteBackupDef(String backupDef)
	throws InvalidArgumentException, RestoreManagerException
	{
		// Only null is rejected locally; any other problem with the name is left to the server and
		// comes back as RestoreManagerException2.
		if (backupDef == null) throw new InvalidArgumentException("null backupDef");
		lookup();
		try {
			_log.logInfo("Restore: Deleting backup definition: " + backupDef);
			_lobby.deleteBackupDef(_user, _pass, backupDef);
		} 
		catch (AuthenticationException ex) 
		{
			_log.logInfo("Restore: " + ex.getMessage());
			throw new RestoreManagerAuthenticationException(ex.getMessage());
		} 
		catch (RemoteException ex) 
		{
			_log.logError("Restore: Unable to connect to server", ex.toString());
			throw new RestoreManagerConnectException("Unable to connect: " + ex);
		} 
		catch (InvalidArgumentException ex) 
		{
			_log.logError("Restore: Internal error", ex.toString());
			throw new RestoreManagerException2("Invalid argument: " + ex.getMessage());
		} 
		catch (Exception ex) 
		{
			_log.logError("Restore: Unable to delete backup definition", ex.toString());
			throw new RestoreManagerException("Unable to delete backup definition: " + ex.toString());
		}
	}
	
	public void deleteCatalogue(String backupDef, String cat)
	throws InvalidArgumentException, RestoreManagerException
	{
		// Both names are checked before any connection or lookup is attempted.
		if (backupDef == null) throw new InvalidArgumentException("null backupDef");
		if (cat == null) throw new InvalidArgumentException("null catalogue name");
		lookup();
		try {
			_log.logInfo("Restore: Deleting backup: " + cat + " from backup definition: " + backupDef);
			_lobby.deleteCatalogue(_user, _pass, backupDef, cat);
		} 
		catch (AuthenticationException ex) 
		{
			_log.logInfo("Restore: " + ex.getMessage());
			throw new RestoreManagerAuthenticationException(ex.getMessage());
		} 
		catch (RemoteException ex) 
		{
			_log.logError("Restore: Unable to connect to server", ex.toString());
			throw new RestoreManagerConnectException("Unable to connect: " + ex);
		} 
		catch (InvalidArgumentException ex) 
		{
			_log.logError("Restore: Internal error", ex.toString());
			throw new RestoreManagerException2("Invalid argument: " + ex.getMessage());
		} 
		catch (Exception ex) 
		{
			_log.logError("Restore: Unable to delete backup", ex.toString());
			throw new RestoreManagerException("Unable to delete backup: " + ex.toString());
		}
	}
		
} //class RestoreManager
