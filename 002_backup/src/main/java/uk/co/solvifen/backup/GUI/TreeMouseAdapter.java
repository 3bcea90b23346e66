/*
 * Handles single clicks on the restore tree. It sets the right panel, the delete, find and restore
 * buttons, and Restore's selected definition and catalogue to match the clicked node. A click on a
 * definition (a String node other than the root) enables Find File only. A click on any non-String
 * node starts RestoreDialogThread and enables the restore buttons.
 */
package uk.co.solvifen.backup.GUI;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import uk.co.solvifen.backup.CatalogueIndexEntry;

/**
 * Mouse adapter handling selections in the restore tree
 */
class TreeMouseAdapter extends MouseAdapter {
	private final Restore restore;

	TreeMouseAdapter(Restore restore) {
		this.restore = restore;
	}

	public void mousePressed(MouseEvent me) {
		int row = restore._restoreTree.getRowForLocation(me.getX(), me.getY());
		TreePath path = restore._restoreTree.getPathForLocation(me.getX(), me.getY());
		// Clicks outside any row give -1 and are ignored, as are double clicks.
		if(row != -1 && me.getClickCount() == 1) {
			DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode)path.getLastPathComponent();
			// With nothing selected, the right panel is cleared and every button this handler
			// manages is disabled.
			if(restore._restoreTree.getSelectionCount() == 0) {
				restore._right.removeAll();
				restore._right.repaint();
				
				restore._backup.setDeleteEnabled(false);
				restore._findFileButton.setEnabled(false);
				restore._restoreOriginalButton.setEnabled(false);
				restore._restoreNewButton.setEnabled(false);
			}
			else if(selectedNode.getUserObject() instanceof String) {
				restore._backup.setDeleteEnabled(true);
				
				if(!selectedNode.equals(restore._restoreTree.getModel().getRoot())) {
					restore._right.removeAll();
					restore._right.repaint();
					
					restore._findFileButton.setEnabled(true);
					restore._restoreOriginalButton.setEnabled(false);
					restore._restoreNewButton.setEnabled(false);
					restore._selectedBUD = (String)selectedNode.getUserObject();
					restore._selectedEntry = null;
				}
			}
			else {
				restore.runRestoreDialog(path);
				
				restore._backup.setDeleteEnabled(false);
				restore._findFileButton.setEnabled(true);
				restore._restoreOriginalButton.setEnabled(true);
				restore._restoreNewButton.setEnabled(true);
				
				// Delete stays off for other non-String nodes but is turned back on for a
				// catalogue, whose parent's String names its definition. A partial catalogue also
				// raises a warning that the paused backup lacks some files.
				if(selectedNode.getUserObject() instanceof CatalogueIndexEntry) {
					restore._selectedEntry = (CatalogueIndexEntry)selectedNode.getUserObject();
					DefaultMutableTreeNode parent = (DefaultMutableTreeNode)selectedNode.getParent();
					restore._selectedBUD = (String)parent.getUserObject();
					restore._backup.setDeleteEnabled(true);
					// Tell them it's paused
					if(restore._selectedEntry.isPartial()) {
						JOptionPane.showMessageDialog(restore._backup.getFrame(),
							"Because this backup was paused, it does not contain all the files that were selected to be backed up.\n" +
							"Consider restoring a different backup belonging to the same backup definition.\n",
							"Restoring paused backup",
							JOptionPane.WARNING_MESSAGE);
					}
				}
			}
		}
	}
}
