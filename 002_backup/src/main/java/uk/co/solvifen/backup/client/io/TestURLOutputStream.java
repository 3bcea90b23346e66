/*
 * Sends the written bytes as the body of an HTTP request to a fixed localhost URL. The constructor
 * opens the connection and takes its output stream. Failures there are only printed, which leaves
 * URLstream null, so later calls throw NullPointerException. Writes, flush, equals, hashCode and
 * toString all delegate to that body stream.
 */
package uk.co.solvifen.backup.client.io;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class TestURLOutputStream extends VirtualFileOutputStream {

	OutputStream URLstream = null;
	HttpURLConnection URLconnection = null;
	
	protected void open(String path) throws VirtualFileNotFoundException {
	}

	public TestURLOutputStream(VirtualBackupFile backupFile)
			throws VirtualFileNotFoundException {
		super(backupFile);
		getOS();
	}
	
	private OutputStream getOS() {
		try {
			URL u1 = new URL("http://localhost/ozplanner/backuptest.txt");
    		URLconnection = getHttpURLConnection(u1);
    		// Getting the output stream here starts the connection, so it must come after the
    		// setup calls in getHttpURLConnection.
    		URLstream = URLconnection.getOutputStream();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return (URLstream);
	}

	public HttpURLConnection getHttpURLConnection(URL u) throws Exception{
		HttpURLConnection uc = null;
		try{
			uc = (HttpURLConnection)u.openConnection();
			uc.setDoInput(true);
			uc.setDoOutput(true);
			uc.setRequestMethod("GET");
			uc.setUseCaches(false);
			uc.setDefaultUseCaches(false);
		}catch(Exception e){
			// The catch rethrows the same exception unchanged, so callers see exactly what
			// openConnection or the setters threw.
			throw e;
		}
        return uc;
	}		
	
	public void close() throws IOException {
		URLstream.close();
		// The connection sends the buffered bytes only when its response is read.
		URLconnection.getInputStream().close();
		return;
	}

	public boolean equals(Object obj) {
		// Unlike TestOutputStream there is no identity check, so the stream equals itself only if
		// URLstream.equals says so.
		return URLstream.equals(obj);
	}

	public void flush() throws IOException {
		URLstream.flush();
		return;
	}

	public int hashCode() {
		return URLstream.hashCode();
	}

	public String toString() {
		return URLstream.toString();
	}

	public void write(byte[] b) throws IOException {
		URLstream.write(b);
		return;
	}

	public void write(byte[] b, int off, int len) throws IOException {
		URLstream.write(b, off, len);
		return;
	}

	public void write(int b) throws IOException {
		URLstream.write(b);
		return;
	}

	protected void writeBytes(byte[] b, int off, int len) throws IOException {
		URLstream.write(b, off, len);
		return;
	}

}
