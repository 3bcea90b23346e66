/*
 * Modal dialog that shows the file count, total size and estimated first-backup time for one
 * backup definition, refreshing them while a background thread counts the files. The constructor
 * builds the grid and then starts a thread on run(), which registers the dialog as the
 * FileCounter's listener and calls count(). The listener callbacks updateFileCount (throttled) and
 * finishedFileCount refresh the labels through setBackupSize. OK, Back and closing the window all
 * clear _run and write the hidden checkbox state back into the definition. The next
 * updateFileCount then throws, and run() catches that to end the count. Callers read getResult
 * after the modal dialog returns.
 */
package uk.co.solvifen.backup.GUI;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import uk.co.solvifen.backup.HexUtils;
import uk.co.solvifen.backup.client.BackupDefinition;
import uk.co.solvifen.backup.client.ClientEnvironment;
import uk.co.solvifen.backup.client.FileCountListener;
import uk.co.solvifen.backup.client.FileCounter;
import uk.co.solvifen.backup.client.FileTreeNode;

public class DefinitionSizeDialog extends javax.swing.JDialog implements ActionListener, FileCountListener, Runnable
{
	private JButton _okButton, _cancelButton;
	private JLabel _filesField, _sizeField, _estimateField;
	/**
	 * Hidden, and filled from getEstimateOnSave, so the user cannot toggle it here. Writing it
	 * back on close normally restores the value read at construction.
	 */
	JCheckBox _nextBox;
	private FileCounter _backupSizeCounter;
	private ClientEnvironment _clientEnv;
	/**
	 * Time in ms of the last label refresh. It starts at 0, so the first progress callback always
	 * refreshes.
	 */
	private long _lastUpdate;
	/**
	 * Volatile because the event thread writes it on OK, Back or close, and the counting thread
	 * reads it in updateFileCount.
	 */
	volatile boolean _run;
	/**
	 * True only after OK. Back and closing the window leave or set it false.
	 */
	boolean _result;
	BackupDefinition _backupDef;

