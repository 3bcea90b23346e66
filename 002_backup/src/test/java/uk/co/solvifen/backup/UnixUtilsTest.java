/*
 * Loads the native UnixUtils library through a ClientEnvironment, then checks Stat and UnixUtils
 * against what java.nio reports for the same files. Each test starts from a file f with mode 0640
 * and owner 1234:5678, plus a relative symbolic link l to it. Setting those owners needs the right
 * to chown files.
 */
package uk.co.solvifen.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.co.solvifen.backup.client.ClientEnvironment;

/**
 *  UnixUtils.so as loaded by ClientEnvironment from the install folder.
 */
public class UnixUtilsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Path _file;
	private Path _link;

	@Before
	public void loadLibraryAndMakeFiles() throws Exception
	{
		File f = tmp.newFile("ClientEnvironment.txt");
		Files.write(f.toPath(), ("ClientLogFile=" + new File(tmp.getRoot(), "ClientLog.txt")
			+ "\nUnixUtilsLibrary=install/UnixUtils.so\n").getBytes("UTF-8"));
		ClientEnvironment env = new ClientEnvironment(f);
		// Fails with the load error as its message if the library could not be used.
		assertTrue(env.getUnixUtilsError(), env.getUseUnixUtils());

		_file = tmp.newFile("f").toPath();
		Files.setAttribute(_file, "unix:mode", 0640);
		Files.setAttribute(_file, "unix:uid", 1234);
		Files.setAttribute(_file, "unix:gid", 5678);
		// The link target is the relative name f, so reading the link must give back just f.
		_link = Files.createSymbolicLink(_file.resolveSibling("l"), Paths.get("f"));
	}

	@Test
	public void statReadsTheLinkAndLstatIsFollowedOnlyWhenAsked() throws Exception
	{
		PosixAttributes a = new Stat(_file.toString(), false).getAttributes();
		// false reads the file itself; the string holds a leading space, the permission bits, then
		// uid and gid.
		assertEquals(" -rw-r----- 1234 5678 0 0", a.getAsString(false));

		Stat l = new Stat(_link.toString(), false);
		assertTrue(l.getIsLnk());
		assertFalse(l.getIsReg());
		assertEquals("f", l.getLink());

		Stat target = new Stat(_link.toString(), true);
		assertTrue(target.getIsReg());
		assertFalse(target.getIsLnk());
		assertNull(target.getLink());
		// getMode gives the permission bits, 0640, without the file type bits.
		assertEquals(0640, target.getMode());
		assertTrue(new Stat(tmp.getRoot().getPath(), false).getIsDir());
	}

	@Test
	public void modesOwnersAndLinksAreSet() throws Exception
	{
		UnixUtils.chmod(_file.toString(), 04751);
		// java.nio's unix:mode includes the type: 04751 with the regular-file bits 0100000 gives
		// 0104751, so the set-user-ID bit 04000 was kept.
		assertEquals(0104751, Files.getAttribute(_file, "unix:mode"));

		Path made = _file.resolveSibling("made");
		UnixUtils.symlink("f", made.toString());
		assertEquals(Paths.get("f"), Files.readSymbolicLink(made));

		// lchown changes the link itself, chown the file it points at.
		UnixUtils.lchown(made.toString(), 42, 43);
		assertEquals(42, Files.getAttribute(made, "unix:uid", LinkOption.NOFOLLOW_LINKS));
		assertEquals(43, Files.getAttribute(made, "unix:gid", LinkOption.NOFOLLOW_LINKS));
		// f still has its first owner, so lchown did not follow the link.
		assertEquals(1234, Files.getAttribute(_file, "unix:uid"));
		UnixUtils.chown(made.toString(), 7, 8);
		assertEquals(7, Files.getAttribute(_file, "unix:uid"));
		assertEquals(8, Files.getAttribute(_file, "unix:gid"));
	}

	@Test
	public void failuresCarryTheSystemsText() throws Exception
	{
		String missing = new File(tmp.getRoot(), "missing").getPath();
		String[] texts = new String[4];
		try { new Stat(missing, true); } catch (IOException e) { texts[0] = e.getMessage(); }
		try { UnixUtils.chmod(missing, 0600); } catch (IOException e) { texts[1] = e.getMessage(); }
		try { UnixUtils.lchown(missing, 0, 0); } catch (IOException e) { texts[2] = e.getMessage(); }
		try { UnixUtils.symlink("f", _link.toString()); } catch (IOException e) { texts[3] = e.getMessage(); }
		// The messages are the system's error texts for a missing path and for a link name already
		// taken.
		assertEquals("No such file or directory", texts[0]);
		assertEquals("No such file or directory", texts[1]);
		assertEquals("No such file or directory", texts[2]);
		assertEquals("File exists", texts[3]);
	}
}
