/*
 * Output stream that writes straight to the local file named by the backup path. write, flush,
 * close and getChannel are forwarded to a FileOutputStream, and equals, hashCode and toString
 * delegate to it as well. open is an empty override.
 */
package uk.co.solvifen.backup.client.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class TestOutputStream extends VirtualFileOutputStream {
	
	FileOutputStream fos;

	protected void open(String path) throws VirtualFileNotFoundException {
	}

	public TestOutputStream(VirtualBackupFile backupFile)
			throws VirtualFileNotFoundException {
		super(backupFile);
		try {
			// Opening creates or truncates the file. Any failure is printed and then rethrown as
			// VirtualFileNotFoundException with the same message.
			fos = new FileOutputStream(new File(backupFile.getPath()));
		} catch (Exception e) {
			e.printStackTrace();
			throw new VirtualFileNotFoundException(e.getMessage());
		}
	}

	public void close() throws IOException {
		fos.close();
		return;
	}

	public boolean equals(Object obj) {
		// This is true for the object itself, or whenever the wrapped FileOutputStream's equals
		// accepts obj.
		return obj == this || fos.equals(obj);
	}

	public void flush() throws IOException {
		fos.flush();
		return;
	}

	public FileChannel getChannel() {
		return fos.getChannel();
	}

	public int hashCode() {
		return fos.hashCode();
	}

	public String toString() {
		return fos.toString();
	}

	public void write(byte[] b) throws IOException {
		fos.write(b);
		return;
	}

	public void write(byte[] b, int off, int len) throws IOException {
		fos.write(b, off, len);
		return;
	}

	public void write(int b) throws IOException {
		fos.write(b);
		return;
	}

	/**
	 * writeBytes gives the same result as write(b, off, len), so the base class's array writes
	 * still reach the file.
	 */
	protected void writeBytes(byte[] b, int off, int len) throws IOException {
		fos.write(b, off, len);
		return;
	}

}
