/*
 * Console progress display for a backup. report prints a summary of counts followed by each failed
 * file with its reason. updateBPM draws a single progress line that is redrawn in place with a
 * carriage return while a file is hashed or uploaded; an outcome tag then ends that line. It
 * always returns the same "Continue Backup" string.
 */
package uk.co.solvifen.backup.client;

import java.util.Vector;

public class TextBPM implements BackupProgressMeter{

    public void report(BackupManagerInfo progress){
        try{
            System.out.println("");
            System.out.println("Directories backed up: "+progress.getDirectoriesBackedUp());
            System.out.println("Files hashed:          "+progress.getFilesHashed());
            System.out.println("Files uploaded:        "+progress.getFilesUploaded());
            System.out.println("Failures:              "+progress.getFilesFailedCount());
            System.out.println("Bytes hashed:          "+progress.getBytesHashed());
            System.out.println("Bytes uploaded:        "+progress.getBytesUploaded());
            // Failed files and their reasons are read as two lists paired by index.
            if (progress.getFilesFailedCount() > 0){
                Vector filesFailed = progress.getFilesFailed();
                Vector filesFailedReasons = progress.getFilesFailedReasons();
                System.out.println("");
                System.out.println("Failed files / directories:");
                for (int i=0; i < filesFailed.size(); i++){
                    System.out.println (filesFailed.elementAt (i)+" : "+filesFailedReasons.elementAt(i));
                }
            }
            System.out.println("");
        }catch(Exception ex){
            // Any error while printing is reported and not passed to the caller.
            ex.printStackTrace();
        }
    }
    
	// state is one of the numeric progress state codes reported by the backup
	public String updateBPM(String fName,long fileBytesSent, long fileBytesTotal,
							int directoriesBackedUp,int filesHashed,int filesUploaded,int filesFailed,
							int state,long backupBytesSent, long backupBytesTotal)
	{
        // NONE and ERROR print the file name on a fresh line.
        if (state == BackupManager.NONE) {
			System.out.println();
			System.out.println(fName);
		}
		if (state == BackupManager.ERROR) {
			System.out.println();
			System.out.println(fName);
		}

		if (state == BackupManager.HASHING) {
			// The bar uses the whole backup's bytes, not the file's, and the trailing \r lets the
			// next call overwrite this line.
			System.out.print ("[ hashing ][" + hashes(backupBytesSent, backupBytesTotal, 40) + "] " + truncName(fName, 25) + "\r" );
		}
		if (state == BackupManager.UPLOADING) {
			System.out.print ("[uploading][" + hashes(backupBytesSent, backupBytesTotal, 40) + "] " + truncName(fName, 25) + "\r" );
		}

		// UNCHANGED to FAILED finish the progress line with the file's outcome tag.
		if (state == BackupManager.UNCHANGED) System.out.println("[         ]");
		// Each tag has the same 11-character width as the "[ hashing ]" and "[uploading]" labels,
		// so on a terminal that honours \r it replaces the label in place and leaves the bar and
		// name visible.
		if (state == BackupManager.CHANGED) System.out.println("[ changed ]");
		if (state == BackupManager.NEW) System.out.println("[   new   ]");
		if (state == BackupManager.RESUMED) System.out.println("[ resumed ]");

		if (state == BackupManager.FAILED) System.out.println("[  FAILED ]");
		
		return "Continue Backup";
	}
    
    private String truncName(String oldName, int len)
    {
        // Keeps the last len characters: a 30-character name with len 25 loses its first 5, and
        // shorter names are returned whole.
        return oldName.substring (oldName.length () > len ? oldName.length () - len : 0);
    }

	private String hashes(long bytesSent, long currBytes, int digits)
	{
		StringBuffer digit = new StringBuffer ();
		// Sent 250 of 1000 bytes at 40 digits gives 10 '#' marks followed by 30 spaces; a zero
		// total, or a negative product from a negative value or a multiplication overflow, draws a
		// full bar instead of dividing.
		int amt = (currBytes == 0 || bytesSent * currBytes < 0 ) ? digits : (int)((bytesSent * digits) / currBytes);

		for (int i = 0; i < digits; i++) 
			digit.append (i < amt ? '#' : ' ');
			
		return digit.toString ();
	}
}
