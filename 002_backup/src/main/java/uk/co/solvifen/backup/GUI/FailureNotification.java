/*
 * Builds a window that lists backup failure messages, each shown as a warning icon and text with
 * optional buttons stacked beneath it, above Close and Disable Notifications buttons. The
 * constructor lays every component onto one grid, moving a row counter down as it goes. It records
 * each optional button in one of four tables, keyed by the button and mapped to its message.
 * actionPerformed identifies which button fired by checking the fixed buttons first and then which
 * table holds the source. The static showMessage and showResetPassMessage helpers take any parent
 * component and do not need a window instance.
 */
package uk.co.solvifen.backup.GUI;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import uk.co.solvifen.backup.client.BrowserLauncher;
import uk.co.solvifen.backup.client.ClientEnvironment;

/**
 * Displays a scrollable list of failure messages. This panel will display more
 * information dependant on the failure. Such information includes a more
 * information button, a help or link button, a launch application button and
 * an update account details button
 */
public class FailureNotification extends JFrame implements ActionListener {
	
	/**
	 * Used to clear and save the monitor setting, and to compare link URLs with the password reset
	 * URL.
	 */
	private ClientEnvironment _clientEnv;
	/**
	 * Used as the frame title, as the title of the error dialog and as input to the launch
	 * button's text.
	 */
	private String _brand;
	
	private JButton _okButton;
	private JButton _disableButton;
	/**
	 * Each of these four tables maps a button made in the constructor to its NotificationMessage.
	 * A button is put into only one table, so the table that contains an event source tells
	 * actionPerformed which action to run.
	 */
	private Hashtable _extraMessages;
	private Hashtable _urls;
	private Hashtable _appButtons;
	private Hashtable _regButtons;
	
