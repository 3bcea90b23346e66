package uk.co.solvifen.backup.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.co.solvifen.backup.Catalogue;
import uk.co.solvifen.backup.CatalogueIndex;
import uk.co.solvifen.backup.GUI.OfflineUploadFrame;
import uk.co.solvifen.backup.server.OfflineKeys;
import uk.co.solvifen.backup.server.StandInServer;

/**
 * Backup to a folder standing for a local drive, its upload to the stand-in server and the restore
 * of the uploaded backup. The client reads the provider's keys from its working directory, so the
 * key pair is made there for each test and removed after it.
 */
public class OfflineBackupTest
{
	private static final String USER = "tester";
	private static final String PASS = "secret42";
	private static final String DEF = "docs";
	private static final String[] KEYS =
		{ OfflineTransferManager.OFFLINE_BACKUP_PUBLIC, OfflineTransferManager.OFFLINE_BACKUP_PRIVATE };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private StandInServer server;
	private ClientEnvironment env;
	private File src;
	private File drive;

	@Before
	public void setUp() throws Exception
	{
		OfflineKeys.main(new String[] { "." });

		int port;
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		File accounts = tmp.newFile("accounts.txt");
		Files.write(accounts.toPath(), (USER + "=" + PASS + "\n").getBytes("UTF-8"));
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		server = new StandInServer(accounts, tmp.newFolder("data"), 64 * 1024);
		server.start(port);

		Properties p = new Properties();
		p.setProperty("ReceptionistHost", "localhost:" + port);
		p.setProperty("ClientLogFile", new File(tmp.getRoot(), "ClientLog.txt").getPath());
		p.setProperty("TempDir", tmp.newFolder("temp").getPath());
		File settings = tmp.newFile("ClientEnvironment.txt");
		try (FileOutputStream out = new FileOutputStream(settings)) { p.store(out, null); }
		env = new ClientEnvironment(settings);

		src = tmp.newFolder("src");
		Files.write(new File(src, "a.txt").toPath(), "plain words to find\n".getBytes("UTF-8"));
		new File(src, "sub").mkdir();
		byte[] big = new byte[300000];
		new Random(1).nextBytes(big);
		Files.write(new File(src, "sub/big.bin").toPath(), big);
		drive = tmp.newFolder("drive");
	}

	@After
	public void tearDown() throws Exception
	{
		for (String k : KEYS)
			new File(k).delete();
		if (server != null)
			server.stop();
	}

	/** Backup Now to Local Drive as BackupGUI joins it: a BackupManager given the drive. */
	private void backupToDrive() throws Exception
	{
		BackupDefinition def = new BackupDefinition(DEF);
		def.getTree().insertFile(src, true);
		BackupManager bm = new BackupManager(env, def, USER, PASS, env.getReceptionistName(), ConnectionManager.getCM(env),
			true, "check the log");
		bm.setOfflineBackupDrive(drive);
		bm.backup();
	}

	private OfflineUploadManager uploadManager() throws Exception
	{
		String[] onDrive = OfflineUploadManager.getBackupDefsOnDrive(drive);
		assertArrayEquals(new String[] { USER + "_" + DEF }, onDrive);
		return new OfflineUploadManager(env, onDrive[0], drive);
	}

	private RestoreSession session() throws Exception
	{
		return new RestoreManager(env, USER, PASS, env.getReceptionistName(), ConnectionManager.getCM(env), "Online Backup")
			.getSession(DEF);
	}

	@Test
	public void backupToDriveWritesEncryptedBackupAndItsKey() throws Exception
	{
		backupToDrive();

		File dir = new File(drive, "offline_backup_" + USER + "_" + DEF);
		assertTrue(new File(dir, "catalogue").isFile());
		assertTrue(new File(dir, "public_key").isFile());
		try (Stream<Path> files = Files.walk(dir.toPath()))
		{
			for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
				assertFalse(f.toString(), new String(Files.readAllBytes(f), "ISO-8859-1").contains("plain words"));
		}
		assertEquals(0, new RestoreManager(env, USER, PASS, env.getReceptionistName(), ConnectionManager.getCM(env),
			"Online Backup").listBackupDefs().getDefs().length);
	}

	@Test
	public void uploadFromDriveStoresTheBackupWithItsDate() throws Exception
	{
		backupToDrive();
		OfflineUploadManager oum = uploadManager();
		assertEquals(2, oum.getTotalFiles());
		oum.upload();

		RestoreSession session = session();
		CatalogueIndex index = session.getCatalogueIndex();
		session.logout();
		assertEquals(1, index.size());
		assertEquals(oum.getObi().getCatalogue().getCreationDate(), index.getLatest().getCreationDate());
	}

	/** The progress counts each file once, however many blocks it has. */
	@Test
	public void uploadCountsEachFileOnce() throws Exception
	{
		// Two blocks of 1 MiB for big.bin.
		Files.write(new File(src, "sub/big.bin").toPath(), new byte[1500000]);
		backupToDrive();
		OfflineUploadManager oum = uploadManager();
		final long[] files = new long[1];
		oum.setOUPM(new OfflineUploadProgressMeter() {
			public boolean updateOUPM(long bytesDone, long totalBytes, long filesDone, long totalFiles, long eta)
			{
				files[0] = filesDone;
				return false;
			}
		});
		oum.upload();
		assertEquals(2, files[0]);
	}

