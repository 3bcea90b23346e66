package uk.co.solvifen.backup.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static uk.co.solvifen.backup.client.OnlineBackupTest.PASS;
import static uk.co.solvifen.backup.client.OnlineBackupTest.USER;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The account form's check against the stand-in server, set up as OnlineBackupTest does. The form
 * reads and writes ClientEnvironment.txt and loads logo_title_bar.gif in the working directory, so
 * both are put there for each test and removed after it. Its fields are filled as a user types;
 * a successful Submit ends the process or opens the main window, so there the test runs Submit's
 * steps itself or lets the main window open, with its definitions folder and a stand-in for the
 * daemon that answers ok and keeps each command. Needs a display (xvfb-run).
 */
public class RegistrationFormTest
{
	private static final File SETTINGS = new File("ClientEnvironment.txt");
	private static final File LOGO = new File("logo_title_bar.gif");
	private static final File BRAND = new File("clientInformation.csv");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final OnlineBackupTest online = new OnlineBackupTest();
	private RegistrationForm form;
	private ServerSocket daemon;
	private final List<String> commands = new Vector<String>();

	@Before
	public void setUp() throws Exception
	{
		online.tmp = tmp;
		online.setUp();
		online.setting("BackupDefinitionsDir", tmp.newFolder("defs").getPath());
		daemon = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		online.setting("BackupDaemonPort", "" + daemon.getLocalPort());
		Thread answer = new Thread(() -> {
			try {
				while (true)
					try (Socket s = daemon.accept()) {
						commands.add(new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF8")).readLine());
						s.getOutputStream().write("ok\nok\n".getBytes("UTF8"));
					}
			} catch (IOException e) {}
		});
		answer.setDaemon(true);
		answer.start();
		Files.copy(new File(tmp.getRoot(), "install/ClientEnvironment.txt").toPath(), SETTINGS.toPath(),
			StandardCopyOption.REPLACE_EXISTING);
		Files.copy(new File("../002_backup/install/logo_title_bar.gif").toPath(), LOGO.toPath(),
			StandardCopyOption.REPLACE_EXISTING);
		SwingUtilities.invokeAndWait(() -> form = new RegistrationForm(false));
	}

	@After
	public void tearDown() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
		});
		daemon.close();
		SETTINGS.delete();
		LOGO.delete();
		BRAND.delete();
		online.tearDown();
	}

	private Object field(String name) throws Exception
	{
		Field f = RegistrationForm.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(form);
	}

	private void type(String fieldName, String text) throws Exception
	{
		JTextComponent c = (JTextComponent) field(fieldName);
		SwingUtilities.invokeAndWait(() -> c.setText(text));
	}

	/** Waits for a window of the type showing, other than the form and its wait dialog. */
	private <T extends Window> T showing(Class<T> type) throws Exception
	{
		while (true)
		{
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing() && w != form._form
					&& !(w instanceof JDialog && "Connecting to server...".equals(((JDialog) w).getTitle())))
					return type.cast(w);
			Thread.sleep(50);
		}
	}

	@Test(timeout = 30000)
	public void acceptsUserFromAccountsAndWritesSettings() throws Exception
	{
		type("_oldUserName", USER);
		type("_oldPassword", PASS);
		form.oldValidateInput();
		form.oldUpdateEnvironment();
		form.oldCheckUserPassword();
		form.oldWriteEnvironment();

		ClientEnvironment written = new ClientEnvironment(SETTINGS);
		assertEquals(USER, written.getUser());
		assertEquals(PASS, written.getPassword());
	}

	@Test(timeout = 30000)
	public void wrongPasswordGetsTheFormsOwnMessage() throws Exception
	{
		type("_oldUserName", USER);
		type("_oldPassword", "wrong1pass");
		JButton submit = (JButton) field("_setupSubmit");
		SwingUtilities.invokeAndWait(submit::doClick);

		JDialog answer = showing(JDialog.class);
		assertEquals("Invalid Username or Password", answer.getTitle());
		SwingUtilities.invokeAndWait(answer::dispose);
		assertEquals("", new ClientEnvironment(SETTINGS).getUser());
	}

	@Test(timeout = 30000)
	public void changedPasswordReplacesTheOldOne() throws Exception
	{
		type("_pwUserName", USER);
		type("_pwOldPassword", "wrong1pass");
		type("_pwNewPassword", "newpass7");
		type("_pwNewPasswordConfirmation", "newpass7");
		form.validatePasswordInput();
		try
		{
			form.updatePassword();
			fail("changed with a wrong old password");
		}
		catch (RegistrationFormException e)
		{
			assertEquals("Unable to update password", e.getMessage());
		}

		type("_pwOldPassword", PASS);
		form.validatePasswordInput();
		form.updatePassword();
		form.updateEnvironmentPassword();
		assertEquals("newpass7", new ClientEnvironment(SETTINGS).getPassword());

		type("_oldUserName", USER);
		type("_oldPassword", PASS);
		form.oldUpdateEnvironment();
		try
		{
			form.oldCheckUserPassword();
			fail("old password still accepted");
		}
		catch (RegistrationFormAuthenticationException e) {}
	}

	@Test(timeout = 30000)
	public void closingAfterARefusedUserOpensTheMainWindowWithTheStoredOne() throws Exception
	{
		ClientEnvironment stored = new ClientEnvironment(SETTINGS);
		stored.setUser(USER);
		stored.setPassword(PASS);
		stored.writeProperties(null);
		Files.write(BRAND.toPath(), "Main Window Title,$USER_NAME$\n".getBytes("UTF-8"));
		form._launchBackupGUI = true;
		type("_oldUserName", "stranger");
		type("_oldPassword", "wrong1pass");
		SwingUtilities.invokeAndWait(((JButton) field("_setupSubmit"))::doClick);
		JDialog refused = showing(JDialog.class);
		assertEquals("Invalid Username or Password", refused.getTitle());
		SwingUtilities.invokeAndWait(refused::dispose);

		SwingUtilities.invokeLater(() -> form._form.dispatchEvent(new WindowEvent(form._form, WindowEvent.WINDOW_CLOSING)));
		assertEquals(USER, showing(JFrame.class).getTitle());
	}

	@Test(timeout = 30000)
	public void changedPasswordIsSentToTheDaemon() throws Exception
	{
		form._launchBackupGUI = true; // the main window opens after the change, not the end of the process
		type("_pwUserName", USER);
		type("_pwOldPassword", PASS);
		type("_pwNewPassword", "newpass7");
		type("_pwNewPasswordConfirmation", "newpass7");
		SwingUtilities.invokeAndWait(((JButton) field("_passwordSubmit"))::doClick);
		JDialog changed = showing(JDialog.class);
		assertEquals(Arrays.asList("update"), commands);
		SwingUtilities.invokeAndWait(changed::dispose);
		showing(JFrame.class); // the main window, built before the windows are closed
	}
}
