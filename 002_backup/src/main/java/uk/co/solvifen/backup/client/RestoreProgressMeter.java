/*
 * Callback for restore progress, reporting file, directory and byte counts plus a numeric state.
 */
package uk.co.solvifen.backup.client;

public interface RestoreProgressMeter {
	boolean updateRPM(String lastFile, int filesDone, int filesTotal, int directoriesDone, int directoriesTotal,
                      int state, long currentBytesDone, long currentBytesTotal, long totalBytesDone, long totalBytesTotal);
}
