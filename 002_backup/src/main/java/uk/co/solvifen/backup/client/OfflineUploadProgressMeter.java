package uk.co.solvifen.backup.client;

public interface OfflineUploadProgressMeter
{
	//return true if upload should be aborted
	public boolean updateOUPM(long bytesDone, long totalBytes, long filesDone,
							long totalFiles, long eta);
}
