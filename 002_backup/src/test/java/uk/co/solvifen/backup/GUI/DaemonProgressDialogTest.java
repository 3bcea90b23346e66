/*
 * Runs a real BackupDaemon in a second JVM against one definition already due and a server port
 * with nothing listening, then follows the backup through a DaemonProgressDialog. The dialog
 * updates a tool button's tooltip and its own labels from what the daemon reports, so the test
 * polls both with await. Cancelling from the dialog must stop the backup with no error saved in
 * the schedule. Once the daemon is told to exit, the dialog must report it not running.
 */
package uk.co.solvifen.backup.GUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.co.solvifen.backup.client.BackupDaemon;
import uk.co.solvifen.backup.client.BackupDaemonException;
import uk.co.solvifen.backup.client.BackupDefinition;
import uk.co.solvifen.backup.client.BackupSchedule;
import uk.co.solvifen.backup.client.ClientEnvironment;

public class DaemonProgressDialogTest
{
	private static final String IDLE = "No scheduled backup in progress", BUSY = "Scheduled backup in progress";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Process daemon;

	@After
	public void stop()
	{
		// Kills the daemon process if a test failed before telling it to exit, so no second JVM is
		// left running.
		if (daemon != null)
			daemon.destroyForcibly();
	}

	static void await(String what, Callable<Boolean> condition) throws Exception
	{
		// Polls every 100 ms and fails after 20 seconds; an exception thrown by the condition ends
		// the wait at once.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(100);
		}
	}

	private static boolean shows(DaemonProgressDialog dialog, String text)
	{
		// The appended newline means the text must end a label, so a label with more text after it
		// does not match.
		return GuiTestUtil.labels(dialog.getContentPane()).contains(text + "\n");
	}

	/**
	 * A scheduled backup that can't reach the server waits to try again: the status button says
	 * so, "Backup status" opens the window on it, and its Cancel stops the backup in the daemon
	 * with no failure recorded. The window then shows the daemon idle, and down after it exits.
	 */
	@Test
	public void followsAndCancelsTheScheduledBackup() throws Exception
	{
		File dir = tmp.getRoot();
		int port, serverPort;
		// Both sockets are open together, so the two free ports differ; each closes before use,
		// leaving nothing on the server port.
		try (ServerSocket s = new ServerSocket(0); ServerSocket t = new ServerSocket(0)) {
			port = s.getLocalPort();
			serverPort = t.getLocalPort();
		}
		File settings = new File(dir, "ClientEnvironment.txt");
		Files.write(settings.toPath(), ("BackupDaemonPort=" + port + "\nReceptionistHost=localhost:" + serverPort
			+ "\nUser=someone\nMaxBackup2Attempts=1\nMaxBackupAttempts=2\nBackupRetryDelay=6000\nClientLogFile="
			+ new File(dir, "ClientLog.txt").getPath() + "\n").getBytes("UTF-8"));
		ClientEnvironment env = new ClientEnvironment(settings);
		env.setPassword("Secret99");
		// Written back so the password set above is in the file the daemon process reads.
		env.writeProperties(settings.getPath());
		File defs = new File(dir, "backupdefs");
		defs.mkdir();
		File bud = new File(defs, "docs.bud");
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(bud))) {
			out.writeObject(new BackupDefinition("docs"));
		}
		// The definition is due as the daemon starts.
		BackupSchedule schedule = new BackupSchedule();
		schedule.update(new BackupDefinition[] { new BackupDefinition("docs") }, new File[] { bud });
		schedule.get("docs").setNextBackup(System.currentTimeMillis() - 60000);
		File scheduleFile = new File(defs, "schedule");
		schedule.save(scheduleFile);

		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		// The daemon gets the test's own class path and runs in the temp folder, with its output
		// kept in daemon.out.
		daemon = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), BackupDaemon.class.getName(),
			"noStartupDelay").directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "daemon.out")).start();
		final ClientEnvironment client = new ClientEnvironment(settings);
		// sendIsRunning throws until the daemon answers, and that counts here as not yet up.
		await("the daemon", new Callable<Boolean>() { public Boolean call() {
			try { return BackupDaemon.sendIsRunning(client); } catch (BackupDaemonException e) { return false; }
		} });

		final JButton tool = new JButton();
		final JMenuItem status = new JMenuItem("Backup status");
		final DaemonProgressDialog dialog = new DaemonProgressDialog(client, null, tool, status, IDLE, BUSY, "Online Backup");
		await("the backup in progress", new Callable<Boolean>() { public Boolean call() {
			return BUSY.equals(tool.getToolTipText()) && shows(dialog, "Backing up: docs");
		} });
		// The menu item is clicked on the event thread, as a user's click would be, and must open
		// the dialog.
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { status.doClick(); } });
		assertTrue(dialog.isVisible());
		BackupProgressDialogTest.press(dialog.getContentPane(), "Cancel");

		await("the backup to end", new Callable<Boolean>() { public Boolean call() {
			return IDLE.equals(tool.getToolTipText()) && shows(dialog, IDLE);
		} });
		// A cancelled backup leaves no last error in the schedule file.
		assertNull(BackupSchedule.load(scheduleFile).get("docs").getLastError());
		assertTrue(new String(Files.readAllBytes(new File(dir, "ClientLog.txt").toPath()), "UTF-8").contains("Backup cancelled"));

		BackupDaemon.sendExit(client);
		await("the daemon down", new Callable<Boolean>() { public Boolean call() {
			return shows(dialog, "The backup scheduler is not running");
		} });
		// The tooltip stays at the idle text once the daemon is down.
		assertEquals(IDLE, tool.getToolTipText());
		dialog.dispose();
	}
}
