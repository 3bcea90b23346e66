package uk.co.solvifen.backup.GUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import uk.co.solvifen.backup.BackupDefIndex;
import uk.co.solvifen.backup.CatalogueIndexEntry;
import uk.co.solvifen.backup.client.ClientEnvironment;
import uk.co.solvifen.backup.client.ConnectionManager;
import uk.co.solvifen.backup.client.RestoreManager;
import uk.co.solvifen.backup.client.RestoreManagerAlreadyLoggedInException;
import uk.co.solvifen.backup.client.RestoreManagerAuthenticationException;
import uk.co.solvifen.backup.client.RestoreManagerConnectException;
import uk.co.solvifen.backup.client.RestoreManagerException;
import uk.co.solvifen.backup.client.RestoreSession;

/**
 * Restores backups from the server
 */
public class Restore implements TreeWillExpandListener, ActionListener {
	/**
	 * Restore panel
	 * 
	 */
	JPanel _restore;

	/**
	 * The definition tree
	 */
	JTree _restoreTree = null;
	
	/**
	 * Manager to restore files with
	 */
	RestoreManager _manager;
	
	/**
	 * Current selected restore session
	 */
	RestoreSession _session = null;
	
	/**
	 * Container for the restore tree
	 */
	JScrollPane _treeView;
	
	/**
	 * Split pane
	 */
	JSplitPane _split;
	
	/**
	 * Right hand panel
	 */
	JPanel _right;
	
	/**
	 * Delete button
	 */
	private JButton _delete;
	
	/**
	 * Main GUI
	 */
	BackupGUI _backup;
	
	/**
	 * Configuration
	 */
	private ClientEnvironment _environment;
	
	/**
	 * Restore dialog
	 */
	RestoreDialog _restoreDialog;
	
	/**
	 * Button for finding files on the client
	 */
	JButton _findFileButton;
	
	/**
	 * Button for restoring to original location
	 */
	JButton _restoreOriginalButton;
	
	/**
	 * Button for restoring to a new location
	 */
	JButton _restoreNewButton;
	
	/**
	 * Email confirmation checkbox
	 */
	JCheckBox _emailConfirmation;
	
	/**
	 * The progress meter to show during catalogue, file searches, etc
	 */
	ProgressMeterDialog _progressMeter;
	
	/** 
	 * Reference to this instance for use by the worker threads
	 */
	Restore _this;
	
	/**
	 * Date formatter
	 */
	DateFormat _df;
	
	/**
	 * Left panel
	 */
	private JPanel _left;
	
	/**
	 * Date on the left	
	 */
	JLabel _leftDateLabel;
	
	/**
	 * Please wait dialog
	 */
	private JDialog _wait;
	
	/**
	 * Please wait text
	 */
	private JLabel _waitLabel;
	
	/**
	 * Please wait animation
	 */
	private ImageIcon _waitIcon;
	
	/**
	 * Please wait animation
	 */
	private JLabel _waitAnim;

	/**
	 * Sizes of the backup definitions we know about
	 */
	Map _backupSizes;
	
	/**
	 * Total allocated size
	 */
	long _totalSize;

	/**
	 * The currently selected backup definition
	 */
	String _selectedBUD;

	/**
	 * The currently selected catalogue entry
	 */
	CatalogueIndexEntry _selectedEntry;

	/**
	 * Holds the last Find File dialog opened; it is replaced on each click of that button.
	 */
	private FindFilesDialog _findFilesDialog;
	
