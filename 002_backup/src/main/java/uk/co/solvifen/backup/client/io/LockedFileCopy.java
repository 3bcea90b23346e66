package uk.co.solvifen.backup.client.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import uk.co.solvifen.backup.client.ClientEnvironment;
import uk.co.solvifen.backup.client.NetHood;

/*
 * Uses HoboCopy to copy locked files. Stores a reference to a ClientEnvironment so we can get the NetHood
 * library name from it.
 */
public class LockedFileCopy {
	// the file to be copied
	private File _file;
	// the source directory containing the file
	private File _srcDir;
	// the destination directory for the copied file
	private File _destDir;
	// the system command used to invoke HoboCopy
	private String _execStr;
	// a reference to a ClientEnvironment, for obtaining the NetHood library path
	private ClientEnvironment _clientEnv;
	// wrapper for NetHood library
	private NetHood _netHood;
	
	// space kept free on the destination partition when making a copy; 100Mb.
	private static final long FREE_SPACE_THRESHOLD = 100*1024*1024L;

	/**
	 * Picks the copy executable for this Windows version, creates the destination directory if
	 * needed, and requires the file to already exist.
	 */
	public LockedFileCopy(ClientEnvironment clientEnv,
							File srcDir,
							File destDir,
							File file) throws LockedFileCopyException {
		// save environment
		_clientEnv = clientEnv;
		
		// check OS version and architecture to determine the system command required to invoke HoboCopy
		String osName = System.getProperty("os.name");
		String osVer  = System.getProperty("os.version");
		String osArch = System.getProperty("os.arch");
		
		if (osName.startsWith("Windows") == true) {
			_netHood = new NetHood(new File(_clientEnv.getNetHoodLibrary()).getAbsolutePath());
			
			// Versions are matched by prefix. "5.1" selects the XP build, and "5.2" or any "6"
			// version tries the Vista builds; anything else, such as "10.0", is rejected.
			if (osVer.startsWith("5.1") == true) {
				// Windows XP
				_execStr =  "hobocopy\\HoboCopyXP";
			} else if (osVer.startsWith("5.2") == true || 
					   osVer.startsWith("6") == true) {
				// Windows 5.2 / 6.x - try the 64-bit executable (HoboCopyVista64); if it
				// cannot be run, switch to the 32-bit executable.
				try {
					_execStr = "hobocopy\\HoboCopyVista64";
					
					// The 64-bit build is probed by running it with no arguments. Its exit status
					// is ignored; only a failure to start or read switches to the 32-bit build.
					Process process = new ProcessBuilder(_execStr).redirectErrorStream(true).start();
					
			        BufferedReader stdOut   = new BufferedReader(new InputStreamReader(process.getInputStream()));

			        // drain the process output before waiting for it to finish
			        String line;
			        while ((line = stdOut.readLine())!= null);

					process.waitFor();
				} catch (Exception e) {
					// 64-bit executable failed to run, use the 32-bit one
					_execStr = "hobocopy\\HoboCopyVista32";
				}
			} else {
				throw new LockedFileCopyException("HOBOCOPY error: Windows version not supported: version " + osVer + " on " + osArch);
			}
		} else {
			throw new LockedFileCopyException("HOBOCOPY error: Operating system not supported: " + osName);
		}

		_srcDir = srcDir;
		_destDir = destDir;
		_file = file;
		
		if (_destDir.isDirectory() == false) {
			// mkdir creates only the last level, so the parent of the destination must already
			// exist.
			if (_destDir.mkdir() == false) {
				throw new LockedFileCopyException("HOBOCOPY error: Destination directory does not exist or cannot be created: " + _destDir);
			}
		}
		
		if (_file.exists() == false) {
			throw new LockedFileCopyException("HOBOCOPY error: file to be copied does not exist: " + _file);
		}
	}

