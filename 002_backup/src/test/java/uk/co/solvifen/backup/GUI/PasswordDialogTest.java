package uk.co.solvifen.backup.GUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class PasswordDialogTest
{
	/** Answers the next password dialog as a user would: types text and presses OK, or Cancel. */
	static void answer(final String text)
	{
		new Thread(() -> {
			try {
				PasswordDialog d = GuiTestUtil.waitForWindow(PasswordDialog.class);
				SwingUtilities.invokeLater(() -> {
					if (text != null)
						GuiTestUtil.all(d, JPasswordField.class).get(0).setText(text);
					GuiTestUtil.button(d, text != null ? "OK" : "Cancel").doClick();
				});
			} catch (InterruptedException e) {
				// The test times out
			}
		}).start();
	}

	// Asked from a worker thread, as the restore tab's RefreshThread asks.
	@Test(timeout = 30000)
	public void returnsTypedPasswordAndNullOnCancel() throws Exception
	{
		answer("Secret99");
		assertEquals("Secret99", PasswordDialog.showDialog(null));

		answer(null);
		assertNull(PasswordDialog.showDialog(null));
	}
}
