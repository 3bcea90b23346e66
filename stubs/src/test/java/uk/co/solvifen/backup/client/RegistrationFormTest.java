package uk.co.solvifen.backup.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static uk.co.solvifen.backup.client.OnlineBackupTest.PASS;
import static uk.co.solvifen.backup.client.OnlineBackupTest.USER;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.JButton;
import javax.swing.JDialog;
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
 * steps itself. Needs a display (xvfb-run).
 */
public class RegistrationFormTest
{
	private static final File SETTINGS = new File("ClientEnvironment.txt");
	private static final File LOGO = new File("logo_title_bar.gif");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final OnlineBackupTest online = new OnlineBackupTest();
	private RegistrationForm form;

	@Before
	public void setUp() throws Exception
	{
		online.tmp = tmp;
		online.setUp();
		Files.copy(new File(tmp.getRoot(), "install/ClientEnvironment.txt").toPath(), SETTINGS.toPath(),
			StandardCopyOption.REPLACE_EXISTING);
		Files.copy(new File("../002_backup/install/logo_title_bar.gif").toPath(), LOGO.toPath(),
			StandardCopyOption.REPLACE_EXISTING);
		SwingUtilities.invokeAndWait(() -> form = new RegistrationForm(false));
	}

	@After
	public void tearDown() throws Exception
	{
		if (form != null)
			SwingUtilities.invokeAndWait(() -> form._form.dispose());
		SETTINGS.delete();
		LOGO.delete();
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

		JDialog answer = null;
		while (answer == null)
		{
			Thread.sleep(50);
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && !"Connecting to server...".equals(((JDialog) w).getTitle()))
					answer = (JDialog) w;
		}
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
}
