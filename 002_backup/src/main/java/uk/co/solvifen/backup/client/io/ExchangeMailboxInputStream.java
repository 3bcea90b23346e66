/*
 * Exports one mailbox folder to a temporary .pst file by running PstExIn.exe, then serves reads
 * from that file. The constructor splits the backup path into server, user and folder, builds the
 * temporary file path and opens the stream at once. Reads, skip and available go to a 128 KiB
 * buffered stream over that file. close closes the stream and deletes the file, and finalize calls
 * close as well. invokeExternal runs the tool, echoes its stdout and stderr to the console, and
 * turns a non-zero exit status into an IOException.
 */
package uk.co.solvifen.backup.client.io;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public class ExchangeMailboxInputStream extends InputStream {

	private String serverName = null;
	private String userName = null;
	private String folderName = null;
	private String filePath = null;
		
	boolean hasOpened = false;
	
	BufferedInputStream stream = null;
	
	public ExchangeMailboxInputStream(VirtualBackupFile backupFile) throws VirtualFileNotFoundException {
		
		String path = backupFile.getPath();
				
		// Tokens are split on the platform separator, so with "/" the path "SRV/alice/Inbox" gives
		// server SRV, user alice and folder Inbox. A missing user or folder becomes "", and an
		// empty path makes the first nextToken throw NoSuchElementException.
		StringTokenizer st = new StringTokenizer(path, File.separator);
		serverName = st.nextToken();
		if (st.hasMoreTokens())
			userName = st.nextToken();
		else
			userName = "";
		if (st.hasMoreTokens())
			folderName = st.nextToken();
		else
			folderName = "";

		// The property value is used as it stands, with no separator inserted, so user alice and
		// folder Inbox give tmpdir + "alice_Inbox.pst".
		filePath = System.getProperty("java.io.tmpdir") + userName + "_" + folderName + ".pst";
		
		doOpen();
	}
		
	protected void finalize() throws Throwable {
		close();
	}
	
	private void doOpen() throws VirtualFileNotFoundException {
		
		if (hasOpened == false) {

			System.out.println("openMailbox(" + userName + ", " + folderName + ", 0)");
			
			// Any file left from an earlier export with the same name is removed first, so the
			// stream reads only what createPST writes.
			new File(filePath).delete();
			
			try {
				createPST();
				// The flag is set only after the export succeeds. Any failure, whether from the
				// tool or from opening the file, surfaces as VirtualFileNotFoundException carrying
				// the original message.
				hasOpened = true;
				stream = new BufferedInputStream(new FileInputStream(filePath), 131072);
			} catch (Exception e) {
				throw new VirtualFileNotFoundException(e.getMessage());
			}  		
		}
	}
    
    private void createPST() throws IOException {

		String [] command = {
			"PstExIn.exe", "E",	serverName, filePath, userName, folderName
		};
	     
		// Each value is a separate argument, so spaces in user or folder names need no quoting.
		// The import side in ExchangeMailboxOutputStream uses "I" where this uses "E".
		invokeExternal(command);
    }

    public int available() throws IOException {
        return (stream.available());
    }

    public int read() throws IOException {
        return stream.read();
    }

    public int read(byte[] b, int offset, int length) throws IOException, NullPointerException, IndexOutOfBoundsException {
        return stream.read(b, offset, length);
    }

    public long skip(long skip) throws IOException {
        return stream.skip(skip);
    }

    /**
     * finalize also calls close, so this can run twice; the second delete finds no file and just
     * returns false.
     */
    public void close() throws IOException {
    	stream.close();
    	
    	new File(filePath).delete();
    }
    
    protected void invokeExternal(String [] exportCommand) throws IOException {
    	
        Process process = Runtime.getRuntime().exec(exportCommand);

        BufferedReader stdOut   = new BufferedReader(new InputStreamReader(process.getInputStream()));
        final BufferedReader stdError = new BufferedReader(new InputStreamReader(process.getErrorStream()));

        String errMsg = null;
        String line;

        // A one-element array lets the anonymous thread hand back a value, because the local it
        // captures must be final.
        final String [] lastErrLine = new String[1];
        // stderr is drained on its own thread while stdout is read below, so neither pipe can fill
        // up and stall the child process.
        Thread errReader = new Thread() {
            public void run() {
                try {
                    String errLine;
                    while ((errLine = stdError.readLine()) != null) {
                        System.out.println(errLine);
                        lastErrLine[0] = errLine;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        errReader.start();

        try {
        
	        // Stdout is read here while stderr is read on its own thread. The last stderr line is
	        // kept for the error message.
	        while ((line = stdOut.readLine())!= null) 
	            System.out.println(line);
        } catch (IOException e) {
        	e.printStackTrace();
        }
    
        int exitStatus;
        
        try {
            exitStatus = process.waitFor();
            // Joining before lastErrLine is read ensures the stderr thread has finished and
            // recorded its final line.
            errReader.join();
        } catch (InterruptedException e) {
            throw new IOException(e.getMessage());
        }
        errMsg = lastErrLine[0];
        
        if (exitStatus != 0) {
        	// For example, exit code 3 with a last stderr line "x" gives "PST export operation
        	// failed with code: 3 : x".
        	if (errMsg != null)
        		throw new IOException("PST export operation failed with code: " + exitStatus + " : " + errMsg);
        	else
        		throw new IOException("PST export operation failed with code: " + exitStatus);
        }
    }
}
