package uk.co.solvifen.backup.GUI;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import uk.co.solvifen.backup.CatalogueIndex;
import uk.co.solvifen.backup.CatalogueIndexEntry;
import uk.co.solvifen.backup.client.RestoreManagerAlreadyLoggedInException;
import uk.co.solvifen.backup.client.RestoreManagerAuthenticationException;
import uk.co.solvifen.backup.client.RestoreManagerConnectException;
import uk.co.solvifen.backup.client.RestoreManagerException;

/**
 * Thread to expand the backup definitions in the tree
 */
class ExpandThread extends Thread {
	private final DefaultMutableTreeNode expandNode;
	private final Restore restore;

	ExpandThread(Restore restore, DefaultMutableTreeNode expandNode) {
		this.restore=restore;
		this.expandNode = expandNode;
	}

	public void run() {
		String backupDef;
		CatalogueIndex catalogueIndex;

		restore._backup.lockFrame();
		
		// display a wait cursor
		JDialog wait = restore.displayWait("Retrieving File Information", "Please wait whilst file information is read from the server");

		try {
			// The root is also a String node, but it never triggers a catalogue load.
			if(expandNode.getUserObject() instanceof String && !expandNode.equals(restore._restoreTree.getModel().getRoot())) {
				backupDef = (String)expandNode.getUserObject();

				// Do we have a session for this backation set?
				if(restore._session == null || !restore._session.getBackupDef().equals(backupDef)) {
					// Close existing session
					if(restore._session != null) {
						// Only one session is open at a time; moving to another definition logs
						// out the current one first.
						restore._session.logout();
						restore._session = null;
					}

					// Open session to the backation set
					restore._session = restore._manager.getSession(backupDef);
				}
				
				Object scanner = null;
				
				// Get catalogue index from server
				catalogueIndex = restore._session.getCatalogueIndex();
				// The size is cached per definition so RestoreDialogThread can pass it to
				// RestoreDialog.
				restore._backupSizes.put(backupDef, new Long(catalogueIndex.getBytes()));
				
				// Convert it to an array of entries
				final CatalogueIndexEntry[] entries = catalogueIndex.toArrayIncPartial();
				
				// The tree is changed on the event thread, which paints it.
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						// Remove the placeholder node
						expandNode.remove(0);
						
						// Add new entries
						for(int j = 0; j < entries.length; j++) {
							// Child 0, removed above, is the placeholder from createTree. A failed
							// load leaves it in place, and the node is not loaded again until the
							// tree is refreshed.
							DefaultMutableTreeNode newChild = new DefaultMutableTreeNode(entries[j]);
							// Children are added directly on the node, so the model is told of the
							// change afterwards.
							expandNode.add(newChild);
						}
						
						// Notify changes
						((DefaultTreeModel)restore._restoreTree.getModel()).nodeStructureChanged(expandNode);
					}
				});
			}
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
			restore.displayError("Unable to retrieve catalogue index:\n" + e.toString());
		}

		// Hide please wait cursor
		wait.dispose();
		// This is reached after errors too, since every handler returns normally, so the frame is
		// always unlocked.
		restore._backup.unlockFrame();
	}
}
