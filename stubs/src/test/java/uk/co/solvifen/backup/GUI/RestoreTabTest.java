package uk.co.solvifen.backup.GUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static uk.co.solvifen.backup.client.OnlineBackupTest.DEF;
import static uk.co.solvifen.backup.client.OnlineBackupTest.PASS;
import static uk.co.solvifen.backup.client.OnlineBackupTest.USER;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.co.solvifen.backup.CatalogueIndexEntry;
import uk.co.solvifen.backup.client.BackupDefinition;
import uk.co.solvifen.backup.client.BackupManager;
import uk.co.solvifen.backup.client.ConnectionManager;
import uk.co.solvifen.backup.client.OnlineBackupTest;

/**
 * The main window's Restore Files tab against the stand-in server, set up as OnlineBackupTest
 * does, after one backup: the tab lists the account's definitions and a definition's catalogues,
 * a chosen catalogue shows its files, Find File finds a file by name in it and, checking all
 * definitions, restores a match from its own definition. The window is built in this process as
 * the program's main builds it, with logo_title_bar.gif put in the working directory for it and
 * no daemon listening. Needs a display (xvfb-run).
 */
public class RestoreTabTest
{
	private static final File LOGO = new File("logo_title_bar.gif");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final OnlineBackupTest online = new OnlineBackupTest();
	private BackupGUI gui;

	@Before
	public void setUp() throws Exception
	{
		online.tmp = tmp;
		online.setUp();
		Files.copy(new File("../002_backup/install/logo_title_bar.gif").toPath(), LOGO.toPath(),
			StandardCopyOption.REPLACE_EXISTING);
	}

