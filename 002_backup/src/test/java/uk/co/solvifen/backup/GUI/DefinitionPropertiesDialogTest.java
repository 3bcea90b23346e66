/*
 * Opens DefinitionPropertiesDialog on an inactive definition with five backups kept and one
 * excluding filter. It passes a frequency text, an empty last-run text and a null next run, then
 * checks the labels the dialog lays out as name and value pairs.
 */
package uk.co.solvifen.backup.GUI;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.co.solvifen.backup.client.BackupDefinition;
import uk.co.solvifen.backup.client.BackupFilter;
import uk.co.solvifen.backup.client.ClientEnvironment;

public class DefinitionPropertiesDialogTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String labels;

	// The definitions list passes its Frequency, Last Run and Next Run cells, empty when the
	// daemon hasn't scheduled the definition yet.
	@Test
	public void summarisesDefinitionAndSchedule() throws Exception
	{
		File settings = tmp.newFile("ClientEnvironment.txt");
		Files.write(settings.toPath(), ("ClientLogFile=" + new File(tmp.getRoot(), "ClientLog.txt").getPath()).getBytes("UTF-8"));
		ClientEnvironment env = new ClientEnvironment(settings);
		BackupDefinition def = new BackupDefinition("docs");
		def.setActive(false);
		def.setCatCount(5);
		BackupFilter pictures = new BackupFilter();
		pictures.setDescription("Pictures");
		pictures.addFilterExtension("jpg");
		// false makes the filter exclude its files, which the dialog shows as All but.
		pictures.setIncludeFilteredFiles(false);
		def.addFileFilter(pictures);

		SwingUtilities.invokeAndWait(() -> labels = GuiTestUtil.labels(
			new DefinitionPropertiesDialog(env, null, def, "Daily, at 01:00", "", null).getContentPane()));
		// Both the empty and the null run texts come out as Not known.
		assertTrue(labels, labels.contains("Name:\ndocs\nActive:\nNo\nFrequency:\nDaily, at 01:00\n"
			+ "Last run:\nNot known\nNext run:\nNot known\nBackups kept:\n5\n"));
		assertTrue(labels, labels.contains("All but Pictures (*.jpg)"));
	}
}
