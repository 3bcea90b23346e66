/*
 * Drives the client's main window through JUnit as a user would, with a real scheduler daemon
 * running as a subprocess, and checks what reaches disk. setUp writes settings into a temporary
 * folder with two free ports and absolute paths, adds a user and password, starts BackupDaemon
 * there and waits until it answers. tearDown disposes every window, kills the daemon and deletes
 * the logo and settings copied into the working directory. Each test opens the window through
 * main() or open(), clicks menu items, answers the option panes that follow with answer(), then
 * reads back .bud files, the schedule file or the settings. A click that opens a modal pane is
 * queued with invokeLater, because the pane holds up the event thread until the test thread
 * answers it.
 */
package uk.co.solvifen.backup.GUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.co.solvifen.backup.client.BackupDaemon;
import uk.co.solvifen.backup.client.BackupDaemonException;
import uk.co.solvifen.backup.client.BackupDefinition;
import uk.co.solvifen.backup.client.BackupFilter;
import uk.co.solvifen.backup.client.BackupSchedule;
import uk.co.solvifen.backup.client.ClientEnvironment;
import uk.co.solvifen.backup.client.FileCounter;
import uk.co.solvifen.backup.client.FileTreeNode;

/**
 * The main window's jobs, driven as a user would with the scheduler daemon running (a subprocess
 * in a temporary install folder) and no server. The settings point at that folder with absolute
 * paths; the window still loads logo_title_bar.gif, and main reads ClientEnvironment.txt, from
 * the working directory, so those are put there for each test and removed after it.
 */
public class BackupGUITest
{
	/**
	 * Both names are relative, so they resolve against the working directory, which is where main
	 * and the window look for them.
	 */
	private static final File LOGO = new File("logo_title_bar.gif"), SETTINGS = new File("ClientEnvironment.txt");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Runs with the temporary folder as its working directory; tearDown kills it forcibly and
	 * waits up to ten seconds for it to end.
	 */
	private Process daemon;
	/** the settings before an account is set up */
	private String noUser;
	private File settings, defs;
	private ClientEnvironment env;

