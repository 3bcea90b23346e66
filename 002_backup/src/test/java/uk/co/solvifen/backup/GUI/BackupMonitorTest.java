/*
 * Saves a schedule whose only definition, docs, has a recorded error, and points a
 * ClientEnvironment at it and at a free monitor port. It then runs BackupMonitor.monitor on a
 * background thread and polls for a showing FailureNotification. The check is on the window's
 * labels: they must name the definition and quote the error in tt markup, since the monitor gives
 * the test no return value.
 */
package uk.co.solvifen.backup.GUI;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.co.solvifen.backup.client.BackupDefinition;
import uk.co.solvifen.backup.client.BackupSchedule;
import uk.co.solvifen.backup.client.ClientEnvironment;

public class BackupMonitorTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The failure notice names the definition, and quotes its error as the error. */
	@Test
	public void noticeNamesTheFailedDefinitionAndItsError() throws Exception
	{
		File defs = tmp.newFolder("backupdefs");
		BackupSchedule schedule = new BackupSchedule();
		schedule.update(new BackupDefinition[] { new BackupDefinition("docs") }, new File[] { new File(defs, "docs.bud") });
		schedule.get("docs").setLastError("Disk on fire");
		schedule.save(new File(defs, "schedule"));
		int port;
		// Port 0 makes the system pick a free port; closing the socket at once leaves it for the
		// monitor to bind.
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		File settings = new File(tmp.getRoot(), "ClientEnvironment.txt");
		// The daemon check is put off past the test, so the notice is the failure's alone.
		Files.write(settings.toPath(), ("BackupDefinitionsDir=" + defs.getPath() + "\nBackupMonitorPort=" + port
			+ "\nBackupMonitorDaemonDelay=600000\nClientLogFile=" + new File(tmp.getRoot(), "ClientLog.txt").getPath()
			+ "\n").getBytes("UTF-8"));

		final BackupMonitor monitor = new BackupMonitor(new ClientEnvironment(settings));
		// monitor is run off the test thread; as a daemon thread it cannot keep the JVM alive once
		// the test ends.
		Thread thread = new Thread() { public void run() { monitor.monitor(); } };
		thread.setDaemon(true);
		thread.start();
		FailureNotification notice = GuiTestUtil.waitForWindow(FailureNotification.class);
		String text = GuiTestUtil.labels(notice.getContentPane());
		assertTrue(text, text.contains("The backup 'docs' failed"));
		assertTrue(text, text.contains("<tt>Disk on fire</tt>"));
		notice.dispose();
	}
}
