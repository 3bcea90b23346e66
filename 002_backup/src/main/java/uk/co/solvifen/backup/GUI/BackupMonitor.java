/*
 * Runs a desktop monitor for the backup daemon and shows pop-up notices about problems. The
 * constructor applies a Swing look and feel, reads the brand and help URLs from
 * clientInformation.csv, and starts run() on a second thread. That thread listens on the monitor
 * port and hands each connection to a BackupMonitorSocket. monitor() loops while the environment
 * keeps monitoring enabled: it pings the daemon, reloads the schedule, works out which errors are
 * new since the last pass, and shows one FailureNotification for everything gathered in that pass.
 * _notDefinedWarning is written by main through setNotDefinedWarning and read on each pass of
 * monitor().
 */
package uk.co.solvifen.backup.GUI;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import uk.co.solvifen.backup.CSVPairsFile;
import uk.co.solvifen.backup.InvalidArgumentException;
import uk.co.solvifen.backup.client.BackupDaemon;
import uk.co.solvifen.backup.client.BackupDaemonException;
import uk.co.solvifen.backup.client.BackupSchedule;
import uk.co.solvifen.backup.client.BackupScheduleEntry;
import uk.co.solvifen.backup.client.ClientEnvironment;

public class BackupMonitor implements Runnable {
	private ClientEnvironment _clientEnv;
    private String _brand;
	private String _backupHelpUrl;
    private String _passwordResetUrl;
    private String _serviceStatusUrl;
	
    /**
     * When false, the "no backups defined" notice is never shown; main clears it when the user
     * name is null or shorter than two characters.
     */
    private boolean _notDefinedWarning;
    
	public BackupMonitor(ClientEnvironment clientEnv) {
		_clientEnv = clientEnv;
		try {
			// Windows and macOS use the system look and feel and other platforms the
			// cross-platform one; any failure is ignored and Swing's default stays.
			if (ClientEnvironment.isWindows() || ClientEnvironment.isMacOS())
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			else
				UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
		} catch (Exception e) {}
		// Brand is read with an empty-string fallback argument and each URL with null, and these
		// values are later passed to NotificationMessage.
		CSVPairsFile f = new CSVPairsFile("clientInformation.csv");
        _brand       = f.getValue("Brand Name", "");
		_backupHelpUrl    = f.getValue("Backup Help URL", null);
        _passwordResetUrl = f.getValue("Password Reset URL", null);
        _serviceStatusUrl = f.getValue("Service Status URL", null);
		_notDefinedWarning = true;
		// Starts the port listener in run() alongside monitor(); this happens before main can call
		// setNotDefinedWarning.
		new Thread(this).start();
	}
	
	public void setNotDefinedWarning(boolean warn) { _notDefinedWarning = warn; }
	