	/**
	 * Every element of failureMessages is cast to NotificationMessage, so any other element type
	 * throws ClassCastException. An empty list gives a window with only the two dismiss buttons.
	 * The frame is packed but not made visible here.
	 */
	public FailureNotification(ClientEnvironment clientEnv, List failureMessages, String brand) {
		super(brand);
		_clientEnv = clientEnv;
		_brand = brand;
		// The file name is a relative path, so it is looked up from the process working directory.
		Image image = new ImageIcon("logo_title_bar.gif").getImage();
		setIconImage(image);
		
	JPanel mainPane = new JPanel(new BorderLayout());
	setContentPane(mainPane);

	GridBagLayout layout = new GridBagLayout();
	
	// All message rows go on this panel, and each is positioned by calling setConstraints on the
	// shared layout before it is added.
	JPanel scrollPanel = new ScrollablePanel(layout);
	JScrollPane scrollPane = new JScrollPane(scrollPanel);
	scrollPane.setBorder(BorderFactory.createEtchedBorder());
	mainPane.add(scrollPane, BorderLayout.CENTER);



	// One constraints object is reused for every component. GridBagLayout.setConstraints stores a
	// copy, so each block resets every field it depends on rather than inheriting the previous
	// component's values.
	GridBagConstraints con = new GridBagConstraints();
	con.insets = new Insets(4, 4, 4, 4);
	Icon warnIcon = UIManager.getIcon("OptionPane.warningIcon");
	// The next free grid row. For example, a first message with extra text and a URL puts its icon
	// and text on row 0, More Information on row 1 and the link on row 2. The second message's
	// separator then takes row 3 and its icon and text row 4.
	int offset = 0;
	
	_extraMessages = new Hashtable();
	_urls = new Hashtable();
	_appButtons = new Hashtable();
	_regButtons = new Hashtable();
	
	for (ListIterator it = failureMessages.listIterator(); it.hasNext();) {

		// Add a separator if this isn't the first message
		if (it.hasPrevious()) {
			JSeparator separator = new JSeparator();
			con.gridx = 0;
			con.gridy = offset++;
			con.gridwidth = 2;
			con.gridheight = 1;
			con.weightx = 1.0;
			con.weighty = 0.0;
			con.fill = GridBagConstraints.HORIZONTAL;
			con.anchor = GridBagConstraints.CENTER;
			layout.setConstraints(separator, con);
			scrollPanel.add(separator);
		}
		
		NotificationMessage message = (NotificationMessage)it.next();
		String mainMessage = message.getMainMessage();
		String extraMessage = message.getExtraMessage();
		String url = message.getUrl();
		String urlTitle = message.getUrlTitle();
		boolean hasApp = message.hasAppButton();
		boolean hasReg = message.hasRegButton();
		
		// Add icon, same icon used for all messages
		
		JLabel iconLabel = new JLabel(warnIcon);
		con.gridx = 0;
		// The icon shares its row with the main text, so offset is not advanced here. The label's
		// offset++ advances it.
		con.gridy = offset;
		con.gridwidth = 1;
		con.gridheight = 1;
		con.weightx = 0.0;
		con.weighty = 0.0;
		con.fill = GridBagConstraints.NONE;
		con.anchor = GridBagConstraints.NORTH;
		layout.setConstraints(iconLabel, con);
		scrollPanel.add(iconLabel);
		
		// Add main message
		
		JLabel label = new JLabel(mainMessage);
		con.gridx = 1;
		con.gridy = offset++;
		con.gridwidth = 1;
		con.gridheight = 1;
		// Only the text column takes extra width, which keeps the icon column at its natural size.
		con.weightx = 1.0;
		con.weighty = 0.0;
		con.fill = GridBagConstraints.HORIZONTAL;
		con.anchor = GridBagConstraints.CENTER;
		layout.setConstraints(label, con);
		scrollPanel.add(label);
		
		// Add more information button if required
		if (extraMessage != null && !extraMessage.equals("")) {
			JButton moreInfoButton = new JButton("More Information...");
			moreInfoButton.addActionListener(this);
			con.gridx = 1;
			con.gridy = offset++;
			con.gridwidth = 1;
			con.gridheight = 1;
			con.weightx = 0.0;
			con.weighty = 0.0;
			con.fill = GridBagConstraints.NONE; // don't grow button
			con.anchor = GridBagConstraints.WEST;
			layout.setConstraints(moreInfoButton, con);
			scrollPanel.add(moreInfoButton);
			_extraMessages.put(moreInfoButton, message);
		}
		
		if (hasApp) {
			JButton mainAppButton = new JButton(NotificationMessage.getLaunchAppText(_brand));
			mainAppButton.addActionListener(this);
			con.gridx = 1;
			con.gridy = offset++;
			con.gridwidth = 1;
			con.gridheight = 1;
			con.weightx = 0.0;
			con.weighty = 0.0;
			con.fill = GridBagConstraints.NONE; // don't grow button
			con.anchor = GridBagConstraints.WEST;
			layout.setConstraints(mainAppButton, con);
			scrollPanel.add(mainAppButton);
			_appButtons.put(mainAppButton, message);
		}
		
		if (hasReg) {
			JButton updateRegButton = new JButton("Update My Account Details...");
			updateRegButton.addActionListener(this);
			con.gridx = 1;
			con.gridy = offset++;
			con.gridwidth = 1;
			con.gridheight = 1;
			con.weightx = 0.0;
			con.weighty = 0.0;
			con.fill = GridBagConstraints.NONE; // don't grow button
			con.anchor = GridBagConstraints.WEST;
			layout.setConstraints(updateRegButton, con);
			scrollPanel.add(updateRegButton);
			_regButtons.put(updateRegButton, message);
		}
		
		// Add location link if required
		if (url != null && !url.equals("")) {
			// Only a null title falls back to Help.... A non-null empty title gives a button with
			// no text.
			if (urlTitle == null) {
				urlTitle = "Help...";
			}
			JButton urlButton = new JButton(urlTitle);
			urlButton.addActionListener(this);
			con.gridx = 1;
			con.gridy = offset++;
			con.gridwidth = 1;
			con.gridheight = 1;
			con.weightx = 0.0;
			con.weighty = 0.0;
			con.fill = GridBagConstraints.NONE; // don't grow link
			con.anchor = GridBagConstraints.WEST;
			layout.setConstraints(urlButton, con);
			scrollPanel.add(urlButton);
			_urls.put(urlButton, message);
		}
		
	}
		
	
	
	JPanel dismissPanel = new JPanel(new BorderLayout());
	mainPane.add(dismissPanel, BorderLayout.SOUTH);
	
	// GridLayout gives the two buttons equal width with a 6 pixel gap. Placing the panel in EAST
	// keeps them at the right edge.
	JPanel dismissButtonPanel = new JPanel(new GridLayout(1, 2, 6, 0));
	dismissButtonPanel.setBorder(new EmptyBorder(8, 8, 8, 8));
	dismissPanel.add(dismissButtonPanel, BorderLayout.EAST);

	_okButton = new JButton("Close");
	_okButton.addActionListener(this);
	dismissButtonPanel.add(_okButton);
	
	_disableButton = new JButton("Disable Notifications");
	_disableButton.addActionListener(this);
	dismissButtonPanel.add(_disableButton);
	
	pack();
	
}

	
	/**
	 * The two fixed buttons are checked first, then the tables in a fixed order. A source found in
	 * none of them is ignored.
	 */
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == _okButton) {
			// The window is hidden but not disposed.
			hide();
		} else if (source == _disableButton) {
			// The flag is cleared in memory before the save is tried. If the properties cannot be
			// written, it stays disabled only for this run. A write that throws is printed and
			// reported before the window closes.
			_clientEnv.setBackupMonitorEnabled(false);
			if (_clientEnv.canWriteProperties(null)) {
				try {
					_clientEnv.writeProperties(null);
				} catch(Exception ex) {
					ex.printStackTrace();
					JOptionPane.showMessageDialog(this, "Unable to save configuration.\nTry disabling notifications from the backup application.", _brand, JOptionPane.ERROR_MESSAGE);
				}
			} else {
				JOptionPane.showMessageDialog(this, "Unable to save configuration.\nTry disabling notifications from the backup application.", _brand, JOptionPane.ERROR_MESSAGE);
			}
			hide();
		} else if (_extraMessages.containsKey(source)) {
			showExtraMessage((NotificationMessage)_extraMessages.get(source));
		} else if (_urls.containsKey(source)) {
			// This button exists only for a non-empty URL, so url is not null here.
			String url = ((NotificationMessage)_urls.get(source)).getUrl();
			// If the url is for the password reset then show an instructional
			// message instead
			if (url.equals(_clientEnv.getPassResetUrl())) {
				showResetPassMessage(_clientEnv, this);
			} else {
				BrowserLauncher.launch(url);
			}
		} else if (_appButtons.containsKey(source)) {
			BrowserLauncher.launchBackupApplication();
		} else if (_regButtons.containsKey(source)) {
			BrowserLauncher.launchRegistrationForm();
		}
	}
	
	
	public static void showResetPassMessage(ClientEnvironment env, Component parent) {
		String resetButton = "Reset Password Now";
		Object selection = showMessage(parent, 
			"If you cannot recall your password please click the '" + resetButton + "' button and follow the "
				+ "instructions for resetting your password. You will need to have your "
				+ env.getBrand() + " username and security answer available to carry out the request. "
				+ "Please note that even if you reset your password you "
				+ "will need to wait at least 60 minutes before attempting to use "
				+ env.getBrand() + " again.",
			"Reset Password" ,
			new String[] {resetButton, "Cancel"});
		// The comparison is by reference. It works because getValue returns the chosen element of
		// the options array, which is this same String object. Closing the dialog without choosing
		// returns a value other than resetButton, so nothing opens.
		if (selection == resetButton) {
			BrowserLauncher.launch(env.getPassResetUrl());
		}
	}
	
	/**
	 * The returned selection is ignored because OK is the only choice.
	 */
	private void showExtraMessage(NotificationMessage message) {
		showMessage(
				this,
				message.getExtraMessage(),
				"More Information",
				new String[] {"OK"});
	}
	
	
	// Shows a modal option dialog whose text is wrapped at 100 characters per line
	// and returns the selected option.
	public static Object showMessage(Component parent, Object messageContent, String title, Object[] options) {
		// Custom JOptionPane that will override the max character count when describing a message
		JOptionPane optionPane = new JOptionPane(messageContent, JOptionPane.PLAIN_MESSAGE,
				JOptionPane.DEFAULT_OPTION,
				null,
				options) {
			// Raises the line length at which the option pane's UI wraps long message strings to
			// 100 characters.
			public int getMaxCharactersPerLineCount() {
				return 100;
			}
		};
		// set title and display message
		JDialog dialog = optionPane.createDialog(parent, title);
		// The dialog from createDialog is modal, so show blocks until it closes. Only after that
		// does getValue hold the user's choice.
		dialog.show();
		// return the selected value
		return optionPane.getValue();
	}
	

}
