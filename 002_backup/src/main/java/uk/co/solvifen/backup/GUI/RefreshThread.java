/*
 * Rebuilds the restore tree off the event thread. It locks the main frame and shows the wait
 * dialog, then roots a new tree at a node labelled with the current date. Restore.createTree fills
 * that tree from the server, and the tree is installed in the scroll pane before the dialog is
 * disposed and the frame unlocked.
 */
package uk.co.solvifen.backup.GUI;

import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JDialog;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Thread to refresh the restore tree
 */
class RefreshThread extends Thread {
	private final Restore restore;

	RefreshThread(Restore restore) {
		this.restore = restore;
	}

	public void run() {
		restore._backup.lockFrame();
		
		JDialog wait = restore.displayWait("Retrieving File Information", "Please wait whilst file information is read from the server");
		Date today = new GregorianCalendar().getTime();
		DefaultMutableTreeNode top = new DefaultMutableTreeNode(restore._df.format(today));
		restore._leftDateLabel.setText(restore._df.format(today));
		restore._split.setDividerLocation(0.4);

		restore.createTree(top);
		
		restore._restoreTree.revalidate();
		restore._treeView.setViewportView(restore._restoreTree);
		restore._treeView.setVisible(true);
		restore._split.setDividerLocation(0.4);
		wait.dispose();
		
		restore._backup.unlockFrame();
	}
}