	public void monitor() {
		// Maps each entry name to the error seen on the previous pass, so an error that repeats
		// unchanged is reported only once.
		Map lastErrors = new HashMap();
		boolean daemonWarned = false;
		boolean notDefinedWarned = false;
		String daemonError = null;
        // Daemon pings begin only after the configured delay; after that every pass pings.
        long checkDaemon     = System.currentTimeMillis() + _clientEnv.getBackupMonitorDaemonDelay();
		while (_clientEnv.getBackupMonitorEnabled()) {
            List notifications = new LinkedList();
            if (System.currentTimeMillis() >= checkDaemon) {
                try {
                    BackupDaemon.sendIsRunning(_clientEnv);
                    // A successful ping resets the flag, so a later failure warns again instead of
                    // staying silent.
                    daemonWarned = false;
                } catch (Exception e) {
                    if (! daemonWarned) {
                        notifications.add(NotificationMessage.daemonNotRunning(_clientEnv));
                        daemonWarned = true;
                    }
                }
            }
			Map newFailures = new HashMap();
			try {
                BackupSchedule bs = BackupSchedule.load(new File(new File(_clientEnv.getBackupDefinitionsDir()), _clientEnv.getBackupScheduleFile()));
				// A daemon error is notified only when its text changes; resetting to null when
				// none is reported lets the same error notify again if it comes back.
				if (bs.getDaemonError() == null) {
                    daemonError = null;
				} else if (! bs.getDaemonError().equals(daemonError)) {
                    daemonError = bs.getDaemonError();
                    notifications.add(NotificationMessage.daemonError(_clientEnv, daemonError));
                }
				BackupScheduleEntry [] entries = bs.toArray();
				// The no-backups notice appears at most once per run, and not while a
				// daemon-not-running warning is outstanding.
				if (entries.length < 1 && ! notDefinedWarned && _notDefinedWarning && ! daemonWarned) {
                    notifications.add(NotificationMessage.noBackupsDefined(_clientEnv, _backupHelpUrl));
					notDefinedWarned = true;
				}
				for (int i = 0; i < entries.length; i++) {
					// New failure: an active entry with a non-null error that differs from the
					// stored one. E.g. "X" on two passes reports once; "X", then null, then "X"
					// reports twice, because null is stored in between. Inactive entries are still
					// recorded.
					if (entries[i].isActive() && entries[i].getLastError() != null && ! entries[i].getLastError().equals((String) lastErrors.get(entries[i].getName()))) {
						newFailures.put(entries[i].getName(), entries[i].getLastError());
					}
					lastErrors.put(entries[i].getName(), entries[i].getLastError());
				}
			} catch (InvalidArgumentException e) {
				e.printStackTrace();
			}
			if (newFailures.size() > 0) {
				Iterator i = newFailures.keySet().iterator();
				// Groups entries that share an error text: if A and B both fail with "timeout",
				// one message names "A, B". The order of names follows HashMap iteration.
				Hashtable stringsToNames = new Hashtable();
				while (i.hasNext()) {
					String name = (String) i.next();
					String errStr = (String) newFailures.get(name);
					if (stringsToNames.containsKey(errStr)) {
						String newName = (String) stringsToNames.get(errStr);
						stringsToNames.put(errStr, newName + ", " + name);
					} else {
						stringsToNames.put(errStr, name);
					}
				}
				Enumeration e = stringsToNames.keys();
				while (e.hasMoreElements()) {
					String errStr = (String) e.nextElement();
					String name = (String) stringsToNames.get(errStr);
					notifications.add(NotificationMessage.backupFailed(_clientEnv, name, errStr, _passwordResetUrl, _serviceStatusUrl));
				}
            }
            if (! notifications.isEmpty())
                (new FailureNotification(_clientEnv, notifications, _brand)).show();
			// Sleeps only when nothing new failed; after failures the next pass starts at once.
			// That pass then sees the same errors as old, so it sleeps.
			if (newFailures.size() == 0 && _clientEnv.getBackupMonitorEnabled()) {
				try {
					Thread.sleep(_clientEnv.getBackupMonitorPeriod());
                } catch (InterruptedException e) {}
			}
            try {
                // Reloads the properties each pass, so changes to the enabled flag, period or
                // delay take effect without a restart; load errors are ignored.
                _clientEnv.loadProps();
            } catch (Exception e) { }
		}
	}
	
	public static void main(String [] args) {
		ClientEnvironment clientEnv = null;
		try {
			clientEnv = new ClientEnvironment();
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, e.toString(), "Error", JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
		BackupMonitor bm = new BackupMonitor(clientEnv);
		if (clientEnv.getUser() == null || clientEnv.getUser().length() < 2)
			bm.setNotDefinedWarning(false);
		// Wait ten seconds before starting to monitor
		try { Thread.sleep(10000); } catch (InterruptedException e) {}
		bm.monitor();
		// Explicit exit is needed because the listener thread started in the constructor is not a
		// daemon thread and would keep the JVM alive.
		System.exit(0);
	}
	
	public void run() {
		try {
			// If the port cannot be bound, the IOException ends this thread silently and
			// monitoring goes on without a listener.
			ServerSocket s = new ServerSocket(_clientEnv.getBackupMonitorPort());
			Socket soc = null;
			while (true) {
				try {
					soc = s.accept();
					(new BackupMonitorSocket(_clientEnv, soc, this)).start();
				} catch (Exception e) {
					// soc can still be null if the first accept fails; the resulting exception is
					// swallowed by the inner catch.
					try { soc.close(); } catch (Exception e2) {}
				}
			}
		} catch (IOException e) {}
	}
	
	/**
	 * Sends "exit" to the monitor port; BackupMonitorSocket answers "ok" and ends the process.
	 */
	public static void sendExit(ClientEnvironment clientEnv) throws BackupDaemonException {
		BackupDaemon.sendCommand(clientEnv, clientEnv.getBackupMonitorPort(), "exit", null);
	}
}
