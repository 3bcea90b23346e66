package uk.co.solvifen.backup.client;

/** This is the interface for logic that allows the User to intercept a Backup process
    to update the displayed progress and request a halt in the backup.  Its method gets
    called regularly during the backup process.
 */
public interface BackupProgressMeter
{
    //Your GUI updating and checking for aborts happen in here
    //Note that your GUI updates should be done via Runnables
    //executed by SwingUtilities.invokeLater().
    public String CONTINUE = "Continue Backup";
    public String CANCEL = "Cancel Backup";
    public String PARTIAL = "Accept Partial Backup";
    /**
     * Called repeatedly during a backup with running totals. CONTINUE, CANCEL and PARTIAL above
     * are the replies this interface defines.
     */
    public String updateBPM(String currentFile, 
                            long bytesHashed, long bytesUploaded, 
                            int filesHashed, int filesUploaded, int dirsScanned,
                            int filesFailed, int filesSkipped, 
                            long totalBytes, long totalFiles)
        throws BackupManagerException;
}