	/**
	 * @param environment The client configuration
	 * @param gui The GUI controlling the client
	 * @param title Title for the progress meter
	 * @param server Server setting passed to the restore manager
	 */
	public Restore(ClientEnvironment environment, BackupGUI gui, String title, String server) {
		// _backup must be set first, because the progress meter and buildWait both take their
		// parent frame from it.
		_backup=gui;
		_restore = new JPanel();
		_environment = environment;
		_restoreDialog = null;
		_findFilesDialog = null;
		_progressMeter = new ProgressMeterDialog(_backup.getFrame(), title);
		_this = this;
		_df = new SimpleDateFormat("E d MMM yyyy HH:mm");
		buildWait();
		_backupSizes = new HashMap();

		/// Create RestoreManager
		try {
			// Any failure while creating the manager shows the error and ends the process with
			// status 1, so the code below only runs with _manager set.
			ConnectionManager cm = ConnectionManager.getCM(_environment);
			_manager = new RestoreManager(_environment, _environment.getUser(), _environment.getPassword(), _environment.getReceptionistName(), cm, server);
		}
		catch(Exception e) {
			e.printStackTrace();
			displayError(e.toString());
			System.exit(1);
		}
		
		// The tree is in the left panel
		_restore.setLayout(new BorderLayout());
		_split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		_left = new JPanel(new BorderLayout());
		_treeView = new JScrollPane();
		_left.add(_treeView, BorderLayout.CENTER);
		
		// Date field on the left
		_leftDateLabel = new JLabel("", SwingConstants.CENTER);
		_left.add(_leftDateLabel, BorderLayout.NORTH);
	
		// Right has restore backation
		_right = new JPanel(new GridLayout(1, 1));
		_right.setBackground(Color.white);

		// Put it together
		_split.setLeftComponent(_left);
		_split.setRightComponent(_right);

		// Buttons
		JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 4, 4));
		
		// "Find File..." button
		_findFileButton = new JButton("Find File...");
		// The three buttons stay disabled until a tree selection enables them in TreeMouseAdapter,
		// and refresh disables them again.
		_findFileButton.setEnabled(false);
		_findFileButton.setMnemonic(KeyEvent.VK_F);
		_findFileButton.setToolTipText("Find a named file on the client");
		// Only Find File is handled by this class. The two restore buttons and the checkbox get
		// the current RestoreDialog as their listener in RestoreDialogThread.
		_findFileButton.addActionListener(this);
		buttonPanel.add(_findFileButton);
		
		// "Restore to original location" button
		_restoreOriginalButton = new JButton("Original location");
		_restoreOriginalButton.setEnabled(false);
		_restoreOriginalButton.setMnemonic(KeyEvent.VK_O);
		_restoreOriginalButton.setToolTipText("Restore files to the original location");
		buttonPanel.add(_restoreOriginalButton);
		
		// "Restore to new location" button
		_restoreNewButton = new JButton("New location...");
		_restoreNewButton.setEnabled(false);
		_restoreNewButton.setMnemonic(KeyEvent.VK_N);
		_restoreNewButton.setToolTipText("Restore files to a new location");
		buttonPanel.add(_restoreNewButton);
		
		// Email confirmation checkbox
		_emailConfirmation = new JCheckBox("Email Confirmation");
		// The checkbox state is read each time a RestoreDialog is built, so this default applies
		// to the first restore.
		_emailConfirmation.setSelected(true);
		buttonPanel.add(_emailConfirmation);
		
		// Bottom
		JLabel iconLabel = new JLabel(new ImageIcon("logo_restore_pane.gif"));
		JLabel textLabel = new JLabel("Restore files to...");
		
		JPanel southPanel = new JPanel(new BorderLayout());
		JPanel eastPanel = new JPanel();
		southPanel.add(eastPanel, BorderLayout.EAST);
	
		GridBagLayout layout = new GridBagLayout();
		eastPanel.setLayout(layout);
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.insets = new Insets(8, 4, 8, 8);

		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.gridwidth = 2;
		constraints.gridheight = 1;
		constraints.weightx = 1;
		constraints.weighty = 1;
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.WEST;
		layout.setConstraints(textLabel, constraints);
		eastPanel.add(textLabel);

		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.weightx = 1;
		constraints.weighty = 1;
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.WEST;
		layout.setConstraints(iconLabel, constraints);
		eastPanel.add(iconLabel);

		constraints.gridx = 1;
		constraints.gridy = 1;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.weightx = 1;
		constraints.weighty = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.CENTER;
		layout.setConstraints(buttonPanel, constraints);
		eastPanel.add(buttonPanel);

		// Add components
		_restore.add(_split, BorderLayout.CENTER);
		_restore.add(southPanel, BorderLayout.SOUTH);
	}
	
	/**
	 * Refresh the restore tree
	 */
	public void refresh() {
		// Buttons, delete and the right panel are cleared before the reload, so no control still
		// points at an entry from the old tree. The reload runs on RefreshThread, which keeps the
		// server calls off the event thread and locks the frame meanwhile.
		_findFileButton.setEnabled(false);
		_restoreOriginalButton.setEnabled(false);
		_restoreNewButton.setEnabled(false);

		_backup.setDeleteEnabled(false);

		// Remove any existing panel on the right
		_right.removeAll();
		_right.repaint();
		
		// Start the thread to load the tree, etc
		new RefreshThread(this).start();
	}
	
	/**
	 * Create the tree structure
	 */
	public void createTree(DefaultMutableTreeNode node) {
		// A new JTree with its own listeners is built on every refresh; RefreshThread then puts it
		// into the scroll pane.
		_restoreTree = new JTree(node);
		_restoreTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		((DefaultTreeCellRenderer)_restoreTree.getCellRenderer()).setLeafIcon(new ImageIcon("logo_restore_item.gif"));
		((DefaultTreeCellRenderer)_restoreTree.getCellRenderer()).setClosedIcon(new ImageIcon("logo_backup_item.gif"));
		((DefaultTreeCellRenderer)_restoreTree.getCellRenderer()).setOpenIcon(new ImageIcon("logo_backup_item.gif"));
		TreeMouseAdapter mouseListener = new TreeMouseAdapter(this);
		_restoreTree.addMouseListener(mouseListener);
		_restoreTree.addTreeWillExpandListener(this);
		
		// Ask server for list of backation definitions
		String[] defs = new String[]{};
		// defs starts empty, so on any failure below the error is shown, the sort and loop still
		// run, and the tree shows no definitions.
		try {
			// With password-on-restore set, a wrong password stops the listing through the
			// RestoreManagerException handler, which shows its message.
			if(_environment.getPasswordOnRestore() && !checkPassword()) {
				throw new RestoreManagerException("Incorrect password");
			}

			BackupDefIndex index = _manager.listBackupDefs();	
			// _totalSize changes only when the listing succeeds; on failure it keeps its earlier
			// value.
			_totalSize = index.getTotalSize();
			defs = index.getDefs();
		}
		catch (RestoreManagerAlreadyLoggedInException e) {
			displayError("Unable to log in to server:\n" + e.getMessage());
		}
		catch(RestoreManagerAuthenticationException e) {
			displayError("Authentication failure:\n" + e.getMessage());
		}
		catch(RestoreManagerConnectException e) {
			displayError("Unable to connect to server:\n" + e.getMessage());
		}
		catch(RestoreManagerException e) {
			displayError(e.getMessage());
		}
		catch(Exception e) {
			e.printStackTrace();
			displayError("Unable to list back up definitions:\n" + e);
		}

		// Sort the definitions array
		Arrays.sort(defs);

		// Add definitions to tree
		for(int i = 0; i < defs.length; i++) {
			DefaultMutableTreeNode defNode = new DefaultMutableTreeNode(defs[i]);
			node.add(defNode);

			// Add a sub-node so that the list can be expanded
			DefaultMutableTreeNode placeholder = new DefaultMutableTreeNode("");
			// The empty child makes the definition a non-leaf so it gets an expand handle.
			// ExpandThread removes it as child 0 on the first expansion.
			defNode.add(placeholder);
		}
		
		_restoreTree.setShowsRootHandles(true);
		// The root is expanded before it is hidden, so its definition children show as top-level
		// rows.
		_restoreTree.expandRow(0);
		_restoreTree.setRootVisible(false);
		_restoreTree.setVisible(true);
	}
	
	/**
	 * Listener for when branch is expanded; loads the catalogues the first time
	 */
	public void treeWillExpand(TreeExpansionEvent event)
	{
		// Catalogues are loaded only on a node's first expansion. Later expansions show the
		// children already added, even if the first load failed.
		if(!_restoreTree.hasBeenExpanded(event.getPath())) {
			DefaultMutableTreeNode lastPathComponent = (DefaultMutableTreeNode)event.getPath().getLastPathComponent();
			// The load runs on a worker thread, so the node opens showing the placeholder until
			// ExpandThread reports the structure change.
			new ExpandThread(this, lastPathComponent).start();
		}
	}

	/**
	 * Listener for when branch is collapsed
	 */
	public void treeWillCollapse(TreeExpansionEvent event)
	{
		// The right panel is cleared and the restore buttons disabled only when the selected node
		// lies inside the collapsing branch.
		if (event.getPath().isDescendant(_restoreTree.getSelectionPath())) {
			_right.removeAll();
			_right.repaint();
			_backup.setDeleteEnabled(true);
			_findFileButton.setEnabled(false);
			_restoreOriginalButton.setEnabled(false);
			_restoreNewButton.setEnabled(false);
		}
	}

	/**
	 * Create a new restoreDialog for the catalogue specified in node
	 */
	public void runRestoreDialog(TreePath path) {
		DefaultMutableTreeNode lastPathComponent = (DefaultMutableTreeNode)path.getLastPathComponent();
		// Fetching the catalogue needs server calls, so the dialog is built on a worker thread.
		new RestoreDialogThread(this, lastPathComponent).start();
	}
	
	/**
	 * Display an error dialogue
	 * 
	 * @param message The error message to display
	 */
	public void displayError(String message) {
		_backup.displayError(message);
	}
	
	/**
	 *  Create the 'wait' dialog
	 */
	public void buildWait() {
		// The dialog is modeless so the calling worker keeps running. Closing it is ignored, so
		// only the caller's dispose hides it.
		_wait = new JDialog(_backup.getFrame(), "Retrieving File Information", false);
		_wait.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

		GridBagLayout layout = new GridBagLayout();
		
		// Content pane
		Container contentPane = _wait.getContentPane();
		contentPane.setLayout(layout);
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.insets = new Insets(8, 8, 8, 8);

		_waitLabel = new JLabel("");
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.weightx = 1;
		constraints.weighty = 1;
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.CENTER;
		layout.setConstraints(_waitLabel, constraints);
		contentPane.add(_waitLabel);
		
		// Animated icon
		_waitIcon = new ImageIcon("logo_animated.gif");
		_waitAnim = new JLabel(_waitIcon);
		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.weightx = 1;
		constraints.weighty = 1;
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.CENTER;
		layout.setConstraints(_waitAnim, constraints);
		contentPane.add(_waitAnim);
	}
	
	public void actionPerformed(ActionEvent event) {
		String command = event.getActionCommand();
		
		if (event.getSource() == _findFileButton) {
			// Any open session is logged out first; the next expansion or catalogue selection
			// opens a new one.
			if(_session != null) {
				_session.logout();
				_session = null;
			}
			
			// _selectedEntry is null when a definition rather than a catalogue is selected.
			_findFilesDialog = new FindFilesDialog(_backup.getFrame(), _backup, _manager, _selectedBUD, _selectedEntry, _progressMeter);
		}
	}

	/**
	 * Display the please wait dialog
	 */
	public JDialog displayWait(String operation, String message) {
		// The same dialog is reused for every wait, and pack resizes it to fit the new message.
		// Callers dispose it when done.
		_waitLabel.setText(message);
		_wait.pack();
		_wait.setLocationRelativeTo(_backup.getFrame());
		_wait.setVisible(true);
		return _wait;
	}
	
	/**
	 * Register a delete to the server
	 */
	public void deleteDefinition(String definitionName) {
		// Order: confirm, log out any session on this definition, check the password if required,
		// then ask the server to delete.
		if(JOptionPane.showConfirmDialog(_backup.getFrame(), "Are you sure you wish to delete this data from our server?", "Delete From Server", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
			// Have we got this definition opened?
			try {
				// A failure while checking or closing the session is ignored, so the delete is
				// still attempted.
				if(_session != null && _session.getBackupDef().equals(definitionName)) {
					_session.logout();
					_session = null;
				}
			}
			catch(Exception e) {
				// No harm, no foul.
			}
			
			// Make backupServer do all the work.
			try {
				// The wrong-password message reaches the user through the RestoreManagerException
				// handler, and no delete request is sent.
				if(_environment.getPasswordOnRestore() && !checkPassword()) {
					throw new RestoreManagerException("An incorrect password has been used so we have been unable to delete the data from our servers. Please obtain the correct password and try again.");
				}

				_manager.deleteBackupDef(definitionName);
			}
			catch(RestoreManagerAuthenticationException e) {
				displayError("Authentication failure:\n" + e.getMessage());
			}
			catch(RestoreManagerConnectException e) {
				displayError("Unable to connect to server:\n" + e.getMessage());
			}
			catch(RestoreManagerException e) {
				displayError(e.getMessage());
			}
			catch(Exception e) {
				e.printStackTrace();
				displayError("Unable to delete definition from server:\n" + e.toString());
			}
		}
	}
	
	/**
	 * Delete the selected entry
	 */
	public void delete() {
		// Get node
		DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode)_restoreTree.getLastSelectedPathComponent();
		
		// Backup definition
		if(selectedNode.getUserObject() instanceof String) {
			// Display delete dialog (delete from server)
			DeleteDefinitionDialog dialog = new DeleteDefinitionDialog(_environment, _backup.getFrame(), _backup.getViewDef(), this, (String)selectedNode.getUserObject(), false, true);
			// A String user object marks a definition node; the root shares that type but is
			// hidden. The tree is rebuilt right after the dialog is shown.
			dialog.setVisible(true);
			refresh();
		}
		else if(selectedNode.getUserObject() instanceof CatalogueIndexEntry && selectedNode.getParent() != null && ((DefaultMutableTreeNode)selectedNode.getParent()).getUserObject() instanceof String) {
			// A catalogue entry is deleted only if its parent is a definition node and the user
			// confirms twice.
			if(JOptionPane.showConfirmDialog(_backup.getFrame(), "By clicking the \"Yes\" button below all existing data relating to this\nindividual backup that we are storing on our servers for you WILL BE\nDELETED. Your storage allocation may be reduced BUT PLEASE BE AWARE THAT\nTHIS DATA WILL BE ERASED AND CAN NEVER BE RESTORED.\n(Please note that depending on the amount of data you may be deleting\nfrom our servers this could take up to 30 minutes and as such the\nsoftware should be left alone whilst deleting data)", "Delete From Server", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				if(JOptionPane.showConfirmDialog(_backup.getFrame(), "Are you sure you wish to delete this data from our server?", "Delete From Server", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
					CatalogueIndexEntry entry = (CatalogueIndexEntry)selectedNode.getUserObject();
					String backupDefName = (String)((DefaultMutableTreeNode)selectedNode.getParent()).getUserObject();
	
					// Have we got this definition opened?
					try {
						// As in deleteDefinition, a session on the parent definition is logged out
						// first, and errors there are ignored.
						if(_session != null && _session.getBackupDef().equals(backupDefName)) {
							_session.logout();
							_session = null;
						}
					}
					catch(Exception e) {
						// No harm, no foul.
					}
					
					// Make backupServer do all the work.
					try {
						_manager.deleteCatalogue(backupDefName, entry.getName());
					}
					catch(RestoreManagerAuthenticationException e) {
						displayError("Authentication failure:\n" + e.getMessage());
					}
					catch(RestoreManagerConnectException e) {
						displayError("Unable to connect to server:\n" + e.getMessage());
					}
					catch(RestoreManagerException e) {
						displayError(e.getMessage());
					}
					catch(Exception e) {
						e.printStackTrace();
						displayError("Unable to delete definition from server:\n" + e.toString());
					}
					
					// Refresh the backups list to reflect the delete
					refresh();
				}
			}
		}
	}
	
	/**
	 * Return the JFrame currently shown
	 */
	public JFrame getFrame() {
		return _backup.getFrame();
	}
	
	/**
	 * Return the panel to show to the world
	 */
	public JPanel getPanel() {
		return _restore;
	}
	
	/**
	 * Signal to clean up any open sessions.
	 */
	public void cleanUp() {
		// The session is logged out before the manager disconnects. Either may be null, and
		// _session is cleared so a second call skips the logout.
		if(_session != null) {
			_session.logout();
			_session = null;
		}
		
		if(_manager != null) {
			_manager.disconnect();
		}
	}
	
	/**
	 * Signal to clean up and move to another thread. 
	 */
	public void cleanUpAsync() {
		// The view is emptied at once on the calling thread, while logout and disconnect run on
		// CleanUpThread.
		_treeView.setViewportView(new JPanel());
		_right.removeAll();
		_right.repaint();
		new CleanUpThread(this).start();
	}
	
	/**
	 * Get the password from the user
	 * 
	 * @return True if the password is correct, false otherwise
	 */
	public boolean checkPassword() {
		// Delegates to the main GUI.
		return _backup.checkPassword();
	}
}