	// Returns a File for a copy of the specified file (_file).
	public File makeCopy() throws LockedFileCopyException {
		// Network sources are refused before the space check and before anything is run.
		if (isSrcDirOnNetwork() == true) {
			throw new LockedFileCopyException("HOBOBCOPY error: cannot copy from networked files or mapped drives");
		}
		
		if (hasSufficientSpace() == false) {
			throw new LockedFileCopyException("HOBOBCOPY error: not enough disk space to create temporary copy");
		}
	
		String[] command = { _execStr,
							 "/y",
							 "/full",
							 _srcDir.getAbsolutePath(),
							 _destDir.getAbsolutePath()
		};
		
		if (_file != null) {
			String [] dupCmd;
			
			// Invoke Hobocopy on single file
			dupCmd = new String[command.length+1];
			System.arraycopy(command, 0, dupCmd, 0, command.length);
			// The file is passed by name only, so it must sit directly inside _srcDir. The result
			// is looked up under the same name in _destDir.
			dupCmd[command.length] = _file.getName();
			
	        Process process;
	        try {
	             process = new ProcessBuilder(dupCmd).redirectErrorStream(true).start();
	        } catch (IOException e) {
	        	throw new LockedFileCopyException(e.getMessage());
	        }
	
	        BufferedReader stdOut   = new BufferedReader(new InputStreamReader(process.getInputStream()));
	
	        String line;
	
	        try {
		        // stderr is merged into stdout, which is drained fully before waitFor. Read errors are only
		        // logged, and the exit status decides.
		        while ((line = stdOut.readLine())!= null)
		            System.out.println(line);
	        } catch (IOException e) {
	        	e.printStackTrace();
	        }
	    
	        int exitStatus;
	        
	        try {
	            exitStatus = process.waitFor();
	        } catch (InterruptedException e) {
	            throw new LockedFileCopyException(e.getMessage());
	        }
	        
	        if (exitStatus != 0) {
	        	throw new LockedFileCopyException("HOBOCOPY error: Hobocopy exited with error code " + exitStatus);
	        }
		} else {
			throw new LockedFileCopyException("HOBOCOPY error: source file is null");
		}
		
		// returns a File for the copied file _file
		return new File(_destDir, _file.getName());
	}
	
	private boolean isSrcDirOnNetwork() {
		// A leading double backslash marks a UNC path.
		if (_srcDir.getPath().startsWith("\\\\") == true) {
			return true;
		}

		/*
		 * Use NetHood DLL to check to see if the file is on a network or mapped drive
		 */
		String uncPath = null;
		try {
			// Any error from the lookup counts as a local path; a non-null UNC name means a
			// network or mapped drive.
			uncPath = _netHood.getUniversalName(_srcDir.getPath());
		} catch (Throwable e) {}
		
		if (uncPath != null) {
			return true;
		}
		
		return false;
	}
	
	private boolean hasSufficientSpace() {
		boolean result = true;
		
		try {
			// The threshold is always kept free. For example, 500Mb usable leaves 400Mb, so a
			// 450Mb file is refused. If the check itself throws, the copy is allowed.
			long freeSpace = _destDir.getUsableSpace() - FREE_SPACE_THRESHOLD;
			
			System.out.println("usable space is " + freeSpace/1024.0/1024.0 + "Mb");
			
			if (freeSpace > _file.length()) {
				result = true;
			} else {
				result = false;
			}
		} catch (Throwable e) {
		}
			
		return result;
	}
	
	/**
	 * Removes _destDir itself as well as everything in it.
	 */
	public boolean cleanupCopies() {
		return recursiveFileDelete(_destDir);
	}
	
	// file delete - recursively remove children
	private boolean recursiveFileDelete(File file) {
		// Children go first because File.delete fails on a non-empty directory. Child failures are
		// ignored, and only the top-level result is returned.
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			for (int i = 0; i < children.length; i++) {
				recursiveFileDelete(children[i]);
			}
		}
		return file.delete();
	}
}
