/*
 * Holds a snapshot of a restore session's progress: who is restoring which backup definition, the
 * current file, which files are done or not done, byte counts for the current file and the whole
 * restore, and which files failed and why. All values are fixed by the constructor and read back
 * through getters; the count getters derive their results from the collections. The failed files
 * and their reasons are two lists matched by index, as TextRPM.report reads them pairwise.
 */
package uk.co.solvifen.backup.client;

import java.util.HashSet;
import java.util.Vector;

public class RestoreSessionInfo {

	private String 			_user;
	private String 			_backupDef;
	private String 			_currentFile;
	/**
	 * Set of files already restored; its size, not a separate counter, gives the done count.
	 */
	private HashSet 		_filesDone;
	/**
	 * Passed in separately and never derived from the two sets, so it need not equal their sizes
	 * added together.
	 */
	private int             _filesTotal;
	private HashSet 		_filesNotDone;
	private int     		_directoriesRestored;
	private long 			_currentBytesDone;
	private long 			_currentBytesTotal;
	private long 			_totalBytesDone;
	private long 			_totalBytesTotal;
	/**
	 * Element i here pairs with element i of _filesFailedReasons.
	 */
	private Vector 			_filesFailed;
	private Vector 			_filesFailedReasons;
	
	//---------------------------------------------------------------------------

    public RestoreSessionInfo(
    		String 	user,
    		String 	backupDef,
    		String 	currentFile,
    		HashSet 	filesDone,
    		int     		filesTotal,
    		HashSet 	filesNotDone,
    		int     		directoriesRestored,
    		long 	currentBytesDone,
    		long 	currentBytesTotal,
    		long 	totalBytesDone,
    		long 	totalBytesTotal,
    		Vector 	filesFailed,
    		Vector 	filesFailedReasons
    		)
    {
    	// The sets and vectors are stored by reference, so later changes made by the caller
    	// through those objects show through the getters.
    	_user                = user;
    	_backupDef           = backupDef;
    	_currentFile         = currentFile;
    	_filesDone           = filesDone;
		_filesTotal			 = filesTotal;
    	_filesNotDone        = filesNotDone;
    	_directoriesRestored = directoriesRestored;
    	_currentBytesDone    = currentBytesDone;
    	_currentBytesTotal   = currentBytesTotal;
    	_totalBytesDone      = totalBytesDone;
    	_totalBytesTotal     = totalBytesTotal;
    	_filesFailed         = filesFailed;
    	_filesFailedReasons  = filesFailedReasons;
    }

	//---------------------------------------------------------------------------
    public String getUser()
    {
        return _user;
    }
    public String getBackupDef()
    {
        return _backupDef;
    }
    public String getCurrentFile()
    {
        return _currentFile;
    }
    public HashSet getFilesDone()
    {
        return _filesDone;
    }
    public int getFilesDoneCount()
    {
        // A null set counts as zero files rather than throwing, and the two other count getters
        // treat null the same way.
        return _filesDone == null ? 0 : _filesDone.size();
    }
	public int getFilesTotal()
	{
		return _filesTotal;
	}
	public HashSet getFilesNotDone()
    {
        return _filesNotDone;
    }
    public int getFilesNotDoneCount()
    {
        return _filesNotDone == null ? 0 : _filesNotDone.size();
    }
    public int getDirectoriesRestored()
    {
        return _directoriesRestored;
    }
    public long getCurrentBytesDone()
    {
        return _currentBytesDone;
    }
    public long getCurrentBytesTotal()
    {
        return _currentBytesTotal;
    }
    public long getTotalBytesDone()
    {
        return _totalBytesDone;
    }
    public long getTotalBytesTotal()
    {
        return _totalBytesTotal;
    }
    public Vector getFilesFailed()
    {
        return _filesFailed;
    }
    public Vector getFilesFailedReasons()
    {
        return _filesFailedReasons;
    }
    public int getFilesFailedCount()
    {
        return _filesFailed == null ? 0 : _filesFailed.size();
    }
}
