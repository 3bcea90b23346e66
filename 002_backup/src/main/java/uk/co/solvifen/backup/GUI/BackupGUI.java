/*
 * Builds and runs the main Swing window of a backup client. The window has three tabs (backup
 * settings, restore, client log), plus menus and a toolbar whose enabled states follow which tab
 * is showing and whether a definition is selected or newly created. ViewDefinitions reports list
 * selection back to this class, and EditDefinition holds the definition being edited. Menu and
 * toolbar clicks all arrive in actionPerformed, which dispatches on action command text or on
 * source identity. A backup runs on its own thread while a glass pane locks the frame. main
 * chooses between offline upload, registration and this window, and on non-Windows systems not run
 * as root may first relaunch itself with elevated rights.
 */
package uk.co.solvifen.backup.GUI;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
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

//
// The main backup GUI
//

public class BackupGUI implements ActionListener, ChangeListener,
		ViewDefChangeListener, EditDefinitionChangedListener {
	/**
	 * The one top-level window, left package-visible; it is the parent for the error dialogs and
	 * most other dialogs opened here.
	 */
	JFrame _backupFrame;
	
	/** containing tab component */ private JTabbedPane _tabPane; 

	/** the backup tab           */ private JPanel _viewTab;
	
	/** create new definition    */ private JMenuItem _new;
	
	/** save as name             */ private JMenuItem _saveAs;
	
	/** save definition          */ private JMenuItem _save;
	
	/** perform backup           */ private JMenuItem _backupNow;
	
	/** perform backup to local drive backup             */ private JMenuItem _backupOffline;

	/** refresh                  */ private JMenuItem _refresh;
	
	/** show tool bar            */ private JCheckBoxMenuItem _showToolBar;
	
	/** definition is active     */ private JCheckBoxMenuItem _isActive;
	
	/** send confirmation mail   */ private JCheckBoxMenuItem _sendConfirmation;
	
	/** send digital receipt     */ private JCheckBoxMenuItem _sendReceipt;

	/**has the user autorised change of por*/private boolean _porAuthorised = false;
	
	/**follow symbolic links  */ private JCheckBoxMenuItem _followLinks;

	/**use MS volume shadow copy  */ private JCheckBoxMenuItem _useVolumeShadow;
	
	/**prompt for password on restore  */ private JCheckBoxMenuItem _passwordOnRestore;
	
	/**provide warnings for failed backups*/ private JCheckBoxMenuItem _backupMonitor;
	
	/**estimate backup size when saving   */ private JCheckBoxMenuItem _estimateBackupSizeOnSave;

	/**file filter editor                */ private JMenuItem _fileFilters;
	
	/**update client details             */ private JMenuItem _reconfigureClient;
	
	/**Proxy options                     */ private JMenuItem _connectionOptions;
	
	/** service options	                   */ private JMenuItem _serviceOptions;
	
	/** the tree edit definition panel   */ EditDefinition _editDef;
	
	/** the tree view definitions panel  */ ViewDefinitions _viewDef;
	
	/** delete definition        */ private JMenuItem _delete;
	
	/** the toolbar              */ private JToolBar _toolbar;
	
	/** flag telling whether tree view selection is valid */ private boolean _selection;
	
	/** current contents of tree view, or null if selection is not valid */ private BackupDefinition _selectedDef;
	
	/** flag telling whether definition toolbar items are for new definition */ private boolean _currentDefIsNew;
	
	//toolbar buttons
	private JButton _saveTool,_newTool,_refreshTool,_deleteTool,_backupNowTool,_helpTool,_daemonTool;
	
	/**
	 * _daemonStatus has no action listener here; it is handed to DaemonProgressDialog in the
	 * constructor together with the status toolbar button.
	 */
	private JMenuItem _daemonStatus, _training, _softwareVersion;
	
	private Thread _daemonThread;
	
	/**
	 * Idle tooltip for the status toolbar button, which starts with it; both tooltips are passed
	 * to DaemonProgressDialog.
	 */
	static final private String DAEMON_TIP_1="No scheduled backup in progress";
	
	static final private String DAEMON_TIP_2="Scheduled backup in progress";
	
	/**
	 * Relative to the working directory and built with the platform separator; whether the file
	 * exists decides if the Training item appears, and the path is passed to
	 * BrowserLauncher.launch.
	 */
	static final private String TRAINING_FILE="offline"+System.getProperty("file.separator")+"cbt.htm";
	
	/**
	 * Whether this file exists decides if the Help menu item and the help toolbar button are
	 * created at all.
	 */
	static final private String HELP_FILE="offline"+System.getProperty("file.separator")+"index.htm";
	
	/**
	 * Left side holds the definitions list and right side the editor; the divider is set to 55%
	 * only after the frame is visible.
	 */
	private JSplitPane _split;
	
	/** right pane of split     */ private JPanel _editPanel;
	
	/** left pane of split      */ private JPanel _viewPanel;
	
	/** client log component    */ private ClientLogPanel _clientLogPanel;
	
	/** client environment */ ClientEnvironment _environment;
	
	/**
	 * Set once in the constructor and owns the Restore Files tab; it is cleaned up on exit and on
	 * reconfigure, and cleaned up asynchronously when the user switches to another tab.
	 */
	private Restore _restore = null;
    
    /**
     * ARGB copy of the title-bar logo; it stays null when the image has no positive size, so the
     * frame then gets a null icon.
     */
    private BufferedImage _buffImage;
    
    /**
     * While visible it consumes key events, swallows mouse presses and shows a wait cursor;
     * lockFrame and unlockFrame toggle it around a backup run.
     */
    private JComponent _glassPane;
    
	private VirtualBackupFileManager  virtualBackupFileManager = VirtualBackupFileManager.getInstance();
	
	/**
	 * Created once with the frame as owner and shown again each time its menu item is chosen.
	 */
	private VServerAdminDialog _vServerAdmin;
	
	private JMenuItem _addVServer;
	
	/**
	 * Serves both as the menu text and as the action command that actionPerformed compares, so
	 * changing it changes both.
	 */
	private static String   ADD_VSERVER_MENU ="Virtual File Server Admin";

	/**
	 * Key/value pairs read from clientInformation.csv; they give the window title, brand, progress
	 * titles, View and About link items and About dialog text. Optional entries are looked up with
	 * null as the second argument, and the result is tested for null.
	 */
	private CSVPairsFile brandInformation;

	/**
	 * Empty when the file gives no brand; when non-empty it prefixes both progress titles and is
	 * used in the paused-backup message.
	 */
	String _brand;

	/**
	 * Passed to each BackupManager the GUI creates.
	 */
	String _failureLogMessage;

	/**
	 * Replaced by the brand-prefixed form when a brand is set; for example brand "X" gives "X
	 * Restore Progress".
	 */
	private  String _restoreProgressTitle="Restore Progress";

	String _backupProgressTitle="Backup Progress";
	
	/**
	 * Maps each branded View or About menu item to its URL; actionPerformed looks the event source
	 * up here to decide whether to open a link.
	 */
	private HashMap _urlMenuItemsMap;
	
	/** create the GUI to edit definition with file .bud
	 */
	public BackupGUI(BackupDefinition backupDef, ClientEnvironment environment) {
		// Stored in UIManager defaults, so it relabels the file-name field of file choosers
		// created afterwards in this JVM.
		UIManager.put("FileChooser.fileNameLabelText", "Folder name");

        //set look and feel
        if (ClientEnvironment.isWindows() || ClientEnvironment.isMacOS())
        {
	    	// The native look is used on Windows and macOS and the cross-platform look elsewhere;
	    	// a failure leaves the current look in place.
	    	try
	    	{
	    		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
	    	}
	    	catch(Exception uiException) {
	    		//ignore exception
	    	} //end of try
    	} //end of if
	    else
	    {
	    	try
	    	{
	    		UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
	    	}
	    	catch(Exception uiException2) {
	    		//ignore exception
	    	} //end of try
	    } //end of if
		// Set before the frame and menu bar exist so that macOS shows the menus in the screen menu
		// bar.
		System.setProperty("apple.laf.useScreenMenuBar", "true");
		
		_environment = environment;
		// A failure to reach the daemon is only reported; the window is still built.
		try {
			BackupDaemon.sendUpdateWait(_environment);
		} catch (Exception ex) {
			ex.printStackTrace();
			displayError("Unable to connect to backup daemon.");
		}
		// A non-null error string means the Unix utilities failed to load; the user is warned and
		// startup continues.
		if (_environment.getUnixUtilsError() != null)
			displayError("Unable to load Unix utilities "
					+ "(file attributes and symbolic links will not be preserved):\n"
					+ _environment.getUnixUtilsError());

		//generate the main window title
		brandInformation = new CSVPairsFile("clientInformation.csv");
    	// The configured title, the $USER_NAME$ token and the current user go to
    	// HexUtils.substitute; "Main Window" is passed when no title is configured.
    	String title = HexUtils.substitute(brandInformation.getValue("Main Window Title", "Main Window"),
    			"$USER_NAME$", _environment.getUser());
    	
		_brand = brandInformation.getValue("Brand Name", "");
		_failureLogMessage = brandInformation.getValue("Backup Failed Log Message", "Please contact your supplier");
		// Progress titles keep their plain defaults unless a brand name is present.
		if(!_brand.equals(""))
		{
			_restoreProgressTitle =_brand + " Restore Progress";
			_backupProgressTitle =_brand + " Backup Progress";
		} //end of if
		_urlMenuItemsMap = new HashMap();
		//create the title frame
		Image frameImage = new ImageIcon("logo_title_bar.gif").getImage();
		// A missing or unreadable image reports a non-positive size, so it is only copied into an
		// ARGB buffer when both dimensions are positive.
		if (frameImage.getWidth(null) > 0 && frameImage.getHeight(null) > 0) {
			_buffImage = new BufferedImage(frameImage.getWidth(null), frameImage.getHeight(null), BufferedImage.TYPE_INT_ARGB); 
			_buffImage.getGraphics().drawImage(frameImage, 0, 0, null);
		}
		_backupFrame = new JFrame(title);
		_backupFrame.setIconImage(_buffImage);
		// The close button does nothing by itself; the window listener decides, so unsaved edits
		// can stop the window from closing.
		_backupFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		_backupFrame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent event) {
				// Closing the window uses the same unsaved-changes prompt as the Exit menu item.
				if (!isChanged() || warnChanged() == JOptionPane.YES_OPTION)
					exit();
			}
		});
        
        //glass pane in window.
		_glassPane = new JComponent() {
			public void processKeyEvent(KeyEvent anEvent)
			{
				anEvent.consume(); //consume all key events.
			} //end of processKeyEvent
		};
		// The wait cursor shows only while the glass pane is visible, which is during a backup
		// run.
		_glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		_glassPane.addMouseListener(
					new MouseAdapter(){} //basically swallows all press and release events.
					); //no need to do anything else to swallow all mouse events!
		// Installed hidden; lockFrame shows it.
		_backupFrame.setGlassPane(_glassPane);
        
		_tabPane = new JTabbedPane();
		// The definitions list is read from the definitions directory and the schedule file; a
		// failure is shown to the user and construction goes on.
		try {
			_viewDef = new ViewDefinitions(this, new File(_environment
					.getBackupDefinitionsDir()), _environment
					.getBackupScheduleFile());
			// Lets this window hear about selection changes in the definitions list.
			_viewDef.addViewDefChangeListener(this);
		} catch (Exception ex) {
			ex.printStackTrace();
			displayError("Unable to read backup definitions.\n"
					+ ex.toString());
		}
		
		// Starting state: no list selection is valid yet and the editor content is not a new
		// definition; _selectedDef holds whatever the caller passed, which is null from main.
		_selection = false;
		_selectedDef = backupDef;
		_currentDefIsNew = false;
		// The editor starts on the given definition; registering as listener lets
		// editDefinitionChanged keep the Active check box in step.
		_editDef = new EditDefinition(backupDef, new File(_environment
				.getBackupDefinitionsDir()), this);
		_editDef.addEditDefinitionChangedListener(this);
		// A 1x1 GridLayout wrapper makes the single child fill its half of the split.
		_viewPanel = new JPanel(new GridLayout(1, 1));
		_viewPanel.add(_viewDef.getPanel());
		_editPanel = new JPanel(new GridLayout(1, 1));
		_editPanel.add(_editDef.getPanel());
		_split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		_split.setRightComponent(_editPanel);
		_split.setLeftComponent(_viewPanel);
		_viewTab = new JPanel(new BorderLayout());
		_viewTab.add(_split, BorderLayout.CENTER);
		// The editor's schedule panel sits under the split on the settings tab.
		_viewTab.add(_editDef.getSchedule().getPanel(), BorderLayout.SOUTH);
		// Reads ClientLog.txt from the working directory.
		_clientLogPanel = new ClientLogPanel(new File("ClientLog.txt"));
		_restore = new Restore(_environment, this, _restoreProgressTitle, _brand);
		_tabPane.add("     Backup Settings     ", _viewTab);
		_tabPane.add("     Restore Files     ", _restore.getPanel());
		_tabPane.add("     Client Log     ", _clientLogPanel);
		// Registered after all three tabs are added, so stateChanged can compare the selection
		// against every tab component.
		_tabPane.addChangeListener(this);
		_backupFrame.getContentPane().add(_tabPane);
		
		//define Menu objects
		_new = new JMenuItem("New");
		_new.addActionListener(this);
		_saveAs = new JMenuItem("Save as");
		_saveAs.addActionListener(this);
		// Items that act on a definition start disabled; definitionSelected, noDefinitionSelected,
		// the New handler and stateChanged enable them later.
		_saveAs.setEnabled(false);
		_save = new JMenuItem("Save");
		_save.addActionListener(this);
		_save.setEnabled(false);
		_delete = new JMenuItem("Delete...");
		_delete.addActionListener(this);
		_delete.setEnabled(false);
		_backupNow = new JMenuItem("Backup now");
		_backupNow.addActionListener(this);
		_backupNow.setEnabled(false);
		_backupOffline = new JMenuItem(
				"Backup Now to Local Drive");
		_backupOffline.addActionListener(this);
		_backupOffline.setEnabled(false);
		// Enabled but given no listener here; DaemonProgressDialog receives it below.
		_daemonStatus = new JMenuItem("Backup status");
		_daemonStatus.setEnabled(true);
		// Kept local because actionPerformed matches it by its command text "Exit".
		JMenuItem exit = new JMenuItem("Exit");
		exit.addActionListener(this);
		_isActive = new JCheckBoxMenuItem("Active");
		_isActive.addActionListener(this);
		// Unlike the other per-definition boxes, Active starts enabled.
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
		_useVolumeShadow = new JCheckBoxMenuItem("Use Volume Shadow Copy");
		_useVolumeShadow.addActionListener(this);
		_useVolumeShadow.setEnabled(false);
		
		// With a definition, the check boxes mirror its flags. Otherwise they show new-definition
		// defaults: active, confirmation on, receipt and links off, and volume shadow taken from
		// the environment.
		if(backupDef != null)
		{
			_isActive.setSelected(backupDef.isActive());
			_sendConfirmation.setSelected(backupDef.getSendSuccessMail());
			_sendReceipt.setSelected(backupDef.getSendReceipt());
			_followLinks.setSelected(backupDef.getFollowLinks());
			_useVolumeShadow.setSelected(backupDef.getUseVolumeShadow());
		}//end of if
		else
		{
			_isActive.setSelected(true);
			_sendConfirmation.setSelected(true);
			_sendReceipt.setSelected(false);
			_followLinks.setSelected(false);
			_useVolumeShadow.setSelected(_environment.getUseVolumeShadowForNewDefinitions());
		} //end of if			
		
		// Built once here so later menu clicks only reposition and show it.
		_vServerAdmin = new VServerAdminDialog(_backupFrame);
		_addVServer = new JMenuItem(ADD_VSERVER_MENU);
		_addVServer.addActionListener(this);
		_refresh = new JMenuItem("Refresh");
		_refresh.setEnabled(true);
		_refresh.addActionListener(this);
		_showToolBar = new JCheckBoxMenuItem("Show tool bar");
		// The toolbar starts visible; unchecking this hides it in actionPerformed.
		_showToolBar.setSelected(true);
		_showToolBar.addActionListener(this);

		_passwordOnRestore = new JCheckBoxMenuItem("Password required for restore");
		_passwordOnRestore.addActionListener(this);
		_passwordOnRestore.setEnabled(true);
		// This and the next two options are settings of the environment rather than of a
		// definition; actionPerformed writes changes back with writeProperties.
		_passwordOnRestore.setSelected(_environment.getPasswordOnRestore());

		_backupMonitor = new JCheckBoxMenuItem("Failed Backup Notifications");
		_backupMonitor.addActionListener(this);
		_backupMonitor.setEnabled(true);
		_backupMonitor.setSelected(_environment.getBackupMonitorEnabled());

		_estimateBackupSizeOnSave = new JCheckBoxMenuItem("Estimate Backup Size On Save");
		_estimateBackupSizeOnSave.addActionListener(this);
		_estimateBackupSizeOnSave.setEnabled(true);
		_estimateBackupSizeOnSave.setSelected(_environment.getEstimateBackupSizeOnSave());
		
		_fileFilters = new JMenuItem("File Filter Editor...");
		_fileFilters.addActionListener(this);
		// Stays disabled until a definition is selected or created.
		_fileFilters.setEnabled(false);
		
		_reconfigureClient = new JMenuItem("Update My Account Details...");
		_reconfigureClient.addActionListener(this);
		_reconfigureClient.setEnabled(true);
		
		_connectionOptions = new JMenuItem("Proxy Options...");
		_connectionOptions.addActionListener(this);
		_connectionOptions.setEnabled(true);

		_serviceOptions = new JMenuItem("Set-up Windows Service...");
		_serviceOptions.addActionListener(this);
		_serviceOptions.setEnabled(true);

		JMenuItem help = new JMenuItem("Help");
		help.addActionListener(this);
		_training = new JMenuItem("Training");
		_training.addActionListener(this);
		_softwareVersion = new JMenuItem("Software Version");
		_softwareVersion.addActionListener(this);

		// menu bar
		JMenuBar bar = new JMenuBar();
		// The menu bar is attached before the menus are filled; Swing picks up the items added
		// later.
		_backupFrame.setJMenuBar(bar);

		// file
		JMenu file = new JMenu("File");
		bar.add(file);

		// edit
		JMenu edit = new JMenu("Edit");
		bar.add(edit);

		// view
		JMenu view = new JMenu("View");
		bar.add(view);

		// options
		JMenu options = new JMenu("Options");
		bar.add(options);

		// about
		JMenu about = new JMenu("About");
		bar.add(about);

		// file menu options
		file.add(_new);
		file.addSeparator();
		file.add(_save);
		file.addSeparator();
		file.add(_delete);
		file.addSeparator();
		file.add(_saveAs);
		file.addSeparator();
		file.add(_refresh);
		file.addSeparator();
		file.add(exit);
		
