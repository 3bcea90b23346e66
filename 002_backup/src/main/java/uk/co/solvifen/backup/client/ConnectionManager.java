/*
 * Tracks whether the client counts as connected without opening anything itself. connect marks it
 * connected whatever the attempt limit, and disconnect clears the flag only when forced. The
 * no-argument forms take the limit and force flag from the environment. getCM returns the
 * InternetConnectionManager subclass when the environment uses dial-up, and this class otherwise.
 */
package uk.co.solvifen.backup.client;

import uk.co.solvifen.backup.InvalidArgumentException;

public class ConnectionManager
{

	private ClientEnvironment _clientEnv;
	private ClientLog _log;

	private boolean _connected;

	
	public ConnectionManager(ClientEnvironment env)
		throws InvalidArgumentException
	{
		if (env == null)
		{
			throw new InvalidArgumentException("null clientEnv");
		}

		_clientEnv = env;
		_log = _clientEnv.getLog();
	}
	
	public boolean isConnected()
	{
		return _connected;
	}

	public void connect()
		throws ConnectionManagerException
	{
		connect(_clientEnv.getMaxDialupAttempts());
	}

	public void connect(int max)
		throws ConnectionManagerException
	{
		_connected = true;
	}

	public void disconnect()
		throws ConnectionManagerException
	{
		disconnect(_clientEnv.getDialupForceDisconnect());
	}

	/**
	 * With force false the state stays connected.
	 */
	public void disconnect(boolean force)
		throws ConnectionManagerException
	{
		if (force)
		{
			_connected = false;
		}
	}
	
	
	
	public static ConnectionManager getCM(ClientEnvironment ce)
		throws InvalidArgumentException, ConnectionManagerException
	{
		if (ce.getUseDialup())
		{
			return new InternetConnectionManager(ce);
		}
		else
		{
			return new ConnectionManager(ce);
		}
	}
	
	

}
