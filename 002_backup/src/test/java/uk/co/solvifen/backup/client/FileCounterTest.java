/*
 * Checks that FileCounter counts a symbolic link as a link unless it is told to follow links. The
 * counter uses the UnixUtils library named in the settings file, so the test first asserts that
 * the library loaded.
 */
package uk.co.solvifen.backup.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileCounterTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void linksAreCountedAsLinksUnlessFollowed() throws Exception
	{
		File f = tmp.newFile("ClientEnvironment.txt");
		Files.write(f.toPath(), ("ClientLogFile=" + new File(tmp.getRoot(), "ClientLog.txt")
			+ "\nUnixUtilsLibrary=install/UnixUtils.so\n").getBytes("UTF-8"));
		ClientEnvironment env = new ClientEnvironment(f);
		// The load error is used as the assertion message, so a failed library load shows its
		// reason.
		assertTrue(env.getUnixUtilsError(), env.getUseUnixUtils());

		File root = tmp.newFolder("root");
		Files.write(new File(root, "file").toPath(), new byte[10]);
		// The link target is relative and resolves against root, so the link points to the 10-byte
		// file beside it.
		Files.createSymbolicLink(new File(root, "link").toPath(), Paths.get("file"));

		// Without following links, the file counts once with 10 bytes and the link is counted only
		// as a link.
		FileCounter plain = new FileCounter(env, root, false);
		assertEquals(1, plain.count());
		assertEquals(1, plain.getLinkCount());
		assertEquals(10, plain.getSize());

		// Following links, the link counts as a second 10-byte file: 2 files, 20 bytes and no
		// links.
		FileCounter following = new FileCounter(env, root, true);
		assertEquals(2, following.count());
		assertEquals(0, following.getLinkCount());
		assertEquals(20, following.getSize());
	}
}
