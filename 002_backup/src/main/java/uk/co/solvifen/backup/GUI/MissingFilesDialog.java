/*
 * Modal dialog that scans a backup definition for selected files that are no longer present and
 * offers to deselect them. The constructor builds the window and at once starts a background
 * thread whose run drives a FileCounter with this dialog as its listener. The scanner's callbacks
 * post new rows to the Swing event thread. The shared volatile _run flag cancels the scan: once it
 * is false, the next callback throws and run swallows the exception. Callers invoke showDelayed,
 * then read isChanged.
 */
package uk.co.solvifen.backup.GUI;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import uk.co.solvifen.backup.client.BackupDefinition;
import uk.co.solvifen.backup.client.ClientEnvironment;
import uk.co.solvifen.backup.client.FileCountListener;
import uk.co.solvifen.backup.client.FileCounter;
import uk.co.solvifen.backup.client.FileTreeNode;

public class MissingFilesDialog extends JDialog implements ActionListener, FileCountListener, Runnable {
	
	private ClientEnvironment _clientEnv;
	private FileCounter _missingFilesCounter;
	/**
	 * Cleared by Close, Remove Files, closing the window and the end of run; showDelayed polls it
	 * and the callbacks check it from the scanner thread.
	 */
	volatile boolean _run;
	private boolean _changed;
	/**
	 * Set on the scanner thread when the first missing file is found, and read by showDelayed.
	 */
	private volatile boolean _missing;
	private BackupDefinition _backupDef;
	private JLabel _topLabel;
	private JPanel _listPane;
	private JLabel _bottomLabel;
	private JButton _deselectButton;
	private JButton _closeButton;

