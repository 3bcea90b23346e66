/*
 * Loads a selected catalogue and shows its files in the right-hand panel, off the event thread. It
 * acts only on nodes holding a CatalogueIndexEntry, and the parent node's String names the backup
 * definition. It reuses Restore's shared session when that session belongs to the definition;
 * otherwise it logs out and opens a new one. It then fetches the catalogue and builds a
 * RestoreDialog wired to the restore buttons and the email checkbox. The frame stays locked for
 * the whole run, and the wait dialog is shown while the server is read.
 */
package uk.co.solvifen.backup.GUI;

import javax.swing.JDialog;
import javax.swing.tree.DefaultMutableTreeNode;

import uk.co.solvifen.backup.Catalogue;
import uk.co.solvifen.backup.CatalogueIndexEntry;
import uk.co.solvifen.backup.client.RestoreManagerAlreadyLoggedInException;
import uk.co.solvifen.backup.client.RestoreManagerAuthenticationException;
import uk.co.solvifen.backup.client.RestoreManagerConnectException;
import uk.co.solvifen.backup.client.RestoreManagerException;

/**
 * Thread used for showing the restoredialog
 */
class RestoreDialogThread extends Thread {
	private final DefaultMutableTreeNode selectedNode;
	private final Restore restore;

	RestoreDialogThread(Restore  restore, DefaultMutableTreeNode selectedNode) {
		this.restore=restore;
		this.selectedNode = selectedNode;
	}

	public void run() { 
		restore._backup.lockFrame();
		
		// Selected a catalogue
		if(selectedNode.getUserObject() instanceof CatalogueIndexEntry) {
			// display a wait cursor
			JDialog wait = restore.displayWait("Retrieving File Information", "Please wait whilst file information is read from the server");
			CatalogueIndexEntry entry = (CatalogueIndexEntry)selectedNode.getUserObject();
			DefaultMutableTreeNode parent = (DefaultMutableTreeNode)selectedNode.getParent();
			Catalogue catalogue;

			try {
				// Do we have a session for this backup set?
				if(restore._session == null || !restore._session.getBackupDef().equals((String)parent.getUserObject())) {
					// Close exist session
					if(restore._session != null) {
						restore._session.logout();
						restore._session = null;
					}

					// Open a session
					restore._session = restore._manager.getSession((String)parent.getUserObject());
				}
				
				// Get the catalogue
				long size = 0;

				// The definition size recorded by ExpandThread is looked up in _backupSizes. A
				// missing entry makes longValue throw on null, and the empty catch then leaves
				// size at 0.
				try {
					size = ((Long)restore._backupSizes.get(restore._session.getBackupDef())).longValue();
				}
				catch(Exception e) {
				}

				catalogue = restore._session.getCatalogue(entry.getName());
			
				// Create the restore dialog to show the files in the catalogue
				restore._restoreOriginalButton.removeActionListener(restore._restoreDialog);
				restore._restoreNewButton.removeActionListener(restore._restoreDialog);
				restore._emailConfirmation.removeActionListener(restore._restoreDialog);
				
				// The previous dialog is detached from the buttons and checkbox before the new one
				// is built, and the new one is attached after, so each click reaches only the
				// current catalogue's dialog.
				restore._restoreDialog = new RestoreDialog(restore._session, catalogue, restore._this, restore._backup, restore._progressMeter, size, restore._totalSize, restore._emailConfirmation.isSelected());

				restore._restoreOriginalButton.addActionListener(restore._restoreDialog);
				restore._restoreNewButton.addActionListener(restore._restoreDialog);
				restore._emailConfirmation.addActionListener(restore._restoreDialog);
			
				// The new dialog's panel replaces whatever was on the right, and revalidate makes
				// the layout pick up the new child.
				restore._right.removeAll();
				restore._right.add(restore._restoreDialog.getPanel());
				restore._right.revalidate();
				restore._restore.revalidate();
			}
			catch (RestoreManagerAlreadyLoggedInException e) {
				restore.displayError("Unable to log in to server:\n" + e.getMessage());
			}
			catch(RestoreManagerAuthenticationException e) {
				restore.displayError("Authentication failure:\n" + e.getMessage());
			}
			catch(RestoreManagerConnectException e) {
				restore.displayError("Unable to connect to server:\n" + e.getMessage());
			}
			catch(RestoreManagerException e) {
				restore.displayError(e.getMessage());
			}
			catch(Exception e) {
				e.printStackTrace();
				restore.displayError("Unable to retrieve catalogue:\n" + e.toString());
			}

			// Hide please wait cursor
			wait.dispose();
		}

		restore._backup.unlockFrame();
	}
}
