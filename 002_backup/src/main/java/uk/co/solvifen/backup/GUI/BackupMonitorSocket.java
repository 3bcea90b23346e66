/*
 * Serves one connection accepted by BackupMonitor. It reads a single UTF-8 line: "exit" gets the
 * reply "ok" and ends the whole process, and any other line gets "badcommand". Failures reply
 * "error" followed by a message line.
 */
package uk.co.solvifen.backup.GUI;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

import uk.co.solvifen.backup.client.BackupDaemonException;
import uk.co.solvifen.backup.client.ClientEnvironment;

public class BackupMonitorSocket extends Thread {
	private ClientEnvironment _clientEnv;
	private Socket _socket;
	private BackupMonitor _bm;
	
	public BackupMonitorSocket(ClientEnvironment clientEnv, Socket soc, BackupMonitor bm) {
		_clientEnv = clientEnv;
		_socket = soc;
		_bm     = bm;
	}
	
	public void run() {
		BufferedReader in = null;
		PrintWriter out = null;
		try {
			in = new BufferedReader(new InputStreamReader(_socket.getInputStream(), "UTF8"));
			out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(_socket.getOutputStream(), "UTF8")), true);
			// Serves only peers whose address equals the socket's local address; any other peer is
			// closed with no reply.
			if (! _socket.getInetAddress().equals(_socket.getLocalAddress())) {
				_socket.close();
				return;
			}
			String command = in.readLine();
			// At end of stream readLine gives null, so equals throws and the client receives the
			// error reply.
			if (command.equals("exit")) {
				out.println("ok");
				_socket.close();
				System.exit(0);
				return;
			} else {
				out.println("badcommand");
				_socket.close();
				return;
			}
		} catch (Exception e) {
			try {
				out.println("error");
				// A BackupDaemonException sends only its message; other exceptions send toString,
				// which includes the class name.
				out.println((e instanceof BackupDaemonException) ? e.getMessage() : e.toString());
			} catch (Exception e2) {}
			try { _socket.close(); } catch (Exception e3) {}
		}
	}
}
