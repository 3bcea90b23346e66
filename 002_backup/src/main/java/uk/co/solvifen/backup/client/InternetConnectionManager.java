package uk.co.solvifen.backup.client;

import java.io.File;

import uk.co.solvifen.backup.InvalidArgumentException;

/**
 * Manages a RAS (Remote Access Service) connection. Connects or
 * disconnects the RAS connection using the RASDialup class. The number of
 * connection attempts is taken from the client environment or passed in.
 */
public class InternetConnectionManager extends ConnectionManager
{

    private ClientEnvironment _clientEnv;

    // The class that calls RAS
    private RASDialup _rasDialup;

    private ClientLog _log;

    // Have we tried connecting? (so we don't disconnect
    // if we weren't connected in the first place)
    private boolean _connectionInitiated = false;

    /**
     * Creates a new ConnectionManager
     * @param clientEnv The client configuration
     * @exception InvalidArgumentException If the clientEnv object is null
     */
    public InternetConnectionManager(ClientEnvironment clientEnv) throws InvalidArgumentException
    {

        super(clientEnv);

        if (clientEnv == null)
        {
            throw new InvalidArgumentException("null clientEnv");
        }

        _clientEnv = clientEnv;

        _log = _clientEnv.getLog();

        _rasDialup = new RASDialup((new File(_clientEnv.getDialupLibrary())).getAbsolutePath());
    }

    /**
     * Checks to see if we're connected
     * @return true if we are, false if we're not (taking any errors to
     * be a FALSE return)
     */
    public boolean isConnected()
    {
        boolean checkResult = false;
        try
        {
            _rasDialup.setParams(
                _clientEnv.getDialupName(),
                _clientEnv.getDialupUser(),
                _clientEnv.getDialupPass());

            checkResult = _rasDialup.isConnected();
        }
        catch (Exception e)
        {
            // Deliberately swallowed.
        }

        return checkResult;
    }

    /**
     * Connect to RAS, using the settings in the client environment
     * and using the attempts set in the environment.
     * @exception ConnectionManagerException If we fail to connect
     */
    public void connect() throws ConnectionManagerException
    {
        connect(_clientEnv.getMaxDialupAttempts());
    }

    /**
     * Connect to RAS, using the settings in the client environment
     * @param attempts Number of times to try to connect
     * @exception ConnectionManagerException If we fail to connect
     */
    public void connect(int attempts) throws ConnectionManagerException
    {
        _connectionInitiated = true;

        int returnCode = -1; // Not 0 initially so we can get into the loop
        int count = 0;

        // Look for a zero return code.
        while (returnCode != 0 && count < attempts)
        {
            count++;

            _log.logDiag("ConnectionManager: Connecting");

            try
            {
                _rasDialup.setParams(
                                    _clientEnv.getDialupName(),
                                    _clientEnv.getDialupUser(),
                                    _clientEnv.getDialupPass());

                returnCode = _rasDialup.connect();
            }
            catch (RASDialupException e)
            {
                _log.logDiag("ConnectionManager: " + e.getMessage());

                // If this isn't the last connection attempt
                // then swallow the error (so we'll go round again)
                if (count >= attempts)
                {
                    throw new ConnectionManagerException(e.getMessage());
                }
            }
            catch (Exception e)
            {
                _log.logDiag("ConnectionManager: " + e.toString());

                // If this isn't the last connection attempt
                // then swallow the error (so we'll go round again)
                if (count >= attempts)
                {
                    throw new ConnectionManagerException(e.toString());
                }
            }
        }

        // If we're successful, return.
        if (returnCode == 0)
        {
            _log.logDiag("ConnectionManager: Connected");

            // Pause after connecting
            try
            {
                Thread.sleep(_clientEnv.getDialupConnectedPause());
            }
            catch (Exception e)
            {
                // swallow - this can only be an InterruptedException
            }
            return;
        }

        // if we reached here, then we failed
        // log and throw an exception
        _log.logDiag("ConnectionManager: Connection failed, return code: " + returnCode);
        throw new ConnectionManagerException("Connection failed, return code: " + returnCode);
    }

    /**
     * Disconnects from RAS (unless we never connected, saving time/messages)
     * @param force Set to true if we want to disconnect in any case
     * @exception ConnectionManagerException If we fail to disconnect
     */
    public void disconnect(boolean force) throws ConnectionManagerException
    {

        if (_connectionInitiated || force)
        {
            _log.logDiag("ConnectionManager: Disconnecting");

            int returnCode = -1; // Not 0 initially

            try
            {
                _rasDialup.setParams(
                                    _clientEnv.getDialupName(),
                                    _clientEnv.getDialupUser(),
                                    _clientEnv.getDialupPass());

                returnCode = _rasDialup.disconnect();
            }
            catch (RASDialupException e)
            {
                _log.logDiag("ConnectionManager: " + e.getMessage());
                // we couldn't disconnect, therefore throw an exception
                throw new ConnectionManagerException(e.getMessage());
            }
            catch (Exception e)
            {
                _log.logDiag("ConnectionManager: " + e.toString());
                // we couldn't disconnect, therefore throw an exception
                throw new ConnectionManagerException(e.toString());
            }

            if (returnCode != 0)
            {
                // disconnection was unsuccessful.
                _log.logDiag("ConnectionManager: Disconnection failed, return code: "
                                             + returnCode);
                throw new ConnectionManagerException("Disconnection failed, return code: "
                                                  + returnCode);
            }
            _log.logDiag("ConnectionManager: Disconnected");
            _connectionInitiated = false;
        }
    }
}
