package uk.co.solvifen.backup.GUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.Container;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.co.solvifen.backup.client.BackupDefinition;
import uk.co.solvifen.backup.client.BackupManager;
import uk.co.solvifen.backup.client.BackupManagerAbortException;
import uk.co.solvifen.backup.client.BackupManagerException;
import uk.co.solvifen.backup.client.BackupManagerPartialException;
import uk.co.solvifen.backup.client.BackupProgressMeter;
import uk.co.solvifen.backup.client.ClientEnvironment;
import uk.co.solvifen.backup.client.ConnectionManager;

public class BackupProgressDialogTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Presses the button of a window on the event thread, as a click does. */
	static void press(Container window, String text) throws Exception
	{
		final AbstractButton button = GuiTestUtil.button(window, text);
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { button.doClick(); } });
	}

	/** Backup Now as BackupGUI runs it, with no server listening: Pause and Cancel stop it, once. */
	@Test
	public void pauseAndCancelStopTheBackupOnce() throws Exception
	{
		int port;
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		File settings = new File(tmp.getRoot(), "ClientEnvironment.txt");
		Files.write(settings.toPath(), ("User=someone\nReceptionistHost=localhost:" + port + "\nMaxBackup2Attempts=1\n"
			+ "ClientLogFile=" + new File(tmp.getRoot(), "ClientLog.txt").getPath() + "\n").getBytes("UTF-8"));
		ClientEnvironment env = new ClientEnvironment(settings);
		env.setPassword("Secret99");
		BackupDefinition def = new BackupDefinition("docs");

		for (String button : new String[] { null, "Pause", "Cancel" }) {
			BackupProgressDialog dlg = new BackupProgressDialog(null, "docs", "Backup Progress");
			BackupManager bm = new BackupManager(env, def, env.getUser(), env.getPassword(), env.getReceptionistName(),
				ConnectionManager.getCM(env), true, "");
			dlg.setNumberOfFiles(bm.countFiles());
			bm.setBPM(dlg);
			if (button != null)
				press(dlg.getContentPane(), button);
			try {
				bm.backup();
				fail("backup without a server completed");
			} catch (BackupManagerException e) {
				// Without a press the backup goes on to the server, which is down.
				assertEquals(button, e instanceof BackupManagerPartialException ? "Pause"
					: e instanceof BackupManagerAbortException ? "Cancel" : null);
			}
			// The request is handed over once: the backup's own closing updates go through.
			assertEquals(BackupProgressMeter.CONTINUE, dlg.updateBPM("x", 0, 0, 0, 0, 0, 0, 0, 0, 0));
			dlg.close();
		}
	}
}
