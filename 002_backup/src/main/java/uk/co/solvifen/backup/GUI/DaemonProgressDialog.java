package uk.co.solvifen.backup.GUI;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import uk.co.solvifen.backup.HexUtils;
import uk.co.solvifen.backup.client.BackupDaemon;
import uk.co.solvifen.backup.client.BackupProgressMeter;
import uk.co.solvifen.backup.client.ClientEnvironment;
import uk.co.solvifen.backup.client.SocketHelper;

/**
 * Status window of the scheduler daemon's backups, and the client of its "progressmeter" command.
 * The constructor hooks it to the toolbar button and the menu item that open it and starts a
 * thread that keeps it alive: it holds one progressmeter connection open, sends a request line
 * (CONTINUE, or CANCEL / PARTIAL once after Cancel / Pause) every round and reads the daemon's
 * progress back. While the daemon is down it tries again quietly. The button's tooltip tells
 * whether a scheduled backup is in progress.
 */
public class DaemonProgressDialog extends JDialog implements ActionListener, Runnable
{
	/** ms between progress rounds, and between tries while the daemon is down */
	private static final long POLL_PERIOD = 1000, RETRY_PERIOD = 3000;
	/** lines of progress before PROGRESSEND (see BackupDaemon.getProgress) */
	private static final int PROGRESS_LINES = 12;

	private ClientEnvironment _clientEnv;
	private AbstractButton _tool, _menuItem;
	private String _idleTip, _busyTip;
	private JLabel _defField, _fileField, _statusField, _filesField, _uploadedField, _failedField, _dirsField, _hashedField, _sentField;
	private JProgressBar _fileProgress;
	private JButton _pauseButton, _cancelButton, _closeButton;
	/** CANCEL or PARTIAL to send on the next round, else null */
	private volatile String _request;
	/** set when Cancel or Pause was pressed for the backup now shown; cleared when it ends */
	private boolean _asked;
	private String _shownDef = "";

	public DaemonProgressDialog(ClientEnvironment clientEnv, Frame parent, AbstractButton tool, AbstractButton menuItem,
								String idleTip, String busyTip, String brand)
	{
		super(parent, (brand == null || brand.equals("") ? "" : brand + " ") + "Backup Status", false);
		_clientEnv = clientEnv;
		_tool = tool;
		_menuItem = menuItem;
		_idleTip = idleTip;
		_busyTip = busyTip;

		JPanel contentPane = new JPanel(new BorderLayout(0, 6));
		contentPane.setBorder(new EmptyBorder(8, 8, 8, 8));
		setContentPane(contentPane);

		JPanel top = new JPanel(new GridLayout(0, 1, 0, 2));
		_defField = new JLabel(" ");
		top.add(_defField);
		_fileField = new MaxWidthLabel(" ");
		top.add(_fileField);
		_statusField = new JLabel(" ");
		top.add(_statusField);
		_fileProgress = BackupProgressDialog.newBar();
		top.add(_fileProgress);
		contentPane.add(top, BorderLayout.NORTH);

		JPanel figures = new JPanel(new GridLayout(0, 2, 12, 2));
		_filesField = BackupProgressDialog.addFigure(figures, "Files checked:");
		_uploadedField = BackupProgressDialog.addFigure(figures, "Files uploaded:");
		_failedField = BackupProgressDialog.addFigure(figures, "Files failed:");
		_dirsField = BackupProgressDialog.addFigure(figures, "Directories:");
		_hashedField = BackupProgressDialog.addFigure(figures, "Data checked:");
		_sentField = BackupProgressDialog.addFigure(figures, "Data uploaded:");
		contentPane.add(figures, BorderLayout.CENTER);

		_pauseButton = new JButton("Pause");
		_pauseButton.setToolTipText("Stop the scheduled backup and keep the files already sent");
		_cancelButton = new JButton("Cancel");
		_cancelButton.setToolTipText("Stop the scheduled backup and drop it");
		_closeButton = new JButton("Close");
		JPanel buttonHolder = new JPanel(new GridLayout(1, 3, 6, 0));
		buttonHolder.add(_pauseButton);
		buttonHolder.add(_cancelButton);
		buttonHolder.add(_closeButton);
		JPanel buttonRow = new JPanel();
		buttonRow.add(buttonHolder);
		contentPane.add(buttonRow, BorderLayout.SOUTH);
		_pauseButton.addActionListener(this);
		_cancelButton.addActionListener(this);
		_closeButton.addActionListener(this);
		_tool.addActionListener(this);
		// BackupGUI leaves the button off until it has a listener; its tab changes still switch it.
		_tool.setEnabled(true);
		_menuItem.addActionListener(this);

		showProgress(null);
		pack();

		Thread poller = new Thread(this, "DaemonProgressDialog");
		// The window's owner ends the program; this thread must not keep it running.
		poller.setDaemon(true);
		poller.start();
	}

