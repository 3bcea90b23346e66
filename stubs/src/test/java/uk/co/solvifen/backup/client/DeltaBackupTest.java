package uk.co.solvifen.backup.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.co.solvifen.backup.Catalogue;
import uk.co.solvifen.backup.FileBlock;

/**
 * Changed blocks sent as deltas against the blocks stored before, through the client's own
 * BackupManager against the stand-in server, set up as OnlineBackupTest does (blocks of 64 KiB),
 * with a verbose Client Log that tells what was sent.
 */
public class DeltaBackupTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final OnlineBackupTest online = new OnlineBackupTest();
	private File big;

	@Before
	public void setUp() throws Exception
	{
		online.tmp = tmp;
		online.setUp();
		big = new File(online.src, "sub/big.bin");
		online.setting("LogVerbose", "true");
	}

	@After
	public void tearDown() throws Exception
	{
		online.tearDown();
	}

	/** Overwrites length bytes of big.bin from offset with other bytes. */
	private void change(int offset, int length) throws IOException
	{
		try (RandomAccessFile f = new RandomAccessFile(big, "rw"))
		{
			f.seek(offset);
			f.write(OnlineBackupTest.random(length, 7));
		}
	}

	private BackupManager backupManager(long blockLength) throws Exception
	{
		BackupManager bm = online.backupManager();
		bm.setDefaultBlockLength(blockLength);
		return bm;
	}

	/** Runs bm and returns what it wrote to the Client Log; a pause is thrown on. */
	private String backup(BackupManager bm) throws Exception
	{
		long mark = online.log.length();
		bm.backup();
		byte[] log = Files.readAllBytes(online.log.toPath());
		return new String(log, (int) mark, log.length - (int) mark, "UTF-8");
	}

	/** The sum of the numbers that regex's group finds in the log. */
	private static long sum(String log, String regex)
	{
		long sum = 0;
		for (Matcher m = Pattern.compile(regex).matcher(log); m.find();)
			sum += Long.parseLong(m.group(1));
		return sum;
	}

	private static int count(String log, String regex)
	{
		int count = 0;
		for (Matcher m = Pattern.compile(regex).matcher(log); m.find();)
			count++;
		return count;
	}

	/** The backup's statistics line of that name in the log ("File blocks delta" and so on). */
	private static long stat(String log, String name)
	{
		return sum(log, "Backup: " + name + ": +(\\d+)");
	}

	private void assertChangedBlockIsSentAsDelta() throws Exception
	{
		online.backupManager().backup();
		change(100000, 100);
		String log = backup(online.backupManager());

		assertEquals(log, 1, stat(log, "File blocks delta"));
		assertEquals(log, 0, stat(log, "File blocks uploaded"));
		long sent = sum(log, ": sendDelta \\S+, (\\d+)");
		assertTrue(log, sent > 0 && sent < big.length() / 20);
		online.assertLatestRestoresSource();
	}

	@Test
	public void changedBlockIsSentAsDelta() throws Exception
	{
		assertChangedBlockIsSentAsDelta();
	}

	@Test
	public void changedBlockIsSentAsDeltaWithoutAsyncJobs() throws Exception
	{
		online.setting("AsyncEnabled", "false");
		assertChangedBlockIsSentAsDelta();
	}

	@Test
	public void pausedDeltaIsCompletedByTheNextBackup() throws Exception
	{
		// Blocks of 256 KiB; 160 KiB changed in the second make a delta stream of several slices.
		final int block = 256 * 1024;
		Files.write(big.toPath(), OnlineBackupTest.random(3 * block, 3));
		backup(backupManager(block));
		change(block + 48 * 1024, 160 * 1024);
		BackupManager bm = backupManager(block);
		// Pauses when the changed part has gone into the delta stream, before the copy of the rest.
		bm.setBPM(new BackupProgressMeter() {
			public String updateBPM(String file, long hashed, long uploaded, int filesHashed, int filesUploaded,
				int a, int b, int state, long done, long total)
			{
				return state == BackupManager.DELTA_BLOCK && done >= block + 208 * 1024 ? PARTIAL : CONTINUE;
			}
		});
		try
		{
			backup(bm);
			fail("not paused");
		}
		catch (BackupManagerPartialException e) {}
		Catalogue partial = online.restoreManager(OnlineBackupTest.PASS).getSession(OnlineBackupTest.DEF)
			.getCatalogue(online.index().getPartialCatalogue().getName());
		assertNotNull(partial.getPartialBlockStoredName(big.getPath()));

		String log = backup(backupManager(block));
		assertTrue(log, log.contains("concatenatePartialDelta '" + big.getPath() + "'"));
		assertFalse(log, log.contains("Throwable during concatenatePartialDelta"));
		assertEquals(log, 1, stat(log, "File blocks delta"));
		assertEquals(log, 0, stat(log, "File blocks uploaded"));
		assertNull(online.index().getPartialCatalogue());
		online.assertLatestRestoresSource();
	}

	@Test
	public void blockRebuiltWrongIsSentAgain() throws Exception
	{
		online.backupManager().backup();
		Catalogue first = online.restoreManager(OnlineBackupTest.PASS).getSession(OnlineBackupTest.DEF).getLatestCatalogue();
		final File basis = new File(online.data, OnlineBackupTest.USER + "/defs/" + OnlineBackupTest.DEF + "/blocks/"
			+ ((FileBlock) first.findFile(big).getFileBlocks().get(1)).getStoredName());
		change(100000, 100);
		BackupManager bm = online.backupManager();
		// The stored block changes on the server's disk after its signature was taken, before the
		// block is rebuilt from it, so the rebuilt block does not match.
		bm.setBPM(new BackupProgressMeter() {
			boolean changed;

			public String updateBPM(String file, long hashed, long uploaded, int filesHashed, int filesUploaded,
				int a, int b, int state, long done, long total)
			{
				if (state == BackupManager.DELTA_BLOCK && !changed)
				{
					try (OutputStream out = new DeflaterOutputStream(new FileOutputStream(basis)))
					{
						out.write(OnlineBackupTest.random(64 * 1024, 8));
					}
					catch (IOException e)
					{
						throw new IllegalStateException(e);
					}
					changed = true;
				}
				return CONTINUE;
			}
		});
		String log = backup(bm);

		assertEquals(log, 2, count(log, ": endDelta b\\d+, "));
		assertEquals(log, 1, stat(log, "File blocks delta"));
		assertEquals(log, 0, stat(log, "File blocks uploaded"));
		online.assertLatestRestoresSource();
	}
}