	public DefinitionSizeDialog(ClientEnvironment clientEnv, Frame parent, BackupDefinition bd)
	{
		// Modal, so the caller's setVisible(true) blocks until one of the close paths hides the
		// dialog.
		super(parent, "File selection estimation for your backup: " + bd.getName(), true);
		_clientEnv=clientEnv;
		_backupDef=bd;
		_result          = false;

		String filesText="", sizeText="", estimateText="";

		// Created here, but counting only starts when the thread is launched at the end of the
		// constructor.
		_backupSizeCounter = new FileCounter(clientEnv, _backupDef);

		GridBagLayout gridbag = new GridBagLayout();
		Container contentPane = getContentPane();
		contentPane.setLayout(gridbag);
		GridBagConstraints c;
		c = new GridBagConstraints();
		// One constraints object is reused for every component, so each block resets every field
		// rather than relying on the previous block's values.
		c.insets = new Insets(2,2,2,2);

		JLabel filesLabel = new JLabel("You have selected to backup");
		c.gridx=0;
		c.gridy=0;
		c.gridwidth=1;
		c.gridheight=1;
		c.weightx=0;
		c.weighty=0;
		c.fill=c.NONE;
		c.anchor=c.WEST;
		gridbag.setConstraints(filesLabel,c);
		contentPane.add(filesLabel);

		// Value labels span columns 1–2 with weightx 1, so they take any extra width and the
		// caption column stays at its natural size.
		_filesField = new JLabel(filesText);
		c.gridx=1;
		c.gridy=0;
		c.gridwidth=2;
		c.gridheight=1;
		c.weightx=1;
		c.weighty=0;
		c.fill=c.HORIZONTAL;
		c.anchor=c.WEST;
		gridbag.setConstraints(_filesField,c);
		contentPane.add(_filesField);

		JLabel sizeLabel = new JLabel("These files amount to");
		c.gridx=0;
		c.gridy=1;
		c.gridwidth=1;
		c.gridheight=1;
		c.weightx=0;
		c.weighty=0;
		c.fill=c.NONE;
		c.anchor=c.WEST;
		gridbag.setConstraints(sizeLabel,c);
		contentPane.add(sizeLabel);

		_sizeField = new JLabel(sizeText);
		c.gridx=1;
		c.gridy=1;
		c.gridwidth=2;
		c.gridheight=1;
		c.weightx=1;
		c.weighty=0;
		c.fill=c.HORIZONTAL;
		c.anchor=c.WEST;
		gridbag.setConstraints(_sizeField,c);
		contentPane.add(_sizeField);

		JLabel estimateLabel = new JLabel("It will take about");
		c.gridx=0;
		c.gridy=2;
		c.gridwidth=1;
		c.gridheight=1;
		c.weightx=0;
		c.weighty=0;
		c.fill=c.NONE;
		c.anchor=c.WEST;
		gridbag.setConstraints(estimateLabel,c);
		contentPane.add(estimateLabel);

		_estimateField = new JLabel(estimateText);
		c.gridx=1;
		c.gridy=2;
		c.gridwidth=2;
		c.gridheight=1;
		c.weightx=1;
		c.weighty=0;
		c.fill=c.HORIZONTAL;
		c.anchor=c.WEST;
        		gridbag.setConstraints(_estimateField,c);
		contentPane.add(_estimateField);

		JLabel jobsHereLabel = new JLabel("<html>(If this is <b>NOT</b> the first backup it will be <b>MUCH QUICKER</b>)</html>");
		c.gridx=1;
		c.gridy=3;
		c.gridwidth=2;
		c.gridheight=1;
		c.weightx=0;
		c.weighty=0;
		c.fill=c.HORIZONTAL;
		c.anchor=c.WEST;
        		gridbag.setConstraints(jobsHereLabel,c);
		contentPane.add(jobsHereLabel);

		// The two blank labels in row 4 carry weighty 1 and fixed preferred widths of 150 and 300.
		// They absorb spare height and set the minimum width of each column.
		JLabel spaceLabel1 = new JLabel("");
		c.gridx=0;
		c.gridy=4;
		c.gridwidth=1;
		c.gridheight=1;
		c.weightx=0;
		c.weighty=1;
		c.fill=c.NONE;
		c.anchor=c.WEST;
		gridbag.setConstraints(spaceLabel1,c);
		contentPane.add(spaceLabel1);
		spaceLabel1.setPreferredSize(new Dimension(150,16));

		JLabel spaceLabel2 = new JLabel("");
		c.gridx=1;
		c.gridy=4;
		c.gridwidth=2;
		c.gridheight=1;
		c.weightx=0;
		c.weighty=1;
		c.fill=c.NONE;
		c.anchor=c.WEST;
		gridbag.setConstraints(spaceLabel2,c);
		contentPane.add(spaceLabel2);
		spaceLabel2.setPreferredSize(new Dimension(300,16));

		// The text is fixed at construction from the dial-up flag and brand, so later environment
		// changes are not reflected.
		JLabel warningLabel = new JLabel("<html>"+
						 "The time above is an estimate and refers to the first time these files are backed up using a "+(_clientEnv.getUseDialup()?"dial-up connection":"broadband connection")+". It does not take into "+
						 "account that some files may compress which may make the backup faster. <b>FUTURE BACKUPS WILL BE "+
						 "MUCH QUICKER</b>. You can pause a backup at any time and when "+_clientEnv.getBrand()+" next backs up it will continue to save files from that point.</html>");
		c.gridx=0;
		c.gridy=5;
		c.gridwidth=3;
		c.gridheight=1;
		c.weightx=0;
		c.weighty=0;
		c.fill=c.HORIZONTAL;
		c.anchor=c.WEST;
        		gridbag.setConstraints(warningLabel,c);
		contentPane.add(warningLabel);
		// The preferred size keeps the long HTML text within a 300×100 box instead of stretching
		// the dialog.
		warningLabel.setPreferredSize(new Dimension(300,100));

		JLabel spaceLabel5 = new JLabel(" ");
		c.gridx=0;
		c.gridy=6;
		c.gridwidth=3;
		c.gridheight=1;
		c.weightx=0;
		c.weighty=0;
		c.fill=c.NONE;
		c.anchor=c.WEST;
		gridbag.setConstraints(spaceLabel5,c);
		contentPane.add(spaceLabel5);

		JLabel instructionsLabel = new JLabel("Click 'OK' to confirm or 'Back' to go back and amend your file selection.");
		c.gridx=0;
		c.gridy=7;
		c.gridwidth=3;
		c.gridheight=1;
		c.weightx=0;
		c.weighty=0;
		c.fill=c.NONE;
		c.anchor=c.WEST;
		gridbag.setConstraints(instructionsLabel,c);
		contentPane.add(instructionsLabel);

		// Rows 8–11 hold nothing, so the checkbox and button rows sit directly under the
		// instructions.
		_nextBox=new JCheckBox("Estimate initial backup size next time this definition is saved");
		_nextBox.setSelected(_backupDef.getEstimateOnSave());
		_nextBox.setVisible(false);
        		c.gridx=0;
		c.gridy=12;
        		c.gridwidth=3;
        		c.gridheight=1;
        		c.weightx=0;
        		c.weighty=0;
        		c.fill=c.NONE;
        		c.anchor=c.WEST;
        		gridbag.setConstraints(_nextBox, c);
        		contentPane.add(_nextBox);

		_okButton     = new JButton("OK");
		_okButton.addActionListener(this);

		_cancelButton = new JButton("Back");
		_cancelButton.addActionListener(this);

		JPanel buttonHolder=new JPanel(new GridLayout(1,2,6,0));
		buttonHolder.setBorder(new EmptyBorder(8,8,8,8));
		buttonHolder.add(_okButton);
		buttonHolder.add(_cancelButton);

		c.gridx=0;
		c.gridy=14;
		c.gridwidth=3;
		c.gridheight=1;
		c.weightx=0;
		c.weighty=0;
		c.fill=c.NONE;
		c.anchor=c.CENTER;
		gridbag.setConstraints(buttonHolder,c);
		contentPane.add(buttonHolder);

		pack();
		pack();

		// Position the dialog relative to the parent
		setLocationRelativeTo(parent);

		// Closing from the window frame behaves like Back and also stops the count. JDialog's
		// default close operation does the hiding.
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent ev)
			{
				_result=false;
                			_backupDef.setEstimateOnSave(_nextBox.isSelected());
				_run=false;
			}
		});

		// This must be set before start(). Otherwise the first progress callback would see false
		// and throw, ending the count at once.
		_run=true;
		// Create thread for updating count
		Thread t=new Thread(this);
		t.start();
	}

	public void actionPerformed(ActionEvent e)
	{
		// OK and Back differ only in _result. Both stop counting and hide the dialog, which
		// returns control to the code that showed it.
		if(e.getSource() == _okButton)
		{
			_result=true;
            			_backupDef.setEstimateOnSave(_nextBox.isSelected());
			_run=false;
			setVisible(false);
		}
		else if(e.getSource() == _cancelButton)
		{
			_result=false;
            			_backupDef.setEstimateOnSave(_nextBox.isSelected());
			_run=false;
			setVisible(false);
		}
	}

	public void run()
	{
		// Any RuntimeException ends the count silently, including the one updateFileCount throws
		// to cancel. The labels keep their last shown values.
		try
		{
			if(_backupSizeCounter!=null)
			{
				_backupSizeCounter.setFileCountListener(this);
				_backupSizeCounter.count();
			}
		}
		catch(RuntimeException e)
		{
		}	
	}

	public void updateFileCount(FileCounter backupSizeCounter)
	{
		// Throwing from the callback unwinds out of count() back to run(), so a click on OK
		// partway through stops the walk.
		if(!_run) throw new RuntimeException(); // We want to stop counting 

		// Example with _lastUpdate = 1000: a callback at 1100 is skipped (100 ms), and one at 1250
		// refreshes and sets _lastUpdate to 1250.
		long now=System.currentTimeMillis();
		// Don't bother updating if we last updated less than 200ms ago
		if(now-_lastUpdate>200)
		{
			_lastUpdate=now;
			setBackupSize(backupSizeCounter);
		}
	}

	/**
	 * Missing files are neither counted nor shown.
	 */
	public void missingFile(FileTreeNode ftm)
	{
	}

	/**
	 * This is not throttled, so the final totals appear even when the last progress refresh was
	 * skipped. The title switches from estimation to confirmation.
	 */
	public void finishedFileCount(FileCounter backupSizeCounter)
	{
		setTitle("File selection confirmation for your backup: " + _backupDef.getName());
		setBackupSize(backupSizeCounter);
	}

	/**
	 * Reads both totals from the counter. A count of 1 shows "1 file", and 0 shows "0 files".
	 */
	private void setBackupSize(FileCounter backupSizeCounter)
	{
		long backupSize=backupSizeCounter.getSize();
		long fileCount=backupSizeCounter.getFileCount();
		_filesField.setText(fileCount+(fileCount==1?" file":" files"));
		_sizeField.setText(HexUtils.formatBytes(backupSize)+ " in total (uncompressed)");
		_estimateField.setText("<html>"+HexUtils.formatTimePeriod(HexUtils.estimateInitialBackupTime(fileCount, backupSize,_clientEnv.getUseDialup()))+" to backup for the <b>FIRST</b> time</html>");
	}

	public boolean getResult()
	{
		return _result;
	}
}
