package uk.co.solvifen.backup.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.co.solvifen.backup.Catalogue;
import uk.co.solvifen.backup.CatalogueIndex;
import uk.co.solvifen.backup.FileBlock;
import uk.co.solvifen.backup.server.StandInServer;

/**
 * Backup, restore and the account calls through the client's own classes against the stand-in
 * server, started here on a free port with a block length of 64 KiB.
 */
public class OnlineBackupTest
{
	public static final String USER = "tester";
	public static final String PASS = "secret42";
	public static final String DEF = "docs";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private StandInServer server;
	File data;
	public File src;
	File log;
	public ClientEnvironment env;

	@Before
	public void setUp() throws Exception
	{
		int port;
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		File accounts = tmp.newFile("accounts.txt");
		Files.write(accounts.toPath(), (USER + "=" + PASS + "\n").getBytes("UTF-8"));
		data = tmp.newFolder("data");
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		server = new StandInServer(accounts, data, 64 * 1024);
		server.start(port);

		File install = tmp.newFolder("install");
		log = new File(install, "ClientLog.txt");
		Properties p = new Properties();
		p.setProperty("ReceptionistHost", "localhost:" + port);
		p.setProperty("ReceptionistRMIName", "Receptionist");
		p.setProperty("ClientLogFile", log.getPath());
		p.setProperty("TempDir", tmp.newFolder("temp").getPath());
		p.setProperty("MaxBackup2Attempts", "2");
		p.setProperty("Backup2RetryDelay", "100");
		p.setProperty("UnixUtilsLibrary", "../002_backup/install/UnixUtils.so");
		File settings = new File(install, "ClientEnvironment.txt");
		try (FileOutputStream out = new FileOutputStream(settings)) { p.store(out, null); }
		env = new ClientEnvironment(settings);

		src = tmp.newFolder("src");
		Files.write(new File(src, "a.txt").toPath(), "first version\n".getBytes("UTF-8"));
		new File(src, "empty").createNewFile();
		new File(src, "sub").mkdir();
		Files.write(new File(src, "sub/big.bin").toPath(), random(200000, 1));
	}

	@After
	public void tearDown() throws Exception
	{
		if (server != null)
			server.stop();
	}

	static byte[] random(int n, long seed)
	{
		byte[] b = new byte[n];
		new Random(seed).nextBytes(b);
		return b;
	}

