/*
 * Shows a window that lists the backups stored on a local drive and uploads the selected ones to
 * the server, one after another. The constructor lays out a drive row, a backup table, a delete
 * option, a progress bar, counters and buttons. It then shows the frame and picks a drive, asking
 * the user when none is found. changeDrive fills the table model with one row per backup; Upload
 * starts a background thread that drives OfflineUploadManager for each selected row and receives
 * progress through updateOUPM. The flags _inProgress and _abort link that thread to the controls,
 * to Cancel and to Exit.
 */
package uk.co.solvifen.backup.GUI;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import uk.co.solvifen.backup.HexUtils;
import uk.co.solvifen.backup.client.BackupManagerAbortException;
import uk.co.solvifen.backup.client.BackupManagerException;
import uk.co.solvifen.backup.client.ClientEnvironment;
import uk.co.solvifen.backup.client.OfflineBackupInformation;
import uk.co.solvifen.backup.client.OfflineUploadManager;
import uk.co.solvifen.backup.client.OfflineUploadProgressMeter;

/**
 * Graphical user interface for uploading local backups
 * to the backup server.
 *
 */
public class OfflineUploadFrame extends JFrame
                                implements ActionListener, ListSelectionListener, OfflineUploadProgressMeter {

    ClientEnvironment _clientEnv;

    /**
     * Drive whose backups are listed and uploaded; null when no drive has been found or chosen
     * yet.
     */
    File _drive;

    private JLabel _driveField;

    private JButton _driveButton;

    /**
     * Holds one row per backup on the drive, with seven columns per row; column 0 is the backup
     * name and column 6 the status text that the upload thread updates.
     */
    OfflineUploadTableModel _tableModel;

    JTable _table;

    private JCheckBox _deleteBox;

    private JButton _uploadButton;

    private JProgressBar _uploadProgress;

    private JLabel _filesLabel;

    private JLabel _filesDone;

    private JLabel _bytesLabel;

    private JLabel _bytesDone;

    private JLabel _timeLabel;

    private JLabel _timeEstimate;

    private JButton _cancelButton;

    private JButton _exitButton;

    /**
     * Always this frame; kept in a field so the anonymous upload thread can pass it to each
     * OfflineUploadManager.
     */
    OfflineUploadProgressMeter _progressMeter;

    /**
     * Cancel request set by the Cancel button or by a confirmed exit, read and cleared by
     * updateOUPM on the upload thread.
     */
    private boolean _abort;

    /**
     * True while the upload thread runs; updateEnable uses it to switch the controls, and
     * exitPressed uses it to decide whether to confirm and wait.
     */
    boolean _inProgress;

    /**
	 * Create a new OfflineUploadFrame.
	 * @param context The client environment.
	 */
    public OfflineUploadFrame(final ClientEnvironment context) {
        super();

        _clientEnv = context;
        _progressMeter = this;

        // A failure to set the look and feel is ignored, so the window still opens with the
        // default one.
        try {
            if (_clientEnv.isWindows() || _clientEnv.isMacOS()) {
                // Use the system look and feel on Windows and MacOS.
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } else {
                // Use the Metal look and feel on other operating systems.
                UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
            }
        } catch (Exception e) {
            // We cannot set the look and feel.
        }
        System.setProperty("apple.laf.useScreenMenuBar", "true");

        setTitle("Upload Local Backups");

        final GridBagLayout gridBag = new GridBagLayout();
        final Container panel = new JPanel();
        setContentPane(panel);
        panel.setLayout(gridBag);

        final GridBagConstraints gbc = new GridBagConstraints();
        // One constraints object is reused for every component, which is why each block below sets
        // every field again rather than relying on the previous values.
        gbc.insets = new Insets(2, 2, 2, 2);   // Default insets.

        final JLabel driveLabel = new JLabel("Drive:");
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        gridBag.setConstraints(driveLabel, gbc);
        panel.add(driveLabel);

        _driveField = new JLabel("");
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        gridBag.setConstraints(_driveField, gbc);
        panel.add(_driveField);

        _driveButton = new JButton("Change Drive...");
        _driveButton.addActionListener(this);
        gbc.gridx = 2;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.EAST;
        gridBag.setConstraints(_driveButton, gbc);
        panel.add(_driveButton);

        _tableModel = new OfflineUploadTableModel();
        _table = new JTable(_tableModel);
        _table.getSelectionModel().addListSelectionListener(this);
        final JScrollPane scrollPane = new JScrollPane(_table);
        // The table area is the only cell with both weights set to 1, so it takes all extra space
        // when the window is resized.
        scrollPane.setPreferredSize(new Dimension(600, 200));
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.gridwidth = 3;
        gbc.gridheight = 1;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.WEST;
        gridBag.setConstraints(scrollPane, gbc);
        panel.add(scrollPane);

        _deleteBox = new JCheckBox("Delete on successful upload", true);
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.gridwidth = 2;
        gbc.gridheight = 1;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        gridBag.setConstraints(_deleteBox, gbc);
        panel.add(_deleteBox);

        _uploadButton = new JButton("Upload");
        _uploadButton.addActionListener(this);
        gbc.gridx = 2;
        gbc.gridy = 2;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.EAST;
        gridBag.setConstraints(_uploadButton, gbc);
        panel.add(_uploadButton);

        _uploadProgress = new JProgressBar();
        _uploadProgress.setMinimum(0);
        _uploadProgress.setString("");
        _uploadProgress.setStringPainted(true);
        gbc.gridx = 0;
        gbc.gridy = 3;
        gbc.gridwidth = 3;
        gbc.gridheight = 1;
        gbc.weightx = 1;
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;
        gridBag.setConstraints(_uploadProgress, gbc);
        panel.add(_uploadProgress);

        _filesLabel = new JLabel("Files:");
        gbc.gridx = 0;
        gbc.gridy = 4;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        gridBag.setConstraints(_filesLabel, gbc);
        panel.add(_filesLabel);

        _filesDone = new JLabel("");
        gbc.gridx = 1;
        gbc.gridy = 4;
        gbc.gridwidth = 2;
        gbc.gridheight = 1;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        gridBag.setConstraints(_filesDone, gbc);
        panel.add(_filesDone);

        _bytesLabel = new JLabel("Bytes:");
        gbc.gridx = 0;
        gbc.gridy = 5;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        gridBag.setConstraints(_bytesLabel, gbc);
        panel.add(_bytesLabel);

        _bytesDone = new JLabel("");
        gbc.gridx = 1;
        gbc.gridy = 5;
        gbc.gridwidth = 2;
        gbc.gridheight = 1;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        gridBag.setConstraints(_bytesDone, gbc);
        panel.add(_bytesDone);

        _timeLabel = new JLabel("Remaining:");
        gbc.gridx = 0;
        gbc.gridy = 6;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        gridBag.setConstraints(_timeLabel, gbc);
        panel.add(_timeLabel);

        _timeEstimate = new JLabel("");
        gbc.gridx = 1;
        gbc.gridy = 6;
        gbc.gridwidth = 2;
        gbc.gridheight = 1;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        gridBag.setConstraints(_timeEstimate, gbc);
        panel.add(_timeEstimate);

        _cancelButton = new JButton("Cancel Uploads");
        _cancelButton.addActionListener(this);
        gbc.gridx = 1;
        gbc.gridy = 7;
        gbc.gridwidth = 1;
        gbc.gridheight= 1;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        gridBag.setConstraints(_cancelButton, gbc);
        panel.add(_cancelButton);

        _exitButton = new JButton("Exit");
        _exitButton.addActionListener(this);
        gbc.gridx = 2;
        gbc.gridy = 7;
        gbc.gridwidth = 1;
        gbc.gridheight= 1;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        gridBag.setConstraints(_exitButton, gbc);
        panel.add(_exitButton);

        pack();
        // Closing the window goes through the same confirmation as the Exit button, which
        // alone exits or keeps the window.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(final WindowEvent e) {
                exitPressed();
            }
        });
        // Starts in the idle state: nothing is uploading, so only the drive, table, delete option
        // and Exit are active, and Upload stays off until rows are selected.
        updateEnable();

        // The frame is shown before the drive lookup, so a drive prompt from changeDrivePressed
        // has a visible parent window.
        show(); // Show the frame.

        // When no drive is found automatically the user is asked to choose one; if they decline,
        // _drive stays null and the table stays empty.
        _drive = DriveSelection.findDrive();
        if (_drive == null) {
            changeDrivePressed();
        } else {
            changeDrive(_drive);
        }
    }

	/**
	 * Dispatches on which button was pressed; Upload is the only case that starts work off the
	 * event thread.
	 */
	public void actionPerformed(final ActionEvent e) {
        if (e.getSource() == _driveButton) {
            changeDrivePressed();
        } else if (e.getSource() == _uploadButton) {
            // Clears any leftover cancel request so it cannot stop the new run at its first
            // progress callback.
            _abort = false;
            // Run the upload in its own thread, off the Swing event thread.
            new Thread() {
                // The controls are changed on the event thread, which paints them.
                final Runnable enableControls = new Runnable() {
                    public void run() {
                        updateEnable();
                    }
                };

                public void run() {
                    String failMsg = "";
                    boolean cancelled = false;
                    try {
                        _inProgress = true;
                        SwingUtilities.invokeLater(enableControls);
                        // The selection is read once at the start, so the rows uploaded are fixed
                        // for this run.
                        final int[] selection = _table.getSelectedRows();
                        // Every selected row is marked pending before any upload starts, so the
                        // whole queue is visible at once.
                        for (int i = 0; i < selection.length; i++) {
                            _tableModel.setStatus(selection[i], "pending");
                        }
                        for (int i = 0; i < selection.length; i++) {
                            final int index = selection[i];
                            _tableModel.setStatus(index, "in progress");
                            final String backupName = _tableModel.getOfflineBackupName(index);
                            try {
                                // A new manager is made for each backup, and this frame is
                                // registered as its progress meter before upload is called.
                                final OfflineUploadManager obm = new OfflineUploadManager(_clientEnv, backupName, _drive);
                                obm.setOUPM(_progressMeter);
                                obm.upload();
                                // The delete option is read separately for each backup, and a
                                // backup is deleted only after its own upload returns without an
                                // exception.
                                if (_deleteBox.isSelected()) {
                                    obm.deleteFromDrive();
                                }
                                _tableModel.setStatus(index, "succeeded");
                            } catch (BackupManagerAbortException ex) {
                                // Mark all subsequent backups as cancelled.
                                for (int j = i; j < selection.length; j++) {
                                    // Marks the current row and every later one as cancelled,
                                    // since no further rows will be tried.
                                    _tableModel.setStatus(selection[j], "cancelled");
                                }
                                // Raise the error, the thread will be exited in the catch block below.
                                throw ex;
                            } catch (BackupManagerException ex) {
                                // A plain failure does not stop the loop. Its message is added as
                                // one line per backup, so two failures give "a : msg" and "b :
                                // msg" on separate lines.
                                ex.printStackTrace();
                                _tableModel.setStatus(index, "failed");
                                failMsg += backupName + " : " + ex.getMessage() + "\n";
                            }
                        }
                    } catch (BackupManagerAbortException ex) {
                        // Finish Thread immediately on abort.
                        cancelled = true;
                        // The finally block still runs after this return, so the controls are
                        // reset and any failures found before the abort are still reported.
                        return;
                    } finally {
                        // Runs on every exit path, including abort, so the controls always return
                        // to the idle state. A non-empty failMsg lists every failure in one
                        // dialog; otherwise the success message is shown, unless cancelled.
                        _inProgress = false;
                        SwingUtilities.invokeLater(enableControls);
                        if (!failMsg.equals("")) {
                            displayError(failMsg);
                        } else if (!cancelled) {
                            displayMessage("The local backup upload was successful.", "Upload Successful", JOptionPane.INFORMATION_MESSAGE);
                        }
                    }
                }
            }.start();
        } else if (e.getSource() == _cancelButton) {
            _abort = true;
        } else if (e.getSource() == _exitButton) {
            exitPressed();
        }
    }

    /**
     * Called by the upload code with running totals. It schedules the display update on the event
     * thread and then reports whether a cancel was requested since the previous call.
     */
    public boolean updateOUPM(final long bytesDone, final long bytesTotal, final long filesDone, final long filesTotal, final long timeEstimate) {
        // The upload thread calls this, so the display is changed on the event thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                _bytesDone.setText(bytesDone + " / " + bytesTotal);
                _filesDone.setText(filesDone + " / " + filesTotal);
                _timeEstimate.setText(HexUtils.formatTimePeriod(timeEstimate));
                // The fraction of bytes sent. With bytesTotal 0 the result is NaN or infinite, and
                // casting NaN to int gives 0 in Java.
                final double pct = (double)bytesDone / (double)bytesTotal;
                // The bar is scaled to Integer.MAX_VALUE because byte counts are long. For 250 of
                // 1000 bytes, pct is 0.25, the value is 536870911 and the text reads "25%".
                _uploadProgress.setMaximum(Integer.MAX_VALUE);
                _uploadProgress.setValue((int)(pct * Integer.MAX_VALUE));
                _uploadProgress.setString(new StringBuffer().append("").append((int)(pct * 100)).append("%").toString());
            }
        });
        // The flag is cleared as it is reported, so one press of Cancel yields exactly one true
        // result.
        if (_abort) {
            _abort = false;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rebuilds the table for the given drive; a null drive clears the drive label and leaves an
     * empty table.
     */
    private void changeDrive(final File drive) {
        _drive = drive;
        String driveName = "";
        String[] offlineBackupNames = new String[0];
        if (_drive != null) {
            driveName = DriveSelection.getDisplayName(_drive);
            offlineBackupNames = OfflineUploadManager.getBackupDefsOnDrive(_drive);
        }
        _driveField.setText(driveName);
        // Seven columns: name, user, definition, creation date, file count, byte count and status.
        // The table model shows columns 1 to 6.
        final String[][] values = new String[offlineBackupNames.length][7];
        for (int i = 0; i < offlineBackupNames.length; i++) {
            values[i][0] = offlineBackupNames[i];
            try {
                final OfflineUploadManager obm = new OfflineUploadManager(_clientEnv, offlineBackupNames[i], _drive);
                final OfflineBackupInformation obi = obm.getObi();
                values[i][1] = obi.getUser();
                values[i][2] = obi.getBackupDef();
                values[i][3] = obi.getCatalogue().getCreationDate().toString();
                values[i][4] = new StringBuffer().append("").append(obm.getTotalFiles()).toString();
                values[i][5] = new StringBuffer().append("").append(obm.getTotalBytes()).toString();
                values[i][6] = "";
            } catch (BackupManagerException e) {
                // Each backup that cannot be read produces its own error dialog, and listing
                // continues with the next one.
                displayError(e.getMessage());
                // The failed row shows the backup name in the Definition column and "failed" as
                // status; its other cells stay null.
                values[i][2] = offlineBackupNames[i];
                values[i][6] = "failed";
            }
        }
        _tableModel.setData(values);
        // All rows start selected, so pressing Upload without changing the selection uploads every
        // listed backup.
        _table.selectAll();
    }

    final void displayError(final String msg) {
        displayMessage(msg, "Error", JOptionPane.ERROR_MESSAGE);
    }

    final void displayMessage(final String msg, final String title, final int type) {
        // Lines are wrapped at 100 characters, so a long list of failures stays inside a readable
        // dialog.
        final JOptionPane optionPane = new JOptionPane(msg, type) {
            public int getMaxCharactersPerLineCount() {
                return 100;
            }
        };
        final JDialog dialog = optionPane.createDialog(this, title);
        // The dialog is modal, so this call returns only after the user closes it.
        dialog.show();
    }

    public void valueChanged(final ListSelectionEvent e) {
        // Keeps Upload enabled only when no upload is running and at least one row is selected.
        _uploadButton.setEnabled(!_inProgress && _table.getSelectedRowCount() > 0);
    }

    /**
     * Puts every control into the state matching _inProgress: editing controls are active only
     * when idle, progress widgets and Cancel only while uploading, and Exit always.
     */
    final void updateEnable() {
        _driveButton.setEnabled(!_inProgress);
        _table.setEnabled(!_inProgress);
        _deleteBox.setEnabled(!_inProgress);
        _uploadButton.setEnabled(!_inProgress && _table.getSelectedRowCount() > 0);
        _uploadProgress.setEnabled(_inProgress);
        // The progress display is cleared on every state change, so no figures from a finished run
        // remain when the next one starts.
        _uploadProgress.setMaximum(1);
        _uploadProgress.setValue(0);
        _uploadProgress.setString("");
        _filesLabel.setEnabled(_inProgress);
        _filesDone.setEnabled(_inProgress);
        _filesDone.setText("");
        _bytesLabel.setEnabled(_inProgress);
        _bytesDone.setEnabled(_inProgress);
        _bytesDone.setText("");
        _timeLabel.setEnabled(_inProgress);
        _timeEstimate.setEnabled(_inProgress);
        _timeEstimate.setText("");
        _cancelButton.setEnabled(_inProgress);
        _exitButton.setEnabled(true);
    }

    final void exitPressed() {
        // When idle the window exits without asking; during an upload it exits only if the user
        // answers Yes.
        if (!_inProgress || JOptionPane.showConfirmDialog(this, "An upload is in progress. Do you want to exit?", "Upload In Progress", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
            if (_inProgress) {
                // Requests a cancel, then waits up to 5000 ms in 100 ms steps for the upload
                // thread to clear _inProgress. That flag is set directly by the thread rather than
                // through the event queue, so the wait can see it change.
                _abort = true;
                final long limit = System.currentTimeMillis();
                while (_inProgress && (System.currentTimeMillis() - limit < 5000)) {
                    try {
                        Thread.sleep(100);
                    } catch (final InterruptedException ex) {
                        // Ignore, just keep waiting
                    }
                }
            }
            // Exits once the wait ends, whether or not the upload thread has finished.
            System.exit(0);
        }
    }

    private void changeDrivePressed() {
        final File selected = DriveSelection.selectDrive(_drive, this);
        // A null result means no drive was chosen, so the current drive and table are left
        // unchanged.
        if (selected != null) {
            changeDrive(selected);
        }
    }
}
