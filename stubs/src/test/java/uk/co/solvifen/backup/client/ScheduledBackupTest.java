package uk.co.solvifen.backup.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static uk.co.solvifen.backup.client.OnlineBackupTest.DEF;
import static uk.co.solvifen.backup.client.OnlineBackupTest.PASS;
import static uk.co.solvifen.backup.client.OnlineBackupTest.USER;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The scheduler daemon, started as its own program in the client's install folder, runs a
 * definition that has fallen due against the stand-in server, set up as OnlineBackupTest does.
 */
public class ScheduledBackupTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final OnlineBackupTest online = new OnlineBackupTest();
	private Process daemon;

	@Before
	public void setUp() throws Exception
	{
		online.tmp = tmp;
		online.setUp();
	}

	@After
	public void tearDown() throws Exception
	{
		if (daemon != null)
			daemon.destroyForcibly().waitFor();
		online.tearDown();
	}

	@Test(timeout = 30000)
	public void dueDefinitionIsBackedUpAndRecorded() throws Exception
	{
		File install = new File(tmp.getRoot(), "install");
		try (ServerSocket s = new ServerSocket(0)) { online.setting("BackupDaemonPort", "" + s.getLocalPort()); }
		// a failed backup is recorded at once, not retried 20 minutes later
		online.setting("MaxBackupAttempts", "1");
		online.env.setUser(USER);
		online.env.setPassword(PASS);
		online.env.writeProperties(null);

		// A definition whose next backup, as the daemon last worked it out, has passed.
		File defs = new File(install, "backupdefs");
		defs.mkdir();
		File bud = new File(defs, DEF + BackupDefinition.EXTENSION);
		BackupDefinition def = online.definition();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(bud))) { out.writeObject(def); }
		File scheduleFile = new File(defs, "schedule");
		BackupSchedule schedule = new BackupSchedule();
		schedule.update(new BackupDefinition[] { def }, new File[] { bud });
		long start = System.currentTimeMillis();
		schedule.get(DEF).setNextBackup(start - 60000);
		schedule.save(scheduleFile);

		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		daemon = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), BackupDaemon.class.getName(),
			"noStartupDelay").directory(install).redirectErrorStream(true)
			.redirectOutput(new File(tmp.getRoot(), "daemon.out")).start();

		BackupScheduleEntry entry = null;
		while (entry == null || entry.getLastBackup() == 0 && entry.getLastError() == null && schedule.getDaemonError() == null)
		{
			if (!daemon.isAlive())
				fail("daemon ended: " + new String(Files.readAllBytes(new File(tmp.getRoot(), "daemon.out").toPath()), "UTF-8"));
			Thread.sleep(200);
			schedule = BackupSchedule.load(scheduleFile);
			entry = schedule.isInTable(DEF) ? schedule.get(DEF) : null;
		}
		assertNull(schedule.getDaemonError());
		assertNull(entry.getLastError());
		assertTrue(entry.getLastBackup() >= start);
		assertTrue(entry.getNextBackup() > entry.getLastBackup());
		assertEquals(1, online.index().size());
		assertNotNull(online.restoreManager(PASS).getSession(DEF).getLatestCatalogue()
			.findFile(new File(online.src, "sub/big.bin")));
	}
}
