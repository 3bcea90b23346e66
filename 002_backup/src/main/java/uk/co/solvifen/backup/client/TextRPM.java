package uk.co.solvifen.backup.client;

import java.util.Vector;

/**
 * Console progress display for a restore. report prints the restored and not-restored counts,
 * failures and bytes restored, then each failed file with its reason. updateRPM redraws one line
 * holding two bars, for the current file and for the whole restore.
 */
public class TextRPM implements RestoreProgressMeter{

    public void report(RestoreSessionInfo progress){
        try{
            System.out.println("");
            System.out.println("Directories restored: "+progress.getDirectoriesRestored());
            System.out.println("Files restored:       "+progress.getFilesDoneCount());
            System.out.println("Files not restored:   "+progress.getFilesNotDoneCount());
            System.out.println("Failures:             "+progress.getFilesFailedCount());
            System.out.println("Bytes restored:       "+progress.getTotalBytesDone());
            // Failed files and reasons are paired by index across the two lists.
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
            ex.printStackTrace();
        }
    }

	public boolean updateRPM(String fName, int filesDone, int filesTotal, int directoriesDone,
							int directoriesTotal, int state, long currentBytesDone, long currentBytesTotal,
                             long totalBytesDone, long totalBytesTotal)
	{
		// Only the byte counts are shown: a 20-character bar for the current file and a
		// 40-character one for the total; the file name and the other counts are not displayed.
		System.out.print("[" + hashes(currentBytesDone, currentBytesTotal, 20) + "][" + 
                         hashes(totalBytesDone, totalBytesTotal, 40) + "]\r");
        // Always returns false, whatever the progress.
        return false;
	}
    
    private String truncName(String oldName, int len)
    {
        return oldName.substring (oldName.length () > len ? oldName.length () - len : 0);
    }

	private String hashes(long bytesRestored, long currBytes, int digits)
	{
		StringBuffer digit = new StringBuffer ();
		// Restored 5 of 20 bytes at 20 digits gives 5 '#' marks; a zero total or a negative
		// product draws a full bar instead of dividing.
		int amt = (currBytes == 0 || bytesRestored * currBytes < 0 ) ? digits : (int)((bytesRestored * digits) / currBytes);

		for (int i = 0; i < digits; i++) 
			digit.append (i < amt ? '#' : ' ');
			
		return digit.toString ();
	}
}
