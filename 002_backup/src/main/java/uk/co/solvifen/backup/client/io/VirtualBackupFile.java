package uk.co.solvifen.backup.client.io;

import java.io.File;
import java.net.URI;
import java.util.Date;

//Instances of this class represent backup related virtual files or folders not found on the local file system

public class VirtualBackupFile extends File {
	
	/**
	 * The reported size until setLength is called: 4294967296 bytes, which is 2^32.
	 */
	long length = 4294967296L;		//4Gb
	
	public VirtualBackupFile(String pathname) {
		super(pathname);
	}

	public VirtualBackupFile(String parent, String child) {
		super(parent, child);
	}

	public VirtualBackupFile(File parent, String child) {
		super(parent, child);
	}

	public VirtualBackupFile(URI uri) {
		super(uri);
	}

	public long lastModified() {
		// Every call returns the current time, so the file always appears just modified.
		return (new Date().getTime());
	}
	
	public long length() {
		return (length);
	}
	
	public void setLength(long len) {	//provided to 'massage' expected file length
		length = len;
	}
}
