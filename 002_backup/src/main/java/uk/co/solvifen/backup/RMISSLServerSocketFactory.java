/*
 * Server-side counterpart of RMISSLClientSocketFactory. The constructor loads a JKS key store and
 * builds a TLS server socket factory. createServerSocket then opens a plain or SSL server socket
 * according to the level and wraps it in KeepAliveServerSocket. The level constants and suites
 * mirror the client's, so both ends pick the same suite.
 */
package uk.co.solvifen.backup;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;
import java.security.KeyStore;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

public class RMISSLServerSocketFactory
	implements RMIServerSocketFactory
{
	/**
	 * Transient, and left null when the key setup fails.
	 */
	private transient SSLServerSocketFactory _sfact;

	public final static int RC4_128 = 0;
	public final static int RC4_40 = 1;
	public final static int NONE = 2;

	public final static String[] RC4_40_SUITE = RMISSLClientSocketFactory.RC4_40_SUITE;
	public final static String[] RC4_128_SUITE = RMISSLClientSocketFactory.RC4_128_SUITE;

	private int _level = RC4_128;

	public
	RMISSLServerSocketFactory(int level)
	{
		if (level < RC4_128 || level > NONE) {
			_level = RC4_128;
		} else {
			_level = level;
		}

		try {
			char[] password = "KEYSTORE_PASSWORD".toCharArray();
			SSLContext context = SSLContext.getInstance("TLS");
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
			KeyStore keyStore = KeyStore.getInstance("JKS");
			// Read from a file named "keys" relative to the working directory. Any failure in this
			// block is only printed, so construction still succeeds.
			FileInputStream keysIn = new FileInputStream("keys");
			try {
				keyStore.load(keysIn, password);
			} finally {
				keysIn.close();
			}
			keyManagerFactory.init(keyStore, password);
			context.init(keyManagerFactory.getKeyManagers(), null, null);
			_sfact = context.getServerSocketFactory();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public
	ServerSocket createServerSocket(int port)
		throws IOException
	{
		ServerSocket socket;

		if (_level == NONE) {
			socket = new ServerSocket(port);
		} else {
			// If the key setup failed and the level is not NONE, _sfact is null and this line
			// throws NullPointerException.
			socket = _sfact.createServerSocket(port);
			if (_level == RC4_40) {
				((SSLServerSocket) socket).setEnabledCipherSuites(RC4_40_SUITE);
			} else {
				((SSLServerSocket) socket).setEnabledCipherSuites(RC4_128_SUITE);
			}
		}
		return new KeepAliveServerSocket(socket);
	}

	public
	int hashCode()
	{
		return _level;
	}

	public boolean
	equals(Object o)
	{
		return o instanceof RMISSLServerSocketFactory && ((RMISSLServerSocketFactory) o)._level == _level;
	}
}
