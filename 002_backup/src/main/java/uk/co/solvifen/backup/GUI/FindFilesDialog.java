package uk.co.solvifen.backup.GUI;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import uk.co.solvifen.backup.Catalogue;
import uk.co.solvifen.backup.CatalogueIndex;
import uk.co.solvifen.backup.CatalogueIndexEntry;
import uk.co.solvifen.backup.CatalogueTreeNode;
import uk.co.solvifen.backup.client.RestoreManager;
import uk.co.solvifen.backup.client.RestoreManagerAbortException;
import uk.co.solvifen.backup.client.RestoreManagerAlreadyLoggedInException;
import uk.co.solvifen.backup.client.RestoreManagerAuthenticationException;
import uk.co.solvifen.backup.client.RestoreManagerConnectException;
import uk.co.solvifen.backup.client.RestoreManagerException;
import uk.co.solvifen.backup.client.RestoreSession;

public class FindFilesDialog implements ActionListener, ListSelectionListener
  {

  private JFrame	    _parentFrame;
  private JDialog	  _findFiles;

  // Panel @ top	
  private JPanel          _commandPanel;
  private JLabel	  _fileNameLabel;
  private JTextField      _fileName;
  private String	  _lowerCaseFileName;
  private JButton	  _findNowButton;
  private JLabel	  _checkAllLabel;          // Check all BUD's	
  JCheckBox	          _checkAll;            
  JButton                 _stopSearchButton;        // Stop the current search
  private JCheckBox       _emailConfirmation;       // receive confirmation by email after restore

  // Info panel down middle
  private JPanel	 _viewPanel;
  ViewFiles	         _fileView;
  private Hashtable	 _matchBUDs = new Hashtable();	// back up definition each match was found in

  // Restore panel @ bottom
  private JPanel	 _restorePanel;
  private JLabel	 _restoreToLabel;
  private JButton	 _restoreToButton;
  private JButton	 _browseButton;

  // Currently active BUD and CIE
  String	    _selectedBUD;
  CatalogueIndexEntry _selectedCIE;

  BackupGUI	    _backup;

  // Wait dialog and components
  private JDialog   _wait;
  // Components
  private JLabel          _waitLabel;
  private ImageIcon       _waitIcon;
  private JLabel	  _waitAnim;

  // Session 
  RestoreManager _manager;               // Manager to restore through
  /**
   * This session is shared by the find thread and both restore threads. Each opens a new session
   * only when none exists or it belongs to a different back up definition. Each holds
   * _sessionLock from start to end, so they run one at a time.
   */
  RestoreSession _session = null;        // Active restore session
  private final ReentrantLock _sessionLock = new ReentrantLock();
  private Thread _findThread;

  /**
   * Set from the file chooser on the event thread, then read by the browse restore thread.
   */
  File           _restoreLocation;       // Restore to new location on disk
  boolean        _sendConfirmation;      // receive confirmation by email after restore
  private String _findFilesTitle;	 // 'Find files in ...'  - set on construction
  /**
   * Attached to each new session and hidden after every restore.
   */
  ProgressMeterDialog _progressMeter;    // For restore session status

  public FindFilesDialog( JFrame parentFrame, 
			  BackupGUI backup, 
			  RestoreManager manager,
			  String selectedBUD, 
			  CatalogueIndexEntry selectedCIE,
			  ProgressMeterDialog progressMeter )
    {
    // Arrange GUI
    _parentFrame = parentFrame;
    _selectedBUD = selectedBUD;
    _selectedCIE = selectedCIE;
    _backup      = backup;
    _manager     = manager; 
    _progressMeter = progressMeter; 
    // This starts true to match the "Email Confirmation" checkbox, which is created selected.
    _sendConfirmation = true;
    
    // Build our wait
    buildWait();

    // Pane
    GridBagConstraints c;
	
    // Build command panel
    _fileNameLabel = new JLabel("Name:");
    _fileName = new JTextField(1);
    _fileName.addActionListener(this);

    // Find button
    _findNowButton = new JButton( "Find Now" );
    _findNowButton.setEnabled(false);
    _findNowButton.setMnemonic(KeyEvent.VK_F);
    _findNowButton.setToolTipText("Find specified file(s) on client");
    _findNowButton.addActionListener(this);
    _findNowButton.setEnabled(true);

    // Check all back up definitions checkbox
    _checkAll      = new JCheckBox();
    _checkAll.addActionListener(this);
    _checkAllLabel = new JLabel("Check all back up definitions?");

    // Stop search
    _stopSearchButton = new JButton( "Stop search");
    // Enabled when a search starts and disabled again at the end of the search thread.
    _stopSearchButton.setEnabled(false);
    _stopSearchButton.setMnemonic(KeyEvent.VK_S);
    _stopSearchButton.setToolTipText("Stop search");
    _stopSearchButton.addActionListener(this);


    // Lay out command panel
    GridBagLayout g = new GridBagLayout();
    _commandPanel=new JPanel();
    _commandPanel.setLayout(g);
    c = new GridBagConstraints();
    c.insets = new Insets( 8, 8, 8, 8 );
    c.gridx=0;
    c.gridy=0;
    c.gridwidth=1;
    c.gridheight=1;
    c.weightx=1;
    c.weighty=1;
    c.fill=GridBagConstraints.NONE;
    c.anchor=GridBagConstraints.EAST;
    g.setConstraints( _fileNameLabel, c );
    _commandPanel.add( _fileNameLabel );
    
    c.gridx=1;
    c.gridy=0;
    c.gridwidth=1;
    c.gridheight=1;
    c.weightx=1;
    c.weighty=1;
    c.fill=GridBagConstraints.HORIZONTAL;
    c.anchor=GridBagConstraints.CENTER;
    g.setConstraints( _fileName, c );
    _commandPanel.add( _fileName );


    c.gridx=2;
    c.gridy=0;
    c.gridwidth=1;
    c.gridheight=1;
    c.weightx=1;
    c.weighty=1;
    c.fill=GridBagConstraints.HORIZONTAL;
    c.anchor=GridBagConstraints.CENTER;
    g.setConstraints( _findNowButton, c );
    _commandPanel.add( _findNowButton );

    // Extra row to find all back up definitions(!)
    c.gridx=0;
    c.gridy=1;
    c.gridwidth=1;
    c.gridheight=1;
    c.weightx=1;
    c.weighty=1;
    c.fill=GridBagConstraints.NONE;
    c.anchor=GridBagConstraints.EAST;
    g.setConstraints( _checkAllLabel, c );
    _commandPanel.add( _checkAllLabel );

    c.gridx=1;
    c.gridy=1;
    c.gridwidth=1;
    c.gridheight=1;
    c.weightx=1;
    c.weighty=1;
    c.fill=GridBagConstraints.NONE;
    c.anchor=GridBagConstraints.WEST;
    g.setConstraints( _checkAll, c );
    _commandPanel.add( _checkAll );

    c.gridx=2;
    c.gridy=1;
    c.gridwidth=1;
    c.gridheight=1;
    c.weightx=1;
    c.weighty=1;
    c.fill=GridBagConstraints.HORIZONTAL;
    c.anchor=GridBagConstraints.CENTER;
    g.setConstraints( _stopSearchButton, c );
    _commandPanel.add( _stopSearchButton );

    _commandPanel.setVisible(true);

    // View / Select panel
    _fileView = new ViewFiles();

    // Register ourselves as listener for ViewFiles
    _fileView.addListSelectionListener(this);
    _viewPanel = _fileView.getPanel();
    _viewPanel.setVisible(true);

    // Build restore panel
    _restoreToLabel = new JLabel("Restore files to...");
    JLabel myLabel   = new JLabel( new ImageIcon("logo_restore_pane.gif" ) );    

    // Restore buttons 
    _restoreToButton = new JButton("Original Location");
    // The restore buttons stay disabled until a row is selected. valueChanged keeps them in step
    // with the selection.
    _restoreToButton.setEnabled(false);
    _restoreToButton.setMnemonic(KeyEvent.VK_O);
    _restoreToButton.setToolTipText("Restore file to selected location");
    _restoreToButton.addActionListener(this);
    _browseButton = new JButton("New Location...");
    _browseButton.setEnabled(false);
    _browseButton.setMnemonic(KeyEvent.VK_N);
    _browseButton.setToolTipText("Browse for location to which to restore file");
    _browseButton.addActionListener(this);
    // Checkbutton
    _emailConfirmation = new JCheckBox( "Email Confirmation" );
    _emailConfirmation.setSelected(true);
    _emailConfirmation.addActionListener(this);

    // Lay out 'restore to' panel
    c = new GridBagConstraints();
    c.insets = new Insets( 8, 8, 8, 8 );
    g = new GridBagLayout();
    _restorePanel=new JPanel();
    _restorePanel.setLayout(g);

    // Row 0 - restore to
    c.gridx=0;
    c.gridy=0;
    c.gridwidth=1;
    c.gridheight=1;
    c.weightx=1;
    c.weighty=1;
    c.fill=GridBagConstraints.NONE;
    c.anchor=GridBagConstraints.CENTER;
    g.setConstraints( _restoreToLabel, c );
    _restorePanel.add( _restoreToLabel );


    // Row 1 - current location & magic ! button
    c.gridx=0;
    c.gridy=1;
    c.gridwidth=1;
    c.gridheight=1;
    c.weightx=1;
    c.weighty=1;
    c.fill=GridBagConstraints.NONE;
    c.anchor=GridBagConstraints.CENTER;
    g.setConstraints( myLabel, c );
    _restorePanel.add( myLabel );

    c.gridx=1;
    c.gridy=1;
    c.gridwidth=1;
    c.gridheight=1;
    c.weightx=1;
    c.weighty=1;
    c.fill=GridBagConstraints.NONE;
    c.anchor=GridBagConstraints.CENTER;
    g.setConstraints( _restoreToButton, c );
    _restorePanel.add( _restoreToButton );

    c.gridx=2;
    c.gridy=1;
    c.gridwidth=1;
    c.gridheight=1;
    c.weightx=1;
    c.weighty=1;
    c.fill=GridBagConstraints.NONE;
    c.anchor=GridBagConstraints.CENTER;
    g.setConstraints( _browseButton, c );
    _restorePanel.add( _browseButton );

    c.gridx=3;
    c.gridy=1;
    c.gridwidth=1;
    c.gridheight=1;
    c.weightx=1;
    c.weighty=1;
    c.fill=GridBagConstraints.NONE;
    c.anchor=GridBagConstraints.CENTER;
    g.setConstraints( _emailConfirmation, c );
    _restorePanel.add( _emailConfirmation );

    _restorePanel.setVisible(true);


    // Save title
    if( _selectedCIE == null )
       _findFilesTitle = "Find files in " + _selectedBUD;
    else
       _findFilesTitle = "Find files in " + _selectedBUD + " : " + _selectedCIE.getName();

    // Build up GUI
    _findFiles = new JDialog( _parentFrame,
			      _findFilesTitle,
			      true );
    _findFiles.getContentPane().add( _commandPanel, BorderLayout.NORTH );
    _findFiles.getContentPane().add( _viewPanel, BorderLayout.CENTER );
    _findFiles.getContentPane().add( _restorePanel, BorderLayout.SOUTH );
    _findFiles.pack();
    _findFiles.setLocationRelativeTo( _parentFrame );
    // The dialog is modal, so this call does not return until the dialog is closed. All later work
    // happens in actionPerformed and valueChanged.
    _findFiles.setVisible(true);
    }

  public void valueChanged(ListSelectionEvent e)
    {
    // Intermediate events fired while a selection is still changing are skipped. Only the final
    // selection updates the buttons.
    if( !e.getValueIsAdjusting())
      {
      // Set buttons appropriate to selection
      // Enable following command buttons only when a file is selected
      if(_fileView.getSelectedRow() == -1) 
        {
        _restoreToButton.setEnabled(false);
        _browseButton.setEnabled(false);
        }
      else
        {
        // Enable restore buttons
        int row = _fileView.getSelectedRow();
        _restoreToButton.setEnabled(true);
        _browseButton.setEnabled(true);
        }
      }
    }

  public void actionPerformed( ActionEvent evt )
    {
    String cmd = evt.getActionCommand();
    // This only retitles the dialog. The search thread reads the checkbox when it runs, so the
    // state at that moment decides the scope.
    if( evt.getSource() == _checkAll ) 
      {
      if(_checkAll.isSelected())
	_findFiles.setTitle("Find files in all back up definitions");
      else
	_findFiles.setTitle(_findFilesTitle);
      }
    else if( evt.getSource() == _emailConfirmation ) 
      {
      // Set state of confirm button
      _sendConfirmation = _emailConfirmation.isSelected();
      }
    else if( evt.getSource() == _findNowButton )
      {
      // The search key is lower-cased once here and each node name is lower-cased when compared,
      // so matching ignores case and finds the key anywhere in the name. For example, "rep"
      // matches "Report.doc" and "old_rep". An empty field matches every node, because indexOf("")
      // is 0.
      _lowerCaseFileName = _fileName.getText().toLowerCase();
      // Enable stop search
      _stopSearchButton.setEnabled(true);
      
      // Clear file view display
      _fileView.refresh();
      _matchBUDs.clear();
      
      // Get files in separate thread to prevent blocking GUI
      _findThread = new Thread()
	{ 
	// This runs off the event thread so the GUI is not blocked. The frame stays locked until the
	// end of this method.
	public void run()
	  {
	  _sessionLock.lock();

	  // Disable the whole GUI!!
	  _backup.lockFrame();

	  JDialog wait = displayWait("Retrieving File Information",
				     "Please wait while file information is "+
				     "read from the server");

	  // checkBackupDef catches all of its own exceptions. This catch therefore only sees failures
	  // while listing the back up definitions, and one failing definition does not stop the loop
	  // over the rest.
	  try
	    {
	    // depending on state of 'check all BUDs' checkbox
	    // add all the files from all BUD's to the tree table
	    // or only those from the current BUD.
	    if( _checkAll.isSelected())
	      {
	      // Get list of back up definitions
	      String[] buds = _manager.listBackupDefs().getDefs();
	      // Check each in turn
	      for( int i = 0; i < buds.length; i++ )
		{
		// Open or reuse a session for this back up def
		// & monitor files to add to ViewFiles display
		checkBackupDef( buds[i], false );
		}
	      }
	    else
	      {
	      // A null catalogue entry means the user picked a whole back up definition, so every
	      // catalogue in it is searched.
	      if( _selectedCIE == null )
		{
		// User has clicked on a BUD, not a catalogue
		// check the current back up def
		checkBackupDef( _selectedBUD, false );
		}
	      else
		{
		// User has clicked on a catalogue - 
		// check only this catalogue
		checkBackupDef( _selectedBUD, true );
		}
	      }
	    }
	  catch( RestoreManagerException e )
	    {
	    displayError( e.getMessage() );
	    }
	  // This cleanup runs after the try whether or not an error was shown. The session is cleared
	  // so the next find or restore opens a fresh one.
	  wait.dispose();
	  // Close session
	  if( _session != null )
	    _session.logout();
	  _session = null;
	  
	  // Re-enable GUI
	  _backup.unlockFrame();
	  _stopSearchButton.setEnabled(false);
	  _sessionLock.unlock();
	  }
	// Opens or reuses a session for backupDef and searches either every catalogue in it or only
	// the one named by _selectedCIE. All exceptions are reported here and not rethrown.
	private void checkBackupDef(String backupDef, boolean selectedOnly)
	  {
	  try
	    {
	    // 'backupDef' is the BUD to check
	    if( _session == null ||
		!_session.getBackupDef().equals( backupDef ))
	      {
	      // Open a new session with the server
	      // a) None exists, or
	      // b) Existing one is for a different BUD
	      
	      if( _session != null )
		{
		// Close old session
		_session.logout();
		_session = null;
		}
	      
	      // Only one session is held at a time. When checking all definitions, each new definition
	      // logs out the previous session before this call.
	      _session = _manager.getSession( backupDef );
	      
	      // Connect restore session to progress meter display
	      _session.setRPM( _progressMeter );
	      }

	    // Now we have a session, list catalogues
	    CatalogueIndex ci = null;
	    Catalogue      cat = null;

	    // Get the CatalogueIndex
	    ci = _session.getCatalogueIndex();

	    // Get the CatalogueIndexEntries from ci
	    CatalogueIndexEntry[] cie;

	    cie = ci.toArray();

	    // Retrieve each Catalogue in turn
	    CatalogueTreeNode[] ctn = null;

	    CatalogueTreeNode   foundTree = null; 

	    for(int i = 0; i < cie.length; i++) 
	      {
	      // Look for the Catalogue entry we want...
	      if( selectedOnly )
		{
		// _selectedCIE is non-null here, because selectedOnly is true only when a catalogue was
		// selected. Catalogues are matched by name.
		if(_selectedCIE.getName().equals( cie[i].getName() ))
		  { 
		  cat = _session.getCatalogue(cie[i].getName());
		  CatalogueTreeNode tree = cat.getTree();
		  // checkCatalogueNodes walks depth first over sorted children and adds matching
		  // descendants before their parent directory. Sorting needs CatalogueTreeNode to be
		  // Comparable, or Arrays.sort throws ClassCastException.
		  checkCatalogueNodes(tree, cie[i]);
		  }
		}
	      else
		{
		cat = _session.getCatalogue(cie[i].getName());
		CatalogueTreeNode tree = cat.getTree();
		checkCatalogueNodes(tree, cie[i]);
		}
	      }
	    }
	  catch( RestoreManagerAlreadyLoggedInException e )
	    {
	    displayError( "Unable to log in to server:\n" + e.getMessage() );
	    }
	  catch( RestoreManagerAuthenticationException e )
	    {
	    displayError( "Authentication failure:\n" + e.getMessage() );
	    }
	  catch( RestoreManagerConnectException e )
	    {
	    displayError( "Unable to connect to server:\n" + e.getMessage() );
	    }
	  catch( RestoreManagerException e )
	    {
	    // General restore exception
	    displayError( e.getMessage() );
	    }
	  // Exception trying to retrieve a catalogue?
	  catch( Exception e ) 
	    {
	    // This also catches unchecked failures such as a missing catalogue, so they are shown to
	    // the user instead of ending the thread.
	    e.printStackTrace();
	    displayError( "Unable to retrieve catalogue index:\n" + e.toString());
	    }
	  }
	}; // End of retrieval thread
      
      // Kick off retrieval thread      
      _findThread.start();
      }

    // Stop the current search?
    else if( evt.getSource() == _stopSearchButton )
      {
      // Interrupting only sets the thread's interrupt flag. The search ends early only where the
      // calls it is making respond to interruption.
      _findThread.interrupt();
      }
    // Restore file to original location?
    else if( evt.getSource() == _restoreToButton )
      {
      // The restore runs on its own thread with the frame locked until it finishes or fails.
      Thread restoreThread = new Thread()
	{
	public void run()
	  {
	  // One thread at a time uses _session
	  _sessionLock.lock();

	  // Disable the whole GUI!!
	  _backup.lockFrame();

	  JDialog wait = displayWait("Retrieving File Information",
				     "Please wait whilst file information is "+
				     "read from the server");
	  // If the user cancels the old-files warning, no restore is made, but the wait dialog,
	  // progress meter and frame lock are still cleared below.
	  try
	    {
	    // Restore the selected catalogue tree node to original location
	    CatalogueTreeNode ctnToRestore = _fileView.getSelectedCTN();
	    // Warn the user if any old files are included
	    // RestoreDialog.warnOldFiles will return false if they cancel
	    if(!ctnToRestore.containsOld() ||
	       RestoreDialog.warnOldFiles( _backup.getFrame()) )
	      {
	      // Restore the file!
	      
	      // Open a new session if necessary
	      if( _session == null ||
		  !_session.getBackupDef().equals( _matchBUDs.get( ctnToRestore ) ))
		{
		// Open a new session with the server
		// a) None exists, or
		// b) Existing one is for a different BUD
		if( _session != null )
		  {
		  // Close old session
		  _session.logout();
		  _session = null;
		  }
		  
		  _session = _manager.getSession( (String) _matchBUDs.get( ctnToRestore ) );
		  
		  // Connect restore session to progress meter display
		  _session.setRPM( _progressMeter );
		}
	      
	      _session.setSendOK(_sendConfirmation);
	      // A null target is used for the "Original Location" button. The browse button passes the
	      // folder the user chose instead.
	      _session.restoreCTN( ctnToRestore, null );

	      // Close session
	      _session.logout();

	      }
	    }
	  catch( RestoreManagerAbortException e )
	    {
	    // An abort from the restore manager is reported to the user as a pause, not as an error.
	    JOptionPane.showMessageDialog( _backup.getFrame(),
					   "Restore Paused.",
					   "Restore Paused",
					   JOptionPane.INFORMATION_MESSAGE );
	    }
	  catch( RestoreManagerAlreadyLoggedInException e )
	    {
	    displayError( "Unable to log in to server:\n" + e.getMessage() );
	    }
	  catch( RestoreManagerAuthenticationException e )
	    {
	    displayError( "Authentication failure:\n" + e.getMessage() );
	    }
	  catch( RestoreManagerConnectException e )
	    {
	    displayError( "Unable to connect to server:\n" + e.getMessage() );
	    }
	  catch( RestoreManagerException e )
	    {
	    // General restore exception
	    displayError( e.getMessage() );
	    }
	  // Any other failure during the restore
	  catch( Exception e ) 
	    {
	    e.printStackTrace();
	    displayError( "Unable to restore files:\n" + e.toString());
	    }
	  // This runs after any caught failure, so the wait dialog and progress meter always close and
	  // the frame is unlocked.
	  wait.dispose();
	  _progressMeter.hide();
      
	  // Re-enable GUI
	  _backup.unlockFrame();
	  _sessionLock.unlock();
	  }
	};

       // Fire thread
       restoreThread.start();
      }

    // Restore file to new location?
    else if( evt.getSource() == _browseButton )
      {
      // Restore to new location on disk
      Thread restoreThread = new Thread()
	{
	public void run()
	  {
	  // One thread at a time uses _session
	  _sessionLock.lock();

	  // Disable the whole GUI!!
	  _backup.lockFrame();

	  JDialog wait = displayWait("Retrieving File Information",
				     "Please wait whilst file information is "+
				     "read from the server");
	  try
	    {
	    // Restore the selected catalogue tree node to new location
	    // chosen by user
	    CatalogueTreeNode ctnToRestore = _fileView.getSelectedCTN();
	    // Warn the user if any old files are included
	    // RestoreDialog.warnOldFiles will return false if they cancel
	    if(!ctnToRestore.containsOld() ||
	       RestoreDialog.warnOldFiles( _backup.getFrame()) )
	      {
	      // Restore the file!
	      
	      // Open a new session if necessary
	      if( _session == null ||
		  !_session.getBackupDef().equals( _matchBUDs.get( ctnToRestore ) ))
		{
		// Open a new session with the server
		// a) None exists, or
		// b) Existing one is for a different BUD
		if( _session != null )
		  {
		  // Close old session
		  _session.logout();
		  _session = null;
		  }
		  
		  _session = _manager.getSession( (String) _matchBUDs.get( ctnToRestore ) );
		  
		  // Connect restore session to progress meter display
		  _session.setRPM( _progressMeter );
		}
	      
	      _session.setSendOK(_sendConfirmation);
	      _session.restoreCTN( ctnToRestore, _restoreLocation );

	      // Close session
	      _session.logout();

	      }
	    }
	  catch( RestoreManagerAbortException e )
	    {
	    JOptionPane.showMessageDialog( _backup.getFrame(),
					   "Restore Paused.",
					   "Restore Paused",
					   JOptionPane.INFORMATION_MESSAGE );
	    }
	  catch( RestoreManagerAlreadyLoggedInException e )
	    {
	    displayError( "Unable to log in to server:\n" + e.getMessage() );
	    }
	  catch( RestoreManagerAuthenticationException e )
	    {
	    displayError( "Authentication failure:\n" + e.getMessage() );
	    }
	  catch( RestoreManagerConnectException e )
	    {
	    displayError( "Unable to connect to server:\n" + e.getMessage() );
	    }
	  catch( RestoreManagerException e )
	    {
	    // General restore exception
	    displayError( e.getMessage() );
	    }
	  // Any other failure during the restore
	  catch( Exception e ) 
	    {
	    e.printStackTrace();
	    displayError( "Unable to restore files:\n" + e.toString());
	    }
	  wait.dispose();
	  _progressMeter.hide();
      
	  // Re-enable GUI
	  _backup.unlockFrame();
	  _sessionLock.unlock();
	  }
	};

	// Ask user for new location for selected file
	// Browse for location to restore file
	UIManager.put("FileChooser.fileNameLabelText","Folder name");
	// The UIManager.put above changes the file name label for every JFileChooser created
	// afterwards in the application, not only this one.
	JFileChooser fc = new JFileChooser( "C:\\" );
	// Only directories can be picked, so getSelectedFile gives the folder to restore into.
	fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	fc.setDialogTitle( "Restore files to..." );
	fc.setApproveButtonMnemonic('R');
	fc.setApproveButtonText("Restore to");
	fc.setApproveButtonToolTipText("Restore files to selected directory");
	// Open dialog
	int returnVal = fc.showOpenDialog(_findFiles);

	// The restore thread is built before the chooser opens but started only on approval; on cancel
	// it is discarded. _restoreLocation is assigned before start(), so the thread sees the chosen
	// folder.
	if(returnVal == JFileChooser.APPROVE_OPTION)
	  {
	  // Get restore location
	  _restoreLocation = fc.getSelectedFile();
	  // Fire thread
	  restoreThread.start();
	  }
      }
    }

  // Iterate through the Catalogue to find matching files
  final void checkCatalogueNodes(CatalogueTreeNode root, CatalogueIndexEntry cie)
    {
    // Get root's children
    CatalogueTreeNode[] children = root.getChildren();
    // Sort children
    Arrays.sort(children);

    // iterate through set of children
    // This is a depth first search 
    for( int i = 0; i < children.length; i++ )
      {
      // Is the current node a leaf?
      if( !children[i].isLeaf() )
	{
	// Recursively enumerate it's children
	checkCatalogueNodes( children[i], cie );
	}

      // Add to ViewFiles if key matches node name
      if( children[i].getName().toLowerCase().indexOf(_lowerCaseFileName) != -1 )
	{
	// Label the match with the catalogue's creation date
	_fileView.addCatalogueNode(children[i],cie.getCreationDate().toString());
	_matchBUDs.put(children[i], _session.getBackupDef());
	}
      }
    }

  // Show the 'please wait' dialog with the given message
  public JDialog displayWait( String title, String msg )
    {
    // The single wait dialog from buildWait is reused. It is non-modal, so setVisible returns at
    // once and the caller's work continues.
    _waitLabel.setText(msg);
    _wait.pack();
    _wait.setLocationRelativeTo(_backup.getFrame());
    _wait.setVisible(true);
    return _wait;
    }

  // Build 'wait' GUI
  public void buildWait()
    {
    // Create dialog
    _wait = new JDialog( _backup.getFrame(),
			 "Retrieving File Information",
			 false );
    // The user cannot close the wait dialog; only the caller's dispose() removes it.
    _wait.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

    // Pane
    GridBagConstraints c;
    GridBagLayout g = new GridBagLayout();
    Container cp = _wait.getContentPane();
    cp.setLayout( g );
    c = new GridBagConstraints();
    c.insets = new Insets( 8, 8, 8, 8 );

    // Message text label
    _waitLabel = new JLabel("");
    c.gridx=0;
    c.gridy=0;
    c.gridwidth=1;
    c.gridheight=1;
    c.weightx=1;
    c.weighty=1;
    c.fill=GridBagConstraints.NONE;
    c.anchor=GridBagConstraints.CENTER;
    g.setConstraints( _waitLabel, c );
    cp.add( _waitLabel );

    // Animated busy logo
    _waitIcon = new ImageIcon( "logo_animated.gif" );
    _waitAnim = new JLabel( _waitIcon );
    c.gridx=0;
    c.gridy=1;
    c.gridwidth=1;
    c.gridheight=1;
    c.weightx=1;
    c.weighty=1;
    c.fill=GridBagConstraints.NONE;
    c.anchor=GridBagConstraints.CENTER;
    g.setConstraints( _waitAnim, c );
    cp.add( _waitAnim );
    }

  /**
   * Errors are shown through the main GUI's displayError.
   */
  public void displayError(String message)
    {
    _backup.displayError(message);
    }
  }
