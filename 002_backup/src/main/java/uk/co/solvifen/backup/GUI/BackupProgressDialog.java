package uk.co.solvifen.backup.GUI;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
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
import uk.co.solvifen.backup.client.BackupManager;
import uk.co.solvifen.backup.client.BackupProgressMeter;

/**
 * Non-modal dialog that shows the progress of a "Backup Now" and is that backup's progress meter.
 * It shows itself when made and stays up until close(). Pause or Cancel is handed to the backup
 * once, as the reply to its next updateBPM; every other reply is CONTINUE.
 */
public class BackupProgressDialog extends JDialog implements BackupProgressMeter, ActionListener, Runnable
{
	private JLabel _fileField, _statusField, _filesField, _uploadedField, _failedField, _dirsField, _hashedField, _sentField;
	private JProgressBar _fileProgress, _totalProgress;
	private JButton _pauseButton, _cancelButton;
	/** CANCEL or PARTIAL once a button is pressed, null when reported or not asked for */
	private volatile String _response;
	private int _numberOfFiles;
	// The latest figures from updateBPM, shown by run() on the event thread
	private String _file;
	private long _bytesHashed, _bytesUploaded, _fileBytesDone, _fileBytesTotal;
	private int _filesHashed, _filesUploaded, _filesFailed, _directories, _status;
	private boolean _updatePending;
	private final Object _lock = new Object();

	public BackupProgressDialog(Frame parent, String definitionName, String title)
	{
		super(parent, title, false);
		// Only Pause and Cancel stop a backup, so closing the window does nothing.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		Container contentPane = new JPanel(new BorderLayout(0, 6));
		((JPanel) contentPane).setBorder(new EmptyBorder(8, 8, 8, 8));
		setContentPane(contentPane);

		JPanel top = new JPanel(new GridLayout(0, 1, 0, 2));
		top.add(new JLabel("Backing up: " + definitionName));
		_fileField = new MaxWidthLabel(" ");
		top.add(_fileField);
		_statusField = new JLabel(" ");
		top.add(_statusField);
		_fileProgress = newBar();
		top.add(_fileProgress);
		_totalProgress = newBar();
		top.add(_totalProgress);
		contentPane.add(top, BorderLayout.NORTH);

		JPanel figures = new JPanel(new GridLayout(0, 2, 12, 2));
		_filesField = addFigure(figures, "Files checked:");
		_uploadedField = addFigure(figures, "Files uploaded:");
		_failedField = addFigure(figures, "Files failed:");
		_dirsField = addFigure(figures, "Directories:");
		_hashedField = addFigure(figures, "Data checked:");
		_sentField = addFigure(figures, "Data uploaded:");
		contentPane.add(figures, BorderLayout.CENTER);

		_pauseButton = new JButton("Pause");
		_pauseButton.setToolTipText("Stop now and keep the files already sent; Backup Now goes on from here");
		_pauseButton.addActionListener(this);
		_cancelButton = new JButton("Cancel");
		_cancelButton.setToolTipText("Stop now and drop this backup");
		_cancelButton.addActionListener(this);
		JPanel buttonHolder = new JPanel(new GridLayout(1, 2, 6, 0));
		buttonHolder.add(_pauseButton);
		buttonHolder.add(_cancelButton);
		JPanel buttonRow = new JPanel();
		buttonRow.add(buttonHolder);
		contentPane.add(buttonRow, BorderLayout.SOUTH);

		pack();
		setLocationRelativeTo(parent);
		setVisible(true);
	}

	/** Adds a caption and its figure to the panel, and returns the figure's label. */
	static JLabel addFigure(JPanel panel, String caption)
	{
		panel.add(new JLabel(caption));
		JLabel field = new JLabel("0");
		panel.add(field);
		return field;
	}

	/** A bar with its text painted, as wide as the dialogs' file names. */
	static JProgressBar newBar()
	{
		JProgressBar bar = new JProgressBar();
		bar.setStringPainted(true);
		bar.setPreferredSize(new Dimension(440, bar.getPreferredSize().height));
		return bar;
	}

