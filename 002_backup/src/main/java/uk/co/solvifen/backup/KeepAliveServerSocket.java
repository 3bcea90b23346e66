/*
 * Wraps an existing server socket so that every connection it accepts has TCP keep-alive turned
 * on. RMISSLServerSocketFactory returns one around both plain and SSL sockets. The overridden
 * methods forward to the wrapped socket, which this object closes. Any ServerSocket method not
 * overridden here acts on this object's own unbound socket, created by the implicit superclass
 * constructor.
 */
package uk.co.solvifen.backup;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImplFactory;
import java.nio.channels.ServerSocketChannel;

public final class KeepAliveServerSocket extends ServerSocket {

	private ServerSocket _serverSocket;

	public
	KeepAliveServerSocket(ServerSocket serverSocket)
		throws IOException
	{
		_serverSocket = serverSocket;
	}

	public void bind(SocketAddress endpoint) throws IOException {
		_serverSocket.bind(endpoint);
	}

	public void bind(SocketAddress endpoint, int backlog) throws IOException {
		_serverSocket.bind(endpoint, backlog);
	}

	public InetAddress getInetAddress() {
		return _serverSocket.getInetAddress();
	}

	public int getLocalPort() {
		return _serverSocket.getLocalPort();
	}

	public SocketAddress getLocalSocketAddress() {
		return _serverSocket.getLocalSocketAddress();
	}

	public Socket accept() throws IOException {
		Socket socket;
		// A failure in accept or in setKeepAlive reaches the caller as IOException.
		socket = _serverSocket.accept();
		socket.setKeepAlive(true);
		return socket;
	}

	public void close() throws IOException {
		_serverSocket.close();
	}

	public ServerSocketChannel getChannel() {
		return _serverSocket.getChannel();
	}

	public boolean isBound() {
		return _serverSocket.isBound();
	}

	public boolean isClosed() {
		return _serverSocket.isClosed();
	}

	public void setSoTimeout(int timeout) throws SocketException {
		_serverSocket.setSoTimeout(timeout);
	}

	public int getSoTimeout() throws IOException {
		return _serverSocket.getSoTimeout();
	}

	public void setReuseAddress(boolean on) throws SocketException {
		_serverSocket.setReuseAddress(on);
	}

	public boolean getReuseAddress() throws SocketException {
		return _serverSocket.getReuseAddress();
	}

	public String toString() {
		return _serverSocket.toString();
	}

	/**
	 * This is static, so it replaces the socket factory for every ServerSocket in the JVM, not
	 * just this wrapper.
	 */
	public static void setSocketFactory(SocketImplFactory fac) throws IOException {
		ServerSocket.setSocketFactory(fac);
	}

	public void setReceiveBufferSize (int size) throws SocketException {
		_serverSocket.setReceiveBufferSize(size);
	}

	public int getReceiveBufferSize() throws SocketException {
		return _serverSocket.getReceiveBufferSize();
	}
}
