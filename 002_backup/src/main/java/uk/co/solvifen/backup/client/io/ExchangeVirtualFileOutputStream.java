/*
 * Streams backup data out through native methods from ExchangeStream. The constructor drops the
 * first path component, the server type, and passes the second to native open. Array writes get
 * the same Java bounds check as ExchangeVirtualFileInputStream before reaching native writeBytes.
 */
package uk.co.solvifen.backup.client.io;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

public class ExchangeVirtualFileOutputStream extends VirtualFileOutputStream {

	private int _nativeObjectPtr;

    static {
        System.loadLibrary("ExchangeStream");  
    }	
	
	public ExchangeVirtualFileOutputStream(VirtualBackupFile backupFile) throws VirtualFileNotFoundException {
		
		super(backupFile);
		
		String path = backupFile.getPath();

		StringTokenizer st = new StringTokenizer(path, File.separator);
		st.nextToken(); //server type
		
		// Components after the second are ignored, and a path with one component throws
		// NoSuchElementException.
		open(st.nextToken());
	}
		
	protected void finalize() throws Throwable {
		if (_nativeObjectPtr != 0)
			close();
	}

    public native void open(String path) throws VirtualFileNotFoundException;
    
    public native void write(int i) throws IOException;
    
    public void write(byte[] b, int offset, int length) throws IOException, NullPointerException, IndexOutOfBoundsException {
        if (b == null)
            throw new NullPointerException();
        // The last test catches int overflow of offset + length, which would otherwise pass the
        // upper-bound check.
        if (offset < 0 || offset > b.length ||
            length < 0
            || offset + length > b.length
            || offset + length < 0)
            throw new IndexOutOfBoundsException();
        writeBytes(b, offset, length);
    }
    
    protected native void writeBytes(byte[] b, int offset, int length) throws IOException;
    
    public native void close() throws IOException;
}
