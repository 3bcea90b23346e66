/*
 * Serves progress queries on one already-accepted socket in its own thread, which the constructor
 * starts. It opens UTF-8 streams on the socket. It then reads one line at a time naming a backup
 * definition and answers with the daemon's progress for that definition, followed by a fixed
 * end-marker line. The loop ends when a write fails or anything throws, and the socket is closed
 * either way.
 */
package uk.co.solvifen.backup.client;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

public class BackupDaemonProgressMeter extends Thread
{
    private ClientEnvironment _clientEnv;
    private BackupDaemon _bd;
    private Socket _socket;
    
    public BackupDaemonProgressMeter(ClientEnvironment clientEnv, BackupDaemon bd, Socket socket)
    {
        _clientEnv = clientEnv;
        _bd = bd;
        _socket = socket;
        // The thread starts as soon as the object is built, so every field has to be assigned
        // before this call.
        start();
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

        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }
        
        try
        {
            // Answer progress requests until the client stops listening
            while (true)
            {
                String backupDefName = reader.readLine();
                writer.println(_bd.getProgress(backupDefName));
                // The marker line lets the client find the end of each reply without knowing how
                // long the progress text is.
                writer.println("\\/\\/progressend");
                // With auto-flush on, println sends each reply at once, and checkError then
                // reports a failed write. A failed write is how a departed client is noticed and
                // the loop left.
                if (writer.checkError())
                {
                    break;
                }
            }
            _socket.close();
            return;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            try
            {
                _socket.close();
            }
            catch (Exception closeException)
            {
                closeException.printStackTrace();
            }
            return;
        }
    }
}
