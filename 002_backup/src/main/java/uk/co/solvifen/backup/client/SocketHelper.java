package uk.co.solvifen.backup.client;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

/**
 * Opens a TCP connection that bypasses any proxy the JVM would otherwise pick.
 */
public class SocketHelper {

	public static Socket getNoProxySocket(InetAddress host, int port) throws IOException
	{		
		Socket socket = new Socket(Proxy.NO_PROXY);
		// Blocks until connected, with no timeout of its own.
		socket.connect(new InetSocketAddress(host, port));
		return socket;
	}
	
}
