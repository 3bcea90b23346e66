/*
 * Builds and runs the Swing main window of the backup client. It has three tabs: a backup tab with
 * a definition list and an editor side by side and the schedule below, a restore tab, and a client
 * log tab. Every menu item and tool button reports to one actionPerformed, which matches on the
 * command text or the event source. Which actions are enabled depends on shared state: whether the
 * list has a selection, whether the editor holds a just-created definition, and which tab is
 * showing. definitionSelected, noDefinitionSelected, stateChanged and the New handler each rewrite
 * that state. A backup runs on its own thread while an input-blocking glass pane covers the frame.
 * main chooses between an offline upload frame, a registration form and this window, and on
 * non-Windows systems may first relaunch the program with raised privileges.
 */
package uk.co.solvifen.backup.GUI;

import com.sun.net.ssl.internal.ssl.Provider;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.security.Security;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import uk.co.solvifen.backup.CSVPairsFile;
import uk.co.solvifen.backup.HexUtils;
import uk.co.solvifen.backup.NameValidator;
import uk.co.solvifen.backup.client.BackupDaemon;
import uk.co.solvifen.backup.client.BackupDefinition;
import uk.co.solvifen.backup.client.BackupManager;
import uk.co.solvifen.backup.client.BackupManagerAbortException;
import uk.co.solvifen.backup.client.BackupManagerAlreadyLoggedInException;
import uk.co.solvifen.backup.client.BackupManagerAuthenticationException;
import uk.co.solvifen.backup.client.BackupManagerException;
import uk.co.solvifen.backup.client.BackupManagerPartialException;
import uk.co.solvifen.backup.client.BrowserLauncher;
import uk.co.solvifen.backup.client.ClientEnvironment;
import uk.co.solvifen.backup.client.ConnectionManager;
import uk.co.solvifen.backup.client.OfflineTransferManager;
import uk.co.solvifen.backup.client.OfflineUploadManager;
import uk.co.solvifen.backup.client.RegistrationForm;
import uk.co.solvifen.backup.client.VirtualBackupFileManager;

/**
 * Registers itself as the listener for its own menu items and tool buttons, for tab changes, for
 * selection changes in the definition list, and for changes in the editor.
 */