	public MissingFilesDialog(ClientEnvironment clientEnv, Frame parent, BackupDefinition backupDef) {
		super(parent, "Checking for removed files in definition '" + backupDef.getName() + "'", true);

		_clientEnv = clientEnv;
		_backupDef = backupDef;
		_changed = false;
		_missing = false;
		
		_missingFilesCounter = new FileCounter(clientEnv, _backupDef);
		
		Container fullPanel = new JPanel(new BorderLayout());
		setContentPane(fullPanel);
		
		// Caps the preferred width at 400, as MaxWidthLabel does, so the long HTML text wraps
		// within that width instead of widening the dialog.
		_topLabel = new JLabel("<html>If you receive 'backup failed' emails, this may be due to specific folders/files originally selected for backup being moved or deleted from your computer.<br>&nbsp;<br>" + _clientEnv.getBrand() + " is automatically checking your backup definition to see if any files have been removed and if so a list of these files will appear below.<br>&nbsp;<br>You can click 'close' at any time to stop this and close this window.<br>&nbsp;<br>To complete this process, please wait for the files to be listed and then click the 'Remove Files' button below.<br>&nbsp;<br>If no 'removed' files are found and/or you continue to receive 'backup failed' emails, please refer to the emails for further information." + "</html>") {
			public Dimension getPreferredSize() {
				Dimension d = super.getPreferredSize();  
				return new Dimension((int) Math.min(400, d.getWidth()), (int) d.getHeight());
			}
		};
		_topLabel.setBorder(new EmptyBorder(4, 4, 8, 4));
		fullPanel.add(_topLabel, BorderLayout.NORTH);
		
		_listPane = new JPanel();
		_listPane.setLayout(new BoxLayout(_listPane, BoxLayout.Y_AXIS));

		JScrollPane scrollPane = new JScrollPane(_listPane);
		scrollPane.getVerticalScrollBar().setUnitIncrement(16);
		scrollPane.setBorder(BorderFactory.createEtchedBorder());
		fullPanel.add(scrollPane, BorderLayout.CENTER);
		scrollPane.setPreferredSize(new Dimension(400,200));

		JPanel bottomPanel = new JPanel(new BorderLayout());
		fullPanel.add(bottomPanel, BorderLayout.SOUTH);
		
		_bottomLabel = new JLabel(" ");
		_bottomLabel.setBorder(new EmptyBorder(8, 4, 4, 4));
		bottomPanel.add(_bottomLabel, BorderLayout.NORTH);
		
		JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 6, 0));
		buttonPanel.setBorder(new EmptyBorder(8, 8, 8, 8));
		bottomPanel.add(buttonPanel, BorderLayout.EAST);

		_deselectButton = new JButton("Remove Files");
		_deselectButton.setEnabled(false);
		_deselectButton.addActionListener(this);
		buttonPanel.add(_deselectButton);
		
		_closeButton = new JButton("Close");
		_closeButton.addActionListener(this);
		buttonPanel.add(_closeButton);
		
		pack();
		setLocationRelativeTo(parent);
				
		// Closing from the title bar also cancels the scan, through the next callback.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				_run = false;				
			}
		});

		_run = true;
		Thread thread = new Thread(this);
		thread.start();
	}
	
	/**
	 * Blocks the caller for up to one second. For example, a scan that ends after 300 ms with
	 * nothing missing clears _run and the dialog is never shown. A scan still running at one
	 * second, or one that has found a file, leads to show, which blocks because the dialog is
	 * modal.
	 */
	public void showDelayed() {
		//Wait until either one second has passed and show ourselves as we're clearly taking some time,
		//or until _run is false as for some reason we've quit before one second has passed
		//or we've found a missing file and so would need to show ourselves anyway
		long startTime = System.currentTimeMillis() + 1000;
		while (System.currentTimeMillis() < startTime && _run && !_missing) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				//Ignore
			}			
		}
		
		if (_run || _missing) {
			show();
		}
		
	}

	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
			
		if (src == _deselectButton) {			
			int option = JOptionPane.showConfirmDialog(this, "The file[s] will be removed from your backup definition. Please click 'OK' below to continue and save the changes.", "Remove Files", JOptionPane.OK_CANCEL_OPTION);
			if (option == JOptionPane.OK_OPTION) {
				// Cleared first so the scan thread aborts at its next callback instead of
				// reporting more files.
				_run = false;
				
				//Deselect each of the missing files.
				//The pruning then removes the parent node trees that are no longer selected
				FileTreeNode[] missingFiles = _missingFilesCounter.getMissingFiles();
				for (int i = 0; i < missingFiles.length; i++) {				
					missingFiles[i].setSelected(false);					
				}
				_backupDef.getTree().prune();
				
				_changed = true;
				setVisible(false);
			}
		} else if (src == _closeButton) {
			_run = false;
			setVisible(false);
		}
	}

	public boolean isChanged() {
		return _changed;
	}
	
	/**
	 * Runs on the thread started by the constructor. After cancellation, a callback throws and
	 * findMissing ends early, and any other runtime failure also ends the scan quietly; _run is
	 * cleared in both cases so showDelayed stops waiting.
	 */
	public void run() {
		try {
			if (_missingFilesCounter != null) {
				_missingFilesCounter.setFileCountListener(this);
				_missingFilesCounter.findMissing();
			}
		} catch (RuntimeException e) {
			//Ignore
		}
		_run = false;
	}

	/**
	 * Called by the counter as it progresses; throwing here is how the dialog stops the scan once
	 * _run is false.
	 */
	public void updateFileCount(FileCounter counter) {
		if (!_run) {
		    throw new RuntimeException();
		}				
	}

	public void missingFile(FileTreeNode node) {
		if (!_run) {
		    throw new RuntimeException();
		}

		if (node != null) {
			final String fileName = node.getFile().toString();
			//Enable the Remove Files button if this is the first missing file
			final boolean first = !_missing;
			_missing = true;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (first) {
						_deselectButton.setEnabled(true);
					}
					
					JLabel label = new JLabel(fileName);
					label.setBorder(new EmptyBorder(3, 3, 3, 3));
					_listPane.add(label);
					// Revalidates so the scroll pane lays out the newly added row.
					validate();
				}
			});
		}
	}

	/**
	 * Posted to the event thread: if nothing was missing, the dialog hides whether or not
	 * showDelayed showed it; otherwise the list stays up for Remove Files or Close.
	 */
	public void finishedFileCount(FileCounter counter) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (!_missing) {
					setVisible(false);
				} else {
					setTitle("Finished checking for removed files in definition '" + _backupDef.getName() + "'");
					_bottomLabel.setText("Checking for removed files - Finished");			
				}
			}
		});
	}

}
