package uk.co.solvifen.backup.GUI;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import uk.co.solvifen.backup.HexUtils;
import uk.co.solvifen.backup.client.RestoreProgressMeter;

/**
 * Non-modal dialog that shows the progress of a restore and is the restore session's progress
 * meter. One is made per Restore tab and reused: it shows itself on a restore's first update and
 * the caller hides it at the end. Pause is reported once, as true from the next updateRPM.
 */
public class ProgressMeterDialog extends JDialog implements RestoreProgressMeter, ActionListener, Runnable
{
	private JLabel _defField, _fileField, _filesField, _notDoneField, _failedField, _dirsField;
	private JProgressBar _fileProgress, _totalProgress;
	private JButton _pauseButton;
	private volatile boolean _pause;
	// The latest figures from updateRPM, shown by run() on the event thread
	private String _file;
	private int _filesDone, _filesTotal, _filesNotDone, _filesFailed, _directories;
	private long _fileBytesDone, _fileBytesTotal, _totalBytesDone, _totalBytesTotal;
	private boolean _updatePending;
	private final Object _lock = new Object();

	public ProgressMeterDialog(Frame parent, String title)
	{
		super(parent, title, false);
		// Pause must stay usable while a modal dialog (Find Files) starts the restore.
		setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
		// Only Pause stops a restore, so closing the window does nothing.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		JPanel contentPane = new JPanel(new BorderLayout(0, 6));
		contentPane.setBorder(new EmptyBorder(8, 8, 8, 8));
		setContentPane(contentPane);

		JPanel top = new JPanel(new GridLayout(0, 1, 0, 2));
		_defField = new JLabel(" ");
		top.add(_defField);
		_fileField = new MaxWidthLabel(" ");
		top.add(_fileField);
		_fileProgress = BackupProgressDialog.newBar();
		top.add(_fileProgress);
		_totalProgress = BackupProgressDialog.newBar();
		top.add(_totalProgress);
		contentPane.add(top, BorderLayout.NORTH);

		JPanel figures = new JPanel(new GridLayout(0, 2, 12, 2));
		_filesField = BackupProgressDialog.addFigure(figures, "Files restored:");
		_notDoneField = BackupProgressDialog.addFigure(figures, "Files not restored:");
		_failedField = BackupProgressDialog.addFigure(figures, "Files failed:");
		_dirsField = BackupProgressDialog.addFigure(figures, "Directories:");
		contentPane.add(figures, BorderLayout.CENTER);

		_pauseButton = new JButton("Pause");
		_pauseButton.setToolTipText("Stop the restore after the current step");
		_pauseButton.addActionListener(this);
		JPanel buttonRow = new JPanel();
		buttonRow.add(_pauseButton);
		contentPane.add(buttonRow, BorderLayout.SOUTH);

		pack();
		setLocationRelativeTo(parent);
	}

	/** Names the backup definition being restored from. */
	public void setBackupDef(String backupDef)
	{
		_defField.setText("Restoring from: " + backupDef);
	}

	/**
	 * Called by the restore session with its running totals, in the order RestoreSession passes
	 * them. The first update of a restore shows the dialog and drops a pause left over from the
	 * last one. Returns true once after Pause was pressed.
	 */
	public boolean updateRPM(String file, int filesDone, int filesTotal, int filesNotDone, int filesFailed,
							 int directories, long fileBytesDone, long fileBytesTotal, long totalBytesDone, long totalBytesTotal)
	{
		synchronized (_lock)
		{
			_file = file;
			_filesDone = filesDone;
			_filesTotal = filesTotal;
			_filesNotDone = filesNotDone;
			_filesFailed = filesFailed;
			_directories = directories;
			_fileBytesDone = fileBytesDone;
			_fileBytesTotal = fileBytesTotal;
			_totalBytesDone = totalBytesDone;
			_totalBytesTotal = totalBytesTotal;
			if (!_updatePending)
			{
				_updatePending = true;
				SwingUtilities.invokeLater(this);
			}
		}
		if (!isVisible())
		{
			_pause = false;
			_pauseButton.setEnabled(true);
			setVisible(true);
		}
		if (_pause)
		{
			_pause = false;
			return true;
		}
		return false;
	}

	/** Shows the latest figures; runs on the event thread. */
	public void run()
	{
		synchronized (_lock)
		{
			_updatePending = false;
			if (_file != null)
			{
				_fileField.setText(_file);
				_fileField.setToolTipText(_file);
			}
			BackupProgressDialog.setBar(_fileProgress, _fileBytesDone, _fileBytesTotal);
			_fileProgress.setString(_fileBytesTotal > 0 ? HexUtils.formatBytes(_fileBytesDone) + " of " + HexUtils.formatBytes(_fileBytesTotal) : "");
			BackupProgressDialog.setBar(_totalProgress, _totalBytesDone, _totalBytesTotal);
			_totalProgress.setString(_totalBytesTotal > 0 ? HexUtils.formatBytes(_totalBytesDone) + " of " + HexUtils.formatBytes(_totalBytesTotal) : "");
			_filesField.setText(_filesDone + " of " + _filesTotal);
			_notDoneField.setText("" + _filesNotDone);
			_failedField.setText("" + _filesFailed);
			_dirsField.setText("" + _directories);
		}
	}

	/** Pause asks once; the button is spent until the next restore. */
	public void actionPerformed(ActionEvent e)
	{
		_pause = true;
		_pauseButton.setEnabled(false);
	}
}
