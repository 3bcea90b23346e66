/*
 * Runs the backup daemon in its own JVM inside a temporary folder, then drives it through the
 * static client calls of BackupDaemon. The settings file names a free port and a log file, and one
 * inactive definition is serialized into backupdefs. The test waits until the daemon answers, asks
 * for updates, and reads back the schedule file the daemon keeps. It then sets a last-backup time,
 * checks that an unknown command is refused, and stops the daemon by running BDSendExit in a
 * second JVM. If the test ends early, the After hook kills the daemon.
 */
package uk.co.solvifen.backup.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BackupDaemonTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Process daemon;

	/**
	 * Reuses this JVM's java binary and class path. The process runs in dir, where the settings
	 * file and backupdefs are written, and its output and errors both go to daemon.out there.
	 */
	private Process start(File dir, String mainClass, String... args) throws Exception
	{
		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		String[] cmd = new String[4 + args.length];
		cmd[0] = java; cmd[1] = "-cp"; cmd[2] = System.getProperty("java.class.path"); cmd[3] = mainClass;
		System.arraycopy(args, 0, cmd, 4, args.length);
		return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
			.redirectOutput(new File(dir, "daemon.out")).start();
	}

	@After
	public void stop()
	{
		if (daemon != null)
			daemon.destroyForcibly();
	}

	@Test
	public void daemonAnswersSchedulesAndExits() throws Exception
	{
		File dir = tmp.getRoot();
		int port;
		// Port 0 makes the OS pick a free port; the socket is closed at once so the daemon can
		// bind that port.
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		File settings = new File(dir, "ClientEnvironment.txt");
		Files.write(settings.toPath(), ("BackupDaemonPort=" + port + "\nClientLogFile="
			+ new File(dir, "ClientLog.txt").getPath() + "\n").getBytes("UTF-8"));
		File defs = new File(dir, "backupdefs");
		defs.mkdir();
		BackupDefinition def = new BackupDefinition("docs");
		// Even though it is inactive, the definition is expected in the schedule table after the
		// update below.
		def.setActive(false);
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(defs, "docs.bud")))) {
			out.writeObject(def);
		}

		daemon = start(dir, BackupDaemon.class.getName(), "noStartupDelay");
		ClientEnvironment env = new ClientEnvironment(settings);
		// The daemon takes time to start. A BackupDaemonException means no answer yet, so the call
		// is retried every 200 ms; after 20 s the last exception is rethrown.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			try {
				assertTrue(BackupDaemon.sendIsRunning(env));
				break;
			} catch (BackupDaemonException e) {
				if (System.currentTimeMillis() > end) throw e;
				Thread.sleep(200);
			}
		}

		assertTrue(BackupDaemon.sendUpdateWait(env));
		assertTrue(BackupDaemon.sendUpdateWait(env, "docs"));
		File schedule = new File(defs, "schedule");
		assertTrue(BackupSchedule.load(schedule).isInTable("docs"));
		BackupDaemon.sendSetLastBackup(env, "docs", 123456789L);
		// The schedule file is loaded again to show the value was written to disk, not only held
		// by the daemon.
		assertEquals(123456789L, BackupSchedule.load(schedule).getLastBackup("docs"));
		try {
			BackupDaemon.sendCommand(env, "nonsense", null);
			fail("unknown command accepted");
		} catch (BackupDaemonException e) {
			assertTrue(e.getMessage().endsWith("Bad command"));
		}

		// BDSendExit must exit with 0. waitFor with a timeout returns false if the daemon is still
		// running after 10 s.
		assertEquals(0, start(dir, BDSendExit.class.getName()).waitFor());
		assertTrue(daemon.waitFor(10, TimeUnit.SECONDS));
	}
}
