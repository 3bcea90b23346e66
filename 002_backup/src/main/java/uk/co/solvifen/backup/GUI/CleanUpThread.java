package uk.co.solvifen.backup.GUI;

/**
 * Thread to clean up the server connection
 */
class CleanUpThread extends Thread {
	private final Restore restore;

	CleanUpThread(Restore restore) {
		this.restore=restore;
	}

    /**
     * Keeps logout and disconnect off the thread that called cleanUpAsync.
     */
    public void run() {
		restore.cleanUp();
    }
}