	@After
	public void tearDown() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
		});
		LOGO.delete();
		online.tearDown();
	}

	/** Waits up to 10 s for the condition; on time out fails with the texts of the dialogs showing. */
	private static void await(Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call())
		{
			if (System.currentTimeMillis() > end)
			{
				StringBuilder shown = new StringBuilder();
				for (Window w : Window.getWindows())
					if (w.isShowing())
						for (JLabel l : all(w, JLabel.class))
							shown.append(l.getText()).append('\n');
				for (Window w : Window.getWindows())
					if (w.isShowing())
						for (JOptionPane p : all(w, JOptionPane.class))
							shown.append(p.getMessage()).append('\n');
				fail("timed out; showing:\n" + shown);
			}
			Thread.sleep(50);
		}
	}

	private static JDialog dialog(String titleStart) throws Exception
	{
		JDialog[] found = new JDialog[1];
		await(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle().startsWith(titleStart))
					found[0] = (JDialog) w;
			return found[0] != null;
		});
		return found[0];
	}

	private static <T extends Component> List<T> all(Container c, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents())
		{
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(all((Container) child, type));
		}
		return found;
	}

	private static AbstractButton button(Container c, String text)
	{
		for (AbstractButton b : all(c, AbstractButton.class))
			if (text.equals(b.getText()))
				return b;
		throw new AssertionError("no button " + text);
	}

	/** Waits until the worker the last action started has unlocked the main window. */
	private void awaitUnlocked() throws Exception
	{
		await(() -> !gui.getFrame().getGlassPane().isVisible());
	}

	@Test(timeout = 60000)
	public void listsDefinitionsAndCataloguesAndFindsFileByName() throws Exception
	{
		online.backupManager().backup();
		File defs = tmp.newFolder("install", "backupdefs");
		online.setting("BackupDefinitionsDir", defs.getPath());
		try (ServerSocket s = new ServerSocket(0)) { online.setting("BackupDaemonPort", "" + s.getLocalPort()); }
		online.env.setUser(USER);
		online.env.setPassword(PASS);
		online.env.setPasswordOnRestore(false);

		// Built as main builds it, off the event thread; without a daemon it says so and goes on.
		Thread main = new Thread(() -> gui = new BackupGUI(null, online.env));
		main.start();
		JDialog error = dialog("Error");
		assertEquals("Unable to connect to backup daemon.", all(error, JOptionPane.class).get(0).getMessage());
		SwingUtilities.invokeAndWait(error::dispose);
		main.join(10000);
		assertFalse(main.isAlive());
		Field f = BackupGUI.class.getDeclaredField("_restore");
		f.setAccessible(true);
		Restore restore = (Restore) f.get(gui);

		JTabbedPane tabs = all(gui.getFrame().getContentPane(), JTabbedPane.class).get(0);
		SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(tabs.indexOfTab("     Restore Files     ")));
		await(() -> restore._restoreTree != null && restore._treeView.getViewport().getView() == restore._restoreTree);
		awaitUnlocked();
		JTree tree = restore._restoreTree;
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
		assertEquals(1, root.getChildCount());
		DefaultMutableTreeNode def = (DefaultMutableTreeNode) root.getChildAt(0);
		assertEquals(DEF, def.getUserObject());

		// The loaded catalogues replace the placeholder on the event thread, which paints the tree.
		List<Boolean> onEventThread = new Vector<Boolean>();
		tree.getModel().addTreeModelListener(new TreeModelListener() {
			public void treeStructureChanged(TreeModelEvent e) { onEventThread.add(SwingUtilities.isEventDispatchThread()); }
			public void treeNodesChanged(TreeModelEvent e) {}
			public void treeNodesInserted(TreeModelEvent e) {}
			public void treeNodesRemoved(TreeModelEvent e) {}
		});
		SwingUtilities.invokeAndWait(() -> tree.expandRow(0));
		await(() -> def.getChildCount() > 0 && def.getFirstChild() != null
			&& ((DefaultMutableTreeNode) def.getFirstChild()).getUserObject() instanceof CatalogueIndexEntry);
		awaitUnlocked();
		assertEquals(1, def.getChildCount());
		assertEquals("[true]", onEventThread.toString());
		DefaultMutableTreeNode cat = (DefaultMutableTreeNode) def.getFirstChild();
		assertFalse(((CatalogueIndexEntry) cat.getUserObject()).isPartial());

		// a press on the catalogue's row, as a click gives it
		SwingUtilities.invokeAndWait(() -> {
			TreePath path = new TreePath(cat.getPath());
			tree.expandPath(path.getParentPath());
			Rectangle r = tree.getPathBounds(path);
			tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
				InputEvent.BUTTON1_DOWN_MASK, r.x + r.width / 2, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
		});
		await(() -> restore._right.getComponentCount() > 0);
		awaitUnlocked();
		List<String> texts = new ArrayList<String>();
		for (JLabel l : all(restore._right, JLabel.class))
			texts.add(l.getText());
		assertTrue(texts.toString(), texts.contains("3 files within this backup"));

		SwingUtilities.invokeLater(restore._findFileButton::doClick);
		JDialog find = dialog("Find files in " + DEF + " : ");
		JTextField name = all(find, JTextField.class).get(0);
		AbstractButton stop = button(find, "Stop search");
		SwingUtilities.invokeAndWait(() -> {
			name.setText("BIG.bin");
			button(find, "Find Now").doClick();
		});
		await(() -> !stop.isEnabled());
		JTable found = all(find, JTable.class).get(0);
		assertEquals(1, found.getRowCount());
		assertEquals("big.bin", found.getValueAt(0, 1));
		assertEquals(new File(online.src, "sub/big.bin").getAbsolutePath(), found.getValueAt(0, 2));

		// With Check all, a match only in definition "other" is restored from it to where it was.
		File only = new File(tmp.newFolder("other"), "only.txt");
		Files.write(only.toPath(), "only in other\n".getBytes("UTF-8"));
		BackupDefinition other = new BackupDefinition("other");
		other.getTree().insertFile(only.getParentFile(), true);
		new BackupManager(online.env, other, USER, PASS, online.env.getReceptionistName(),
			ConnectionManager.getCM(online.env), true, "check the log").backup();
		only.delete();
		SwingUtilities.invokeAndWait(() -> {
			button(find, "").doClick(); // the Check all box; its label is beside it
			name.setText("only.txt");
			button(find, "Find Now").doClick();
		});
		await(() -> !stop.isEnabled());
		SwingUtilities.invokeAndWait(() -> {
			found.setRowSelectionInterval(0, 0);
			button(find, "Original Location").doClick();
		});
		await(() -> only.exists() && new String(Files.readAllBytes(only.toPath()), "UTF-8").equals("only in other\n"));
	}
}