//		edit menu options
		edit.add(_reconfigureClient);
		edit.addSeparator();
		edit.add(_isActive);
        // Volume shadow copy is only offered on Windows, and the service set-up item only when the
        // environment enables service utilities.
        if (ClientEnvironment.isWindows())
            edit.add(_useVolumeShadow);
		edit.addSeparator();
		edit.add(_fileFilters);
		if(_environment.getUseServiceUtils())
		{
			edit.addSeparator();
			edit.add(_serviceOptions);
		}
		
		//view menu options
		for(int c=1;c<=9;c++)
		{
			String urlMenuItemText = brandInformation.getValue("View Item "+c, null);
			if(urlMenuItemText != null)
			{
				JMenuItem urlMenuItem = new JMenuItem(urlMenuItemText);
				urlMenuItem.addActionListener(this);
				view.add(urlMenuItem);
				_urlMenuItemsMap.put(urlMenuItem, brandInformation.getValue("View URL "+c, null));
				view.addSeparator();
			} //end of if
		} //end of for
		view.add(_showToolBar);
		view.addSeparator();
		view.add(_daemonStatus);
		
		// options menu options
		options.add(_sendConfirmation);
		options.add(_passwordOnRestore);
		options.add(_backupMonitor);
		options.add(_estimateBackupSizeOnSave);
		
		// Digital receipt appears only when the environment allows it, and follow links only when
		// Unix utilities are in use.
		if(_environment.getShowDigitalReceipt())
			options.add(_sendReceipt);
		
		if (_environment.getUseUnixUtils())
			options.add(_followLinks);
		options.addSeparator();
		options.add(_backupNow);
		options.addSeparator();
		// Backup to a local drive is offered only when an offline public key is present.
		if (OfflineTransferManager.offlinePublicKeyPresent())
			options.add(_backupOffline);
		options.addSeparator();
		options.add(_connectionOptions);
		// The virtual file server admin is offered only on Windows.
		if(ClientEnvironment.isWindows())
			options.add(_addVServer);
		
		//about menu options
		about.add(_softwareVersion);
		//up to nine additional about entries can be configured,
		//each opening a link in the browser.  Without any, fall
		//back to the offline help and training pages.
		int itemCount=0;
		// itemCount counts only the entries actually defined; for example, only "Help Item 2" set
		// gives itemCount 1, so the offline Help and Training items are left out.
		for(int c=1;c<=9;c++)
		{
			String urlMenuItemText = brandInformation.getValue("Help Item "+c, null);
			if(urlMenuItemText != null)
			{
				itemCount++;
				about.addSeparator();
				JMenuItem urlMenuItem = new JMenuItem(urlMenuItemText);
				urlMenuItem.addActionListener(this);
				about.add(urlMenuItem);
				_urlMenuItemsMap.put(urlMenuItem, brandInformation.getValue("Help URL "+c, null));
			} //end of if
		} //end of for
		File trainingFile = new File(TRAINING_FILE); 
		File helpFile = new File(HELP_FILE); 
		// Offline Help needs the index file, and Training also needs Windows.
		if(itemCount<1)
		{
			if(helpFile.exists())
			{
				about.add(help);
			} //end of if
			if(trainingFile.exists()&&ClientEnvironment.isWindows())
				about.add(_training);
		} //end of if

		// tool bar
		_toolbar = new JToolBar();
		// The toolbar has no margin, and each button gets one pixel above and below.
		Insets zeroInsets = new Insets(0, 0, 0, 0);
		Insets vertInsets = new Insets(1, 0, 1, 0);
		_toolbar.setMargin(zeroInsets);

		_newTool = new JButton(new ImageIcon("toolbar_new_icon.gif"));
		_newTool.addActionListener(this);
		_newTool.setToolTipText("Create a new backup definition");
		_newTool.setMargin(vertInsets);
		_toolbar.add(_newTool);
		_saveTool = new JButton(new ImageIcon("toolbar_save_icon.gif"));
		_saveTool.addActionListener(this);
		_saveTool.setToolTipText("Save backup definition");
		_saveTool.setMargin(vertInsets);
		_saveTool.setEnabled(false);
		// The new button is given the save button's preferred size so the two match.
		_newTool.setPreferredSize(_saveTool.getPreferredSize());
		_toolbar.add(_saveTool);
		_refreshTool = new JButton(new ImageIcon(
				"toolbar_refresh_icon.gif"));
		_refreshTool.addActionListener(this);
		_refreshTool
				.setToolTipText("Refresh backup and client log information");
		_refreshTool.setEnabled(true);
		_refreshTool.setMargin(vertInsets);
		_toolbar.add(_refreshTool);
		_deleteTool = new JButton(new ImageIcon(
				"toolbar_delete_icon.gif"));
		_deleteTool.addActionListener(this);
		_deleteTool.setToolTipText("Delete selected definition");
		_deleteTool.setEnabled(false);
		_deleteTool.setMargin(vertInsets);
		_toolbar.add(_deleteTool);
		_backupNowTool = new JButton(new ImageIcon(
				"toolbar_backup_icon.gif"));
		_backupNowTool.addActionListener(this);
		_backupNowTool.setToolTipText("Back up selected definition now");
		_backupNowTool.setEnabled(false);
		_backupNowTool.setMargin(vertInsets);
		_toolbar.add(_backupNowTool);
		// Has no action listener here; it starts disabled with the idle tooltip, and stateChanged
		// enables it on the settings and restore tabs.
		_daemonTool = new JButton(new ImageIcon("toolbar_status_icon.gif"));
		_daemonTool.setToolTipText(DAEMON_TIP_1);
		_daemonTool.setEnabled(false);
		_daemonTool.setMargin(vertInsets);
		_toolbar.add(_daemonTool);
		// Without the help file _helpTool stays null; source.equals(_helpTool) in actionPerformed
		// then just returns false.
		if(helpFile.exists())
		{
			_helpTool = new JButton(new ImageIcon("toolbar_help_icon.gif"));
			_helpTool.addActionListener(this);
			_helpTool.setToolTipText("Help");
			_helpTool.setEnabled(true);
			_helpTool.setMargin(vertInsets);
			_toolbar.add(_helpTool);
		}//end of if
		_backupFrame.getContentPane().add(_toolbar, BorderLayout.NORTH);

		// formatting
		_backupFrame.setBounds(0,0,760,550);
		Dimension preferredSize =_viewDef.getPanel().getPreferredSize();
		int sizeHeight  = preferredSize.height;
		int sizeWidth  = preferredSize.width;
		// The list and editor are shrunk to 82% width and 84% height with integer division; for
		// example 500x400 becomes 410x336. Each panel gets its own clone so no Dimension object is
		// shared.
		Dimension newSize = new Dimension((sizeWidth*82)/100,(sizeHeight*84)/100);
		_viewDef.getPanel().setPreferredSize((Dimension)newSize.clone());
		_viewDef.getPanel().setMaximumSize((Dimension)newSize.clone());
		_editDef.getPanel().setPreferredSize((Dimension)newSize.clone());
		_editDef.getPanel().setMaximumSize((Dimension)newSize.clone());
		_backupFrame.pack();
        try 
    	{
			_backupFrame.setVisible(true);
    	} //end of try
    	catch(java.lang.IllegalArgumentException  iae)
    	{ //a bad frame icon can make this fail, try displaying again with no icon.
    		_backupFrame.setIconImage(null);
			_backupFrame.setVisible(true);
    	} //end of catch
		// A proportional divider location only takes effect once the split has a real size, which
		// is why it comes after setVisible.
		_split.setDividerLocation(.55);
		// The status dialog is not stored; it receives the status button, the status menu item and
		// both tooltips.
		new DaemonProgressDialog(_environment, _backupFrame, _daemonTool,
				_daemonStatus, DAEMON_TIP_1, DAEMON_TIP_2, _brand);
		try 
		{
			// Selects the first definition; an empty list or any failure is ignored and leaves
			// nothing selected.
			_viewDef.setRowSelected(0);
		} 
		catch (Exception ex) {
			//ignore exception
		}
		
	} //end of constructor

	/** a backup definition has been selected
	 */
	public void definitionSelected(BackupDefinition backupDef) {
		// A selected, saved definition can be deleted, backed up and saved, and all its option
		// boxes become editable.
		_delete.setEnabled(true);
		_backupNow.setEnabled(true);
		_backupOffline.setEnabled(true);
		_deleteTool.setEnabled(true);
		_backupNowTool.setEnabled(true);
		_saveTool.setEnabled(true);
		_save.setEnabled(true);
		_saveAs.setEnabled(true);
		// Records the selection and clears the new-definition flag, which noDefinitionSelected and
		// stateChanged read later.
		_selection = true;
		_selectedDef = backupDef;
		_currentDefIsNew = false;
		_isActive.setSelected(backupDef.isActive());
		_isActive.setEnabled(true);
		_sendConfirmation.setEnabled(true);
		_sendReceipt.setEnabled(true);
		_followLinks.setEnabled(true);
		_useVolumeShadow.setSelected(backupDef.getUseVolumeShadow());
		_useVolumeShadow.setEnabled(true);
		_fileFilters.setEnabled(true);
		
		// Loads the definition into the editor and the option boxes; Active is set again
		// afterwards so it matches backupDef once loading has finished.
		displayNewEditDefinition(backupDef);
		_isActive.setSelected(backupDef.isActive());
	} //end of definitionSelected

	/** no backup definition is selected
	 */
	public void noDefinitionSelected() {
		_delete.setEnabled(false);
		_backupNow.setEnabled(false);
		_backupOffline.setEnabled(false);
		_deleteTool.setEnabled(false);
		_backupNowTool.setEnabled(false);
		_selection = false;
		_selectedDef = null;
		// When the editor holds an unsaved new definition, it is kept and can still be saved. The
		// New handler sets _currentDefIsNew before clearing the list, so a deselection then does
		// not wipe the editor. Otherwise the tree is emptied and editing controls are disabled.
		if (!_currentDefIsNew) {
			_editDef.displayEmptyTree();
			_saveTool.setEnabled(false);
			_save.setEnabled(false);
			_saveAs.setEnabled(false);
			_sendConfirmation.setEnabled(false);
			_sendReceipt.setEnabled(false);
			_followLinks.setEnabled(false);
			_useVolumeShadow.setEnabled(false);
			_fileFilters.setEnabled(false);
		} else {
			_saveTool.setEnabled(true);
			_save.setEnabled(true);
			_saveAs.setEnabled(true);
			_sendConfirmation.setEnabled(true);
			_sendReceipt.setEnabled(true);
			_followLinks.setEnabled(true);
			_useVolumeShadow.setEnabled(true);
			_fileFilters.setEnabled(true);
		}
	} //end of noDefinitionSelected

	/**
	 * displays the given definition in the edit panel, or resets the
	 * options to their defaults if it is null
	 */
	public void displayNewEditDefinition(BackupDefinition backupDef) {
		if (backupDef != null) {
			// The definition's tree is pruned before the editor receives it.
			backupDef.getTree().prune();
			_sendConfirmation.setSelected(backupDef.getSendSuccessMail());
			_sendReceipt.setSelected(backupDef.getSendReceipt());
			_followLinks.setSelected(backupDef.getFollowLinks());
			_useVolumeShadow.setSelected(backupDef.getUseVolumeShadow());
			_editDef.changeDefinition(backupDef);
		} else {
			_sendConfirmation.setSelected(true);
			_sendReceipt.setSelected(false);
			_followLinks.setSelected(false);
			_useVolumeShadow.setSelected(_environment.getUseVolumeShadowForNewDefinitions());
		}
				// Re-lays out the frame after the editor content changes.
				_backupFrame.validate();
	} //end of displayNewEditDefinition

	/**
	 * add an empty definition with the name
	 */
	public void displayNewEditDefinition(String name) {
		// The same defaults as for a null definition, followed by an empty definition under the
		// given name.
		_sendConfirmation.setSelected(true);
		_sendReceipt.setSelected(false);
		_followLinks.setSelected(false);
		_useVolumeShadow.setSelected(_environment.getUseVolumeShadowForNewDefinitions());
		_editDef.changeDefinition(name);
		_backupFrame.validate();
	} //end of displayNewEditDefinition

	/** add definition to the view
	 */
	public void displayNewViewDefinition(BackupDefinition backupDef) {
		_viewDef.addDefinition(backupDef);
	} //end of displayNewViewDefinition

	/** tab change listener
	 */
	public void stateChanged(ChangeEvent event) {
		// Each branch sets the full enabled state for its tab. Every branch clears _porAuthorised,
		// so the restore password is asked for again after any tab change. Leaving the restore tab
		// starts an asynchronous cleanup of it.
		if (_tabPane.getSelectedComponent() == _viewTab) {
			if (_restore != null)
				_restore.cleanUpAsync();			
			//adjust the menu options
			_porAuthorised = false;
			_new.setEnabled(true);
			// Saving and per-definition options need either a list selection or non-empty editor
			// content, such as an unsaved new definition.
			_save.setEnabled(_selection || !_editDef.isEmpty());
			_saveAs.setEnabled(_selection || !_editDef.isEmpty());
			_delete.setEnabled(_selection);
			_refresh.setEnabled(true);
			_newTool.setEnabled(true);
			_saveTool.setEnabled(_selection || !_editDef.isEmpty());
			_refreshTool.setEnabled(true);
			_backupNow.setEnabled(_selection);
			_backupOffline.setEnabled(_selection);
			_backupNowTool.setEnabled(_selection);
			_deleteTool.setEnabled(_selection);
			_sendConfirmation.setEnabled(_selection || !_editDef.isEmpty());
			_sendReceipt.setEnabled(_selection || !_editDef.isEmpty());
			_followLinks.setEnabled(_selection || !_editDef.isEmpty());
			_useVolumeShadow.setEnabled(_selection || !_editDef.isEmpty());
			_fileFilters.setEnabled(_selection || !_editDef.isEmpty());
			_isActive.setEnabled(true);
			_daemonTool.setEnabled(true);
		} else if (_tabPane.getSelectedComponent() == _restore.getPanel()) {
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
			_deleteTool.setEnabled(false);
			_sendConfirmation.setEnabled(false);
			_sendReceipt.setEnabled(false);
			_followLinks.setEnabled(false);
			_useVolumeShadow.setEnabled(false);
			_isActive.setEnabled(false);
			_daemonTool.setEnabled(true);
		} else if (_tabPane.getSelectedComponent() == _clientLogPanel) {
			if (_restore != null)
				_restore.cleanUpAsync();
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
			_deleteTool.setEnabled(false);
			_sendConfirmation.setEnabled(false);
			_sendReceipt.setEnabled(false);
			_followLinks.setEnabled(false);
			_useVolumeShadow.setEnabled(false);
			_isActive.setEnabled(false);
			_daemonTool.setEnabled(false);
		} //end of if
	} //end of stateChanged

	/** perform action on event
	 */
	public void actionPerformed(ActionEvent ae) {
		// The tests below are separate ifs, not an else-chain, so one event is checked against
		// every handler. Menu items are mostly matched by command text and toolbar buttons by
		// source. Any exception is shown as an error dialog.
		try {
			String ac = ae.getActionCommand();
			Object source = ae.getSource();
			if (ac.equals(ADD_VSERVER_MENU))
			{
        		_vServerAdmin.setLocationRelativeTo(_backupFrame);
        		_vServerAdmin.setVisible(true);
			}
			// Asks for a name until the user cancels or enters a valid name with no existing file.
			// The name is trimmed and lower-cased, so " My Docs" becomes "my docs" and is checked
			// as "my docs.bud" in the definitions directory.
			if (ac.equals("New") || _newTool.equals(source)) {
				if (!isChanged() || warnChanged() == JOptionPane.YES_OPTION) {
					String name = null;
					boolean exit = false;
					while (!exit) {
						name = (String) JOptionPane.showInputDialog(
								_backupFrame,
								"Please enter new definition name:",
								"New Backup Definition",
								JOptionPane.PLAIN_MESSAGE, null, null, null);
						// A cancelled prompt leaves name null, and nothing below changes.
						if (name == null)
							exit = true;
						else {
							name = name.trim().toLowerCase();
							if (NameValidator.checkBackupDefName(name)) {
								File newDef = new File(_environment
										.getBackupDefinitionsDir(), name
										+ ".bud");
								if (!newDef.exists())
									exit = true;
								else
									JOptionPane
											.showMessageDialog(
													_backupFrame,
													"A back up definition with that name already exists. "
															+ "Please note that the names are not case sensitive.",
													"Error",
													JOptionPane.WARNING_MESSAGE);
							} else
								JOptionPane
										.showMessageDialog(
												_backupFrame,
												"You can only name a file using alphanumeric characters,"
														+ " underscores, hyphens and spaces",
												"Error",
												JOptionPane.WARNING_MESSAGE);

						}
					} //end of while
					// Puts the new named definition in the editor and allows only save and option
					// actions until it is saved.
					if (name != null && name.length() > 0) {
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
						_useVolumeShadow.setEnabled(true);
						_fileFilters.setEnabled(true);
						_selection = false;
						// Clears the list selection; _currentDefIsNew is already true, so the
						// editor keeps the new definition.
						_viewDef.clearAll();
						_environment.getLog().logInfo(
								"Backup: Backup definition created: " + name);
					} //end of if
				} //end of if
			} //end of if
			// When saveAsPressed returns false, the daemon is told about the definition now in the
			// editor and the list is reloaded; daemon failures are ignored.
			if (ac.equals("Save as") && !_editDef.saveAsPressed()) {
				try {
					BackupDaemon.sendUpdateWait(getEnvironment(), (_editDef.getDefinition() != null)?_editDef.getDefinition().getName():null);
				} catch (Exception e) {
					//backup daemon status update failed
				} //end of try/catch
				refreshDefinitions();
			} //end of if
			// savePressed returns true only after notifying the daemon, and only then is the list
			// reloaded.
			if ((ac.equals("Save") || _saveTool.equals(source))
					&& savePressed())
				refreshDefinitions();
			// On the settings tab, a confirmation dialog deletes the selected definition. On the
			// restore tab, the restore panel handles deletion. On the log tab nothing happens.
			if (_delete.equals(source) || _deleteTool.equals(source)) {
				if (_tabPane.getSelectedComponent() == _viewTab) {
					BackupDefinition toDelete = _viewDef
							.getSelectedBackupDef();
					if (toDelete != null) {
						DeleteDefinitionDialog confirmDialog = new DeleteDefinitionDialog(_environment, _backupFrame, _viewDef, _restore,
								toDelete.getName(), true, false);
						confirmDialog.setVisible(true);
					}
				} else if (_tabPane.getSelectedComponent() == _restore
						.getPanel()) {
					_restore.delete();
				} //end of if
			} //end of if
			if (ac.equals("Active")) {
				// Reads the check box state after Swing has already toggled it.
				_editDef.setActive(_isActive.getState());
			}
			if (ac.equals("Exit"))
				if (!isChanged() || warnChanged() == JOptionPane.YES_OPTION) {
					exit();
				}
			// All three backup triggers share one method, which tells the local-drive backup apart
			// by its source.
			if (_backupNow.equals(source) || _backupNowTool.equals(source)
					|| _backupOffline.equals(source)) {
				backupNowPressed(source);
			}
			// Refresh acts on whichever tab is showing; any tab other than settings or log falls
			// to the restore tab.
			if (ac.equals("Refresh") || _refreshTool.equals(source)) {
				if (_tabPane.getSelectedComponent() == _viewTab) {
					refreshDefinitions();
				} else if (_tabPane.getSelectedComponent() == _clientLogPanel) {
					_clientLogPanel.refresh();
				} else {
					_restore.refresh();
				} //end of if
			}
			if (ac.equals("Show tool bar"))
				_toolbar.setVisible(_showToolBar.isSelected());
			// Per-definition options are forwarded to the editor and are only kept when the
			// definition is saved.
			if (ac.equals("Send confirmation email"))
				_editDef.setSendConfirmation(_sendConfirmation.getState());
			if (ac.equals("Send digital receipt"))
				_editDef.setSendReceipt(_sendReceipt.getState());
			if (_followLinks.equals(source))
				_editDef.setFollowLinks(_followLinks.getState());
			if (_useVolumeShadow.equals(source))
				_editDef.setUseVolumeShadow(_useVolumeShadow.getState());
			if (_fileFilters.equals(source))
				_editDef.showFileFilters();
			// Changing the restore-password option needs the account password each time, since
			// _porAuthorised is cleared first. On success the setting is saved to the properties
			// file. On failure the box, already toggled by Swing, is set back.
			if (ac.equals("Password required for restore")) {
				_porAuthorised = false;
				if (checkPassword()) {
					_environment.setPasswordOnRestore(_passwordOnRestore
							.getState());
					_environment.writeProperties(null);
				} else {
					_passwordOnRestore.setSelected(!_passwordOnRestore
							.getState());
					displayError("Incorrect password");
				} //end of if
			} //end of if
			// Notification and estimate settings are written to the properties file straight away.
			if (_backupMonitor.equals(source)) {
				_environment
						.setBackupMonitorEnabled(_backupMonitor.getState());
				_environment.writeProperties(null);
			} //end of if
			if (_estimateBackupSizeOnSave.equals(source)) {
				_environment.setEstimateBackupSizeOnSave(_estimateBackupSizeOnSave.getState());
				_environment.writeProperties(null);
			} //end of if
			if (_softwareVersion.equals(source)) {
				ImageIcon icon = new ImageIcon("toolbar_about_icon.gif");
				Object titleObject[] ={};
				String title = brandInformation.getValue("About Title", "About");
				String copyrightNotice = brandInformation.getValue("Copyright Notice", "");
				JLabel topLabel = new JLabel(icon);
				JLabel bottomLabel = new JLabel("software version no. "+ClientEnvironment.getVersionString()+"      "+copyrightNotice);
				bottomLabel.setBorder(new EmptyBorder(8,8,8,8));
				JDialog dialog = new JDialog(_backupFrame,title,false);
				dialog.getContentPane().setLayout(new BorderLayout());
				dialog.getContentPane().add(topLabel,BorderLayout.CENTER);
				dialog.getContentPane().add(bottomLabel,BorderLayout.SOUTH);
				dialog.pack();
				dialog.setLocationRelativeTo(_backupFrame);
				dialog.setVisible(true);
			} //end of if
			if (ac.equals("Help") || source.equals(_helpTool))
			{
				BrowserLauncher.launch(HELP_FILE);
			} //end of if
			if (source.equals(_training))
			{
				BrowserLauncher.launch(TRAINING_FILE);
			} //end of if
			// A branded item whose URL entry is missing maps to null and does nothing.
			if (_urlMenuItemsMap.get(source)!=null)
			{
				BrowserLauncher.launch((String)_urlMenuItemsMap.get(source));
			}//end of if
			if (source.equals(_reconfigureClient))
			{
				// After any unsaved-changes prompt, restore resources are released and the main
				// window is hidden before the registration form opens with true.
				if (!isChanged() || warnChanged() == JOptionPane.YES_OPTION)
				{
					if (_restore != null)
						_restore.cleanUp();
					_backupFrame.hide();
					new RegistrationForm(true);
				} //end of if
			} //end of if
			if (source.equals(_connectionOptions))
			{
				new ConnectionOptionsDialog(_environment, _backupFrame).setVisible(true);
			} //end of if
			if (source.equals(_serviceOptions))
			{
				new ServiceOptionsDialog(_environment, _backupFrame, false).setVisible(true);
			} //end of if
		} catch (Exception ex) {
			displayError(ex.toString());
			ex.printStackTrace();
		} //end of try
	} //end of actionPerformed

	/**
	 * Collects the drive and local path map on the event thread, then runs the backup on a new
	 * thread so the window keeps repainting while the glass pane blocks input.
	 */
	private void backupNowPressed(final Object source) {
		final File drive;
		final Map map;
		// Only a local-drive backup asks for a drive; cancelling the choice aborts before anything
		// starts.
		if (_backupOffline.equals(source)) {
			drive = DriveSelection.getDrive(_backupFrame);
			if (drive == null)
				return;
		} else
			drive = null;
		// A local paths map is asked for only when the environment enables local paths; otherwise
		// the backup gets null.
		if (_environment.getLocalPathsEnabled()) {
			LocalPathsDialog dlg = new LocalPathsDialog(_backupFrame,
					_editDef.getDefinition());
			dlg.show();
			map = dlg.getMap();
		} else
			map = null;
		new Thread() {
			public void run() {
                // Input to the frame is blocked for the whole run; unlockFrame at the end releases
                // it.
                lockFrame();
				BackupProgressDialog dlg = new BackupProgressDialog(getFrame(),
						_editDef.getDefinition().getName(), _backupProgressTitle);
				try {
					BackupManager bm = new BackupManager(_environment,
							_editDef.getDefinition(), _environment.getUser(),
							_environment.getPassword(), _environment
									.getReceptionistName(), ConnectionManager
									.getCM(_environment), true, _failureLogMessage);
					bm.setOfflineBackupDrive(drive);
					bm.setLocalPathsMap(map);
					// The file count is set on the progress dialog before the dialog is attached
					// as the backup's progress target.
					dlg.setNumberOfFiles(bm.countFiles());
					bm.setBPM(dlg);
					bm.backup();
					JOptionPane.showMessageDialog(_backupFrame,
							"Backup Complete.", "Backup Complete",
							JOptionPane.INFORMATION_MESSAGE);
					// After a complete run, the daemon is sent the current time as the last backup
					// and the list entry is updated; failures here are only printed.
					try {
						BackupDaemon
								.sendSetLastBackup(_environment,
										_editDef.getDefinition().getName(),
										System.currentTimeMillis());
						_viewDef.updateDefinition(_editDef.getDefinition());
					} catch (Exception e) {
						e.printStackTrace();
					} //end of try/catch
				} catch (BackupManagerPartialException bmpex) {
					JOptionPane.showMessageDialog(_backupFrame,
							"You have paused this backup definition.\n"
									+ "\nPlease note that any files already transferred for this backup\n"
									+ "will be saved by "
									+ _brand
									+ ".  When the backup is resumed these\n"
									+ "files will not need to be re-sent unless they have changed.\n"
									+ "\n"
									+ "To continue the backup at any time, please click the \"Backup Now\"\n"
									+ "button on the toolbar.", "Backup Paused",
							JOptionPane.INFORMATION_MESSAGE);
				} catch (BackupManagerAbortException bmaex) {
					JOptionPane.showMessageDialog(_backupFrame,
							"Backup Cancelled.", "Backup Cancelled",
							JOptionPane.INFORMATION_MESSAGE);
				} catch (BackupManagerAlreadyLoggedInException baex) {
					displayError("Unable to log in to server:\n"
							+ baex.getMessage());
				} catch (BackupManagerAuthenticationException basex) {
					displayError("Authentication failure:\n" + basex.getMessage());
				} catch (BackupManagerException bmex) {

					displayError(bmex.getMessage());
				} catch (Exception ex) {
					ex.printStackTrace();
					displayError(ex.toString());
				}
				//end of try
				dlg.close();
                unlockFrame();
			} //end of run
		}.start(); //end of thread
	} //end of backupNowPressed

	/**
	 * save pressed
	 */
	public boolean savePressed() throws Exception {
		// Returns true when the editor's savePressed returns false, after notifying the daemon
		// (failures ignored); returns false otherwise.
		if (!_editDef.savePressed()) {
			try {
				BackupDaemon.sendUpdateWait(getEnvironment(), (_editDef.getDefinition() != null)?_editDef.getDefinition().getName():null);
			} catch (Exception e) {
				//backup daemon status update failed
			} //end of try/catch
		} else
			return false;
		return true;
	} //end of savePressed

	/**
	 * main
	 */
	public static void main(String[] args) {
		// The trust store is set before any connection is opened. The trust store
		// "clientkeys" is resolved against the working directory.
		System.setProperty("javax.net.ssl.trustStore", "clientkeys");
		String command = null;
		try {
			// Settings are read from ClientEnvironment.txt in the working directory.
			ClientEnvironment env = new ClientEnvironment(new File(
					"ClientEnvironment.txt"));
			boolean forceRegistration = false;
			// A first argument of "registration" forces the registration form.
			if (args.length >= 1 && args[0].equals("registration"))
				forceRegistration = true;
			// Only on non-Windows systems when the user is not root does the program offer to
			// restart with elevated rights.
			if (!ClientEnvironment.isWindows()
					&& !System.getProperty("user.name").equals("root")) {
				if (ClientEnvironment.isMacOS()) {
					int response = JOptionPane
							.showConfirmDialog(
									null,
									"Authentication may be required in order to backup or restore files\nto which the current user doesn't have access.\n\nDo you wish to enter an admin user's password?\n(If you don't have a password, leave the field blank.)",
									"Authentication Required",
									JOptionPane.YES_NO_CANCEL_OPTION,
									JOptionPane.QUESTION_MESSAGE);
					// Cancel exits; No proceeds without elevation; closing the dialog gives a
					// value matching no case and also proceeds.
					switch (response) {
					case JOptionPane.CANCEL_OPTION: {
						System.exit(0);
					} //end of case
					//proceed without authentication:
					case JOptionPane.NO_OPTION:
                        {
                            break;
                        } //end of case
					// Yes relaunches the BackupGUI program from the working directory with the app
					// binary and "noauth", then this process exits. The registration app is used
					// when registration is forced, and otherwise a binary named after the brand.
					case JOptionPane.YES_OPTION: {
						String clientBin = null;
						if(forceRegistration)
							clientBin = "RegistrationForm.app/Contents/MacOS/RegistrationForm";
						else
						{
							String brandName = new CSVPairsFile("clientInformation.csv").getValue("Brand Name", "");
							clientBin = brandName + ".app/Contents/MacOS/" + brandName;
						}
						Runtime.getRuntime().exec(
								new String[] {
										new File("BackupGUI").getAbsolutePath(),
										clientBin, "noauth" });
						System.exit(0);
					}//end of case
					} //end of switch
				} //end of if
				else if (Runtime.getRuntime().exec(
						new String[] { "which", "kdesu" }).waitFor() == 0) {
                    int response = JOptionPane
                        .showConfirmDialog(
                                           null,
                                           "Authentication may be required in order to backup or restore files\nto which the current user doesn't have access.\n\nDo you wish to enter the root password?",
                                           "Authentication Required",
                                           JOptionPane.YES_NO_CANCEL_OPTION,
                                           JOptionPane.QUESTION_MESSAGE);
					switch (response) {
					case JOptionPane.CANCEL_OPTION: {
						System.exit(0);
					} //end of case
					//proceed without authentication:
					case JOptionPane.NO_OPTION:
                        {
                            //do nothing
                            break;
                        }
					// Relaunches through kdesu with the quoted absolute path of the brand name,
					// spaces turned into underscores; for example "My Brand" becomes "My_Brand".
					// "registration" is added when forced, and this process then exits.
					case JOptionPane.YES_OPTION: {
						CSVPairsFile brandInformation = new CSVPairsFile(
								"clientInformation.csv");
						String brandName = brandInformation.getValue(
								"Brand Name", "");
						String app = "\""
								+ new File(brandName.replace(' ', '_'))
										.getAbsolutePath() + "\"";
						if (forceRegistration)
							Runtime.getRuntime().exec(
									new String[] { "kdesu", app,
									"registration" });
						else
							Runtime.getRuntime().exec(new String[] { "kdesu",
									app });
						System.exit(0);
					} //end of case
					} //end of switch
				} //end of if
				else
					JOptionPane
							.showMessageDialog(null,
							"You are not running this application as root.\nThis may prevent you from performing some tasks.",
									"Not Running as root",
									JOptionPane.WARNING_MESSAGE);
			} //end of if
            
            
            // Priority order: offline upload if a private key exists and the user agrees;
            // otherwise registration if forced or the stored user name or password fails
            // validation; otherwise the main window with no starting definition.
            if (OfflineUploadManager.offlinePrivateKeyPresent()
                    && JOptionPane.showConfirmDialog(null,
                            "Do you want to upload a backup from a local drive?",
                            "Local Backup Upload", JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
                new OfflineUploadFrame(env);
            else if (forceRegistration || !NameValidator.checkUserName(env.getUser())
                    || !NameValidator.checkPassword(env.getPassword()))
                new RegistrationForm(!forceRegistration);
            else
                new BackupGUI(null, env);
		} catch (Exception ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(null, ex.toString(),
					"Error", JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
	} //end of main

	/** show error dialog */
	public void displayError(String error) {
		// Uses the main frame as the parent of the error dialog.
		displayError(_backupFrame, error);
	} //end of displayError

	/** show error dialog */
	public static void displayError(Frame frame, String error) {
		// show blocks until the user dismisses the error dialog.
		createErrorPane(error).createDialog(frame, "Error").show();
	} //end of displayError

	/** show error dialog */
	public static void displayError(Dialog dialog, String error) {
		createErrorPane(error).createDialog(dialog, "Error").show();
	} //end of displayError

	/** create error pane */
	public static JOptionPane createErrorPane(String error) {
		JOptionPane op = new JOptionPane(error, JOptionPane.ERROR_MESSAGE) {
			// JOptionPane breaks message text into lines of at most this many characters, so long
			// exception text wraps at 100.
			public int getMaxCharactersPerLineCount() {
				return 100;
			}
		};
		return op;
	} //end of createErrorPane

	/** warn of unsaved changes */
	public int warnChanged() {
		// Callers go ahead only when this returns YES_OPTION; No or closing the dialog cancels the
		// action.
		return JOptionPane
				.showConfirmDialog(
						_backupFrame,
						"Continuing with this action means losing changes."
								+ "\nAre you sure you want to continue?",
						"Lose Changes", JOptionPane.YES_NO_OPTION);
	} //end of warnChanged

	/**
	 * change to active or inactive definition
	 */
	public void editDefinitionChanged(boolean newDef) {
		// newDef is ignored; only the Active box is synced with the editor.
		_isActive.setSelected(_editDef.getActive());
	} //end of editDefinitionChanged

	/**
	 * get JFrame
	 */
	public JFrame getFrame() {
		return _backupFrame;
	} //end of getFrame

    /**
     * lock the frame
     */
    public void lockFrame(){
    	// Focus moves to the glass pane so its key handler consumes typing.
    	_glassPane.setVisible(true);
    	_glassPane.requestFocus();
    } //end of lockFrame

    /**
     * unlock the frame
     */
    public void unlockFrame(){
    	_glassPane.setVisible(false);
    	// Focus returns to the frame once the glass pane is hidden.
    	_backupFrame.requestFocus();
    } //end of unlockFrame
    
    /**
     * get environment
     */
    public ClientEnvironment getEnvironment() {
        return _environment;
    } //end of getEnvironment

	/**
	 * get edit definition
	 */
	public EditDefinition getEditDefinition() {
		return _editDef;
	} //end of getEditDefinition

	/**
	 * set delete enabled
	 */
	public void setDeleteEnabled(boolean enabled) {
		// Menu item and toolbar button are kept in step.
		_delete.setEnabled(enabled);
		_deleteTool.setEnabled(enabled);
	} //end of setDeleteEnabled

	/**
	 * exit
	 */
	public void exit() {
		// Restore resources are released before the JVM exits with status 0.
		if (_restore != null)
			_restore.cleanUp();
		System.exit(0);
	} //end of exit

	/**
	 * check password
	 */
	public boolean checkPassword() {
		// Once authorised, the dialog is skipped until _porAuthorised is cleared by a tab change
		// or by the password option handler. A dialog result that differs from the stored password
		// leaves it false.
		return _porAuthorised = _porAuthorised || _environment.getPassword().equals(PasswordDialog.showDialog(_backupFrame));
	} //end of checkPassword

	/**
	 * refresh
	 */
	public void refreshDefinitions() {
		_viewDef.refresh();
	} //end of refreshDefinitions

	/**
	 * is changed
	 */
	public boolean isChanged() {
		return _editDef.isChanged();
	} //end of isChanged

	/**
	 * get view defintion
	 */
	public ViewDefinitions getViewDef() {
		return _viewDef;
	} //end of getViewDef

	/**
	 * returns true if this is the restore tab.
	 */
	public boolean isRestoreTabOpen() {
		// Compares the selected tab against the restore panel.
		return _tabPane.getSelectedComponent() == _restore.getPanel();
	} //end of isRestoreTabOpen
	
} //end of class BackupGUI
