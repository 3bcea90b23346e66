/*
 * Checks that ClientEnvironment reads back what it writes: the password, the restore-password
 * flag, and the defaults when the password is absent. It also checks that reading and saving leave
 * no open handle on the settings file. Each test builds its file with the settings helper: a
 * ClientLogFile line plus any extra lines.
 */
package uk.co.solvifen.backup.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClientEnvironmentTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File settings(String extra) throws Exception
	{
		File f = tmp.newFile();
		// The log path is written with forward slashes, so no backslash reaches the settings file.
		String log = new File(tmp.getRoot(), "ClientLog.txt").getPath().replace("\\", "/");
		Files.write(f.toPath(), ("ClientLogFile=" + log + "\n" + extra).getBytes("UTF-8"));
		return f;
	}

	@Test
	public void passwordAndRestoreFlagAreReadBack() throws Exception
	{
		// Both flag values are tried because a missing flag reads as true, so testing only true
		// could pass without the flag being saved.
		for (boolean onRestore : new boolean[] { true, false }) {
			File f = settings("");
			ClientEnvironment env = new ClientEnvironment(f);
			env.setPassword("Secret99");
			env.setPasswordOnRestore(onRestore);
			env.writeProperties(f.getPath());

			ClientEnvironment back = new ClientEnvironment(f);
			assertEquals("Secret99", back.getPassword());
			assertEquals(onRestore, back.getPasswordOnRestore());
		}
	}

	@Test
	public void readingAndSavingTheSettingsLeaveTheFileClosed() throws Exception
	{
		File f = settings("");
		new ClientEnvironment(f).writeProperties(f.getPath());
		// Only works on Linux: /proc/self/fd lists this process's open descriptors as symbolic
		// links to their targets. No link may resolve to the settings file; entries that are not
		// links give a null target.
		for (File fd : new File("/proc/self/fd").listFiles())
		{
			Path target = Files.isSymbolicLink(fd.toPath()) ? Files.readSymbolicLink(fd.toPath()) : null;
			assertFalse(f.toPath().toRealPath().equals(target));
		}
	}

	@Test
	public void fileWithoutPasswordLoads() throws Exception
	{
		ClientEnvironment env = new ClientEnvironment(settings("User=someone\n"));
		// With no password line, the password reads as an empty string and the restore flag
		// defaults to true.
		assertEquals("", env.getPassword());
		assertTrue(env.getPasswordOnRestore());
		assertEquals("someone", env.getUser());
	}
}
