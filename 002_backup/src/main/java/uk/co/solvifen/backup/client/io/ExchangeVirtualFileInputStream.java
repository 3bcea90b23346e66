/*
 * Streams backup data in through native methods from the ExchangeStream library. The constructor
 * takes the server type, server name and directory from the path, then opens natively once. Array
 * reads are bounds-checked in Java before they reach native readBytes. Loading the class also
 * registers a shutdown hook that calls native ShutdownExchange when the JVM exits.
 */
package uk.co.solvifen.backup.client.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

public class ExchangeVirtualFileInputStream extends InputStream {
	
	private int _nativeObjectPtr;

	private String serverType = null;
	private String serverName = null;
	private String directory = null;
		
    static {
        System.loadLibrary("ExchangeStream");  
        
        // This runs once per class initialisation, so one hook is registered however many streams
        // are created.
        Runtime.getRuntime().addShutdownHook(new ExchangeShutdownThread());
    }	
	
    private static class ExchangeShutdownThread extends Thread {
       public void run() {
           	ShutdownExchange();
        }
    }	
    
	boolean hasOpened = false;
	
	public ExchangeVirtualFileInputStream(VirtualBackupFile backupFile) throws VirtualFileNotFoundException {
		
		// finalize calls close only when this field is non-zero, and Java code here only ever sets
		// it to zero.
		_nativeObjectPtr = 0;
		
		String path = backupFile.getPath();
				
		StringTokenizer st = new StringTokenizer(path, File.separator);
		serverType = st.nextToken();
		serverName = st.nextToken();
		// All three components are required; a path with fewer than three throws
		// NoSuchElementException.
		directory = st.nextToken();
			
		doOpen();
	}
		
	protected void finalize() throws Throwable {	
		if (_nativeObjectPtr != 0)
			close();
	}
	
	private static native void ShutdownExchange();
	
	private void doOpen() throws VirtualFileNotFoundException {
		
		if (hasOpened == false) {

			System.out.println("open(" + serverName + ", " + directory + ", 0)");
			// The database id is always passed as 0.
			open(serverName, directory, 0);
			hasOpened = true;
		}
	}
	
    public native void open(String serverName, String directory, int dbID) throws VirtualFileNotFoundException;
    
    public native int available() throws IOException;
    
    public native int read() throws IOException;
    
    public int read(byte[] b, int offset, int length) throws IOException, NullPointerException, IndexOutOfBoundsException {
        if (b == null)
            throw new NullPointerException();
        // The check offset + length < 0 catches int overflow. For example, offset 10 with length
        // Integer.MAX_VALUE wraps to a negative number.
        if (offset < 0 || offset > b.length ||
            length < 0
            || offset + length > b.length
            || offset + length < 0)
            throw new IndexOutOfBoundsException();
        return readBytes(b, offset, length);
    }
    
    protected native int readBytes(byte[] b, int offset, int length) throws IOException;

    public native long skip(long skip) throws IOException;
 
    public native void close() throws IOException;
}
