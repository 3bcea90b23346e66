/*
 * Client-side RMI socket factory that opens either a plain socket or an SSL socket limited to a
 * single cipher suite, chosen by an int level fixed at construction. equals and hashCode depend
 * only on that level.
 */
package uk.co.solvifen.backup;

import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class RMISSLClientSocketFactory
	implements RMIClientSocketFactory, Serializable
{
	private static final long serialVersionUID = 12L;

	public final static int RC4_128 = 0;
	public final static int RC4_40 = 1;
	public final static int NONE = 2;

	public final static String RC4_128_NAME = "RC4_128";
	public final static String RC4_40_NAME = "RC4_40";
	public final static String NONE_NAME = "NONE";

	public final static String[] RC4_40_SUITE = new String[] {"SSL_RSA_EXPORT_WITH_RC4_40_MD5"};
	public final static String[] RC4_128_SUITE = new String[] {"SSL_RSA_WITH_RC4_128_MD5"};

	private int _level = RC4_128;

	public
	RMISSLClientSocketFactory(int level)
	{
		// Any value outside 0 to 2 falls back to RC4_128 rather than failing.
		if (level < RC4_128 || level > NONE) {
			_level = RC4_128;
		} else {
			_level = level;
		}
	}

	public Socket
	createSocket(String host, int port)
		throws IOException
	{
		Socket socket;

		if (_level == NONE) {
			socket = new Socket(host, port);
		} else {
			// The socket from the default SSL factory is cast to SSLSocket so that its enabled
			// suites can be narrowed to the one suite for the level.
			socket = SSLSocketFactory.getDefault().createSocket(host, port);
			if (_level == RC4_40) {
				((SSLSocket) socket).setEnabledCipherSuites(RC4_40_SUITE);
			} else {
				((SSLSocket) socket).setEnabledCipherSuites(RC4_128_SUITE);
			}
		}
		return socket;
	}

	public int
	hashCode()
	{
		return _level;
	}

	public boolean
	equals(Object o)
	{
		return o instanceof RMISSLClientSocketFactory && ((RMISSLClientSocketFactory) o)._level == _level;
	}

}
