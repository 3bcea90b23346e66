package uk.co.solvifen.backup.GUI;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Modal dialog that asks for the account password before a protected restore action. The caller
 * compares the answer with the stored password.
 */
public class PasswordDialog extends JDialog implements ActionListener {

	private static final int TEXT_FIELD_COLUMNS = 20;

	private JPasswordField _password;
	private JButton _okButton;
	private JButton _cancelButton;
	private String _result;

	private PasswordDialog(Frame frame) {
		super(frame, "Password Required", true);

		JPanel fullPanel = new JPanel(new BorderLayout(0, 6));
		fullPanel.setBorder(new EmptyBorder(8, 8, 0, 8));
		setContentPane(fullPanel);

		fullPanel.add(new JLabel("Please enter your password:"), BorderLayout.NORTH);

		_password = new JPasswordField(TEXT_FIELD_COLUMNS);
		fullPanel.add(_password, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 6, 0));
		buttonPanel.setBorder(new EmptyBorder(8, 8, 8, 0));
		JPanel bottomPanel = new JPanel(new BorderLayout());
		bottomPanel.add(buttonPanel, BorderLayout.EAST);
		fullPanel.add(bottomPanel, BorderLayout.SOUTH);

		_okButton = new JButton("OK");
		_okButton.addActionListener(this);
		buttonPanel.add(_okButton);
		// Enter in the field triggers OK.
		getRootPane().setDefaultButton(_okButton);

		_cancelButton = new JButton("Cancel");
		_cancelButton.addActionListener(this);
		buttonPanel.add(_cancelButton);

		setResizable(false);
		pack();
		setLocationRelativeTo(frame);
	}

	/**
	 * Only OK sets a result; Cancel and closing the window leave it null.
	 */
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == _okButton)
			_result = new String(_password.getPassword());
		setVisible(false);
	}

	/**
	 * Shows the dialog and waits for it to close. Returns the typed password, or null when the
	 * user cancelled or closed it. Callable from any thread: off the event thread, the dialog is
	 * run on it and the caller waits.
	 */
	public static String showDialog(final Frame frame) {
		if (!SwingUtilities.isEventDispatchThread()) {
			final String[] result = new String[1];
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						result[0] = showDialog(frame);
					}
				});
			} catch (Exception e) {
				// Interrupted or failed: no password was given.
				e.printStackTrace();
			}
			return result[0];
		}

		PasswordDialog dialog = new PasswordDialog(frame);
		dialog.setVisible(true);
		dialog.dispose();
		return dialog._result;
	}
}
