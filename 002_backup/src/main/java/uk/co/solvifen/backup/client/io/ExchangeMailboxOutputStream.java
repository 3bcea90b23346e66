/*
 * Gathers the bytes written by the caller into a temporary .pst file and, on close, imports that
 * file into a mailbox with PstExIn.exe, then deletes it. The constructor parses the server, a
 * required user and an optional folder from the backup path. It uses the same temporary-path
 * pattern as ExchangeMailboxInputStream, then opens a 128 KiB buffered file stream. Writes only
 * fill the file; the import happens only in close.
 */
package uk.co.solvifen.backup.client.io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

public class ExchangeMailboxOutputStream extends VirtualFileOutputStream {

	private boolean hasRestored = false;
	private String serverName = null;
	private String userName = null;
	private String folderName = null;
	private String filePath = null;
	
	private BufferedOutputStream stream = null;

    
	static {
	    System.loadLibrary("ExchangeStream");  
	}	
	
	public ExchangeMailboxOutputStream(VirtualBackupFile backupFile) throws VirtualFileNotFoundException {
		
		super(backupFile);

		String path = backupFile.getPath();

		StringTokenizer st = new StringTokenizer(path, File.separator);
		serverName = st.nextToken();
		// Unlike the input stream, the user token is read without a check, so a path with a single
		// component throws NoSuchElementException.
		userName = st.nextToken();
		if (st.hasMoreTokens())
			folderName = st.nextToken();
		else
			folderName = "";
		
		filePath = System.getProperty("java.io.tmpdir") + userName + "_" + folderName + ".pst";
		
		doOpen();
	}
		
	protected void finalize() throws Throwable {
		close();
	}
	
	private void doOpen() throws VirtualFileNotFoundException {
		
		try {
			// FileOutputStream creates the file or truncates an existing one with the same name.
			stream = new BufferedOutputStream(new FileOutputStream(filePath), 131072);
		} catch (Exception e) {
			throw new VirtualFileNotFoundException(e.getMessage());
		}
	}
    
    public void write(int i) throws IOException {
        stream.write(i);
    }
    
    public void write(byte[] b, int offset, int length) throws IOException, NullPointerException, IndexOutOfBoundsException {
        writeBytes(b, offset, length);
    }
    
    protected void writeBytes(byte[] b, int offset, int length) throws IOException {
    	stream.write(b, offset, length);
    }
	
    
    public void close() throws IOException {
    	// The stream is closed first so the buffered bytes reach the file before the tool reads
    	// it.
    	stream.close();    	

    	// The flag keeps a second close, for example from finalize, from importing again after a
    	// successful import. The finally block deletes the temporary file even when the import
    	// throws.
    	if (hasRestored == false) {
	    	try {
	    		restorePST();
	    	} finally {
	    		new File(filePath).delete();
	    	}

	    	hasRestored = true;
    	}
    }
    
    private void restorePST() throws IOException {    	

    	String [] command = {
    			"PstExIn.exe", "I", serverName, filePath, userName
    		};
    	
        Process process;
        try {
			// stderr is merged into stdout, and the combined output is read and discarded until
			// EOF before waitFor.
			process = new ProcessBuilder(command).redirectErrorStream(true).start();
			InputStream output = process.getInputStream();
			byte[] discard = new byte[4096];
			while (output.read(discard) != -1) {
				// drain the tool's output so it cannot block on a full pipe
			}
			output.close();
	        int exitStatus = process.waitFor();
	        
	        if (exitStatus != 0) {
	        	// One specific exit status is reported as a logon failure for the user; any other
	        	// non-zero status gives the generic message.
	        	if (exitStatus == -2130696378)
	        		throw new IOException("Failed to log on as exchange user '" + userName + "'");
	        	else
	        		throw new IOException("PST import operation failed with code: " + exitStatus);
	        }
        } catch (Exception e) {
        	// Every exception, including InterruptedException and the IOExceptions thrown just
        	// above, is rethrown as a new IOException that keeps only the message.
        	throw new IOException(e.getMessage());
        }        
    }		
}
