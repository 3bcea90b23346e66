/*
 * Abstract base for output streams over virtual backup files. Both array writes are routed to
 * writeBytes, so a subclass supplies write(int), writeBytes and close. The constructor ignores its
 * argument.
 */
package uk.co.solvifen.backup.client.io;

import java.io.IOException;
import java.io.OutputStream;

public abstract class VirtualFileOutputStream extends OutputStream {

	private boolean append = false;
	
	public VirtualFileOutputStream(VirtualBackupFile backupFile) throws VirtualFileNotFoundException {
	}

    public abstract void write(int b) throws IOException;
	
    abstract protected void writeBytes(byte[] b, int offset, int length) throws IOException;
    
    public void write(byte[] b) throws IOException {
    	// A null array throws NullPointerException from b.length before writeBytes is called.
    	writeBytes(b, 0, b.length);
    }
    
    public void write(byte[] b, int offset, int length) throws IOException {
        writeBytes(b, offset, length);
    }
    
    public abstract void close() throws IOException;
    
}
