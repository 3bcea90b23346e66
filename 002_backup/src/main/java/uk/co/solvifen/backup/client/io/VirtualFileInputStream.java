/*
 * Abstract base for input streams over a VirtualBackupFile. Both array reads are routed to
 * readBytes, and single-byte read, skip, available and close are left to subclasses. The
 * constructor reads the path into a local and stores nothing.
 */
package uk.co.solvifen.backup.client.io;

import java.io.IOException;
import java.io.InputStream;

public abstract class VirtualFileInputStream extends InputStream {

	public VirtualFileInputStream(VirtualBackupFile backupFile) throws VirtualFileNotFoundException {
		String filename = null;
		
		if (backupFile != null)
			filename = backupFile.getPath();
	}
    public abstract int read() throws IOException;

    abstract protected int readBytes(byte[] b, int offset, int length) throws IOException;

    public int read(byte[] b) throws IOException {
        // A null array throws NullPointerException from b.length before readBytes is called.
        return readBytes(b, 0, b.length);
    }
    
    public int read(byte[] b, int offset, int length) throws IOException {
        return readBytes(b, offset, length);
    }
    
    public abstract long skip(long skip) throws IOException;

    public abstract int available() throws IOException;

    public abstract void close() throws IOException;
    
}