	/** Adds a setting to the client's ClientEnvironment.txt and reads the settings again. */
	public void setting(String key, String value) throws Exception
	{
		File f = new File(tmp.getRoot(), "install/ClientEnvironment.txt");
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(f)) { p.load(in); }
		p.setProperty(key, value);
		try (FileOutputStream out = new FileOutputStream(f)) { p.store(out, null); }
		env = new ClientEnvironment(f);
	}

	/** A definition of the source folder. */
	public BackupDefinition definition() throws Exception
	{
		BackupDefinition def = new BackupDefinition(DEF);
		def.getTree().insertFile(src, true);
		return def;
	}

	public BackupManager backupManager() throws Exception
	{
		return backupManager(definition());
	}

	BackupManager backupManager(BackupDefinition def) throws Exception
	{
		return new BackupManager(env, def, USER, PASS, env.getReceptionistName(), ConnectionManager.getCM(env), true,
			"check the log");
	}

	/** Pauses while the second 64 KiB block of big.bin is being uploaded. */
	static final BackupProgressMeter PAUSE_IN_BIG_BIN = new BackupProgressMeter() {
		public String updateBPM(String file, long hashed, long uploaded, int filesHashed, int filesUploaded,
			int a, int b, int state, long done, long total)
		{
			return file.endsWith("big.bin") && state == BackupManager.UPLOADING && done > 64 * 1024 ? PARTIAL : CONTINUE;
		}
	};

	RestoreManager restoreManager(String pass) throws Exception
	{
		return new RestoreManager(env, USER, pass, env.getReceptionistName(), ConnectionManager.getCM(env), "Online Backup");
	}

	/** Restores the source folder of the latest catalogue to a new folder and checks it against src. */
	void assertLatestRestoresSource() throws Exception
	{
		RestoreSession session = restoreManager(PASS).getSession(DEF);
		Catalogue cat = session.getLatestCatalogue();
		File to = tmp.newFolder();
		session.restoreCTN(cat.findFile(src), to);
		session.logout();
		assertSameTree(src, new File(to, src.getName()));
	}

	private static void assertSameTree(File expected, File actual) throws Exception
	{
		String[] names = expected.list();
		Arrays.sort(names);
		String[] got = actual.list();
		assertNotNull("missing " + actual, got);
		Arrays.sort(got);
		assertArrayEquals(names, got);
		for (String n : names)
		{
			File e = new File(expected, n);
			if (e.isDirectory())
				assertSameTree(e, new File(actual, n));
			else
				assertArrayEquals(n, Files.readAllBytes(e.toPath()), Files.readAllBytes(new File(actual, n).toPath()));
		}
	}

	CatalogueIndex index() throws Exception
	{
		RestoreSession session = restoreManager(PASS).getSession(DEF);
		CatalogueIndex index = session.getCatalogueIndex();
		session.logout();
		return index;
	}

	@Test
	public void backupThenRestoreGivesIdenticalFiles() throws Exception
	{
		backupManager().backup();

		Catalogue cat = restoreManager(PASS).getSession(DEF).getLatestCatalogue();
		assertTrue(cat.findFile(new File(src, "sub/big.bin")).getBlockCount() > 1);
		assertLatestRestoresSource();
	}

	/** Restores the source folder of the latest catalogue to a new folder and returns its copy of src. */
	private Path restoreLatest() throws Exception
	{
		RestoreSession session = restoreManager(PASS).getSession(DEF);
		File to = tmp.newFolder();
		session.restoreCTN(session.getLatestCatalogue().findFile(src), to);
		session.logout();
		return new File(to, src.getName()).toPath();
	}

	@Test
	public void fileThatCannotBeWrittenCountsAsFailedNotRestored() throws Exception
	{
		backupManager().backup();
		RestoreSession session = restoreManager(PASS).getSession(DEF);
		File to = tmp.newFolder();
		File blocked = new File(to, src.getName() + "/a.txt");
		assertTrue(blocked.mkdirs()); // a folder stands where a.txt is to be written
		session.restoreCTN(session.getLatestCatalogue().findFile(src), to);
		RestoreSessionInfo info = session.getRestoreSessionInfo();
		session.logout();
		assertEquals(1, info.getFilesFailedCount());
		assertFalse(info.getFilesDone().contains(blocked));
		assertEquals(2, info.getFilesDoneCount());
	}

	@Test
	public void backupKeepsModesOwnersAndLinks() throws Exception
	{
		assertTrue(env.getUnixUtilsError(), env.getUseUnixUtils());
		Path a = new File(src, "a.txt").toPath();
		Files.setAttribute(a, "unix:mode", 0640);
		Files.setAttribute(a, "unix:uid", 1234);
		Files.setAttribute(a, "unix:gid", 5678);
		Path run = Files.write(new File(src, "run.sh").toPath(), "exit 0\n".getBytes("UTF-8"));
		Files.setAttribute(run, "unix:mode", 0755);
		Path link = Files.createSymbolicLink(new File(src, "link").toPath(), Paths.get("a.txt"));
		Files.setAttribute(link, "unix:uid", 42, LinkOption.NOFOLLOW_LINKS);
		backupManager().backup();

		Path to = restoreLatest();
		assertEquals(0100640, Files.getAttribute(to.resolve("a.txt"), "unix:mode"));
		assertEquals(1234, Files.getAttribute(to.resolve("a.txt"), "unix:uid"));
		assertEquals(5678, Files.getAttribute(to.resolve("a.txt"), "unix:gid"));
		assertEquals(0100755, Files.getAttribute(to.resolve("run.sh"), "unix:mode"));
		assertEquals(Paths.get("a.txt"), Files.readSymbolicLink(to.resolve("link")));
		assertEquals(42, Files.getAttribute(to.resolve("link"), "unix:uid", LinkOption.NOFOLLOW_LINKS));
		assertArrayEquals(Files.readAllBytes(a), Files.readAllBytes(to.resolve("a.txt")));
	}

	@Test
	public void restoreKeepsSetuidAndSetgidBits() throws Exception
	{
		assertTrue(env.getUnixUtilsError(), env.getUseUnixUtils());
		Files.setAttribute(new File(src, "a.txt").toPath(), "unix:mode", 04755);
		Files.setAttribute(new File(src, "empty").toPath(), "unix:mode", 02755);
		backupManager().backup();

		Path to = restoreLatest();
		assertEquals(0104755, Files.getAttribute(to.resolve("a.txt"), "unix:mode"));
		assertEquals(0102755, Files.getAttribute(to.resolve("empty"), "unix:mode"));
	}

	@Test
	public void followedLinkIsBackedUpAsItsTarget() throws Exception
	{
		assertTrue(env.getUnixUtilsError(), env.getUseUnixUtils());
		Files.createSymbolicLink(new File(src, "link").toPath(), Paths.get("a.txt"));
		BackupDefinition def = new BackupDefinition(DEF);
		def.getTree().insertFile(src, true);
		def.setFollowLinks(true);
		new BackupManager(env, def, USER, PASS, env.getReceptionistName(), ConnectionManager.getCM(env), true,
			"check the log").backup();

		Path link = restoreLatest().resolve("link");
		assertTrue(Files.isRegularFile(link, LinkOption.NOFOLLOW_LINKS));
		assertEquals("first version\n", new String(Files.readAllBytes(link), "UTF-8"));
	}

	@Test
	public void secondBackupAfterChangesStoresNewCatalogue() throws Exception
	{
		backupManager().backup();
		Files.write(new File(src, "a.txt").toPath(), "second version\n".getBytes("UTF-8"));
		Files.write(new File(src, "added.txt").toPath(), "new file\n".getBytes("UTF-8"));
		backupManager().backup();

		CatalogueIndex index = index();
		assertEquals(2, index.size());
		Catalogue first = restoreManager(PASS).getSession(DEF).getCatalogue(index.getEarliest().getName());
		assertNull(first.findFile(new File(src, "added.txt")));
		assertLatestRestoresSource();
	}

	@Test
	public void pausedBackupIsCompletedByTheNext() throws Exception
	{
		BackupManager bm = backupManager();
		bm.setBPM(PAUSE_IN_BIG_BIN);
		try
		{
			bm.backup();
			fail("not paused");
		}
		catch (BackupManagerPartialException e) {}
		CatalogueIndex index = index();
		assertEquals(0, index.size());
		String big = new File(src, "sub/big.bin").getPath();
		FileBlock sent = (FileBlock) restoreManager(PASS).getSession(DEF)
			.getCatalogue(index.getPartialCatalogue().getName()).getPartialFileBlocks(big).get(0);

		BackupManager bm2 = backupManager();
		bm2.backup();
		index = index();
		assertEquals(1, index.size());
		assertNull(index.getPartialCatalogue());
		assertLatestRestoresSource();
		// the block sent before the pause is not sent again
		Catalogue cat = restoreManager(PASS).getSession(DEF).getLatestCatalogue();
		assertEquals(sent.getStoredName(), ((FileBlock) cat.findFile(new File(big)).getFileBlocks().get(0)).getStoredName());
	}

	@Test
	public void linkStaysALinkInPausedAndCarriedOverBackups() throws Exception
	{
		assertTrue(env.getUnixUtilsError(), env.getUseUnixUtils());
		new File(src, "l").mkdir();
		Files.createSymbolicLink(new File(src, "l/link").toPath(), Paths.get("a.txt"));
		BackupDefinition def = new BackupDefinition(DEF);
		def.getTree().insertFile(new File(src, "l"), true); // backed up before sub
		def.getTree().insertFile(new File(src, "sub"), true);
		BackupManager bm = backupManager(def);
		bm.setBPM(PAUSE_IN_BIG_BIN);
		try
		{
			bm.backup();
			fail("not paused");
		}
		catch (BackupManagerPartialException e) {}
		RestoreSession session = restoreManager(PASS).getSession(DEF);
		File to = tmp.newFolder();
		session.restoreCTN(session.getCatalogue(index().getPartialCatalogue().getName()).findFile(src), to);
		session.logout();
		assertEquals(Paths.get("a.txt"), Files.readSymbolicLink(new File(to, src.getName() + "/l/link").toPath()));

		// the next backup completes; with the folders gone, the one after carries the old entries over
		backupManager(def).backup();
		Files.move(src.toPath(), src.toPath().resolveSibling("gone"));
		backupManager(def).backup();
		assertEquals(Paths.get("a.txt"), Files.readSymbolicLink(restoreLatest().resolve("l/link")));
	}

	@Test
	public void deletingCatalogueAndDefinitionRemovesThem() throws Exception
	{
		backupManager().backup();
		Files.write(new File(src, "sub/big.bin").toPath(), random(200000, 2));
		backupManager().backup();

		RestoreManager rm = restoreManager(PASS);
		rm.deleteCatalogue(DEF, index().getEarliest().getName());
		assertEquals(1, index().size());
		assertLatestRestoresSource();

		rm.deleteBackupDef(DEF);
		assertEquals(0, rm.listBackupDefs().getDefs().length);
	}

	@Test
	public void backupWhileServerIsDownFailsWithErrorInClientLog() throws Exception
	{
		server.stop();
		server = null;
		try
		{
			backupManager().backup();
			fail("backup without a server");
		}
		catch (BackupManagerException e) {}
		String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		assertTrue(text, text.contains("Backup: Backup failed"));
		assertTrue(text, text.contains("Cannot connect to RMI registry"));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception
	{
		try
		{
			restoreManager("wrong1pass").listBackupDefs();
			fail("wrong password accepted");
		}
		catch (RestoreManagerAuthenticationException e) {}
		assertEquals(0, restoreManager(PASS).listBackupDefs().getDefs().length);
	}
}