	public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();
		if (source == _tool || source == _menuItem)
		{
			if (!isVisible())
			{
				setLocationRelativeTo(getOwner());
			}
			setVisible(true);
			toFront();
		}
		else if (source == _closeButton)
		{
			setVisible(false);
		}
		else
		{
			synchronized (this)
			{
				_request = source == _cancelButton ? BackupProgressMeter.CANCEL : BackupProgressMeter.PARTIAL;
			}
			_asked = true;
			_pauseButton.setEnabled(false);
			_cancelButton.setEnabled(false);
			_statusField.setText(source == _cancelButton ? "Cancelling..." : "Pausing...");
		}
	}

	/** Polls the daemon for as long as the program runs. */
	public void run()
	{
		while (true)
		{
			Socket socket = null;
			try
			{
				socket = SocketHelper.getNoProxySocket(InetAddress.getByName(null), _clientEnv.getBackupDaemonPort());
				// A daemon that stops answering counts as down.
				socket.setSoTimeout(30000);
				PrintWriter out = new PrintWriter(new BufferedWriter(
					new OutputStreamWriter(socket.getOutputStream(), "UTF8")), true);
				BufferedReader in = new BufferedReader(
					new InputStreamReader(socket.getInputStream(), "UTF8"));
				out.println(BackupDaemon.PROGRESSMETER);
				if (!BackupDaemon.OK.equals(in.readLine()))
				{
					throw new IOException("progressmeter refused");
				}
				while (true)
				{
					String request;
					synchronized (this)
					{
						request = _request;
						_request = null;
					}
					out.println(request == null ? BackupProgressMeter.CONTINUE : request);
					final String[] progress = new String[PROGRESS_LINES];
					for (int i = 0; i < PROGRESS_LINES; i++)
					{
						progress[i] = in.readLine();
						if (progress[i] == null)
						{
							throw new IOException("daemon closed the connection");
						}
					}
					if (!BackupDaemon.PROGRESSEND.equals(in.readLine()))
					{
						throw new IOException("progress out of step");
					}
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							showProgress(progress);
						}
					});
					Thread.sleep(POLL_PERIOD);
				}
			}
			catch (Exception e)
			{
				// The daemon is down or was restarted: no scheduled backup is in progress.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						showProgress(null);
					}
				});
			}
			finally
			{
				try
				{
					socket.close();
				}
				catch (Exception e) {}
			}
			try
			{
				Thread.sleep(RETRY_PERIOD);
			}
			catch (InterruptedException e) {}
		}
	}

	/**
	 * Shows one round of the daemon's progress (the lines of BackupDaemon.getProgress), or the
	 * daemon down when null. Runs on the event thread.
	 */
	private void showProgress(String[] progress)
	{
		boolean inProgress = progress != null && "true".equals(progress[0]);
		_tool.setToolTipText(inProgress ? _busyTip : _idleTip);
		if (!inProgress || !progress[1].equals(_shownDef))
		{
			// A new backup may be cancelled or paused again.
			_asked = false;
		}
		_shownDef = inProgress ? progress[1] : "";
		_pauseButton.setEnabled(inProgress && !_asked);
		_cancelButton.setEnabled(inProgress && !_asked);
		if (!inProgress)
		{
			_defField.setText(progress == null ? "The backup scheduler is not running" : _idleTip);
			_fileField.setText(" ");
			_fileField.setToolTipText(null);
			_statusField.setText(" ");
			_fileProgress.setValue(0);
			_fileProgress.setString("");
			return;
		}
		_defField.setText("Backing up: " + progress[1]);
		_fileField.setText(progress[2]);
		_fileField.setToolTipText(progress[2]);
		if (!_asked)
		{
			_statusField.setText(BackupProgressDialog.statusText(toInt(progress[9])));
		}
		_hashedField.setText(progress[3]);
		_sentField.setText(progress[4]);
		_filesField.setText(progress[5]);
		_uploadedField.setText(progress[6]);
		_failedField.setText(progress[7]);
		_dirsField.setText(progress[8]);
		long done = toLong(progress[10]), total = toLong(progress[11]);
		BackupProgressDialog.setBar(_fileProgress, done, total);
		_fileProgress.setString(total > 0 ? HexUtils.formatBytes(done) + " of " + HexUtils.formatBytes(total) : "");
	}

	private static int toInt(String s)
	{
		return (int) toLong(s);
	}

	private static long toLong(String s)
	{
		try
		{
			return Long.parseLong(s.trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}
}
