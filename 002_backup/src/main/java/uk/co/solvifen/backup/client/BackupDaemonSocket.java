/*
 * Handles one control connection to the backup daemon in its own thread. The constructor rejects
 * null arguments. run opens UTF-8 streams and refuses connections whose remote address differs
 * from the socket's local address. It then reads a single command line and calls the matching
 * daemon method. Replies are line-based: 'ok', followed for some commands by a result line;
 * 'badcommand' for an unknown command; or 'error' plus a message when anything throws. The socket
 * is closed after the reply, except for 'progressmeter', where it is handed to a progress meter
 * thread.
 */
package uk.co.solvifen.backup.client;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

import uk.co.solvifen.backup.InvalidArgumentException;

public class BackupDaemonSocket extends Thread
{
    private ClientEnvironment _clientEnv;
    private Socket _socket;
    private BackupDaemon _bd;
    private ClientLog _log;

    public BackupDaemonSocket(ClientEnvironment env, Socket socket, BackupDaemon bd)
        throws InvalidArgumentException
    {
        if (env == null)
        {
            throw new InvalidArgumentException("null clientEnv");
        }
        if (socket == null)
        {
            throw new InvalidArgumentException("null socket");
        }
        if (bd == null)
        {
            throw new InvalidArgumentException("null bd");
        }
        
        _clientEnv = env;
        _socket = socket;
        _bd = bd;
        _log = _clientEnv.getLog();
    }

    public void run()
    {
        BufferedReader reader = null;
        PrintWriter writer = null;
                
        try
        {
            reader = new BufferedReader
                (new InputStreamReader(_socket.getInputStream(), "UTF8"));
            writer = new PrintWriter(new BufferedWriter
                (new OutputStreamWriter(_socket.getOutputStream(), "UTF8")),
                 true);

            // Only commands from the local host are accepted
            String remoteHost = _socket.getInetAddress().toString();
            // A connection passes only when both ends use the same address, for example loopback
            // to loopback. Otherwise it is logged and closed without any reply.
            if (!_socket.getInetAddress().equals(_socket.getLocalAddress()))
            {
                _log.logInfo("BackupDaemon: Foreign host: " + remoteHost);
                _socket.close();
                return;
            }
            // A client that closes before sending a line makes this null. The equals call then
            // throws, and the catch block answers 'error'.
            String command = reader.readLine();
            if (command.equals("stop"))
            {
                // The first 'ok' only acknowledges the command. The second line carries stop's
                // result, with false reported as 'inprogress'.
                boolean result = _bd.stop();
                writer.println("ok");
                writer.println(
                    result ? "ok" : "inprogress");
                _socket.close();
                return;
            }
            else if (command.equals("stopwait"))
            {
                _bd.stopWait();
                writer.println("ok");
                _socket.close();
                return;
            }
            else if (command.equals("start"))
            {
                try
                {
                    // Properties are reloaded only while the daemon is idle, so a running daemon
                    // keeps its current settings. A failed reload is only logged, and the start
                    // still goes ahead.
                    if (!_bd.isRunning())
                    {
                        _clientEnv.loadProps();
                    }
                }
                catch (Exception e)
                {
                    _log.logDiag("BackupDaemon: " + e.toString());
                }
                _bd.start();
                writer.println("ok");
                _socket.close();
                return;
            }
            else if (command.equals("isinprogress"))
            {
                boolean result = _bd.isInProgress();
                writer.println("ok");
                writer.println(result ? "true" : "false");
                _socket.close();
                return;
            }
            else if (command.equals("isrunning"))
            {
                boolean result = _bd.isRunning();
                writer.println("ok");
                writer.println(result ? "true" : "false");
                _socket.close();
                return;
            }
            else if (command.equals("shutdown"))
            {
                _log.logDiag("BackupDaemon: Shutdown started...");
                // The daemon is stopped and waited for before the reply and System.exit. 'exit'
                // below ends the process without stopping the daemon first.
                if (_bd.isRunning())
                {
                    _bd.stopWait();
                }
                writer.println("ok");
                _socket.close();
                _log.logDiag("BackupDaemon: Shutdown");
                System.exit(0);
                return;
            }
            else if (command.equals("exit"))
            {
                writer.println("ok");
                _socket.close();
                _log.logDiag("BackupDaemon: Received exit command");
                System.exit(0);
                return;
            }
            else if (command.equals("update"))
            {
                _bd.update();
                writer.println("ok");
                _socket.close();
                return;
            }
            else if (command.equals("updatewait"))
            {
                boolean result = _bd.updateWait();
                writer.println("ok");
                writer.println(
                    result ? "ok" : "inprogress");
                _socket.close();
                return;
            }
            else if (command.equals("updatewaitdef"))
            {
                // This variant reads a second line naming the single backup definition to update.
                String name = reader.readLine();
                boolean result = _bd.updateWait(name);
                writer.println("ok");
                writer.println(
                    result ? "ok" : "inprogress");
                _socket.close();
                return;
            }
            else if (command.equals("setlastbackup"))
            {
                String backupDef = reader.readLine();
                // A non-numeric time makes parseLong throw NumberFormatException. The catch block
                // answers it with 'error' and the exception text.
                long backupTime = Long.parseLong(reader.readLine());
                _bd.setLastBackup(backupDef, backupTime);
                writer.println("ok");
                _socket.close();
                return;
            }
            else if (command.equals("progressmeter"))
            {
                // This 'ok' is flushed before the meter thread exists, so the client sees it ahead
                // of any progress reply.
                writer.println("ok");
                // The progress meter thread takes over the socket
                new BackupDaemonProgressMeter(_clientEnv, _bd, _socket);
                return;
            }
            else
            {
                writer.println("badcommand");
                _socket.close();
                return;
            }
        }
        catch (Exception e)
        {
            // If the streams were never created, the writer is null. The resulting exception is
            // swallowed so that the socket is still closed.
            try
            {
                writer.println("error");
                // A BackupDaemonException sends only its message. Any other exception sends its
                // toString, which includes the class name.
                writer.println(
                    e instanceof BackupDaemonException ? e.getMessage() : e.toString());
            }
            catch(Exception ex)
            {;}
            try
            {
                _socket.close();
            }
            catch (Exception ex)
            { ; }
        }
    }
}
