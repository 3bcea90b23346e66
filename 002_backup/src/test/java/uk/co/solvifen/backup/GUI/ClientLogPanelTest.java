/*
 * Writes through the ClientEnvironment's log to the file named in the settings. It then checks
 * that ClientLogPanel, reading that same file, shows the entry, and that a second refresh appends
 * the next one.
 */
package uk.co.solvifen.backup.GUI;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JTextArea;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.co.solvifen.backup.client.ClientEnvironment;

public class ClientLogPanelTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void showsTheLogAndNewLinesOnRefresh() throws Exception
	{
		File log = new File(tmp.getRoot(), "ClientLog.txt");
		File settings = tmp.newFile("ClientEnvironment.txt");
		Files.write(settings.toPath(), ("ClientLogFile=" + log.getPath()).getBytes("UTF-8"));
		ClientEnvironment env = new ClientEnvironment(settings);
		// The non-ASCII name checks that the text keeps its characters between the log writer and
		// the panel's reader.
		env.getLog().logInfo("Backup: Backup definition saved: Zürich");

		ClientLogPanel panel = new ClientLogPanel(log);
		panel.refresh();
		JTextArea text = GuiTestUtil.all(panel, JTextArea.class).get(0);
		assertTrue(text.getText(), text.getText().contains("| Backup: Backup definition saved: Zürich\n"));

		env.getLog().logInfo("Backup: Backup definition deleted: Zürich");
		panel.refresh();
		// endsWith rather than contains: the new entry must land after the earlier one, at the end
		// of the area.
		assertTrue(text.getText(), text.getText().endsWith("| Backup: Backup definition deleted: Zürich\n"));
	}
}
