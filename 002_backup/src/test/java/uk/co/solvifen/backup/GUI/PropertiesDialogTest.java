/*
 * Checks the totals PropertiesDialog shows for a folder. A local folder is counted on a thread of
 * the dialog's own. A catalogue folder is built in memory, and its sizes, kinds and POSIX
 * attributes come from the nodes.
 */
package uk.co.solvifen.backup.GUI;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.co.solvifen.backup.CatalogueTreeNode;
import uk.co.solvifen.backup.PosixAttributes;
import uk.co.solvifen.backup.client.BackupDefinition;
import uk.co.solvifen.backup.client.ClientEnvironment;

public class PropertiesDialogTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String labels;

	@Test(timeout = 30000)
	public void localFolderIsCounted() throws Exception
	{
		File settings = tmp.newFile("ClientEnvironment.txt");
		Files.write(settings.toPath(), ("ClientLogFile=" + new File(tmp.getRoot(), "ClientLog.txt").getPath()).getBytes("UTF-8"));
		ClientEnvironment env = new ClientEnvironment(settings);
		File data = tmp.newFolder("data");
		Files.write(new File(data, "a.bin").toPath(), new byte[3000]);
		Files.write(new File(data, "b.txt").toPath(), new byte[6]);
		new File(data, "sub").mkdir();
		// Totals are 3000 + 6 + 5000 = 8006 bytes in three files, and sub is the one folder; data
		// itself is not counted.
		Files.write(new File(data, "sub/c.bin").toPath(), new byte[5000]);

		BackupDefinition def = new BackupDefinition("docs");
		// A one-slot array lets the lambda on the event thread hand the dialog back.
		PropertiesDialog[] d = new PropertiesDialog[1];
		SwingUtilities.invokeAndWait(() -> d[0] = new PropertiesDialog(env, null, def, data));
		// Counted on its own thread: wait for the totals
		do {
			Thread.sleep(50);
			SwingUtilities.invokeAndWait(() -> labels = GuiTestUtil.labels(d[0].getContentPane()));
		} while (labels.contains("Counting..."));

		assertTrue(labels, labels.contains("Folder\n"));
		assertTrue(labels, labels.contains("(8006 bytes)"));
		assertTrue(labels, labels.contains("3 files, 1 folder\n"));
	}

	@Test
	public void catalogueFolderIsDescribed() throws Exception
	{
		CatalogueTreeNode root = new CatalogueTreeNode();
		CatalogueTreeNode data = new CatalogueTreeNode("data", root, false, null, new Date(), 0, "dir", null,
			new PosixAttributes(0750, 1000, 100, null, 0, 0));
		new CatalogueTreeNode("x.bin", data, false, new byte[20], new Date(), 100, "s1", null, null);
		CatalogueTreeNode sub = new CatalogueTreeNode("sub", data, false, null, new Date(), 0, "dir", null, null);
		new CatalogueTreeNode("y.bin", sub, false, new byte[20], new Date(), 50, "s2", null, null);
		// Only x.bin (100) and y.bin (50) add bytes, 150 in all; sub is the folder and z the link.
		new CatalogueTreeNode("z", sub, false, null, new Date(), 0, "link", null, new PosixAttributes(0777, 0, 0, "y.bin", 0, 0));

		// No environment or definition is passed for a catalogue node.
		SwingUtilities.invokeAndWait(() -> labels = GuiTestUtil.labels(new PropertiesDialog(null, null, data).getContentPane()));
		assertTrue(labels, labels.contains("Folder\n"));
		assertTrue(labels, labels.contains("(150 bytes)"));
		assertTrue(labels, labels.contains("2 files, 1 folder, 1 link\n"));
		assertTrue(labels, labels.contains("drwxr-x--- 1000 100"));
	}
}
