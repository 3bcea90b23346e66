/*
 * Checks that LocalPathsDialog lists two ticked folders of the same name, docs, under different
 * parents, each with its own full path.
 */
package uk.co.solvifen.backup.GUI;

import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.co.solvifen.backup.client.BackupDefinition;

public class LocalPathsDialogTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String labels;

	@Test
	public void givesEachTickedFolderItsOwnRowWhenNamesMatch() throws Exception
	{
		File a = tmp.newFolder("a", "docs"), b = tmp.newFolder("b", "docs");
		BackupDefinition def = new BackupDefinition("docs");
		def.getTree().insertFile(a, true);
		def.getTree().insertFile(b, true);
		SwingUtilities.invokeAndWait(() -> labels = GuiTestUtil.labels(new LocalPathsDialog(null, def).getContentPane()));
		// Matching the full path with its line end tells the two same-named rows apart.
		assertTrue(labels, labels.contains(a.getPath() + "\n") && labels.contains(b.getPath() + "\n"));
	}
}