	/** The text of a BackupManager status code, as passed to updateBPM. */
	static String statusText(int status)
	{
		switch (status)
		{
			case BackupManager.ERROR: return "Error";
			case BackupManager.HASHING: return "Checking";
			case BackupManager.UPLOADING: return "Uploading";
			case BackupManager.UNCHANGED: return "Unchanged";
			case BackupManager.CHANGED: return "Changed";
			case BackupManager.NEW: return "New";
			case BackupManager.RESUMED: return "Resumed";
			case BackupManager.FAILED: return "Failed";
			case BackupManager.DELTA_BLOCK: return "Uploading changes";
			default: return " ";
		}
	}

	/** Sets the number of files of the backup, the length of the overall progress bar. */
	public void setNumberOfFiles(int files)
	{
		synchronized (_lock)
		{
			_numberOfFiles = files;
		}
		SwingUtilities.invokeLater(this);
	}

	/**
	 * Called by the backup with its running totals, in the order BackupManager passes them. The
	 * figures are kept and shown later on the event thread, so a fast backup is not held up by
	 * painting.
	 */
	public String updateBPM(String text, long bytesHashed, long bytesUploaded, int filesHashed, int filesUploaded,
							int filesFailed, int directories, int status, long fileBytesDone, long fileBytesTotal)
	{
		synchronized (_lock)
		{
			_file = text;
			_bytesHashed = bytesHashed;
			_bytesUploaded = bytesUploaded;
			_filesHashed = filesHashed;
			_filesUploaded = filesUploaded;
			_filesFailed = filesFailed;
			_directories = directories;
			_status = status;
			_fileBytesDone = fileBytesDone;
			_fileBytesTotal = fileBytesTotal;
			if (!_updatePending)
			{
				_updatePending = true;
				SwingUtilities.invokeLater(this);
			}
		}
		String response = _response;
		if (response != null)
		{
			// Reported once: the backup stops on it, and its own closing updates must go through.
			_response = null;
			return response;
		}
		return CONTINUE;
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
			_statusField.setText(statusText(_status));
			setBar(_fileProgress, _fileBytesDone, _fileBytesTotal);
			_fileProgress.setString(_fileBytesTotal > 0 ? HexUtils.formatBytes(_fileBytesDone) + " of " + HexUtils.formatBytes(_fileBytesTotal) : "");
			setBar(_totalProgress, _filesHashed, _numberOfFiles);
			_totalProgress.setString(_numberOfFiles > 0 ? _filesHashed + " of " + _numberOfFiles + " files" : "");
			_filesField.setText("" + _filesHashed);
			_uploadedField.setText("" + _filesUploaded);
			_failedField.setText("" + _filesFailed);
			_dirsField.setText("" + _directories);
			_hashedField.setText(HexUtils.formatBytes(_bytesHashed));
			_sentField.setText(HexUtils.formatBytes(_bytesUploaded));
		}
	}

	/**
	 * Puts done of total on a bar scaled to 1000 steps, so that long byte counts fit its int
	 * range. A total of 0 or less empties it.
	 */
	static void setBar(JProgressBar bar, long done, long total)
	{
		bar.setMaximum(1000);
		bar.setValue(total > 0 ? (int) (Math.min(done, total) * 1000 / total) : 0);
	}

	/** Pause and Cancel each ask once; both buttons are then spent. */
	public void actionPerformed(ActionEvent e)
	{
		_response = e.getSource() == _cancelButton ? CANCEL : PARTIAL;
		_pauseButton.setEnabled(false);
		_cancelButton.setEnabled(false);
		_statusField.setText(e.getSource() == _cancelButton ? "Cancelling..." : "Pausing...");
	}

	/** Closes the dialog at the end of the backup. */
	public void close()
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				dispose();
			}
		});
	}
}
