/*
 * Ticks the SOCKS proxy box in ConnectionOptionsDialog, fills its fields and presses OK, all on
 * the event thread. It then reads the settings file back through a new ClientEnvironment: every
 * proxy value must return through its getter, while the password's plain text never appears in the
 * file. The saved settings set JVM-wide proxy properties, so they are cleared after each test.
 */
package uk.co.solvifen.backup.GUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.co.solvifen.backup.client.ClientEnvironment;

public class ConnectionOptionsDialogTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void noProxy()
	{
		// The settings turn the proxy on for the whole test JVM.
		System.clearProperty("socksProxyHost");
		System.clearProperty("socksProxyPort");
	}

	/** Settings whose daemon port has no daemon, so telling the daemon fails quietly. */
	private File settings() throws Exception
	{
		int port;
		// Port 0 yields a port that was free a moment ago, and nothing listens there once the
		// socket closes.
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		File f = tmp.newFile("ClientEnvironment.txt");
		Files.write(f.toPath(), ("ClientLogFile=" + new File(tmp.getRoot(), "ClientLog.txt").getPath()
			+ "\nBackupDaemonPort=" + port + "\n").getBytes("UTF-8"));
		return f;
	}

	/** Ticks the proxy box, fills host, port, user and password, and presses OK. */
	private void submit(ClientEnvironment env, String... values) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			ConnectionOptionsDialog d = new ConnectionOptionsDialog(env, null);
			GuiTestUtil.button(d, "Use SOCKS Proxy").doClick();
			List<JTextField> fields = GuiTestUtil.all(d, JTextField.class);
			// JPasswordField is a JTextField, so the fields come in layout order (host, port,
			// user, password) and the values fill them in that order.
			for (int i = 0; i < values.length; i++)
				fields.get(i).setText(values[i]);
			GuiTestUtil.button(d, "OK").doClick();
		});
	}

	@Test(timeout = 30000)
	public void savesSocksSettingsWithPassword() throws Exception
	{
		File f = settings();
		submit(new ClientEnvironment(f), "proxy.example", "1081", "puser", "pPass77");

		// The saved file must not hold the password as typed, yet the getter below returns it.
		assertFalse(new String(Files.readAllBytes(f.toPath()), "UTF-8").contains("pPass77"));
		ClientEnvironment back = new ClientEnvironment(f);
		assertTrue(back.getUseSocksProxy());
		assertEquals("proxy.example", back.getSocksProxyHost());
		assertEquals("1081", back.getSocksProxyPort());
		assertEquals("puser", back.getSocksProxyUser());
		assertEquals("pPass77", back.getSocksProxyPass());
	}
}