	/** Waits up to 10 s for a value that is not null. */
	private static <T> T await(Callable<T> value) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		T v;
		while ((v = value.call()) == null)
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		return v;
	}

	private static void press(Container container, String button)
	{
		for (Component c : container.getComponents())
			if (c instanceof JButton && ((JButton) c).getText().equals(button))
				((JButton) c).doClick();
			else if (c instanceof Container)
				press((Container) c, button);
	}

	/** The dialog with this title that is showing, or null. */
	private static JDialog showing(String title)
	{
		for (Window w : Window.getWindows())
			if (w.isShowing() && w instanceof JDialog && title.equals(((JDialog) w).getTitle()))
				return (JDialog) w;
		return null;
	}

	/** Picks the drive in the chooser that the upload window opens with. */
	private void chooseDrive() throws Exception
	{
		JFileChooser chooser = (JFileChooser) await(() -> showing("Select Local Backup Drive")).getContentPane().getComponent(0);
		SwingUtilities.invokeLater(() -> {
			chooser.setSelectedFile(drive);
			chooser.approveSelection();
		});
	}

	/** Upload Local Backups with the drive chosen and Cancel Uploads pressed during the upload. Needs a display. */
	@Test
	public void cancelledUploadIsNotReportedAsSuccessful() throws Exception
	{
		backupToDrive();
		final Thread[] upload = new Thread[1];
		final OfflineUploadFrame[] frame = new OfflineUploadFrame[1];
		SwingUtilities.invokeLater(() -> new OfflineUploadFrame(env) {
			{
				frame[0] = this;
			}

			public boolean updateOUPM(long bytesDone, long totalBytes, long filesDone, long totalFiles, long eta)
			{
				upload[0] = Thread.currentThread();
				press(this, "Cancel Uploads");
				return super.updateOUPM(bytesDone, totalBytes, filesDone, totalFiles, eta);
			}
		});
		chooseDrive();
		press(await(() -> frame[0]), "Upload");
		await(() -> upload[0]).join(5000);

		String shown = "";
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing())
				shown += ((JDialog) w).getTitle();
		assertEquals("", shown);
		frame[0].dispose();
	}

	/**
	 * Upload Local Backups with the drive chosen and the window closed during the upload, the exit
	 * refused: the window stays open, the table changes on the event thread and the uploaded backup
	 * is deleted from the drive. Needs a display.
	 */
	@Test
	public void windowStaysOnRefusedExitAndUploadedBackupIsDeletedFromDrive() throws Exception
	{
		backupToDrive();
		final Boolean[] showingAfterNo = new Boolean[1];
		final OfflineUploadFrame[] frame = new OfflineUploadFrame[1];
		SwingUtilities.invokeLater(() -> new OfflineUploadFrame(env) {
			{
				frame[0] = this;
			}

			public boolean updateOUPM(long bytesDone, long totalBytes, long filesDone, long totalFiles, long eta)
			{
				if (showingAfterNo[0] == null)
				{
					try
					{
						SwingUtilities.invokeLater(() -> dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING)));
						JDialog confirm = await(() -> showing("Upload In Progress"));
						SwingUtilities.invokeAndWait(() -> press(confirm, "No"));
						SwingUtilities.invokeAndWait(() -> showingAfterNo[0] = isShowing());
					}
					catch (Exception e)
					{
						throw new RuntimeException(e);
					}
				}
				return super.updateOUPM(bytesDone, totalBytes, filesDone, totalFiles, eta);
			}
		});
		chooseDrive();
		final List<Boolean> onEventThread = new Vector<Boolean>();
		JTable table = (JTable) ((JScrollPane) await(() -> frame[0]).getContentPane().getComponent(3)).getViewport().getView();
		table.getModel().addTableModelListener(e -> onEventThread.add(SwingUtilities.isEventDispatchThread()));
		press(frame[0], "Upload");
		JDialog done = await(() -> showing("Upload Successful"));
		SwingUtilities.invokeAndWait(() -> {
			done.dispose();
			frame[0].dispose();
		});

		assertTrue(showingAfterNo[0]);
		assertFalse(onEventThread.isEmpty());
		assertFalse(onEventThread.toString(), onEventThread.contains(false));
		assertEquals(0, OfflineUploadManager.getBackupDefsOnDrive(drive).length);
	}

	@Test
	public void uploadedBackupRestoresIdenticalFiles() throws Exception
	{
		backupToDrive();
		uploadManager().upload();

		RestoreSession session = session();
		Catalogue cat = session.getLatestCatalogue();
		File to = tmp.newFolder("restored");
		session.restoreCTN(cat.findFile(src), to);
		session.logout();
		for (String f : new String[] { "a.txt", "sub/big.bin" })
			assertArrayEquals(f, Files.readAllBytes(new File(src, f).toPath()),
				Files.readAllBytes(new File(to, src.getName() + "/" + f).toPath()));
	}

	@Test
	public void secondUploadOfTheSameBackupIsRefused() throws Exception
	{
		backupToDrive();
		uploadManager().upload();
		try
		{
			uploadManager().upload();
			fail("uploaded twice");
		}
		catch (BackupManagerException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("already on server"));
		}
	}
}