public class BackupGUI implements
	ActionListener,
	ChangeListener,
	ViewDefChangeListener,
	EditDefinitionChangedListener
{

	/**
	 * Package-visible main window; it is the parent for every dialog opened here, and it carries
	 * the menu bar and the glass pane.
	 */
	JFrame               _backupFrame;
	private JTabbedPane  _tabPane;
	private JPanel       _viewTab;
	private JMenuItem    _new, _saveAs, _save, _backupNow, _backupOffline, _clearAll,
			     _refresh;
	private JCheckBoxMenuItem _showToolBar, _isActive, _sendConfirmation,
			     _sendReceipt, _followLinks, _passwordOnRestore,
			     _backupMonitor, _estimateBackupSizeOnSave;
	private JMenuItem    _fileFilters, _reconfigureClient, _connectionOptions,
			     _serviceOptions;
	EditDefinition         _editDef;
	ViewDefinitions        _viewDef;
	private JMenuItem    _delete;
	private JToolBar     _toolbar;
	/**
	 * True while the definition list has a selected row; combined with _editDef.isEmpty() it
	 * decides whether saving is offered.
	 */
	private boolean      _selection;
	private BackupDefinition _selectedDef;
	/**
	 * True from a successful New until a list row is selected, so that an empty list selection
	 * does not wipe the unsaved definition in the editor.
	 */
	private boolean      _currentDefIsNew;

	/**
	 * Caches a successful restore password check; every tab change clears it, and so does the
	 * password option before it asks again.
	 */
	private boolean      _porAuthorised = false;

	private JButton      _saveTool,
			     _newTool,
			     _refreshTool,
			     _deleteTool,
			     _backupNowTool,
			     _helpTool,
			     _updateTool,
			     _undoTool,
			     _daemonTool;
	private JMenuItem    _daemonStatus, _training;
	private Thread       _daemonThread;
	private static final String DAEMON_TIP_1 = "No scheduled backup in progress";
	private static final String DAEMON_TIP_2 = "Scheduled backup in progress";
	/**
	 * Path relative to the working directory, joined with the platform separator; the Training
	 * menu item only exists when the file is found there.
	 */
	private static final String TRAINING_FILE = "offline" +
			System.getProperty("file.separator") +
			"cbt.htm";
	private static final String HELP_FILE = "offline" +
			System.getProperty("file.separator") +
			"index.htm";


	private JSplitPane	 _split;
	private JPanel       _editPanel;
	private JPanel       _viewPanel;
	private ClientLogPanel _clientLogPanel;
	ClientEnvironment _environment;

	/**
	 * Shared with the delete dialog and with tab handling; tab changes and exit call its clean-up
	 * methods when it is non-null.
	 */
	private Restore _restore = null;
	/**
	 * Stays null when the title bar icon could not be loaded, which leaves the frame with no
	 * custom icon.
	 */
	private BufferedImage _buffImage;

	/**
	 * Shown by lockFrame and hidden by unlockFrame around a backup run.
	 */
	private JComponent _glassPane;

	private VirtualBackupFileManager virtualBackupFileManager = VirtualBackupFileManager.getInstance();
	private VServerAdminDialog _vServerAdmin;
	private JMenuItem _addVServer;
	/**
	 * Serves both as the menu label and as the action command that actionPerformed compares
	 * against, so the two always match.
	 */
	private static String ADD_VSERVER_MENU = "Virtual File Server Admin";

	/**
	 * Key-value branding lookups; every read here passes a default for a missing key.
	 */
	private CSVPairsFile brandInformation;
	String _brand;
	/**
	 * Handed to each BackupManager this window creates.
	 */
	String _failureLogMessage;

	/**
	 * Both titles get the brand as a prefix in the constructor when a brand name is configured.
	 */
	private String _restoreProgressTitle = "Restore Progress";
	String _backupProgressTitle = "Backup Progress";

	public BackupGUI(BackupDefinition currentDef, ClientEnvironment environment){
		// Relabels the file-name field of file choosers. It is a UIManager default, so it affects
		// choosers created after this point.
		UIManager.put("FileChooser.fileNameLabelText", "Folder name");

		// Set look and feel of GUI components
		if(!(ClientEnvironment.isWindows() || ClientEnvironment.isMacOS())){
			// If the look and feel cannot be set, the failure is ignored and Swing keeps its
			// default.
			try {
				UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
			} catch (Exception e) { }
		} else {
			try {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (Exception e) { }
		}

		// Place JMenuBar at top of screen: Mac OS X only.
		System.setProperty("apple.laf.useScreenMenuBar", "true");

		_environment = environment;

		// Asks the backup daemon to update and waits for it. If that fails, the error is only
		// shown and the window is still built.
		try {
			BackupDaemon.sendUpdateWait(_environment);
		} catch(Exception e){
			e.printStackTrace();
			displayError("Unable to connect to backup daemon.");
		}

		// Display any unix utils error
		if(_environment.getUnixUtilsError() != null){
			displayError("Unable to load Unix utilities " +
					"(file attributes and symbolic links will " +
					"not be preserved):\n" +
					_environment.getUnixUtilsError());
		}


		// Read from the working directory; it supplies the window title, the brand name, the
		// failure log message and the About title.
		brandInformation = new CSVPairsFile("clientInformation.csv");

		// substitute user name as appropriate
		String mainWindowTitle = HexUtils.substitute(
				brandInformation.getValue("Main Window Title", "Main Window"),
				"$USER_NAME$",
				_environment.getUser());

		// An empty brand, which is also the result when the key is missing, leaves the default
		// progress titles in place.
		_brand = brandInformation.getValue("Brand Name", "");

		_failureLogMessage = brandInformation.getValue("Backup Failed Log Message", "Please contact your supplier");

		// For example, a brand of "B" gives "B Restore Progress" and "B Backup Progress".
		if(!"".equals(_brand)){
			_restoreProgressTitle = _brand + " Restore Progress";
			_backupProgressTitle = _brand + " Backup Progress";
		}

		// Get icon for title bar
		Image icon = (new ImageIcon("logo_title_bar.gif")).getImage();
		// A missing or unreadable image reports a non-positive size, and no BufferedImage can be
		// made from that, so _buffImage then stays null.
		if(icon.getWidth(null) > 0 && icon.getHeight(null) > 0){
			_buffImage = new BufferedImage(icon.getWidth(null), icon.getHeight(null), BufferedImage.TYPE_INT_ARGB);
			_buffImage.getGraphics().drawImage(icon, 0, 0, null);
		}

		// Create frame and exit on close button
		_backupFrame = new JFrame(mainWindowTitle);
		_backupFrame.setIconImage(_buffImage);
		// Closing only exits when nothing is unsaved or the user agrees to lose the changes.
		_backupFrame.addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e) {
				if(!isChanged() || warnChanged() == JOptionPane.YES_OPTION){
					exit();
				}
			}
		});
		// The empty paint leaves the pane see-through, and the wait cursor shows that work is in
		// progress.
		_glassPane = new JPanel(){
			public void paint(Graphics g){
				// paints nothing; only blocks input while visible
			}
		};
		_glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// An attached mouse listener makes the glass pane take the mouse events, so clicks never
		// reach the components below it.
		_glassPane.addMouseListener(new MouseAdapter(){
			// do not process any mouse events
		});
		_backupFrame.setGlassPane(_glassPane);

		_tabPane  = new JTabbedPane();

		// A failure here is reported together with the exception text.
		try {
			_viewDef = new ViewDefinitions(this, new File(_environment.getBackupDefinitionsDir()), _environment.getBackupScheduleFile());
			_viewDef.addViewDefChangeListener(this);
		} catch(Exception e){
			e.printStackTrace();
			displayError("Unable to read backup definitions.\n" +
					e.toString());
		}

		// The window starts with no list selection and no new definition; main passes null as
		// currentDef.
		_selectedDef = currentDef;
		_selection = false;
		_currentDefIsNew = false;

		_editDef = new EditDefinition(currentDef, new File(_environment.getBackupDefinitionsDir()), this);

		_editDef.addEditDefinitionChangedListener(this);

		// A single-cell grid makes each wrapped panel fill its side of the split pane.
		_viewPanel = new JPanel(new GridLayout(1, 1));
		_viewPanel.add(_viewDef.getPanel());
		_editPanel = new JPanel(new GridLayout(1, 1));
		_editPanel.add(_editDef.getPanel());

		_split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

		_split.setRightComponent(_editPanel);
		_split.setLeftComponent(_viewPanel);

		_viewTab = new JPanel(new BorderLayout());
		_viewTab.add(_split, BorderLayout.CENTER);
		// The schedule panel belongs to the editor and spans the foot of the backup tab.
		_viewTab.add(_editDef.getSchedule().getPanel(), BorderLayout.SOUTH);

		// Reads ClientLog.txt from the working directory.
		_clientLogPanel = new ClientLogPanel(new File("ClientLog.txt"));

		_restore = new Restore(_environment,this, _restoreProgressTitle, _brand);

		// Add tabs to tab pane
		_tabPane.add("     Backup     ", _viewTab);
		_tabPane.add("     Restore Files     ", _restore.getPanel());
		_tabPane.add("     Client Log     ", _clientLogPanel);

		// The listener is attached after the tabs are added, so the selection change caused by
		// adding the first tab does not reach stateChanged.
		_tabPane.addChangeListener(this);

		_backupFrame.getContentPane().add(_tabPane);
		JMenuBar menuBar = new JMenuBar();

		_backupFrame.setJMenuBar(menuBar);
		JMenu file = new JMenu("File");

		menuBar.add(file);
		_new = new JMenuItem("New");
		_new.addActionListener(this);
		file.add(_new);
		file.addSeparator();
		_saveAs = new JMenuItem("Save as");
		_saveAs.addActionListener(this);
		file.add(_saveAs);
		// Save as, Save, Delete and Backup now all start disabled; selecting a row or creating a
		// definition turns them on.
		_saveAs.setEnabled(false);
		_save = new JMenuItem("Save");
		_save.addActionListener(this);
		file.add(_save);
		_save.setEnabled(false);
		file.addSeparator();
		_delete = new JMenuItem("Delete...");
		_delete.addActionListener(this);
		file.add(_delete);
		_delete.setEnabled(false);
		file.addSeparator();
		_backupNow = new JMenuItem("Backup now");
		_backupNow.addActionListener(this);
		file.add(_backupNow);
		_backupNow.setEnabled(false);

		_backupOffline = new JMenuItem("Backup Now to Local Drive");
		_backupOffline.addActionListener(this);
		// The item is only placed in the menu when an offline public key is present, but it is
		// still created and enabled or disabled everywhere else.
		if (OfflineTransferManager.offlinePublicKeyPresent())
		{file.add(_backupOffline);}
		_backupOffline.setEnabled(false);

		// It gets no action listener here; it is passed to DaemonProgressDialog at the end of the
		// constructor.
		_daemonStatus = new JMenuItem("Backup status");
		file.add(_daemonStatus);
		_daemonStatus.setEnabled(true);

		file.addSeparator();
		JMenuItem exit = new JMenuItem("Exit");
		exit.addActionListener(this);
		file.add(exit);

		JMenu edit = new JMenu("Edit");
		menuBar.add(edit);
		_isActive = new JCheckBoxMenuItem("Active");

		_isActive.addActionListener(this);
		_isActive.setEnabled(true);

		_sendConfirmation = new JCheckBoxMenuItem("Send confirmation email");
		_sendConfirmation.addActionListener(this);
		_sendConfirmation.setEnabled(false);

		_sendReceipt = new JCheckBoxMenuItem("Send digital receipt");
		_sendReceipt.addActionListener(this);
		_sendReceipt.setEnabled(false);

		_followLinks = new JCheckBoxMenuItem("Follow symbolic links");
		_followLinks.addActionListener(this);
		_followLinks.setEnabled(false);

		// The check boxes follow currentDef when there is one. Otherwise they default to active
		// and confirmation on, and receipt and link following off.
		if(currentDef != null){
			_isActive.setSelected(currentDef.isActive());
			_sendConfirmation.setSelected(currentDef.getSendSuccessMail());
			_sendReceipt.setSelected(currentDef.getSendReceipt());
			_followLinks.setSelected(currentDef.getFollowLinks());
		} else {
			_isActive.setSelected(true);
			_sendConfirmation.setSelected(true);
			_sendReceipt.setSelected(false);
			_followLinks.setSelected(false);
		}

		edit.add(_isActive);
		// The field is named _clearAll, but this item is Undo; it calls _editDef.clearAll in
		// actionPerformed.
		_clearAll = new JMenuItem("Undo");
		_clearAll.addActionListener(this);
		edit.add(_clearAll);

		// Created once and reused; the virtual server menu item only repositions it and shows it.
		_vServerAdmin = new VServerAdminDialog(_backupFrame);

		_addVServer = new JMenuItem(ADD_VSERVER_MENU);
		_addVServer.addActionListener(this);

		// The virtual server admin item is added to the Edit menu on Windows only.
		if(ClientEnvironment.isWindows()){
			edit.add(_addVServer);
		}

		JMenu view = new JMenu("View");
		menuBar.add(view);

		_refresh = new JMenuItem("Refresh");
		_refresh.setEnabled(true);
		_refresh.addActionListener(this);
		view.add(_refresh);

		_showToolBar = new JCheckBoxMenuItem("Show tool bar");
		_showToolBar.setSelected(true);
		_showToolBar.addActionListener(this);
		view.add(_showToolBar);

		JMenu options = new JMenu("Options");
		menuBar.add(options);

		options.add(_sendConfirmation);

		// These two options only appear in the menu when the environment flags allow them, yet the
		// rest of the class still enables and sets them.
		if(_environment.getShowDigitalReceipt()){
			options.add(_sendReceipt);
		}

		if(_environment.getUseUnixUtils()){
			options.add(_followLinks);
		}

		// These three options start from the saved environment settings, and each toggle writes
		// the properties back.
		_passwordOnRestore = new JCheckBoxMenuItem("Password required for restore");
		_passwordOnRestore.addActionListener(this);
		_passwordOnRestore.setEnabled(true);
		_passwordOnRestore.setSelected(_environment.getPasswordOnRestore());
		options.add(_passwordOnRestore);

		_backupMonitor = new JCheckBoxMenuItem("Failed Backup Notifications");
		_backupMonitor.addActionListener(this);
		_backupMonitor.setEnabled(true);
		_backupMonitor.setSelected(_environment.getBackupMonitorEnabled());
		options.add(_backupMonitor);

		_estimateBackupSizeOnSave = new JCheckBoxMenuItem("Estimate Backup Size On Save");
		_estimateBackupSizeOnSave.addActionListener(this);
		_estimateBackupSizeOnSave.setEnabled(true);
		_estimateBackupSizeOnSave.setSelected(_environment.getEstimateBackupSizeOnSave());
		options.add(_estimateBackupSizeOnSave);

		options.addSeparator();

		_fileFilters = new JMenuItem("Edit File Filters...");
		_fileFilters.addActionListener(this);
		_fileFilters.setEnabled(false);
		options.add(_fileFilters);

		options.addSeparator();

		_reconfigureClient = new JMenuItem("Update My Account Details...");
		_reconfigureClient.addActionListener(this);
		_reconfigureClient.setEnabled(true);
		options.add(_reconfigureClient);

		_connectionOptions = new JMenuItem("Proxy Options...");
		_connectionOptions.addActionListener(this);
		_connectionOptions.setEnabled(true);
		options.add(_connectionOptions);

		if(_environment.getUseServiceUtils()){
			// _serviceOptions stays null unless service utilities are used; source.equals(null) is
			// false, so its handler then never matches.
			_serviceOptions = new JMenuItem("Set-up Windows Service...");
			_serviceOptions.addActionListener(this);
			_serviceOptions.setEnabled(true);
			options.add(_serviceOptions);
		}


		JMenu help = new JMenu("Help");
		menuBar.add(help);

		File trainingFile = new File(TRAINING_FILE);
		File helpFile = new File(HELP_FILE);

		// The Help item exists only when offline/index.htm is present under the working directory.
		if(helpFile.exists()){
			JMenuItem doHelp = new JMenuItem("Help");
			doHelp.addActionListener(this);
			help.add(doHelp);
		}

		// Otherwise _training stays null, and the equals check in actionPerformed simply never
		// matches.
		if(trainingFile.exists() && _environment.isWindows()){
			_training = new JMenuItem("Training");
			_training.addActionListener(this);
			help.add(_training);
		}

		JMenuItem about = new JMenuItem("About");
		about.addActionListener(this);
		help.add(about);

		//Create toolbar
		_toolbar = new JToolBar();

		// Zero toolbar margin plus one pixel above and below each button keeps the toolbar
		// compact.
		Insets spacing = new Insets(0, 0, 0, 0);
		Insets buttonSpaceing = new Insets(1, 0, 1, 0);
		_toolbar.setMargin(spacing);

		_newTool = new JButton(new ImageIcon("toolbar_new_icon.gif"));
		_newTool.addActionListener(this);
		_newTool.setToolTipText("Create a new backup definition");
		_newTool.setMargin(buttonSpaceing);
		_toolbar.add(_newTool);

		_saveTool = new JButton(new ImageIcon("toolbar_save_icon.gif"));
		_saveTool.addActionListener(this);
		_saveTool.setToolTipText("Save backup definition");
		_saveTool.setMargin(buttonSpaceing);
		_saveTool.setEnabled(false);
		// The New button copies the preferred size of the Save button, so the two buttons match.
		_newTool.setPreferredSize(_saveTool.getPreferredSize());
		_toolbar.add(_saveTool);

		_undoTool = new JButton(new ImageIcon("toolbar_undo_icon.gif"));
		_undoTool.addActionListener(this);
		_undoTool.setToolTipText("Undo");
		_undoTool.setEnabled(true);
		_undoTool.setMargin(buttonSpaceing);
		_toolbar.add(_undoTool);

		_refreshTool = new JButton(new ImageIcon("toolbar_refresh_icon.gif"));
		_refreshTool.addActionListener(this);
		_refreshTool.setToolTipText("Refresh backup and client log information");
		_refreshTool.setEnabled(true);
		_refreshTool.setMargin(buttonSpaceing);
		_toolbar.add(_refreshTool);

		_deleteTool = new JButton(new ImageIcon("toolbar_delete_icon.gif"));
		_deleteTool.addActionListener(this);
		_deleteTool.setToolTipText("Delete selected definition");
		_deleteTool.setEnabled(false);
		_deleteTool.setMargin(buttonSpaceing);
		_toolbar.add(_deleteTool);

		_updateTool = new JButton(new ImageIcon("toolbar_update_icon.gif"));
		_updateTool.addActionListener(this);
		// The button is enabled only when an update URL is known; updateClientUpdate repeats this
		// check later.
		if(_environment.getUpdateURL() == null){
			_updateTool.setToolTipText(UPDATE_TIP_1);
			_updateTool.setEnabled(false);
		} else {
			_updateTool.setToolTipText(UPDATE_TIP_2);
			_updateTool.setEnabled(true);
		}
		_updateTool.setMargin(buttonSpaceing);
		// The update button is only placed on the toolbar when enabled by the environment, but its
		// state is still kept up to date.
		if(_environment.getShowClientUpdate()){
			_toolbar.add(_updateTool);
		}

		_backupNowTool = new JButton(new ImageIcon("toolbar_backup_icon.gif"));
		_backupNowTool.addActionListener(this);
		_backupNowTool.setToolTipText("Back up selected definition now");
		_backupNowTool.setEnabled(false);
		_backupNowTool.setMargin(buttonSpaceing);
		_toolbar.add(_backupNowTool);



		// It gets no action listener here; it and both daemon tool tips are passed to
		// DaemonProgressDialog.
		_daemonTool = new JButton(new ImageIcon("toolbar_status_icon.gif"));
		_daemonTool.setToolTipText(DAEMON_TIP_1);
		_daemonTool.setEnabled(false);
		_daemonTool.setMargin(buttonSpaceing);
		_toolbar.add(_daemonTool);


		if(helpFile.exists()){
			_helpTool = new JButton(new ImageIcon("toolbar_help_icon.gif"));
			_helpTool.addActionListener(this);
			_helpTool.setToolTipText("Help");
			_helpTool.setEnabled(true);
			_helpTool.setMargin(buttonSpaceing);
			_toolbar.add(_helpTool);
		}


		_backupFrame.getContentPane().add(_toolbar, BorderLayout.NORTH);
		// pack below replaces this size, so in effect only the top-left position remains.
		_backupFrame.setBounds(0, 0, 760, 550);


		// Resize client panel to fit screen: leaving a small gap
		Dimension size = _viewDef.getPanel().getPreferredSize();

		// The split panels get 82% of the list panel's preferred width and 84% of its height,
		// using integer division. For example, 1000×600 becomes 820×504.
		int height = size.height;
		int width = size.width;

		int resizeWidth = (width * 82) / 100;
		int resizeHeight = (height * 84) / 100;

		Dimension resize = new Dimension(resizeWidth, resizeHeight);

		// Alter sizes of the various panels
		_viewDef.getPanel().setPreferredSize((Dimension)resize.clone());
		// Each setter receives its own clone, so no two panels share one mutable Dimension.
		_viewDef.getPanel().setMaximumSize((Dimension)resize.clone());
		_editDef.getPanel().setPreferredSize((Dimension)resize.clone());
		_editDef.getPanel().setMaximumSize((Dimension)resize.clone());

		_backupFrame.pack();
		// If showing the frame with the icon throws IllegalArgumentException, it is retried
		// without an icon.
		try {
			_backupFrame.setVisible(true);
		} catch(IllegalArgumentException iae){
			// don't use an icon if it can't be loaded
			_backupFrame.setIconImage(null);
			_backupFrame.setVisible(true);
		}

		// Move split panel divider to position of 55 (%)
		// NB: Should be called after the frame has been
		// set visible.
		_split.setDividerLocation(0.55);

		// The dialog is given the daemon button, the status item and both tips; no reference to it
		// is kept here.
		new DaemonProgressDialog(_environment, _backupFrame,
				_daemonTool, _daemonStatus, DAEMON_TIP_1, DAEMON_TIP_2, _brand);

		// set selected definition to the first one (if there is one)
		try
		{_viewDef.setRowSelected(0);}
		catch(Exception ignored){}
	}


	// Method called by implementations of the ViewDefChangeListener interface
	public void definitionSelected(BackupDefinition currentDef){
		// Enables every action that needs a selected definition and records the selection. The
		// editor then shows the definition.
		_delete.setEnabled(true);
		_backupNow.setEnabled(true);
		_backupOffline.setEnabled(true);
		_deleteTool.setEnabled(true);
		_backupNowTool.setEnabled(true);
		_saveTool.setEnabled(true);
		_save.setEnabled(true);
		_saveAs.setEnabled(true);
		_selection = true;
		_selectedDef = currentDef;
		_currentDefIsNew = false;
		_isActive.setSelected(currentDef.isActive());
		_isActive.setEnabled(true);
		_sendConfirmation.setEnabled(true);
		_sendReceipt.setEnabled(true);
		_followLinks.setEnabled(true);
		_fileFilters.setEnabled(true);
		displayNewEditDefinition(currentDef);
		// The check box is set again after the editor has switched, so it ends on this
		// definition's value whatever the switch set it to.
		_isActive.setSelected(currentDef.isActive());
	}


	/**
	 * When the editor holds a just-created definition, it keeps its content and saving stays
	 * enabled. Otherwise the editor is cleared and the edit actions are disabled.
	 */
	public void noDefinitionSelected(){
		_delete.setEnabled(false);
		_backupNow.setEnabled(false);
		_backupOffline.setEnabled(false);
		_deleteTool.setEnabled(false);
		_backupNowTool.setEnabled(false);
		_selection = false;
		_selectedDef = null;
		if(!_currentDefIsNew){
			_editDef.displayEmptyTree(); // Change to an empty tree
			_saveTool.setEnabled(false);
			_save.setEnabled(false);
			_saveAs.setEnabled(false);
			_sendConfirmation.setEnabled(false);
			_sendReceipt.setEnabled(false);
			_followLinks.setEnabled(false);
			_fileFilters.setEnabled(false);
		} else {
			_saveTool.setEnabled(true);
			_save.setEnabled(true);
			_saveAs.setEnabled(true);
			_sendConfirmation.setEnabled(true);
			_sendReceipt.setEnabled(true);
			_followLinks.setEnabled(true);
			_fileFilters.setEnabled(true);
		}
	}


	/**
	 * Prunes the definition's tree before the editor receives it. For null, only the check boxes
	 * are reset and the editor is left as it is.
	 */
	public void displayNewEditDefinition(BackupDefinition backup){
		if(backup != null){
			backup.getTree().prune();
			_sendConfirmation.setSelected(backup.getSendSuccessMail());
			_sendReceipt.setSelected(backup.getSendReceipt());
			_followLinks.setSelected(backup.getFollowLinks());
			_editDef.changeDefinition(backup);
		} else {
			_sendConfirmation.setSelected(true);
			_sendReceipt.setSelected(false);
			_followLinks.setSelected(false);
		}
		_backupFrame.validate();
	}

	/**
	 * Used by New with the validated name; the check boxes take the same defaults as for a null
	 * definition.
	 */
	public void displayNewEditDefinition(final String text){
		_sendConfirmation.setSelected(true);
		_sendReceipt.setSelected(false);
		_followLinks.setSelected(false);
		_editDef.changeDefinition(text);
		_backupFrame.validate();
	}


	public void displayNewViewDefinition(BackupDefinition backup){
		_viewDef.addDefinition(backup);
	}


	// Method called by implementations of the interface ChangeListener
	public void stateChanged(ChangeEvent e){
		// Resets the enabled state of every action for the tab now showing. On the backup tab,
		// saving is offered when a row is selected or the editor is not empty; for example, no
		// selection and an empty editor disable Save. Leaving the restore tab triggers its
		// asynchronous clean-up, and entering it refreshes it.
		if(_tabPane.getSelectedComponent() == _viewTab){
			if(_restore != null) _restore.cleanUpAsync();
			_porAuthorised = false;
			_new.setEnabled(true);
			// The expression _selection ? true : !_editDef.isEmpty() reads as "selected or editor
			// not empty".
			_save.setEnabled((_selection ? true : !_editDef.isEmpty()));
			_saveAs.setEnabled((_selection ? true : !_editDef.isEmpty()));
			_delete.setEnabled(_selection);
			_refresh.setEnabled(true);
			_newTool.setEnabled(true);
			_saveTool.setEnabled((_selection ? true : !_editDef.isEmpty()));
			_refreshTool.setEnabled(true);
			_backupNow.setEnabled(_selection);
			_backupOffline.setEnabled(_selection);
			_backupNowTool.setEnabled(_selection);
			_clearAll.setEnabled(true);
			_deleteTool.setEnabled(_selection);
			_sendConfirmation.setEnabled(_selection ? true : !_editDef.isEmpty());
			_sendReceipt.setEnabled(_selection ? true : !_editDef.isEmpty());
			_followLinks.setEnabled(_selection ? true : !_editDef.isEmpty());
			_fileFilters.setEnabled(_selection ? true : !_editDef.isEmpty());
			_isActive.setEnabled(true);
			_undoTool.setEnabled(true);
			_daemonTool.setEnabled(true);
			updateClientUpdate();
		}
		else if(_tabPane.getSelectedComponent() == _restore.getPanel()){
			_porAuthorised = false;
			_restore.refresh();
			_new.setEnabled(false);
			_save.setEnabled(false);
			_saveAs.setEnabled(false);
			_delete.setEnabled(false);
			_refresh.setEnabled(true);
			_newTool.setEnabled(false);
			_saveTool.setEnabled(false);
			_refreshTool.setEnabled(true);
			_backupNow.setEnabled(false);
			_backupOffline.setEnabled(false);
			_backupNowTool.setEnabled(false);
			_clearAll.setEnabled(false);
			_deleteTool.setEnabled(false);
			_sendConfirmation.setEnabled(false);
			_sendReceipt.setEnabled(false);
			_followLinks.setEnabled(false);
			_isActive.setEnabled(false);
			_undoTool.setEnabled(false);
			// Unlike the log tab, the restore tab keeps the daemon button available. File filters
			// are left unchanged on both of these tabs.
			_daemonTool.setEnabled(true);
			updateClientUpdate();
		}
		else if(_tabPane.getSelectedComponent() == _clientLogPanel){
			if(_restore != null) _restore.cleanUpAsync();
			_porAuthorised = false;
			_clientLogPanel.refresh();
			_new.setEnabled(false);
			_save.setEnabled(false);
			_saveAs.setEnabled(false);
			_delete.setEnabled(false);
			_refresh.setEnabled(true);
			_newTool.setEnabled(false);
			_saveTool.setEnabled(false);
			_refreshTool.setEnabled(true);
			_backupNow.setEnabled(false);
			_backupOffline.setEnabled(false);
			_backupNowTool.setEnabled(false);
			_clearAll.setEnabled(false);
			_deleteTool.setEnabled(false);
			_sendConfirmation.setEnabled(false);
			_sendReceipt.setEnabled(false);
			_followLinks.setEnabled(false);
			_isActive.setEnabled(false);
			_undoTool.setEnabled(false);
			_daemonTool.setEnabled(false);
			updateClientUpdate();
		}
	}


	public void actionPerformed(final ActionEvent ev){
		// The checks are separate ifs rather than else-ifs, so each one is tested against every
		// event. Any exception is caught at the end and shown in an error dialog.
		try {
			String command = ev.getActionCommand();
			Object source = ev.getSource();
			if(command.equals(ADD_VSERVER_MENU)){
				_vServerAdmin.setLocationRelativeTo(_backupFrame);
				_vServerAdmin.setVisible(true);
			}
			// Asks repeatedly until the user cancels or gives a valid name that is not already
			// taken.
			if(command.equals("New") || _newTool.equals(source)){
				if(!isChanged() ||
						(warnChanged() == JOptionPane.YES_OPTION)){
					boolean better = false;
					String name = null;
					while(!better){
						name = (String)JOptionPane.showInputDialog(_backupFrame,
								"Please enter new definition name:",
								"New Backup Definition",
								JOptionPane.PLAIN_MESSAGE,
								null, null, null);
						// A null name means the user cancelled, which ends the loop without
						// creating anything.
						if(name == null) better = true;
						else {
							better = true;
							// Names are trimmed and lower-cased before the checks, so " Daily " is
							// checked as "daily" against daily.bud, which is why names are not
							// case sensitive.
							name = name.trim().toLowerCase();
							if(NameValidator.checkBackupDefName(name)){
								File exist = new File(_environment.getBackupDefinitionsDir(), name + ".bud");
								if(exist.exists()){
									JOptionPane.showMessageDialog(_backupFrame,
											"A back up definition with that name already exists. Please note that the names are not case sensitive.",
											"Error",
											JOptionPane.WARNING_MESSAGE);
									better = false;
								}
							} else {
								JOptionPane.showMessageDialog(
										_backupFrame,
										"You can only name a file using alphanumeric characters, " +
										"underscores, hyphens and spaces",
										"Error",
										JOptionPane.WARNING_MESSAGE);
								better = false;
							}
						}
					}
					// An empty name that passes validation ends the loop but is skipped here.
					// _currentDefIsNew is set before the list is cleared, so if clearing calls
					// noDefinitionSelected, the new definition stays in the editor.
					if(name != null && name.length() > 0){
						_currentDefIsNew = true;
						displayNewEditDefinition(name);
						_delete.setEnabled(false);
						_backupNow.setEnabled(false);
						_backupOffline.setEnabled(false);
						_deleteTool.setEnabled(false);
						_backupNowTool.setEnabled(false);
						_saveTool.setEnabled(true);
						_save.setEnabled(true);
						_saveAs.setEnabled(true);
						_sendConfirmation.setEnabled(true);
						_sendReceipt.setEnabled(true);
						_followLinks.setEnabled(true);
						_fileFilters.setEnabled(true);
						_selection = false;
						_viewDef.clearAll();
						_environment.getLog().logInfo("Backup: Backup definition created: " + name);
					}
				}
			}
			if(command.equals("Save as")){
				// As with savePressed, false from the editor means success. The daemon is then
				// told to update, any failure of that is ignored, and the list is refreshed.
				if(!_editDef.saveAsPressed()){
					try {
						BackupDaemon.sendUpdateWait(
								getEnvironment(),
								_editDef.getDefinition() != null ?
										_editDef.getDefinition().getName():null);
					} catch(Exception e){
					}
					refreshDefinitions();
				}
			}

			if(command.equals("Save") || _saveTool.equals(source)){
				if(savePressed()){
					refreshDefinitions();
				}
			}

			// On the backup tab this opens a delete dialog for the selected definition; on the
			// restore tab the restore panel deletes instead.
			if(_delete.equals(source) || _deleteTool.equals(source)){
				if(_tabPane.getSelectedComponent() == _viewTab ){
					BackupDefinition backup = _viewDef.getSelectedBackupDef();
					if( backup != null ){
						DeleteDefinitionDialog dialog =
								new DeleteDefinitionDialog(_environment,
										_backupFrame,
										_viewDef,
										_restore,
										backup.getName(),
										true, false);
						dialog.setVisible(true);
					}
				} else if(_tabPane.getSelectedComponent() == _restore.getPanel() ){
					_restore.delete();
				}
			}

			if(command.equals("Active")){
				_editDef.setActive(_isActive.getState());
			}

			if(command.equals("Exit") &&
					(!isChanged() || warnChanged() == JOptionPane.YES_OPTION)){
				exit();
			}

			// All three sources share backupNowPressed, which uses the source to tell whether the
			// local-drive backup was asked for.
			if(_backupNow.equals(source) || _backupNowTool.equals(source) || _backupOffline.equals(source)){
				backupNowPressed(source);
			}

			if(command.equals("Refresh") || _refreshTool.equals(source)){
				if(_tabPane.getSelectedComponent() == _viewTab){
					refreshDefinitions();
				} else if(_tabPane.getSelectedComponent() == _clientLogPanel){
					_clientLogPanel.refresh();
				} else {
					_restore.refresh();
					updateClientUpdate();
				}
			}

			if(command.equals("Show tool bar")){
				_toolbar.setVisible(_showToolBar.isSelected());
			}

			if(command.equals("Undo") || _undoTool.equals(source)){
				_editDef.clearAll();
			}

			if(command.equals("Send confirmation email")){
				_editDef.setSendConfirmation(_sendConfirmation.getState());
			}

			if(command.equals("Send digital receipt")){
				_editDef.setSendReceipt(_sendReceipt.getState());
			}

			if(_followLinks.equals(source)){
				_editDef.setFollowLinks(_followLinks.getState());
			}

			if(_fileFilters.equals(source)){
				_editDef.showFileFilters();
			}

			// The check box has already flipped by the time this runs. Clearing the cached
			// authorisation forces a password prompt, and if the password is wrong the check box
			// is flipped back.
			if(command.equals("Password required for restore")){
				_porAuthorised = false;

				if(checkPassword()){
					_environment.setPasswordOnRestore(
							_passwordOnRestore.getState());
					_environment.writeProperties(null);
				} else {
					_passwordOnRestore.setSelected(
							!_passwordOnRestore.getState());
					displayError("Incorrect password");
				}
			}

			if(_backupMonitor.equals(source)){
				_environment.setBackupMonitorEnabled(
						_backupMonitor.getState());
				_environment.writeProperties(null);
			}

			if(_estimateBackupSizeOnSave.equals(source)){
				_environment.setEstimateBackupSizeOnSave(
						_estimateBackupSizeOnSave.getState());
				_environment.writeProperties(null);
			}

			if(_updateTool.equals(source)){
				if(_environment.getUpdateURL() != null){
					BrowserLauncher.launch(_environment.getUpdateURL());
				}
			}

			if(command.equals("About")){
				ImageIcon logo = new ImageIcon("toolbar_about_icon.gif");

				Object[] objects = new Object[0];
				String title = brandInformation.getValue("About Title", "About");

				JLabel image = new JLabel(logo);
				JLabel text = new JLabel("software version no. "
						+ ClientEnvironment.getVersionString());
				text.setBorder(new EmptyBorder(8, 8, 8, 8));
				// Non-modal, so the About dialog can stay open while the main window is used.
				JDialog aboutDialog = new JDialog(_backupFrame, title, false);
				aboutDialog.getContentPane().setLayout(new BorderLayout());
				aboutDialog.getContentPane().add(image, BorderLayout.CENTER);
				aboutDialog.getContentPane().add(text, BorderLayout.SOUTH);
				aboutDialog.pack();
				aboutDialog.setLocationRelativeTo(_backupFrame);
				aboutDialog.setVisible(true);
			}

			// _helpTool is null when there is no help file; equals(null) is then false.
			if(command.equals("Help") || source.equals(_helpTool)){
				BrowserLauncher.launch(HELP_FILE);
			}

			if(source.equals(_training)){
				BrowserLauncher.launch(TRAINING_FILE);
			}

			// Hides the main window and opens the registration form in its place, after cleaning
			// up the restore panel.
			if(source.equals(_reconfigureClient)){
				if(!isChanged() ||
						(warnChanged() == JOptionPane.YES_OPTION)){
					if(_restore != null) _restore.cleanUp();
					_backupFrame.hide();
					new RegistrationForm(true);
				}
			}

			if(source.equals(_connectionOptions)){
				new ConnectionOptionsDialog(_environment, _backupFrame).setVisible(true);
			}

			if(source.equals(_serviceOptions)){
				new ServiceOptionsDialog(_environment, _backupFrame, false).setVisible(true);
			}
		} catch(Exception e){
			displayError(e.toString());
			e.printStackTrace();
		}
	}



	/**
	 * Gathers the target drive and any local path values on the event thread, then runs the backup
	 * on a new thread.
	 */
	private void backupNowPressed(Object source){
		File drive = null;
		if(_backupOffline.equals(source)){
			// For a local-drive backup, cancelling the drive choice abandons the whole request.
			drive = DriveSelection.getDrive(_backupFrame);
			if(drive == null) return;
		}

		// if using local paths feature, then pass a map
		// of "dynamic values" entered by the user to lower
		// levels in which these values will be substituted
		// accordingly in the backup path
		Map localPathsMap = null;
		// The dialog is shown before the thread starts; its map is read once it is closed.
		if(this._environment.getLocalPathsEnabled()){
			LocalPathsDialog lpDialog =
					new LocalPathsDialog(
							this._backupFrame,
							_editDef.getDefinition());
			// show dialog
			lpDialog.show();
			localPathsMap = lpDialog.getMap();
		}

		// Copied to final variables so that the anonymous thread can use them.
		final File dr_ive = drive;
		final Map lpMap = localPathsMap;

		// Runs off the event thread so the window can repaint while the glass pane blocks input.
		new Thread(){
			public void run(){
				// show hour glass etc to avoid multiple clicks
				lockFrame();
				BackupProgressDialog bp =
						new BackupProgressDialog(
								getFrame(),
								_editDef.getDefinition().getName(),
								_backupProgressTitle);
				try {
					BackupManager bm =
							new BackupManager(getEnvironment(),
									_editDef.getDefinition(),
									_environment.getUser(),
									_environment.getPassword(),
									_environment.getReceptionistName(),
									ConnectionManager.getCM(_environment),
									true,
									_failureLogMessage);

					// The drive stays null unless the local-drive item started this backup, and
					// the map stays null when local paths are off.
					bm.setOfflineBackupDrive(dr_ive);
					bm.setLocalPathsMap(lpMap);
					// The file count is set on the progress dialog before the manager is given
					// that dialog and the backup starts.
					bp.setNumberOfFiles(bm.countFiles());
					bm.setBPM(bp);
					bm.backup();
					JOptionPane.showMessageDialog(_backupFrame,
							"Backup Complete.",
							"Backup Complete",
							JOptionPane.INFORMATION_MESSAGE);

					// After success, the completion time is sent to the daemon and the list row is
					// updated; failures here are only printed.
					try {
						BackupDaemon.sendSetLastBackup(
								getEnvironment(),
								_editDef.getDefinition().getName(),
								System.currentTimeMillis());
						_viewDef.updateDefinition(_editDef.getDefinition());
					} catch(Exception e){
						e.printStackTrace();
					}
				} catch (BackupManagerPartialException bmpe){
					JOptionPane.showMessageDialog(_backupFrame,
							"You have paused this backup definition.\n\n" +
									"Please note that any files already transferred for this backup\n" +
									"will be saved by " + _brand +".  When the backup is resumed these\n" +
									"files will not need to be re-sent unless they have changed.\n\n" +
									"To continue the backup at any time, please click the \"Backup Now\"\n" +
									"button on the toolbar.",
									"Backup Paused",
									JOptionPane.INFORMATION_MESSAGE);
				} catch (BackupManagerAbortException bmae){
					JOptionPane.showMessageDialog(_backupFrame,
							"Backup Cancelled.",
							"Backup Cancelled",
							JOptionPane.INFORMATION_MESSAGE);
				} catch(BackupManagerAlreadyLoggedInException abmae) {
					displayError("Unable to log in to server:\n"
							+ abmae.getMessage());
				} catch(BackupManagerAuthenticationException bmae) {
					displayError("Authentication failure:\n"
							+ bmae.getMessage());
				} catch(BackupManagerException bme) {
					displayError(bme.getMessage());
				} catch(Exception e) {
					e.printStackTrace();
					displayError(e.toString());
				}
				// Runs after every caught outcome: the progress dialog closes, the update button
				// is refreshed and the frame is unlocked.
				bp.close();

				// update tool tip under client update button
				updateClientUpdate();

				// enable frame as all tasks relating to backup have completed
				unlockFrame();
			}
		}.start();
	}


	/**
	 * Inverts the editor's result: the editor returns true when saving stops short, and this
	 * method returns true only after a successful save. Daemon notification failures are ignored.
	 */
	public boolean savePressed() throws Exception {
		if(_editDef.savePressed()){ // Returns true if it breaks

		} else { // operation was successful
			try {
				BackupDaemon.sendUpdateWait(
						getEnvironment(),
						_editDef.getDefinition() != null ?
								_editDef.getDefinition().getName():null);
			} catch(Exception e){
			}
			return true;
		}
		return false;
	}

	/**
	 * Main method used to start the front end gui.
	 */
	public static void main(String args[]){
		// The SSL provider and the trust store file "clientkeys" in the working directory are set
		// before any other step.
		Security.addProvider(new com.sun.net.ssl.internal.ssl.Provider());
		System.setProperty("javax.net.ssl.trustStore", "clientkeys");
		try {
			ClientEnvironment env = new ClientEnvironment(new File("ClientEnvironment.txt"));

			// Check to see if the registration dialog should be opened
			// or the main gui
			boolean registration = false;
			// A first argument of "registration" asks for the registration form rather than the
			// main window.
			if(args.length >= 1 && args[0].equals("registration")){
				registration = true;
			}

			// Need to be administrator/root for full functionality of backups
			if(ClientEnvironment.isWindows() || System.getProperty("user.name").equals("root")){
				// No authentication problems
			}
			else {
				// In POSIX, need to 'su -'
				if(ClientEnvironment.isMacOS()){
					// Yes relaunches through the BackupGUI file in the working directory with the
					// bundle path and "noauth", then exits. Cancel exits. No carries on without
					// privileges.
					int response =
							JOptionPane.showConfirmDialog(
									null,
									"Authentication may be required in order to backup or restore files\n" +
											"to which the current user doesn't have access.\n\n" +
											"Do you wish to enter an admin user's password?\n" +
											"(If you don't have a password, leave the field blank.)",
									"Authentication Required",
									JOptionPane.YES_NO_CANCEL_OPTION,
									JOptionPane.QUESTION_MESSAGE);

					if(response == JOptionPane.YES_OPTION){
						String command = null;

						if(registration){
							command = "RegistrationForm.app/Contents/MacOS/RegistrationForm";
						} else {
							// The bundle path comes from the brand: a brand of "B" gives
							// "B.app/Contents/MacOS/B".
							CSVPairsFile cInfo = new CSVPairsFile("clientInformation.csv");
							String brand = cInfo.getValue("Brand Name", "");
							command = brand + ".app/Contents/MacOS/" + brand;
						}

						// launch a 'root' version of this program
						Runtime.getRuntime().exec(
								new String[] {
										new File("BackupGUI").getAbsolutePath(),
										command, "noauth"});
						System.exit(0);
					} else if (response == JOptionPane.CANCEL_OPTION){
						System.exit(0);
					}
				} else if(Runtime.getRuntime().exec(
						new String[]{"which", "kdesu"}).waitFor() == 0){
					// a version of kde available, so ask whether to
					// authenticate as root
					int result =
							JOptionPane.showConfirmDialog(
									null,
									"Authentication may be required in order to backup or restore files\n" +
											"to which the current user doesn't have access.\n\n" +
											"Do you wish to enter the root password?",
									"Authentication Required",
									JOptionPane.YES_NO_CANCEL_OPTION,
									JOptionPane.QUESTION_MESSAGE);

					if(result == JOptionPane.YES_OPTION){
						// want root access to the start script
						CSVPairsFile cInfo = new CSVPairsFile("clientInformation.csv");
						String brand = cInfo.getValue("Brand Name", "");
						// Spaces in the brand become underscores, and the absolute path is wrapped
						// in quotes. For example, "My Brand" becomes the quoted path of My_Brand
						// in the working directory.
						String command = "\"" + new File(brand.replace(' ', '_')).getAbsolutePath() + "\"";

						if(registration){
							Runtime.getRuntime().exec(
									new String[] {
											"kdesu", command, "registration"});
						} else {
							Runtime.getRuntime().exec(
									new String[] {
											"kdesu", command});
						}

						// exit as the new command will
						// run the script again
						System.exit(0);

					} else if (result == JOptionPane.CANCEL_OPTION){
						// finish now
						System.exit(0);
					}
				} else {
					// Unix OS without kdesu
					JOptionPane.showMessageDialog(
							null,
							"You are not running this application as root.\n" +
									"This may prevent you from performing some tasks.",
									"Not Running as root",
									JOptionPane.WARNING_MESSAGE);
				}
			}

			// If the offline upload private keys are present
			// ask for them now to confirm upload.
			if(OfflineUploadManager.offlinePrivateKeyPresent()){
				// When an offline private key is present, the user first chooses between uploading
				// a local backup and opening the normal window.
				int answer = JOptionPane.showConfirmDialog(
						null,
						"Do you want to upload a backup from a local drive?",
						"Local Backup Upload",
						JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE);

				if(answer == JOptionPane.YES_OPTION){
					new OfflineUploadFrame(env);

				} else {
					// Start the gui as normal
					if(registration
							|| !NameValidator.checkUserName(env.getUser())
							|| !NameValidator.checkPassword(env.getPassword())){
						new RegistrationForm(!registration);
					} else {
						new BackupGUI(null, env);
					}
				}
			} else {
				// Start the gui as normal: Either open the
				// Registration Form or the Backup gui
				if(registration
						|| !NameValidator.checkUserName(env.getUser())
						|| !NameValidator.checkPassword(env.getPassword())){
					new RegistrationForm(!registration);
				} else {
					new BackupGUI(null, env);
				}
			}
		} catch(Exception e){
			// catch exceptions and display to the users
			e.printStackTrace();
			// Any startup failure is shown in a dialog, and the program then exits with status 1.
			JOptionPane.showMessageDialog(null,
					e.toString(),
					"Error",
					JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
	}


	public void displayError(String error){
		displayError(_backupFrame, error);
	}

	public static void displayError(Frame frame, String error){
		JDialog dialog = createErrorPane(error).createDialog(frame, "Error");
		dialog.show();
	}

	public static void displayError(Dialog frame, String error){
		JDialog dialog = createErrorPane(error).createDialog(frame, "Error");
		dialog.show();
	}

	/**
	 * Caps lines at 100 characters so long error texts wrap instead of widening the dialog.
	 */
	public static JOptionPane createErrorPane(String error){
		return new JOptionPane(error, JOptionPane.ERROR_MESSAGE){
			public int getMaxCharactersPerLineCount(){
				return 100;
			}
		};
	}


	/**
	 * Callers go ahead only when this returns YES_OPTION.
	 */
	public int warnChanged(){
		return JOptionPane.showConfirmDialog(_backupFrame,
				"Continuing with this action means losing changes.\n" +
						"Are you sure you want to continue?",
						"Lose Changes",
						JOptionPane.YES_NO_OPTION);
	}


	/**
	 * The changed flag is not used; the Active check box is just synced with the editor.
	 */
	public void editDefinitionChanged(boolean changed){
		_isActive.setSelected(_editDef.getActive());
	}


	public JFrame getFrame(){
		return _backupFrame;
	}

	public void lockFrame(){
		// The glass pane also takes focus, so keystrokes stop going to the component that had it.
		_glassPane.setVisible(true);
		_glassPane.requestFocus();
	}

	public void unlockFrame(){
		_glassPane.setVisible(false);
		_backupFrame.requestFocus();
	}

	public ClientEnvironment getEnvironment(){
		return _environment;
	}

	public EditDefinition getEditDefinition(){
		return _editDef;
	}

	public void setDeleteEnabled(boolean enabled){
		_delete.setEnabled(enabled);
		_deleteTool.setEnabled(enabled);
	}

	public void exit(){
		// The restore panel is cleaned up before the program terminates.
		if(_restore != null) _restore.cleanUp();

		System.exit(0);
	}

	public boolean checkPassword(){
		// Short-circuits: once authorised, no prompt appears until _porAuthorised is reset. A null
		// result from the dialog compares unequal.
		_porAuthorised = _porAuthorised ||
				_environment.getPassword().equals(PasswordDialog.showDialog(_backupFrame));
		return _porAuthorised;
	}

	public void updateClientUpdate(){
		// Uses the same rule as the constructor: the update button is enabled only when an update
		// URL is known. This runs after tab changes, refreshes and backups.
		if(_environment.getUpdateURL() == null){
			_updateTool.setToolTipText(UPDATE_TIP_1);
			_updateTool.setEnabled(false);
		} else {
			_updateTool.setToolTipText(UPDATE_TIP_2);
			_updateTool.setEnabled(true);
		}
	}

	public void refreshDefinitions(){
		_viewDef.refresh();
	}

	public boolean isChanged(){
		return _editDef.isChanged();
	}

	public ViewDefinitions getViewDef(){
		return _viewDef;
	}

	public boolean isRestoreTabOpen(){
		// Compares against the restore panel, so this is true only while the restore tab is
		// selected.
		return _tabPane.getSelectedComponent() == _restore.getPanel();
	}


	private static final String UPDATE_TIP_1 = "No updated software available";
	private static final String UPDATE_TIP_2 = "Click here for updated software";
}