	@Before
	public void setUp() throws Exception
	{
		// REPLACE_EXISTING lets the copy succeed even if an earlier run left the file behind.
		Files.copy(new File("install/logo_title_bar.gif").toPath(), LOGO.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// The toolkit keeps images by file name: one asked for by an earlier test while the file was
		// missing would stay broken.
		Toolkit.getDefaultToolkit().getImage(LOGO.getPath()).flush();
		File dir = tmp.getRoot();
		defs = tmp.newFolder("backupdefs");
		int port, serverPort;
		// Binding port 0 gives each socket a free port; both sockets close when the try ends, so
		// the daemon can then bind its port.
		try (ServerSocket s = new ServerSocket(0); ServerSocket t = new ServerSocket(0)) {
			port = s.getLocalPort();
			serverPort = t.getLocalPort();
		}
		// There is no account here, so main shows the registration form when given this text.
		// Nothing listens on the receptionist port.
		noUser = "BackupDaemonPort=" + port + "\nReceptionistHost=localhost:" + serverPort + "\nBackupDefinitionsDir="
			+ defs.getPath() + "\nClientLogFile=" + new File(dir, "ClientLog.txt").getPath() + "\nUnixUtilsLibrary="
			+ new File("install/UnixUtils.so").getAbsolutePath() + "\nEstimateBackupSizeOnSave=false\n";
		settings = new File(dir, "ClientEnvironment.txt");
		Files.write(settings.toPath(), noUser.getBytes("UTF-8"));
		// The environment adds the account and rewrites the file. noUser keeps the text without
		// the account, for the first test.
		env = new ClientEnvironment(settings);
		env.setUser("someone");
		env.setPassword("Secret99");
		env.writeProperties(null);

		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		// Uses the same JVM and class path as the tests. Both output streams go to daemon.out in
		// the temporary folder.
		daemon = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), BackupDaemon.class.getName(),
			"noStartupDelay").directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "daemon.out")).start();
		// Polls sendIsRunning until it returns true; a BackupDaemonException counts as not running
		// yet.
		DaemonProgressDialogTest.await("the daemon", new Callable<Boolean>() { public Boolean call() {
			try { return BackupDaemon.sendIsRunning(env); } catch (BackupDaemonException e) { return false; }
		} });
	}

	@After
	public void tearDown() throws Exception
	{
		// Disposes on the event thread every window, including dialogs a failing test left open,
		// before the daemon is killed.
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
		});
		if (daemon != null) {
			daemon.destroyForcibly();
			daemon.waitFor(10, TimeUnit.SECONDS);
		}
		LOGO.delete();
		SETTINGS.delete();
		// The property is JVM-wide, so clearing it stops a value set during one test from reaching
		// the next.
		System.clearProperty("javax.net.ssl.trustStore");
	}

	private static List<String> texts(List<? extends AbstractButton> buttons)
	{
		List<String> texts = new ArrayList<String>();
		for (AbstractButton b : buttons)
			texts.add(b.getText() != null && !b.getText().isEmpty() ? b.getText() : b.getToolTipText());
		return texts;
	}

	private static List<AbstractButton> items(JMenu menu)
	{
		List<AbstractButton> items = new ArrayList<AbstractButton>();
		// getMenuComponents also returns separators; only menu items are kept.
		for (Component c : menu.getMenuComponents())
			if (c instanceof JMenuItem)
				items.add((JMenuItem) c);
		return items;
	}

	private static JMenuItem item(JFrame frame, String menu, String item)
	{
		JMenuBar bar = frame.getJMenuBar();
		for (int i = 0; i < bar.getMenuCount(); i++)
			if (bar.getMenu(i).getText().equals(menu))
				for (AbstractButton b : items(bar.getMenu(i)))
					if (item.equals(b.getText()))
						return (JMenuItem) b;
		// fail throws, so the null return is never reached; the first matching item wins.
		fail("no menu item " + menu + " > " + item);
		return null;
	}

	/**
	 * Waits for the option pane titled so, types the text into it (if any) and presses the button;
	 * returns the pane's message.
	 */
	private static Object answer(String title, String text, String button) throws Exception
	{
		JDialog dialog = (JDialog) GuiTestUtil.waitForWindow(title);
		JOptionPane pane = GuiTestUtil.all(dialog, JOptionPane.class).get(0);
		SwingUtilities.invokeAndWait(() -> {
			if (text != null)
				GuiTestUtil.all(pane, JTextField.class).get(0).setText(text);
			GuiTestUtil.button(pane, button).doClick();
		});
		return pane.getMessage();
	}

	/** Starts the program as its launcher does; a user other than root is warned first, and carries on. */
	private static void main() throws Exception
	{
		// Only a non-root user gets the warning. It is answered from another thread while main
		// runs; if it never appears, that thread keeps waiting.
		if (!"root".equals(System.getProperty("user.name")))
			new Thread(() -> {
				try {
					answer("Not Running as root", null, "OK");
				} catch (Exception e) {
					// The test times out
				}
			}).start();
		BackupGUI.main(new String[0]);
	}

	private BackupGUI open() throws Exception
	{
		BackupGUI[] gui = new BackupGUI[1];
		// The window is built on the event thread. The one-element array carries the result out of
		// the lambda.
		SwingUtilities.invokeAndWait(() -> gui[0] = new BackupGUI(null, env));
		return gui[0];
	}

	private BackupDefinition read(String name) throws Exception
	{
		// Each definition is a serialized BackupDefinition stored as name.bud in the definitions
		// folder.
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(defs, name + ".bud")))) {
			return (BackupDefinition) in.readObject();
		}
	}

	private static List<String> listed(BackupGUI gui)
	{
		// Column 1 of the first table on the definitions view holds the names, read row by row in
		// display order.
		JTable table = GuiTestUtil.all(gui.getViewDef().getPanel(), JTable.class).get(0);
		List<String> names = new ArrayList<String>();
		for (int row = 0; row < table.getRowCount(); row++)
			names.add((String) table.getValueAt(row, 1));
		return names;
	}

	private BackupSchedule schedule() throws Exception
	{
		// Loaded afresh on each call, so it shows what was last saved.
		return BackupSchedule.load(new File(defs, "schedule"));
	}

	/** Opens the backup tree down to the file, as clicking the handles does, and ticks it with a click. */
	private static void tick(JTree tree, File file)
	{
		List<String> names = new ArrayList<String>();
		// Collected root-first. A root such as "/" has an empty getName, so its path is used
		// instead.
		for (File f = file; f != null; f = f.getParentFile())
			names.add(0, f.getParentFile() == null ? f.getPath() : f.getName());
		CheckNode node = (CheckNode) tree.getModel().getRoot();
		for (String name : names) {
			// Each level is expanded before its children are searched, so the final path is
			// visible and getPathBounds below does not return null.
			tree.expandPath(new TreePath(node.getPath()));
			CheckNode found = null;
			for (Enumeration<?> e = node.children(); e.hasMoreElements();) {
				CheckNode child = (CheckNode) e.nextElement();
				// Children with no user object are skipped; if two children share a name, the last
				// one wins.
				if (child.getUserObject() != null && name.equals(((FileTreeNode) child.getUserObject()).getName()))
					found = child;
			}
			assertTrue("no " + name + " in the tree", found != null);
			node = found;
		}
		Rectangle r = tree.getPathBounds(new TreePath(node.getPath()));
		// Press, release and click are sent 4 pixels into the row's bounds, at half its height.
		// Only the press carries the button-1 down mask.
		for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED })
			tree.dispatchEvent(new MouseEvent(tree, id, System.currentTimeMillis(),
				id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0, r.x + 4, r.y + r.height / 2, 1, false,
				MouseEvent.BUTTON1));
		assertTrue(file + " not ticked", node.isSelected());
	}

	/** Chooses the item in the schedule's combo box that offers it among count items, as a user does. */
	private static void choose(JPanel schedule, String item, int count)
	{
		// The combo boxes are told apart by how many items they hold: 4 for the frequency, 7 for
		// the day, 24 for the hour and 12 for the minute. So "09" with 24 picks the hour box, not
		// the minute box.
		for (JComboBox<?> c : GuiTestUtil.all(schedule, JComboBox.class))
			for (int i = 0; i < c.getItemCount(); i++)
				if (c.getItemCount() == count && item.equals(c.getItemAt(i))) {
					c.setSelectedIndex(i);
					return;
				}
		fail("no choice " + item);
	}

	@Test(timeout = 60000)
	public void opensTheAccountFormWithoutUserElseTheMainWindow() throws Exception
	{
		// The account-less text goes into the working directory, so the first main() shows only
		// the registration form.
		Files.write(SETTINGS.toPath(), noUser.getBytes("UTF-8"));
		main();
		JFrame form = (JFrame) GuiTestUtil.waitForWindow("Registration Window");
		assertTrue(GuiTestUtil.labels(form.getContentPane()).contains("User Name"));
		for (Window w : Window.getWindows())
			assertFalse("main window opened without a user", w.isShowing() && w instanceof JFrame
				&& "Main Window".equals(((JFrame) w).getTitle()));
		SwingUtilities.invokeAndWait(form::dispose);

		// The settings with the account replace it, so the second main() opens the main window.
		Files.copy(settings.toPath(), SETTINGS.toPath(), StandardCopyOption.REPLACE_EXISTING);
		main();
		JFrame frame = (JFrame) GuiTestUtil.waitForWindow("Main Window");
		JTabbedPane tabs = GuiTestUtil.all(frame.getContentPane(), JTabbedPane.class).get(0);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < tabs.getTabCount(); i++)
			titles.add(tabs.getTitleAt(i).trim());
		assertEquals("[Backup Settings, Restore Files, Client Log]", titles.toString());
		JMenuBar bar = frame.getJMenuBar();
		List<String> menus = new ArrayList<String>();
		for (int i = 0; i < bar.getMenuCount(); i++)
			menus.add(bar.getMenu(i).getText());
		assertEquals("[File, Edit, View, Options, About]", menus.toString());
		assertEquals("[New, Save, Delete..., Save as, Refresh, Exit]", texts(items(bar.getMenu(0))).toString());
		assertTrue(item(frame, "Options", "Password required for restore").isSelected());
		JToolBar toolbar = GuiTestUtil.all(frame.getContentPane(), JToolBar.class).get(0);
		assertEquals("[Create a new backup definition, Save backup definition, Refresh backup and client log information, "
			+ "Delete selected definition, Back up selected definition now, No scheduled backup in progress]",
			texts(GuiTestUtil.all(toolbar, AbstractButton.class)).toString());
		// The sixth toolbar button stays enabled even when no scheduled backup is running.
		assertTrue(GuiTestUtil.all(toolbar, AbstractButton.class).get(5).isEnabled());
	}

	@Test(timeout = 60000)
	public void newDefinitionSavedListedAndScheduledThenSavedAsAndDeleted() throws Exception
	{
		File data = tmp.newFolder("data"), docs = new File(data, "docs");
		docs.mkdir();
		for (File f : new File[] { new File(docs, "a.txt"), new File(data, "notes.txt"), new File(data, "other.txt") })
			Files.write(f.toPath(), "x".getBytes("UTF-8"));
		BackupGUI gui = open();
		JFrame frame = gui.getFrame();

		// Queued, because the name prompt blocks until answer() presses OK.
		SwingUtilities.invokeLater(item(frame, "File", "New")::doClick);
		answer("New Backup Definition", "Docs", "OK");
		// The ticks, schedule choices and Save all run in one event-thread task, so Save sees
		// every choice.
		SwingUtilities.invokeAndWait(() -> {
			JTree tree = GuiTestUtil.all(gui.getEditDefinition().getPanel(), JTree.class).get(0);
			tick(tree, docs);
			tick(tree, new File(data, "notes.txt"));
			JPanel schedule = gui.getEditDefinition().getSchedule().getPanel();
			choose(schedule, "weekly", 4);
			choose(schedule, "Mon", 7);
			choose(schedule, "09", 24);
			choose(schedule, "30", 12);
			// The first text field of the schedule panel is the one read back as catCount, 14.
			GuiTestUtil.all(schedule, JTextField.class).get(0).setText("14");
			item(frame, "File", "Save").doClick();
		});

		// The definition was named "Docs", yet it is read from docs.bud.
		BackupDefinition saved = read("docs");
		assertEquals(BackupDefinition.WEEKLY, saved.getFrequency());
		assertEquals(Calendar.MONDAY, saved.getDayOfWeek());
		assertEquals(9, saved.getHour());
		assertEquals(30, saved.getMinute());
		assertEquals(14, saved.getCatCount());
		// a.txt in the ticked folder and the ticked notes.txt, not other.txt
		assertEquals(2, new FileCounter(env, saved).count());
		assertEquals("[docs]", listed(gui).toString());
		Calendar next = Calendar.getInstance();
		// The next backup time from the schedule must fall on Monday at 09:30.
		next.setTimeInMillis(schedule().getNextBackup("docs"));
		assertEquals(Calendar.MONDAY, next.get(Calendar.DAY_OF_WEEK));
		assertEquals(9, next.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, next.get(Calendar.MINUTE));

		SwingUtilities.invokeLater(item(frame, "File", "Save as")::doClick);
		answer("Enter Name", "docs copy", "OK");
		// Save as runs after the queued click, so the test waits for the copy to show in the list.
		DaemonProgressDialogTest.await("the copy listed", () -> listed(gui).contains("docs copy"));
		assertEquals(2, new FileCounter(env, read("docs copy")).count());
		assertTrue("copy not scheduled", schedule().isInTable("docs copy"));

		// Delete acts on the selected row, so the copy is selected first.
		SwingUtilities.invokeAndWait(() -> gui.getViewDef().setRowSelected(listed(gui).indexOf("docs copy")));
		SwingUtilities.invokeLater(item(frame, "File", "Delete...")::doClick);
		// The confirmation title names the definition being deleted.
		BackupProgressDialogTest.press((JDialog) GuiTestUtil.waitForWindow("Delete Backup Definition: docs copy"), "OK");
		DaemonProgressDialogTest.await("the copy deleted", () -> !listed(gui).contains("docs copy"));
		assertFalse("file of the deleted definition left", new File(defs, "docs copy.bud").exists());
		assertFalse("deleted definition still scheduled", schedule().isInTable("docs copy"));
		// Deleting the copy leaves the original listed and scheduled.
		assertTrue("definition not scheduled", schedule().isInTable("docs"));
		assertEquals("[docs]", listed(gui).toString());
	}

	@Test(timeout = 60000)
	public void saveAsOntoAnExistingNameKeepsTheNameAndOverwritesNothing() throws Exception
	{
		for (String name : new String[] { "alpha", "beta" }) {
			BackupDefinition def = new BackupDefinition(name);
			def.setActive(false);
			// The catCount records the name's length, 5 for alpha and 4 for beta. Reading 4 back
			// later proves beta.bud was left untouched.
			def.setCatCount(name.length());
			try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(defs, name + ".bud")))) {
				out.writeObject(def);
			}
		}
		BackupGUI gui = open();
		SwingUtilities.invokeAndWait(() -> gui.getViewDef().setRowSelected(listed(gui).indexOf("alpha")));
		SwingUtilities.invokeLater(item(gui.getFrame(), "File", "Save as")::doClick);
		// "Beta" differs from the existing "beta" only in case, yet it still brings up an error
		// pane.
		answer("Enter Name", "Beta", "OK");
		answer("Error", null, "OK");
		String[] name = new String[1];
		SwingUtilities.invokeAndWait(() -> {
			// After the error the edited definition keeps the name alpha, so the Save below writes
			// alpha.bud and not beta.bud.
			name[0] = gui.getEditDefinition().getDefinition().getName();
			item(gui.getFrame(), "File", "Save").doClick();
		});
		assertEquals("alpha", name[0]);
		assertEquals(4, read("beta").getCatCount());
	}

	@Test(timeout = 60000)
	public void activeFilterOfTheFilterEditorKeepsMatchingFilesOutOfTheDefinition() throws Exception
	{
		File data = tmp.newFolder("data");
		for (String name : new String[] { "a.txt", "b.doc" })
			Files.write(new File(data, name).toPath(), "x".getBytes("UTF-8"));
		BackupDefinition def = new BackupDefinition("docs");
		def.getTree().insertFile(data, true);
		def.setActive(false);
		assertEquals(2, new FileCounter(env, def).count());
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(defs, "docs.bud")))) {
			out.writeObject(def);
		}
		BackupGUI gui = open();

		SwingUtilities.invokeLater(item(gui.getFrame(), "Edit", "File Filter Editor...")::doClick);
		FileFilterDialog editor = GuiTestUtil.waitForWindow(FileFilterDialog.class);
		SwingUtilities.invokeAndWait(() -> {
			JTable filters = GuiTestUtil.all(editor, JTable.class).get(0);
			for (int row = 0; row < filters.getRowCount(); row++)
				if (((String) filters.getValueAt(row, 0)).contains(BackupFilter.OFFICE_FILE_FILTER_DESCRIPTION))
					filters.setValueAt(Boolean.TRUE, row, 1);
			GuiTestUtil.button(editor, "Exclude all files matching active filters").doClick();
			GuiTestUtil.button(editor, "OK").doClick();
		});
		// Waits until the editor has closed, so Save picks up the filters it applied.
		DaemonProgressDialogTest.await("the editor closed", () -> !editor.isShowing());
		SwingUtilities.invokeAndWait(item(gui.getFrame(), "File", "Save")::doClick);

		BackupDefinition saved = read("docs");
		assertEquals(1, saved.getFileFilters().length);
		assertFalse("filter includes", saved.getFileFilters()[0].isIncludeFilteredFiles());
		// b.doc is left out of the definition; a.txt stays in it
		assertEquals(1, new FileCounter(env, saved).count());
		// The active filter's description is also written to the settings file.
		assertTrue(new ClientEnvironment(settings).getBackupFileFilters().contains(BackupFilter.OFFICE_FILE_FILTER_DESCRIPTION));
	}

	@Test(timeout = 60000)
	public void passwordForRestoreIsChangedOnlyWithTheRightPassword() throws Exception
	{
		BackupGUI gui = open();
		JMenuItem required = item(gui.getFrame(), "Options", "Password required for restore");
		assertTrue(required.isSelected());

		// The answer is arranged before the click; the wrong password brings up "Incorrect
		// password", and the menu and saved settings stay as they were.
		PasswordDialogTest.answer("wrong1pass");
		SwingUtilities.invokeLater(required::doClick);
		assertEquals("Incorrect password", answer("Error", null, "OK"));
		assertTrue("setting changed in the menu without the password", required.isSelected());
		assertTrue("setting saved without the password", new ClientEnvironment(settings).getPasswordOnRestore());

		PasswordDialogTest.answer("Secret99");
		// invokeAndWait returns only after the prompt is answered and the change applied, so the
		// checks below see the result.
		SwingUtilities.invokeAndWait(required::doClick);
		assertFalse("setting kept in the menu with the password", required.isSelected());
		ClientEnvironment saved = new ClientEnvironment(settings);
		assertFalse("setting not saved", saved.getPasswordOnRestore());
		// Changing the option rewrites the settings but keeps the stored password.
		assertEquals("Secret99", saved.getPassword());
	}

	@Test(timeout = 60000)
	public void closingTheWindowWithUnsavedChangesAsksFirst() throws Exception
	{
		BackupGUI gui = open();
		SwingUtilities.invokeLater(item(gui.getFrame(), "File", "New")::doClick);
		answer("New Backup Definition", "Docs", "OK");
		// Queued, because the "Lose Changes" pane blocks the closing handler until answered.
		SwingUtilities.invokeLater(() -> gui.getFrame().dispatchEvent(new WindowEvent(gui.getFrame(), WindowEvent.WINDOW_CLOSING)));
		answer("Lose Changes", null, "No");
		// An empty task flushes the event queue, so the "No" has been handled before the window is
		// checked.
		SwingUtilities.invokeAndWait(() -> { });
		assertTrue("window closed with unsaved changes", gui.getFrame().isShowing());
	}

}
