/*
 * Swing window that collects a backup user's name and password, along with optional dialup and
 * SOCKS proxy settings, checks them against the server and stores them in the client environment.
 * A second pane changes the password on the server. The constructor reads branding from
 * clientInformation.csv, builds both panes inside one scrolling frame, fills them from a
 * ClientEnvironment and puts the account pane in the centre; displayPane swaps which pane is
 * shown. Each submit button starts a new thread that covers the frame with a glass pane and a wait
 * dialog, then runs validate, update and server steps in a fixed order. On success it saves the
 * settings, passes the environment to BackupDaemon.sendUpdate and either opens BackupGUI or exits.
 * _clientEnv is replaced by a freshly loaded ClientEnvironment at several of those steps, so each
 * later step reads what the earlier ones set.
 */
package uk.co.solvifen.backup.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.rmi.Naming;
import java.rmi.RemoteException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import uk.co.solvifen.backup.CSVPairsFile;
import uk.co.solvifen.backup.HexUtils;
import uk.co.solvifen.backup.InvalidArgumentException;
import uk.co.solvifen.backup.NameValidator;
import uk.co.solvifen.backup.GUI.BackupGUI;
import uk.co.solvifen.backup.GUI.FailureNotification;
import uk.co.solvifen.backup.clientinterface.Receptionist;

public class RegistrationForm implements ActionListener, ItemListener, MouseListener
{
        /**
         * Top-level window, package-visible and final; the window listener, both submit threads
         * and every dialog in this class use it as their parent or hide it.
         */
        final JFrame _form;

        /**
         * Covers the frame while a submission runs: lockFrame shows it and unlockFrame hides it
         * again.
         */
        private JComponent _glassPane;
        /**
         * One wait dialog is built once by buildWait and reused for every submission; displayWait
         * only changes its label text and shows it again.
         */
        private JDialog _wait;
        private JLabel _waitLabel;
        private ImageIcon _waitIcon;
        private JLabel _waitAnim;

        /**
         * Account set up fields: readSettings fills them from _clientEnv, and oldValidateInput and
         * oldUpdateEnvironment read them back on submit.
         */
        private JTextField _oldUserName;
        private JPasswordField _oldPassword;
        /**
         * Clickable label; mouseClicked swaps to _passwordPane when this label is the event
         * source.
         */
        private JLabel _changePassword;

        /**
         * _oldDialupSwitch's item events enable the other three dialup controls, and the combo box
         * holds a blank first entry followed by each of _dialupStrings in order.
         */
        private JCheckBox _oldDialupSwitch;
        private JComboBox _oldPhoneAddressBox;
        private JTextField _oldDialupUser;
        private JPasswordField _oldDialupPassword;

        /**
         * The four proxy fields are enabled only while _proxySwitch is ticked, and
         * oldUpdateEnvironment copies their values into _clientEnv only in that case.
         */
        private JCheckBox _proxySwitch;
        private JTextField _proxyHost;
        private JTextField _proxyPort;
        private JTextField _proxyUser;
        private JPasswordField _proxyPass;

        /**
         * Change password pane fields, read by validatePasswordInput, updatePassword and
         * updateEnvironmentPassword; _pwUserName is prefilled by readSettings.
         */
        private JLabel _pwBackLabel;
        private JTextField _pwUserName;
        private JPasswordField _pwOldPassword;
        private JPasswordField _pwNewPassword;
        private JPasswordField _pwNewPasswordConfirmation;

        /**
         * The panel currently in the centre of _middlePane, null until the first displayPane call.
         */
        private JPanel _visiblePane;
        /**
         * Becomes the frame's content pane, so both panes scroll together with the header and
         * button band.
         */
        private JScrollPane _scrollPane;
        private JPanel _middlePane;
        private JPanel _oldSecurityPane;
        private JPanel _passwordPane;
        private JButton _setupBack;
        private JButton _setupSubmit;
        private JButton _setupHelp;
        private JButton _passwordBack;
        private JButton _passwordSubmit;
        private JButton _passwordHelp;

        /**
         * Loaded at most once by populatePhoneAddressBoxes; _dialupStrings index i matches combo
         * box index i + 1 because of the blank first entry.
         */
        private RASDialup _rasDialup;
        /**
         * Latches a failed dialup load so populatePhoneAddressBoxes never retries it and the
         * dialup switch stays disabled.
         */
        private boolean _dialupFail;
        private String[] _dialupStrings;

	/**
	 * Reassigned to a freshly constructed ClientEnvironment by oldUpdateEnvironment,
	 * updateEnvironmentPassword and the window closing handler; any code that reads it sees the
	 * instance set last.
	 */
	ClientEnvironment _clientEnv;
        ClientLog _log;
	/**
	 * Assigned only in updatePassword, so it is still null until a password change reaches the
	 * server; tidyUp swallows the exception this causes.
	 */
	private ConnectionManager _connMan;
	/**
	 * When true, a successful submit, or a close with valid stored credentials, opens BackupGUI
	 * instead of ending the process.
	 */
	boolean _launchBackupGUI;
        
        /**
         * Pixel sizes used by setSize and setPreferredSize below.
         */
        private static final int WINDOW_WIDTH = 700;
        private static final int WINDOW_HEIGHT = 500;
        private static final int WINDOW_SMALL_HEIGHT = 400;

        private static final int MIDDLE_WIDTH = 600;
        private static final int MIDDLE_MIN_HEIGHT = 300;
        private static final int TOP_MIDDLE_HEIGHT = 80;
        /**
         * Stripe heights are read from the brand file in the constructor.
         */
        private int _stripe1Height;
        private int _stripe2Height;
        private static final int BUTTON_MIDDLE_HEIGHT = 60;
        private static final int BOTTOM_MIDDLE_HEIGHT = 60;
        private static final int MAIN_MIN_HEIGHT = 1;
        private static final int LEFT_MAIN_WIDTH = 50;
        private static final int RIGHT_MAIN_WIDTH = 50;
        /**
         * Preferred width of the full-width HTML labels; their heights are written inline as
         * products such as 30*4.
         */
        private static final int COMPONENT_WIDTH = 450;
        /**
         * Column count for every text and password field, which sets their preferred width.
         */
        private static final int TEXT_FIELD_COLUMNS = 15;
        private static final int FIELD_WIDTH = 200;
        private static final int FIELD_HEIGHT = 20;
        /**
         * A 30 by 1 pixel empty label in column 2 of each form reserves space to the right of the
         * fields.
         */
        private static final int RSPACE_WIDTH = 30;
        private static final int RSPACE_HEIGHT = 1;

        /**
         * HTML wrappers built in the constructor from the branded text colour; every label's text
         * goes between them, so each label renders as HTML in that font and colour.
         */
        private String LABEL_START;
        private String LABEL_END;

        /**
         * Branding key/value pairs read once in the constructor from clientInformation.csv.
         */
        private CSVPairsFile brandInformation;

        String _brand;
        String _windowTitle;
        private String _lostPasswordContact;
        /**
         * A relative path built with the platform separator, so it resolves against the process
         * working directory. The help buttons are created only if this file exists when the form
         * is built.
         */
        private static final String HELP_FILE = "offline"+System.getProperty("file.separator")+"installation.htm";

        /**
         * Branded colours read in the constructor and applied to the panels and labels built
         * there.
         */
        private Color _backgroundCol;
        private Color _stripe1Col;
        private Color _stripe2Col;
        private Color _textAreaCol;
        private Color _textCol;
	
	/**
	 * Builds the window on the calling thread in this order: environment, look and feel, branding,
	 * frame and glass pane, wait dialog, both panes, then readSettings and displayPane, and
	 * finally shows the frame.
	 */
	public RegistrationForm(boolean launchBackupGUI)
	{
		_launchBackupGUI = launchBackupGUI;

                // the dialup section is only laid out when newSecurity is set
                boolean newSecurity = false;

		try
		{
			// Nothing else can be built without a ClientEnvironment, so a failure here shows the
			// exception text and ends the process with status 1.
			_clientEnv = new ClientEnvironment();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, "" +
				e.toString(), "Internal error", JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}

                // The log comes from the first environment and is kept even when _clientEnv is
                // later replaced.
                _log = _clientEnv.getLog();

		// Windows and macOS get the system look and feel, other platforms the cross-platform one;
		// if setting either fails the error is ignored and Swing keeps its current look and feel.
		if (_clientEnv.isWindows() || _clientEnv.isMacOS())
		{
			try
			{
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			}
			catch (Exception ex)
			{
			}
		}
		else
		{
			try
			{
				UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
			}
			catch (Exception ex)
			{
			}
		}

                // Read from clientInformation.csv in the working directory; each getValue call
                // below passes a key and a literal second value.
                brandInformation = new CSVPairsFile("clientInformation.csv");

		_windowTitle = brandInformation.getValue("Registration Window Title", 
                        "Registration Window");

                _lostPasswordContact = brandInformation.getValue
                        ("Lost Password Contact", "your supplier");

		_brand = brandInformation.getValue("Brand Name", 
			"the backup software");

		// Each colour is read as a hex integer and passed to the RGB Color constructor.
		_backgroundCol = new Color(brandInformation.getHexIntValue
                        ("Registration Background", 0x000033));
		_stripe1Col = new Color(brandInformation.getHexIntValue
                        ("Registration Stripe 1", 0x999999));

		_stripe1Height = brandInformation.getIntValue("Registration Stripe 1 "
                        + "Height", 1);

		_stripe2Col = new Color(brandInformation.getHexIntValue
                        ("Registration Stripe 2", 0x333366));

		_stripe2Height = brandInformation.getIntValue("Registration Stripe 2 "
                        + "Height", 10);

		_textAreaCol = new Color(brandInformation.getHexIntValue
                        ("Registration Text Area", 0xffffff));

		_textCol = new Color(brandInformation.getHexIntValue
                        ("Registration Text", 0x000033));

                // getRGB includes the alpha byte; HexUtils.intToHex is given 6 as its width
                // argument, and its result follows the '#' in the font colour attribute.
                LABEL_START = "<html><font face=\"verdana, arial\" size=\"3\" color=\"#"
                        + HexUtils.intToHex(_textCol.getRGB(),6) + "\">";
                LABEL_END = "</font></html>";

                // The title bar icon is copied into an ARGB BufferedImage only when the GIF
                // reports a positive width and height; otherwise logoImage stays null and null is
                // passed to setIconImage.
                Image logo = new ImageIcon("logo_title_bar.gif").getImage();
                BufferedImage logoImage = null;
                if (logo.getWidth(null) > 0 && logo.getHeight(null) > 0) {
                        logoImage = new BufferedImage(logo.getWidth(null), 
                                logo.getHeight(null), BufferedImage.TYPE_INT_ARGB);
                        logoImage.getGraphics().drawImage(logo, 0, 0, null);
                }

		_form = new JFrame(_windowTitle);

                _form.setIconImage(logoImage);

		_form.addWindowListener(new WindowAdapter()
		{
			// Closing the window hands over to BackupGUI only when that was requested and the
			// stored user name and password pass NameValidator. They are read again, as a refused
			// Submit leaves the typed ones in _clientEnv. Otherwise the process exits with
			// status 0, or with status 1 if the reading or the check throws.
			public void windowClosing(WindowEvent e)
			{
				tidyUp();

				try
				{
					_clientEnv = new ClientEnvironment();
					if (_launchBackupGUI == true
						&& NameValidator.checkUserName(_clientEnv.getUser()) == true
						&& NameValidator.checkPassword(_clientEnv.getPassword()) == true)
					{
						_form.hide();
						new BackupGUI(null, _clientEnv);
					}
					else
					{
						System.exit(0);
					}
				}
				catch (Exception e2)
				{
					e2.printStackTrace();
					System.exit(1);
				}
			}
		});

                // disable user input while a submission is in progress
                _form.setGlassPane(_glassPane = new JComponent()
                {
                    // Key events that reach the glass pane are consumed, so typing has no effect
                    // while it is shown.
                    public void processKeyEvent(KeyEvent e)
                    {
                        e.consume();
                    }
                });
                // The wait cursor covers the whole frame while the glass pane is visible.
                _glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                // An empty mouse listener makes the glass pane take mouse events itself, so clicks
                // do not reach the components beneath it while it is visible.
                _glassPane.addMouseListener(new MouseAdapter() {});

                // Built once here, before any submit thread can call displayWait.
                buildWait();

		JPanel bPanel = new JPanel();
                bPanel.setBackground(_backgroundCol);
		// The vertical scrollbar is always shown; the horizontal one appears only when the window
		// is narrower than the content.
		_scrollPane = new JScrollPane(bPanel, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
			JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                _scrollPane.getViewport().setBackground(_backgroundCol);
                _scrollPane.setBorder(null);
		// 16 pixels per scroll unit, so the mouse wheel and arrow keys move the form by a readable
		// step.
		_scrollPane.getVerticalScrollBar().setUnitIncrement(16);

		_form.setSize(WINDOW_WIDTH, WINDOW_HEIGHT);
		// The scroll pane becomes the content pane, so the whole form, header included, scrolls as
		// one.
		_form.setContentPane(_scrollPane);
                _form.setBackground(_backgroundCol);

		GridBagLayout bLayout = new GridBagLayout();
		bPanel.setLayout(bLayout);

		GridBagConstraints b = new GridBagConstraints();
		b.insets = new Insets(0, 0, 0, 0);

		//middle	
		_middlePane = new JPanel();
                _middlePane.setBackground(_textAreaCol);

		// _middlePane is bPanel's only child, and weights of 1.0 with BOTH fill give it all the
		// spare space.
		b.gridx = 0;
		b.gridy = 0;
		b.gridwidth = 1;
		b.gridheight = 1;
		b.weightx = 1.0;
		b.weighty = 1.0;
		b.fill = GridBagConstraints.BOTH;
		b.anchor = GridBagConstraints.CENTER;
		bLayout.setConstraints(_middlePane, b);
		
		bPanel.add(_middlePane);

                // BorderLayout: header in NORTH, an empty button band in SOUTH, fixed buffers in
                // WEST and EAST, and the active pane placed in CENTER by displayPane.
                _middlePane.setLayout(new BorderLayout());
                {
                    //logo
                    JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT), true);
                    topPanel.setBackground(_backgroundCol);
                    _middlePane.add(topPanel, BorderLayout.NORTH);
                    {
                        GridBagLayout topLayout = new GridBagLayout();
                        topPanel.setLayout(topLayout);
                        
                        GridBagConstraints t = new GridBagConstraints();
                        t.insets = new Insets(0, 0, 0, 0);
                        
                        {
                            JLabel logoLabel = new JLabel(new ImageIcon ("logo.gif"));

                            t.gridx = 0;
                            t.gridy = 0;
                            t.gridwidth = 1;
                            t.gridheight = 1;
                            t.weightx = 1.0;
                            t.weighty = 1.0;
                            t.fill = GridBagConstraints.NONE;
                            // The anchor comes from the client environment, so the logo's position
                            // within the header row is configurable there.
                            t.anchor = _clientEnv.getRegformLogoAnchor();
                            topLayout.setConstraints(logoLabel, t);
                            
                            topPanel.add(logoLabel);
                        }
                        {
                            JPanel stripe1 = new JPanel();
                            stripe1.setBackground(_stripe1Col);
                            // Preferred width MIDDLE_WIDTH and height from the brand file;
                            // horizontal fill stretches each stripe across the full header width.
                            stripe1.setPreferredSize(new Dimension(MIDDLE_WIDTH, _stripe1Height));

                            t.gridx = 0;
                            t.gridy = 1;
                            t.gridwidth = 1;
                            t.gridheight = 1;
                            t.weightx = 1.0;
                            t.weighty = 1.0;
                            t.fill = GridBagConstraints.HORIZONTAL;
                            t.anchor = GridBagConstraints.CENTER;
                            topLayout.setConstraints(stripe1, t);
                            
                            topPanel.add(stripe1);
                        }
                        {
                            JPanel stripe2 = new JPanel();
                            stripe2.setBackground(_stripe2Col);
                            stripe2.setPreferredSize(new Dimension(MIDDLE_WIDTH, _stripe2Height));

                            t.gridx = 0;
                            t.gridy = 2;
                            t.gridwidth = 1;
                            t.gridheight = 1;
                            t.weightx = 1.0;
                            t.weighty = 1.0;
                            t.fill = GridBagConstraints.HORIZONTAL;
                            t.anchor = GridBagConstraints.CENTER;
                            topLayout.setConstraints(stripe2, t);
                            
                            topPanel.add(stripe2);
                        }                    
                    }
                    
                    //buttons
                    JPanel bottomPanel = new JPanel();
                    bottomPanel.setBackground(_backgroundCol);
                    _middlePane.add(bottomPanel, BorderLayout.SOUTH);
                    {
                        GridBagLayout bottomLayout = new GridBagLayout();
                        bottomPanel.setLayout(bottomLayout);
                        
                        GridBagConstraints t = new GridBagConstraints();
                        t.insets = new Insets(0, 0, 0, 0);
                        
                        {
                            // An empty 600 by 60 band in the background colour below the active
                            // pane.
                            JPanel buttonMiddle = new JPanel();
                            buttonMiddle.setBackground(_backgroundCol);
                            buttonMiddle.setPreferredSize(new Dimension(MIDDLE_WIDTH,
                                    BUTTON_MIDDLE_HEIGHT));

                            t.gridx = 0;
                            t.gridy = 2;
                            t.gridwidth = 1;
                            t.gridheight = 1;
                            t.weightx = 1.0;
                            t.weighty = 1.0;
                            t.fill = GridBagConstraints.HORIZONTAL;
                            t.anchor = GridBagConstraints.CENTER;
                            bottomLayout.setConstraints(buttonMiddle, t);
                            
                            bottomPanel.add(buttonMiddle);
                        }
                    }
                    
                    //empty buffer panels
                    {
                        JPanel emptyLeft = new JPanel();
                        emptyLeft.setBackground(_textAreaCol);
                        // 50 pixel columns in the text area colour pad the active pane on both
                        // sides; BorderLayout stretches them to the centre's height, so 1 is only
                        // a minimum.
                        emptyLeft.setPreferredSize(new Dimension(LEFT_MAIN_WIDTH, MAIN_MIN_HEIGHT));
                        _middlePane.add(emptyLeft, BorderLayout.WEST);
                    }
                    {
                        JPanel emptyRight = new JPanel();
                        emptyRight.setBackground(_textAreaCol);
                        emptyRight.setPreferredSize(new Dimension(RIGHT_MAIN_WIDTH, MAIN_MIN_HEIGHT));
                        _middlePane.add(emptyRight, BorderLayout.EAST);
                    }
                }


		//account set up pane
		{                
			// Account set up pane: credentials, the dialup section (added only when newSecurity is
			// set), proxy fields, the submit row and the change password link.
			_oldSecurityPane = new JPanel();
			_oldSecurityPane.setBackground(_textAreaCol);
			GridBagLayout secLayout = new GridBagLayout();
			_oldSecurityPane.setLayout(secLayout);

			GridBagConstraints s = new GridBagConstraints();
			// One constraints object is reused for every component, so each block sets every field
			// it relies on; only the 4 pixel insets carry over.
			s.insets = new Insets(4, 4, 4, 4);
			{                            
				JLabel leader = new JLabel(LABEL_START
					+ "<b>ACCOUNT SET UP</b><p>&nbsp;<p>1. To confirm"
					+ " your account details, please enter your User Name and Password in the fields below."
                                        + LABEL_END);
                                leader.setBackground(_textAreaCol);
                                // The HTML text gets a fixed preferred size of 450 by 120 pixels.
                                leader.setPreferredSize(new Dimension(COMPONENT_WIDTH, 30*4));

				s.gridx = 0;
				s.gridy = 0;
				// A gridwidth of 3 spans the label, field and spacer columns.
				s.gridwidth = 3;
				s.gridheight = 1;
				s.weightx = 1.0;
				s.weighty = 1.0;
				s.fill = GridBagConstraints.HORIZONTAL;
				s.anchor = GridBagConstraints.CENTER;
				secLayout.setConstraints(leader, s);

				_oldSecurityPane.add(leader);
			}
			{
				JLabel userNameLabel = new JLabel(LABEL_START + "User Name"
                                        + LABEL_END);
                                userNameLabel.setBackground(_textAreaCol);

				s.gridx = 0;
				// Row numbers jump (2, 6, 7, 12 and so on); GridBagLayout gives rows with no
				// components no height, so gaps in the numbering add no space.
				s.gridy = 2;
				s.gridwidth = 1;
				s.gridheight = 1;
				s.weightx = 1.0;
				s.weighty = 1.0;
				s.fill = GridBagConstraints.NONE;
				s.anchor = GridBagConstraints.WEST;
				secLayout.setConstraints(userNameLabel, s);

                                _oldSecurityPane.add(userNameLabel);
                        }
			{
				_oldUserName = new JTextField(TEXT_FIELD_COLUMNS);

				s.gridx = 1;
				s.gridy = 2;
				s.gridwidth = 1;
				s.gridheight = 1;
				s.weightx = 1.0;
				s.weighty = 1.0;
				s.fill = GridBagConstraints.HORIZONTAL;
				s.anchor = GridBagConstraints.WEST;
				secLayout.setConstraints(_oldUserName, s);

				_oldSecurityPane.add(_oldUserName);
                        }
                        {
                                JLabel spacer = new JLabel("");
                                spacer.setBackground(_textAreaCol);
                                // Only its 30 pixel width matters; it keeps column 2 open so the
                                // fields in column 1 do not reach the right edge.
                                spacer.setPreferredSize(new Dimension(RSPACE_WIDTH, RSPACE_HEIGHT));
                                s.gridx = 2;
                                s.gridy = 2;
                                s.gridwidth = 1;
                                s.gridheight = 1;
                                s.weightx = 1.0;
                                s.weighty = 1.0;
                                s.fill = GridBagConstraints.NONE;
                                s.anchor = GridBagConstraints.CENTER;
                                secLayout.setConstraints(spacer, s);

                                _oldSecurityPane.add(spacer);
			}
			{
				JLabel passwordLabel = new JLabel(LABEL_START
					+ "Password<br><font size=\"2\">(should contain letters & numbers)</font>"
                                        + LABEL_END);
                                passwordLabel.setBackground(_textAreaCol);

				s.gridx = 0;
				s.gridy = 6;
				s.gridwidth = 1;
				s.gridheight = 1;
				s.weightx = 1.0;
				s.weighty = 1.0;
				s.fill = GridBagConstraints.NONE;
				s.anchor = GridBagConstraints.WEST;
				secLayout.setConstraints(passwordLabel, s);

                                _oldSecurityPane.add(passwordLabel);
                        }
			{
                                _oldPassword = new JPasswordField(TEXT_FIELD_COLUMNS);

				s.gridx = 1;
				s.gridy = 6;
				s.gridwidth = 1;
				s.gridheight = 1;
				s.weightx = 1.0;
				s.weighty = 1.0;
				s.fill = GridBagConstraints.HORIZONTAL;
				s.anchor = GridBagConstraints.WEST;
				secLayout.setConstraints(_oldPassword, s);

				_oldSecurityPane.add(_oldPassword);
                        }
                        {
                                // The contact text comes from the brand file, so the label's
                                // wording changes with the brand.
                                JLabel forgotLabel = new JLabel(LABEL_START
					+ "<font size=\"2\">If you have forgotten either your User Name or Password please email "
                                        + _lostPasswordContact + " for assistance.</font><p>"
                                        + LABEL_END);
                                forgotLabel.setBackground(_textAreaCol);
                                forgotLabel.setPreferredSize(new Dimension(COMPONENT_WIDTH, 30*2));

				s.gridx = 0;
				s.gridy = 7;
				s.gridwidth = 3;
				s.gridheight = 1;
				s.weightx = 1.0;
				s.weighty = 1.0;
				s.fill = GridBagConstraints.HORIZONTAL;
				s.anchor = GridBagConstraints.CENTER;
				secLayout.setConstraints(forgotLabel, s);

                                _oldSecurityPane.add(forgotLabel);
                        }
			{
				JLabel dialupLabel = new JLabel(LABEL_START
					+ "2. If you are using ADSL, Broadband or Cable to connect to the Internet please skip this section and go directly to point 3.<p>"
					+ "&nbsp;<p>If you are using a standard dialup account to connect to the Internet (56k modem) please tick the "
					+ "\"Use Existing Dialup Account\" box below and select your dialup account from the drop down menu and then go to point 3."
                                        + LABEL_END);
                                dialupLabel.setBackground(_textAreaCol);
                                dialupLabel.setPreferredSize(new Dimension(COMPONENT_WIDTH, 35*4));

				s.gridx = 0;
				s.gridy = 12;
				s.gridwidth = 3;
				s.gridheight = 1;
				s.weightx = 1.0;
				s.weighty = 1.0;
				s.fill = GridBagConstraints.HORIZONTAL;
				s.anchor = GridBagConstraints.CENTER;
                                if (newSecurity)
                                {
                                        secLayout.setConstraints(dialupLabel, s);
                                        _oldSecurityPane.add(dialupLabel);
                                }
                        }
			{
				JLabel dialupSwitchLabel = new JLabel(LABEL_START
					+ "Use Existing Dialup Account"
                                        + LABEL_END);
                                dialupSwitchLabel.setBackground(_textAreaCol);

				s.gridx = 0;
				s.gridy = 13;
				s.gridwidth = 1;
				s.gridheight = 1;
				s.weightx = 1.0;
				s.weighty = 1.0;
				s.fill = GridBagConstraints.NONE;
				s.anchor = GridBagConstraints.WEST;
                                if (newSecurity)
                                {
                                        secLayout.setConstraints(dialupSwitchLabel, s);
                                        _oldSecurityPane.add(dialupSwitchLabel);
                                }
			}
			{
				// The dialup components are created and wired whether or not they are added,
				// because itemStateChanged, readSettings and oldValidateInput read them
				// unconditionally.
				_oldDialupSwitch = new JCheckBox();
				_oldDialupSwitch.setBackground(_textAreaCol);
				_oldDialupSwitch.addItemListener(this);

				s.gridx = 1;
				s.gridy = 13;
				s.gridwidth = 1;
				s.gridheight = 1;
				s.weightx = 1.0;
				s.weighty = 1.0;
				s.fill = GridBagConstraints.NONE;
				s.anchor = GridBagConstraints.WEST;
                                if (newSecurity)
                                {
                                        secLayout.setConstraints(_oldDialupSwitch, s);
                                        _oldSecurityPane.add(_oldDialupSwitch);
                                }
			}
			{
				JLabel phoneAddLabel = new JLabel(LABEL_START + "Select Dialup Account"
                                        + LABEL_END);
                                phoneAddLabel.setBackground(_textAreaCol);

				s.gridx = 0;
				s.gridy = 14;
				s.gridwidth = 1;
				s.gridheight = 1;
				s.weightx = 1.0;
				s.weighty = 1.0;
				s.fill = GridBagConstraints.NONE;
				s.anchor = GridBagConstraints.WEST;
                                if (newSecurity)
                                {
                                        secLayout.setConstraints(phoneAddLabel, s);
                                        _oldSecurityPane.add(phoneAddLabel);
                                }
                        }
			{
                                _oldPhoneAddressBox = new JComboBox();
                                // Starts disabled and is enabled only while the dialup switch is
                                // ticked; its entries are loaded by populatePhoneAddressBoxes on
                                // first use.
                                _oldPhoneAddressBox.setEnabled(false);
				_oldPhoneAddressBox.setEditable(false);
				// Selecting an entry fills the dialup user and password fields through
				// actionPerformed.
				_oldPhoneAddressBox.addActionListener(this);

				s.gridx = 1;
				s.gridy = 14;
				s.gridwidth = 1;
				s.gridheight = 1;
				s.weightx = 1.0;
				s.weighty = 1.0;
				s.fill = GridBagConstraints.HORIZONTAL;
				s.anchor = GridBagConstraints.WEST;
                                if (newSecurity)
                                {
                                        secLayout.setConstraints(_oldPhoneAddressBox, s);
                                        _oldSecurityPane.add(_oldPhoneAddressBox);
                                }
                        }
			{
				JLabel dialupUserLabel = new JLabel(LABEL_START + "Dialup User Name"
                                        + LABEL_END);
                                dialupUserLabel.setBackground(_textAreaCol);

				s.gridx = 0;
				s.gridy = 15;
				s.gridwidth = 1;
				s.gridheight = 1;
				s.weightx = 1.0;
				s.weighty = 1.0;
				s.fill = GridBagConstraints.NONE;
				s.anchor = GridBagConstraints.WEST;
                                if (newSecurity)
                                {
                                        secLayout.setConstraints(dialupUserLabel, s);
                                        _oldSecurityPane.add(dialupUserLabel);
                                }
			}
			{
				_oldDialupUser = new JTextField(TEXT_FIELD_COLUMNS);
                                // The switch is still unticked here, because readSettings runs
                                // only after both panes are built, so this field starts disabled.
                                _oldDialupUser.setEnabled(_oldDialupSwitch.isSelected());

				s.gridx = 1;
				s.gridy = 15;
				s.gridwidth = 1;
				s.gridheight = 1;
				s.weightx = 1.0;
				s.weighty = 1.0;
				s.fill = GridBagConstraints.HORIZONTAL;
				s.anchor = GridBagConstraints.WEST;
                                if (newSecurity)
                                {
                                        secLayout.setConstraints(_oldDialupUser, s);
                                        _oldSecurityPane.add(_oldDialupUser);
                                }
			}
			{
				JLabel dialupPasswordLabel = new JLabel(LABEL_START + "Dialup User Password"
                                        + LABEL_END);
                                dialupPasswordLabel.setBackground(_textAreaCol);

				s.gridx = 0;
				s.gridy = 16;
				s.gridwidth = 1;
				s.gridheight = 1;
				s.weightx = 1.0;
				s.weighty = 1.0;
				s.fill = GridBagConstraints.NONE;
				s.anchor = GridBagConstraints.WEST;
                                if (newSecurity)
                                {
                                        secLayout.setConstraints(dialupPasswordLabel, s);
                                        _oldSecurityPane.add(dialupPasswordLabel);
                                }
                        }
			{
                                _oldDialupPassword = new JPasswordField(TEXT_FIELD_COLUMNS);
                                _oldDialupPassword.setEnabled(_oldDialupSwitch.isSelected());
                                
				s.gridx = 1;
				s.gridy = 16;
				s.gridwidth = 1;
				s.gridheight = 1;
				s.weightx = 1.0;
				s.weighty = 1.0;
				s.fill = GridBagConstraints.HORIZONTAL;
				s.anchor = GridBagConstraints.WEST;
                                if (newSecurity)
                                {
                                        secLayout.setConstraints(_oldDialupPassword, s);
                                        _oldSecurityPane.add(_oldDialupPassword);
                                }
			}
			{
				// The step number is 3 when the dialup step is laid out and 2 otherwise, so the
				// steps stay numbered in sequence.
				JLabel proxyLeaderLabel = new JLabel(LABEL_START + (newSecurity ?
					"3" : "2") + ". If you use a SOCKS proxy to access the Internet, please tick the box below and enter your proxy details."
                                        + LABEL_END);
                                proxyLeaderLabel.setBackground(_textAreaCol);
                                proxyLeaderLabel.setPreferredSize(new Dimension(COMPONENT_WIDTH, 40*2));

				s.gridx = 0;
				s.gridy = 17;
				s.gridwidth = 3;
				s.gridheight = 1;
				s.weightx = 1.0;
				s.weighty = 1.0;
				s.fill = GridBagConstraints.HORIZONTAL;
				s.anchor = GridBagConstraints.CENTER;
				secLayout.setConstraints(proxyLeaderLabel, s);
			}
			{
				JLabel proxySwitchLabel = new JLabel(LABEL_START + "Use SOCKS Proxy"
                                        + LABEL_END);
                                proxySwitchLabel.setBackground(_textAreaCol);

				s.gridx = 0;
				s.gridy = 18;
				s.gridwidth = 1;
				s.gridheight = 1;
				s.weightx = 1.0;
				s.weighty = 1.0;
				s.fill = GridBagConstraints.NONE;
				s.anchor = GridBagConstraints.WEST;
				secLayout.setConstraints(proxySwitchLabel, s);
			}
			{
				// Shares itemStateChanged with the dialup switch; either box changing recomputes
				// the enabled state of every dependent field.
				_proxySwitch = new JCheckBox();
				_proxySwitch.setBackground(_textAreaCol);
				_proxySwitch.addItemListener(this);

				s.gridx = 1;
				s.gridy = 18;
				s.gridwidth = 1;
				s.gridheight = 1;
				s.weightx = 1.0;
				s.weighty = 1.0;
				s.fill = GridBagConstraints.NONE;
				s.anchor = GridBagConstraints.WEST;
				secLayout.setConstraints(_proxySwitch, s);
			}
			{
				JLabel proxyHostLabel = new JLabel(LABEL_START + "SOCKS Proxy Host"
                                        + LABEL_END);
                                proxyHostLabel.setBackground(_textAreaCol);

				s.gridx = 0;
				s.gridy = 19;
				s.gridwidth = 1;
				s.gridheight = 1;
				s.weightx = 1.0;
				s.weighty = 1.0;
				s.fill = GridBagConstraints.NONE;
				s.anchor = GridBagConstraints.WEST;
				secLayout.setConstraints(proxyHostLabel, s);
			}
			{
				_proxyHost = new JTextField(TEXT_FIELD_COLUMNS);
                                // Built disabled because the switch is unticked at this point; if
                                // the stored settings use a proxy, readSettings ticks the switch,
                                // which fires itemStateChanged and enables these fields.
                                _proxyHost.setEnabled(_proxySwitch.isSelected());

				s.gridx = 1;
				s.gridy = 19;
				s.gridwidth = 1;
				s.gridheight = 1;
				s.weightx = 1.0;
				s.weighty = 1.0;
				s.fill = GridBagConstraints.HORIZONTAL;
				s.anchor = GridBagConstraints.WEST;
				secLayout.setConstraints(_proxyHost, s);
			}
			{
				JLabel proxyPortLabel = new JLabel(LABEL_START + "SOCKS Proxy Port"
                                        + LABEL_END);
                                proxyPortLabel.setBackground(_textAreaCol);

				s.gridx = 0;
				s.gridy = 20;
				s.gridwidth = 1;
				s.gridheight = 1;
				s.weightx = 1.0;
				s.weighty = 1.0;
				s.fill = GridBagConstraints.NONE;
				s.anchor = GridBagConstraints.WEST;
				secLayout.setConstraints(proxyPortLabel, s);
			}
			{
				_proxyPort = new JTextField(TEXT_FIELD_COLUMNS);
                                _proxyPort.setEnabled(_proxySwitch.isSelected());

				s.gridx = 1;
				s.gridy = 20;
				s.gridwidth = 1;
				s.gridheight = 1;
				s.weightx = 1.0;
				s.weighty = 1.0;
				s.fill = GridBagConstraints.HORIZONTAL;
				s.anchor = GridBagConstraints.WEST;
				secLayout.setConstraints(_proxyPort, s);
			}
			{
				JLabel proxyUserLabel = new JLabel(LABEL_START + "SOCKS Proxy User"
                                        + LABEL_END);
                                proxyUserLabel.setBackground(_textAreaCol);

				s.gridx = 0;
				s.gridy = 21;
				s.gridwidth = 1;
				s.gridheight = 1;
				s.weightx = 1.0;
				s.weighty = 1.0;
				s.fill = GridBagConstraints.NONE;
				s.anchor = GridBagConstraints.WEST;
				secLayout.setConstraints(proxyUserLabel, s);
			}
			{
				_proxyUser = new JTextField(TEXT_FIELD_COLUMNS);
                                _proxyUser.setEnabled(_proxySwitch.isSelected());

				s.gridx = 1;
				s.gridy = 21;
				s.gridwidth = 1;
				s.gridheight = 1;
				s.weightx = 1.0;
				s.weighty = 1.0;
				s.fill = GridBagConstraints.HORIZONTAL;
				s.anchor = GridBagConstraints.WEST;
				secLayout.setConstraints(_proxyUser, s);
			}
			{
				JLabel proxyPassLabel = new JLabel(LABEL_START + "SOCKS Proxy Password"
                                        + LABEL_END);
                                proxyPassLabel.setBackground(_textAreaCol);

				s.gridx = 0;
				s.gridy = 22;
				s.gridwidth = 1;
				s.gridheight = 1;
				s.weightx = 1.0;
				s.weighty = 1.0;
				s.fill = GridBagConstraints.NONE;
				s.anchor = GridBagConstraints.WEST;
				secLayout.setConstraints(proxyPassLabel, s);
			}
			{
				_proxyPass = new JPasswordField(TEXT_FIELD_COLUMNS);
                                _proxyPass.setEnabled(_proxySwitch.isSelected());

				s.gridx = 1;
				s.gridy = 22;
				s.gridwidth = 1;
				s.gridheight = 1;
				s.weightx = 1.0;
				s.weighty = 1.0;
				s.fill = GridBagConstraints.HORIZONTAL;
				s.anchor = GridBagConstraints.WEST;
				secLayout.setConstraints(_proxyPass, s);
			}
			{
				// Numbered the same way as the proxy step, 3 with the dialup section and 2
				// without.
				JLabel submitLabel = new JLabel(LABEL_START + (newSecurity ?
					"3" : "2") + ". Click the SUBMIT button below to confirm your above selections."
                                        + LABEL_END);
                                submitLabel.setBackground(_textAreaCol);
                                submitLabel.setPreferredSize(new Dimension(COMPONENT_WIDTH, 30*2));

				s.gridx = 0;
				s.gridy = 27;
				s.gridwidth = 3;
				s.gridheight = 1;
				s.weightx = 1.0;
				s.weighty = 1.0;
				s.fill = GridBagConstraints.HORIZONTAL;
				s.anchor = GridBagConstraints.CENTER;
				secLayout.setConstraints(submitLabel, s);

				_oldSecurityPane.add(submitLabel);
			}
                        // Created before the change password label so it can be placed in row 30,
                        // while its buttons are added in the block after that label.
                        JPanel buttonMiddle = new JPanel();
                        {
                                buttonMiddle.setBackground(_textAreaCol);

                                s.gridx = 0;
                                s.gridy = 30;
                                s.gridwidth = 3;
                                s.gridheight = 1;
                                s.weightx = 1.0;
                                s.weighty = 1.0;
                                s.fill = GridBagConstraints.HORIZONTAL;
                                s.anchor = GridBagConstraints.CENTER;
                                secLayout.setConstraints(buttonMiddle, s);
                                
                                _oldSecurityPane.add(buttonMiddle);
                        }
			{
                                // The whole label is a click target; mouseClicked swaps to the
                                // password pane when it is clicked anywhere, not only on the
                                // underlined word.
                                _changePassword = new JLabel(LABEL_START + "<b>Do You Need To Change Your Password?</b><p>"
                                        + "If you need to change your password please click <u><b>HERE</b></u><p>"
                                        + "<font size=\"2\">(please note that you must know your current password before being able to change it)</font>"
                                        + LABEL_END);
                                _changePassword.setBackground(_textAreaCol);
                                _changePassword.setPreferredSize(new Dimension(COMPONENT_WIDTH, 40*3));
                                _changePassword.addMouseListener(this);
                                
				s.gridx = 0;
                                s.gridy = 31;
				s.gridwidth = 3;
				s.gridheight = 1;
				s.weightx = 1.0;
				s.weighty = 1.0;
				s.fill = GridBagConstraints.HORIZONTAL;
				s.anchor = GridBagConstraints.CENTER;
				secLayout.setConstraints(_changePassword, s);

                                _oldSecurityPane.add(_changePassword);
			}
                        {
                                GridBagLayout buttonLayout = new GridBagLayout();
                                buttonMiddle.setLayout(buttonLayout);
        
                                GridBagConstraints t = new GridBagConstraints();
                                t.insets = new Insets(0, 0, 0, 0);
                                
                                {
                                    // Three images give the normal, pressed and disabled looks,
                                    // and with no border only the image is drawn. This back button
                                    // starts disabled and is never enabled, so only its grey image
                                    // shows.
                                    _setupBack = new JButton(new ImageIcon("login_back_hi1.gif"));
                                    _setupBack.setPressedIcon(new ImageIcon("login_back_lo1.gif"));
                                    _setupBack.setDisabledIcon(new ImageIcon("login_back_grey.gif"));
                                    _setupBack.setBorder(null);
                                    _setupBack.setBackground(_textAreaCol);
                                    _setupBack.addActionListener(this);
                                    _setupBack.setEnabled(false);

                                    t.gridx = 0;
                                    t.gridy = 0;
                                    t.gridwidth = 1;
                                    t.gridheight = 1;
                                    t.weightx = 1.0;
                                    t.weighty = 1.0;
                                    t.fill = GridBagConstraints.NONE;
                                    t.anchor = GridBagConstraints.EAST;
                                    buttonLayout.setConstraints(_setupBack, t);
                            
                                    buttonMiddle.add(_setupBack);
                                }
                                {
                                    _setupSubmit = new JButton(new ImageIcon("login_submit_hi.gif"));
                                    _setupSubmit.setPressedIcon(new ImageIcon("login_submit_lo.gif"));
                                    _setupSubmit.setDisabledIcon(new ImageIcon("login_submit_grey.gif"));
                                    _setupSubmit.setBorder(null);
                                    _setupSubmit.setBackground(_textAreaCol);
                                    _setupSubmit.addActionListener(this);

                                    t.gridx = 1;
                                    t.gridy = 0;
                                    t.gridwidth = 1;
                                    t.gridheight = 1;
                                    // Extra width is split by weight 1 : 0.3 : 1; with 100 spare
                                    // pixels back gets about 43, submit about 13 and help about
                                    // 43, so back (anchored east) and help (anchored west) sit
                                    // close to submit.
                                    t.weightx = 0.3;
                                    t.weighty = 1.0;
                                    t.fill = GridBagConstraints.NONE;
                                    t.anchor = GridBagConstraints.CENTER;
                                    buttonLayout.setConstraints(_setupSubmit, t);
                            
                                    buttonMiddle.add(_setupSubmit);
                                }
                                {
                                    // If the help file is missing, _setupHelp stays null and is
                                    // never added; actionPerformed's comparison against it then
                                    // never matches.
                                    File helpFile = new File(HELP_FILE);
                                    if (helpFile.exists())
                                    {
                                        _setupHelp = new JButton(new ImageIcon("help_hi.gif"));
                                        _setupHelp.setPressedIcon(new ImageIcon("help_lo.gif"));
                                        _setupHelp.setBorder(null);
                                        _setupHelp.setBackground(_textAreaCol);
                                        _setupHelp.addActionListener(this);

                                        t.gridx = 2;
                                        t.gridy = 0;
                                        t.gridwidth = 1;
                                        t.gridheight = 1;
                                        t.weightx = 1.0;
                                        t.weighty = 1.0;
                                        t.fill = GridBagConstraints.NONE;
                                        t.anchor = GridBagConstraints.WEST;
                                        buttonLayout.setConstraints(_setupHelp, t);
                                
                                        buttonMiddle.add(_setupHelp);
                                    }
                                }
                        }
		}



		//password panel
		{
			// Change password pane: a back link, the user name, the old password, and the new
			// password entered twice.
			_passwordPane = new JPanel();
			_passwordPane.setBackground(_textAreaCol);
			GridBagLayout passLayout = new GridBagLayout();
			_passwordPane.setLayout(passLayout);

			GridBagConstraints p = new GridBagConstraints();
			p.insets = new Insets(4, 4, 4, 4);
			{
                                JLabel passLabel = new JLabel(LABEL_START + "<b>CHANGE PASSWORD</b><p>&nbsp;<p>"
                                        + "If either the user name or password is lost or forgotten please contact " 
                                        + _lostPasswordContact + " for assistance.<p>&nbsp;<p>"
                                        + "Ensure that all fields are completed and then click the submit button to continue."
                                        + LABEL_END);
                                passLabel.setBackground(_textAreaCol);
                                passLabel.setPreferredSize(new Dimension(COMPONENT_WIDTH, 35*4));

                                p.gridx = 0;
                                p.gridy = 0;
                                p.gridwidth = 3;
                                p.gridheight = 1;
                                p.weightx = 1.0;
                                p.weighty = 1.0;
                                p.fill = GridBagConstraints.HORIZONTAL;
                                p.anchor = GridBagConstraints.CENTER;
                                passLayout.setConstraints(passLabel, p);

                                _passwordPane.add(passLabel);
			}
                        {
				// The whole label is a click target; mouseClicked returns to the account set up
				// pane when it is clicked.
				_pwBackLabel = new JLabel(LABEL_START
                                        + "Are you certain that you wish to change or amend your password? "
                                        + "If you do not wish to do this please click <u><b>HERE</b></u> to go back." 
                                        + LABEL_END);
                                _pwBackLabel.setBackground(_textAreaCol);
                                _pwBackLabel.setPreferredSize(new Dimension(COMPONENT_WIDTH, 25*2));
                                _pwBackLabel.addMouseListener(this);

                                p.gridx = 0;
                                p.gridy = 1;
                                p.gridwidth = 3;
                                p.gridheight = 1;
                                p.weightx = 1.0;
                                p.weighty = 1.0;
                                p.fill = GridBagConstraints.HORIZONTAL;
                                p.anchor = GridBagConstraints.CENTER;
                                passLayout.setConstraints(_pwBackLabel, p);

                                _passwordPane.add(_pwBackLabel);
                        }
			{
				JLabel userNameLabel = new JLabel(LABEL_START + "User Name"
                                        + LABEL_END);
                                userNameLabel.setBackground(_textAreaCol);

				p.gridx = 0;
				p.gridy = 2;
				p.gridwidth = 1;
				p.gridheight = 1;
				p.weightx = 1.0;
				p.weighty = 1.0;
				p.fill = GridBagConstraints.NONE;
				p.anchor = GridBagConstraints.WEST;
				passLayout.setConstraints(userNameLabel, p);

                                _passwordPane.add(userNameLabel);
                        }
			{
				_pwUserName = new JTextField(TEXT_FIELD_COLUMNS);

				p.gridx = 1;
				p.gridy = 2;
				p.gridwidth = 1;
				p.gridheight = 1;
				p.weightx = 1.0;
				p.weighty = 1.0;
				p.fill = GridBagConstraints.HORIZONTAL;
				p.anchor = GridBagConstraints.WEST;
				passLayout.setConstraints(_pwUserName, p);

				_passwordPane.add(_pwUserName);
                        }
                        {
                                JLabel spacer = new JLabel("");
                                spacer.setBackground(_textAreaCol);
                                spacer.setPreferredSize(new Dimension(RSPACE_WIDTH, RSPACE_HEIGHT));
                                p.gridx = 2;
                                p.gridy = 2;
                                p.gridwidth = 1;
                                p.gridheight = 1;
                                p.weightx = 1.0;
                                p.weighty = 1.0;
                                p.fill = GridBagConstraints.NONE;
                                p.anchor = GridBagConstraints.CENTER;
                                passLayout.setConstraints(spacer, p);

                                _passwordPane.add(spacer);
			}
			{
				JLabel oldPasswordLabel = new JLabel(LABEL_START + "Old Password"
                                        + LABEL_END);
                                oldPasswordLabel.setBackground(_textAreaCol);

				p.gridx = 0;
				p.gridy = 6;
				p.gridwidth = 1;
				p.gridheight = 1;
				p.weightx = 1.0;
				p.weighty = 1.0;
				p.fill = GridBagConstraints.NONE;
				p.anchor = GridBagConstraints.WEST;
				passLayout.setConstraints(oldPasswordLabel, p);

				_passwordPane.add(oldPasswordLabel);
			}
			{
                                _pwOldPassword = new JPasswordField(TEXT_FIELD_COLUMNS);

				p.gridx = 1;
				p.gridy = 6;
				p.gridwidth = 1;
				p.gridheight = 1;
				p.weightx = 1.0;
				p.weighty = 1.0;
				p.fill = GridBagConstraints.HORIZONTAL;
				p.anchor = GridBagConstraints.WEST;
				passLayout.setConstraints(_pwOldPassword, p);

				_passwordPane.add(_pwOldPassword);
			}
			{
				JLabel newPasswordLabel = new JLabel(LABEL_START + "New Password"
                                        + LABEL_END);
                                newPasswordLabel.setBackground(_textAreaCol);

				p.gridx = 0;
				p.gridy = 13;
				p.gridwidth = 1;
				p.gridheight = 1;
				p.weightx = 1.0;
				p.weighty = 1.0;
				p.fill = GridBagConstraints.NONE;
				p.anchor = GridBagConstraints.WEST;
				passLayout.setConstraints(newPasswordLabel, p);

				_passwordPane.add(newPasswordLabel);
			}
			{
                                _pwNewPassword = new JPasswordField(TEXT_FIELD_COLUMNS);

				p.gridx = 1;
				p.gridy = 13;
				p.gridwidth = 1;
				p.gridheight = 1;
				p.weightx = 1.0;
				p.weighty = 1.0;
				p.fill = GridBagConstraints.HORIZONTAL;
				p.anchor = GridBagConstraints.WEST;
				passLayout.setConstraints(_pwNewPassword, p);

				_passwordPane.add(_pwNewPassword);
			}
			{
				JLabel newPasswordConfirmLabel = new JLabel(LABEL_START
					+ "New Password Confirmation"
                                        + LABEL_END);
                                newPasswordConfirmLabel.setBackground(_textAreaCol);

				p.gridx = 0;
				p.gridy = 14;
				p.gridwidth = 1;
				p.gridheight = 1;
				p.weightx = 1.0;
				p.weighty = 1.0;
				p.fill = GridBagConstraints.NONE;
				p.anchor = GridBagConstraints.WEST;
				passLayout.setConstraints(newPasswordConfirmLabel, p);

				_passwordPane.add(newPasswordConfirmLabel);
			}
			{
                                _pwNewPasswordConfirmation = new JPasswordField(TEXT_FIELD_COLUMNS);

				p.gridx = 1;
				p.gridy = 14;
				p.gridwidth = 1;
				p.gridheight = 1;
				p.weightx = 1.0;
				p.weighty = 1.0;
				p.fill = GridBagConstraints.HORIZONTAL;
				p.anchor = GridBagConstraints.WEST;
				passLayout.setConstraints(_pwNewPasswordConfirmation, p);

				_passwordPane.add(_pwNewPasswordConfirmation);
                        }
                        {
				JLabel reenterLabel = new JLabel(LABEL_START
					+ "<font size=2>Please re-enter to validate</font>"
                                        + LABEL_END);
                                reenterLabel.setBackground(_textAreaCol);

				p.gridx = 1;
				p.gridy = 15;
				p.gridwidth = 1;
				p.gridheight = 1;
				p.weightx = 1.0;
				p.weighty = 1.0;
				p.fill = GridBagConstraints.NONE;
				p.anchor = GridBagConstraints.CENTER;
				passLayout.setConstraints(reenterLabel, p);

				_passwordPane.add(reenterLabel);
                        }
                        {
                                // A one-space label gives an empty row some height, separating the
                                // fields from the button row.
                                JLabel spacer = new JLabel(" ");
                                spacer.setBackground(_textAreaCol);

                                p.gridx = 0;
                                p.gridy = 16;
                                p.gridwidth = 3;
                                p.gridheight = 1;
                                p.weightx = 1.0;
                                p.weighty = 1.0;
                                p.fill = GridBagConstraints.NONE;
                                p.anchor = GridBagConstraints.CENTER;
                                passLayout.setConstraints(spacer, p);

                                _passwordPane.add(spacer);
                        }
                        // The button band for this pane, laid out like the one on the account pane
                        // but with an enabled back button.
                        JPanel buttonMiddle = new JPanel();
                        {
                                buttonMiddle.setBackground(_textAreaCol);

                                p.gridx = 0;
                                p.gridy = 17;
                                p.gridwidth = 3;
                                p.gridheight = 1;
                                p.weightx = 1.0;
                                p.weighty = 1.0;
                                p.fill = GridBagConstraints.HORIZONTAL;
                                p.anchor = GridBagConstraints.CENTER;
                                passLayout.setConstraints(buttonMiddle, p);

                                _passwordPane.add(buttonMiddle);
                        }
			{
                                JLabel spacer = new JLabel(" ");
                                spacer.setBackground(_textAreaCol);

                                p.gridx = 0;
                                p.gridy = 18;
                                p.gridwidth = 3;
                                p.gridheight = 1;
                                p.weightx = 1.0;
                                p.weighty = 1.0;
                                p.fill = GridBagConstraints.NONE;
                                p.anchor = GridBagConstraints.CENTER;
                                passLayout.setConstraints(spacer, p);

                                _passwordPane.add(spacer);
                        }
                        {
                                GridBagLayout buttonLayout = new GridBagLayout();
                                buttonMiddle.setLayout(buttonLayout);
        
                                GridBagConstraints t = new GridBagConstraints();
                                t.insets = new Insets(0, 0, 0, 0);
                                
                                {
                                    _passwordBack = new JButton(new ImageIcon("login_back_hi1.gif"));
                                    _passwordBack.setPressedIcon(new ImageIcon("login_back_lo1.gif"));
                                    _passwordBack.setDisabledIcon(new ImageIcon("login_back_grey.gif"));
                                    _passwordBack.setBorder(null);
                                    _passwordBack.setBackground(_textAreaCol);
                                    // Unlike the setup pane's back button, this one stays enabled
                                    // and returns to the account set up pane.
                                    _passwordBack.addActionListener(this);

                                    t.gridx = 0;
                                    t.gridy = 0;
                                    t.gridwidth = 1;
                                    t.gridheight = 1;
                                    t.weightx = 1.0;
                                    t.weighty = 1.0;
                                    t.fill = GridBagConstraints.NONE;
                                    t.anchor = GridBagConstraints.EAST;
                                    buttonLayout.setConstraints(_passwordBack, t);
                            
                                    buttonMiddle.add(_passwordBack);
                                }
                                {
                                    _passwordSubmit = new JButton(new ImageIcon("login_submit_hi.gif"));
                                    _passwordSubmit.setPressedIcon(new ImageIcon("login_submit_lo.gif"));
                                    _passwordSubmit.setDisabledIcon(new ImageIcon("login_submit_grey.gif"));
                                    _passwordSubmit.setBorder(null);
                                    _passwordSubmit.setBackground(_textAreaCol);
                                    _passwordSubmit.addActionListener(this);

                                    t.gridx = 1;
                                    t.gridy = 0;
                                    t.gridwidth = 1;
                                    t.gridheight = 1;
                                    t.weightx = 0.3;
                                    t.weighty = 1.0;
                                    t.fill = GridBagConstraints.NONE;
                                    t.anchor = GridBagConstraints.CENTER;
                                    buttonLayout.setConstraints(_passwordSubmit, t);
                            
                                    buttonMiddle.add(_passwordSubmit);
                                }
                                {
                                    // The file is checked again, so each pane's help button exists
                                    // only if the file was present when the pane was built.
                                    File helpFile = new File(HELP_FILE);
                                    if (helpFile.exists())
                                    {
                                        _passwordHelp = new JButton(new ImageIcon("help_hi.gif"));
                                        _passwordHelp.setPressedIcon(new ImageIcon("help_lo.gif"));
                                        _passwordHelp.setBorder(null);
                                        _passwordHelp.setBackground(_textAreaCol);
                                        _passwordHelp.addActionListener(this);

                                        t.gridx = 2;
                                        t.gridy = 0;
                                        t.gridwidth = 1;
                                        t.gridheight = 1;
                                        t.weightx = 1.0;
                                        t.weighty = 1.0;
                                        t.fill = GridBagConstraints.NONE;
                                        t.anchor = GridBagConstraints.WEST;
                                        buttonLayout.setConstraints(_passwordHelp, t);
                                
                                        buttonMiddle.add(_passwordHelp);
                                    }
                                }
                        }
		}

		// Runs only after every component exists, since it writes into all of them and its
		// setSelected calls fire itemStateChanged, which touches both the dialup and the proxy
		// fields.
		readSettings();
		// The first displayPane call finds _visiblePane null, so it only adds the account pane.
		displayPane(_oldSecurityPane);
		// If showing the frame throws IllegalArgumentException, the icon image is dropped and
		// showing is tried once more without it.
		try
		{
			_form.setVisible(true);
		}
		catch (IllegalArgumentException e)
		{
			_form.setIconImage(null);
			_form.setVisible(true);
		}
	}

	public static void main(String[] args)
	{
		// The "clientkeys" trust store is set before the form is built, so
		// SSL connections made later by this process use it. With false, a successful submit
		// exits the process instead of opening BackupGUI.
		System.setProperty("javax.net.ssl.trustStore", "clientkeys");

		new RegistrationForm(false);
	}

	/**
	 * Dispatches on the event source by identity; a help button that was never created is null and
	 * matches no event.
	 */
	public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();

                //security set up
                if (source == _setupSubmit)
                {
                    oldSubmitSecurity();
                }
                else if (source == _passwordSubmit)
                {
                    submitPassword();
                }
                else if (source == _setupHelp || source == _passwordHelp)
                {
                    // Passes the relative help path straight to BrowserLauncher, so the file is
                    // looked up from the working directory.
                    BrowserLauncher.launch(HELP_FILE);
                }
                else if (source == _setupBack)
                {
                    // the setup pane's back button is disabled
                }
                else if (source == _passwordBack)
                {
                    displayPane(_oldSecurityPane);
                }
		else if (source == _oldPhoneAddressBox)
		{
			try
			{
                                // Combo box index 0 is the blank entry, so the index is shifted by
                                // one: with entries A and B the items are "", A, B, and selecting
                                // index 2 reads _dialupStrings[1], which is B.
                                String userPass[] = _rasDialup.getUserPass(_dialupStrings
                                        [_oldPhoneAddressBox.getSelectedIndex() - 1]);
                                String dialupUser = userPass[0];
                                String dialupPass = userPass[1];

                                // A missing password is shown as an empty field rather than passed
                                // to setText as null.
                                if (dialupPass == null)dialupPass = "";

                                _oldDialupUser.setText(dialupUser);
                                _oldDialupPassword.setText(dialupPass);
			}
			catch (Exception ex)
			{
				// Any failure, including the blank entry (index 0 becomes -1) or a dialup library
				// that never loaded, clears both fields instead of leaving stale values.
				_oldDialupUser.setText("");
				_oldDialupPassword.setText("");
			}
		}
	}

	/**
	 * Both checkboxes share this listener, and every event recomputes all the enabled states from
	 * the two switches, whichever box changed.
	 */
	public void itemStateChanged(ItemEvent e)
	{
                //security setup
		_oldPhoneAddressBox.setEnabled(_oldDialupSwitch.isSelected());
		_oldDialupUser.setEnabled(_oldDialupSwitch.isSelected());
		_oldDialupPassword.setEnabled(_oldDialupSwitch.isSelected());

		// Loads the entries the first time the switch is ticked. If that load fails, it unticks
		// the switch, which fires this listener again and disables the dialup fields.
		if (_oldDialupSwitch.isSelected())populatePhoneAddressBoxes();

		_proxyHost.setEnabled(_proxySwitch.isSelected());
		_proxyPort.setEnabled(_proxySwitch.isSelected());
		_proxyUser.setEnabled(_proxySwitch.isSelected());
		_proxyPass.setEnabled(_proxySwitch.isSelected());
	}

	/**
	 * Swaps between the two panes when one of the two clickable labels is clicked; clicks on other
	 * components are ignored.
	 */
	public void mouseClicked(MouseEvent e)
	{
		Object source = e.getSource();

                //swaps between the account set up pane and the change password pane
                if (source == _changePassword)
                {
                    displayPane(_passwordPane);
                }
                else if (source == _pwBackLabel)
                {
                    displayPane(_oldSecurityPane);
                }

	}

	/**
	 * The remaining MouseListener methods have empty bodies because only clicks are handled.
	 */
	public void mouseEntered(MouseEvent me) {}
	public void mouseExited(MouseEvent me) {}
	public void mousePressed(MouseEvent me) {}
	public void mouseReleased(MouseEvent me) {}


	/**
	 * Runs the account submission on a new thread, so the event thread returns at once and can
	 * paint the wait dialog while the frame is locked.
	 */
	private void oldSubmitSecurity()
	{
		new Thread() { public void run() {
		
                        // Set when the settings should be written: after a successful server
                        // check, and also after a connection failure, so the typed settings are
                        // saved even when the server cannot be reached.
                        boolean fileSaved = false;
                        JDialog wait;
			lockFrame();
                        wait = displayWait("Connecting to server...", 
                                "Please wait while your account details are verified");

			try
			{
				// Order matters: validation runs before anything changes, oldUpdateEnvironment
				// loads a fresh environment and copies the fields into it, and
				// oldCheckUserPassword then reads the credentials from that environment.
				oldValidateInput();
				oldUpdateEnvironment();
				oldCheckUserPassword();
				fileSaved = true;
			}
                        catch (RegistrationFormAuthenticationException e)
			{
                                String message = e.getMessage();
                                // (?s) lets '.' match line breaks, so the phrase is found anywhere
                                // in a message of several lines.
                                if (message != null && message.matches("(?s).*Bad user / password.*"))
                                {
                                    displayMessage("You have not put in the correct username or password, please check and try again.\n\nYou can check your username by looking at your Welcome email. For security we do not hold a record of your password, however it is case sensitive and will be a combination of letters and numbers i.e. sarah1 or Brian55", "Invalid Username or Password", "Try Again", JOptionPane.WARNING_MESSAGE);
				}
                                else if (message != null && message.matches("(?s).*Client locked out.*"))
                                {
                                    String passResetUrl = _clientEnv.getPassResetUrl();
                                    String resetButton = "Reset Password";
                                    Object[] options;
                                    // The Reset Password choice is offered only when the
                                    // environment has a non-empty reset URL.
                                    if (passResetUrl == null || passResetUrl.equals(""))
                                    {
                                        options = new String[] { "Try Again" };
                                    }
                                    else
                                    {
                                        options = new String[] { "Try Again", resetButton };
                                    }
                                    
                                    Object value = displayMessage("You have been temporarily locked out of " + _brand + "\n\n"
                                            + "For your protection, if you enter the wrong password more than 2 "
                                            + "times " + _brand + " will lock you out.\n\n"
                                            + "Please leave the software alone for at least 60 minutes before "
                                            + "returning to it.\n\n"
                                            + "When you return to " + _brand + " please ensure you have the correct password "
                                            + "and/or username. You can check your username by looking at "
                                            + "your welcome email and your password will be that selected by you (a "
                                            + "combination of letters and numbers).", "Client Locked Out", options, JOptionPane.WARNING_MESSAGE);
                                    // Compared by identity: the dialog returns the option object
                                    // the user chose, which is this same resetButton string when
                                    // that button is pressed.
                                    if (value == resetButton)FailureNotification.showResetPassMessage(_clientEnv, _form);
                                }
				else
				{
					// Any other authentication message is shown as it is.
					JOptionPane.showMessageDialog(_form, e.getMessage(),
						"Authentication failure", JOptionPane.WARNING_MESSAGE);
				}
			}
			catch (RegistrationFormInputException e)
			{
					// The message is the validation text thrown by oldValidateInput, shown as a
					// warning.
					JOptionPane.showMessageDialog(_form, e.getMessage(),
						"Input error", JOptionPane.WARNING_MESSAGE);
			}
			catch (RegistrationFormConnectionException e)
			{
					// The connection message gets advice appended, chosen by whether the text
					// mentions SOCKS.
					String connectMessage = createRegFormConnectMessage(e.getMessage());
					displayMessage(connectMessage, "Failed to connect",
						"OK", JOptionPane.ERROR_MESSAGE);
					fileSaved = true;
			}
			catch (RegistrationFormException e)
			{
				// Other form errors from the update or check steps are shown as an internal error,
				// and nothing is written.
				JOptionPane.showMessageDialog(_form, e.getMessage(),
					"Internal error", JOptionPane.ERROR_MESSAGE);
			}
			catch (Exception e)
			{
				JOptionPane.showMessageDialog(_form, "" +
					e.toString(), "Internal error", JOptionPane.ERROR_MESSAGE);
			}

			if (fileSaved == true)
			{
				try
				{
					// Writes the environment built by oldUpdateEnvironment; a write failure falls
					// to the catches below and skips the success message.
					oldWriteEnvironment();

					tidyUp();

					try
					{
						// A failure to notify BackupDaemon is only printed, so the settings still
						// count as saved.
						BackupDaemon.sendUpdate(_clientEnv);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
                                        _log.logInfo("Registration: Settings changed"
                                                + " for user: " + _clientEnv.getUser());
					JOptionPane.showMessageDialog(_form, "Your settings have been verified.",
						_windowTitle, JOptionPane.PLAIN_MESSAGE);

					// A successful submit either hands over to BackupGUI or ends the process with
					// status 0.
					if (_launchBackupGUI == true)
					{
						_form.hide();
						new BackupGUI(null, _clientEnv);
					}
					else
					{
						System.exit(0);
					}
				}
				catch (RegistrationFormException e)
				{
					JOptionPane.showMessageDialog(_form, e.getMessage(),
						"Internal error", JOptionPane.ERROR_MESSAGE);
				}
				catch (Exception e)
				{
					JOptionPane.showMessageDialog(_form, "" +
						e.toString(), "Internal error", JOptionPane.ERROR_MESSAGE);
				}
                        }

                        // Reached when the process has not exited, either after a failure or after
                        // BackupGUI has opened; the shared wait dialog is disposed and can be
                        // shown again by the next displayWait.
                        wait.dispose();
			unlockFrame();		
		}}.start();
	}

        /**
         * Single-button form of displayMessage; the returned choice is dropped.
         */
        private void displayMessage(Object message, String title,
                String option, int type)
        {
            displayMessage(message, title, new String[] { option }, type);
        }

    	/**
    	 * The option pane is built by hand so that getMaxCharactersPerLineCount can return 100,
    	 * wrapping long messages at that width. The modal dialog blocks until it closes, and the
    	 * chosen option object is returned, or null if the window was closed.
    	 */
    	private Object displayMessage(Object message, String title,
            Object[] options, int type)
        {
            JOptionPane optionPane = new JOptionPane(message,
                    type, JOptionPane.DEFAULT_OPTION, null, options)
            {
                public int getMaxCharactersPerLineCount()
                {
                    return 100;
                }
            };
            JDialog dialog = optionPane.createDialog(_form, title);
            dialog.show();

            return optionPane.getValue();
        }

	/**
	 * Appends connection advice to a server error, using the brand from the current _clientEnv.
	 * Messages that mention SOCKS get proxy advice; all others get Internet and firewall advice. A
	 * null message throws NullPointerException from indexOf.
	 */
	final String createRegFormConnectMessage(String message)
	{
		String brand = _clientEnv.getBrand();

		if (message.indexOf("SOCKS") < 0)
		{
			return message + "\n\nPlease ensure that you are "
				+ "connected to the Internet as " + brand + " requires "
				+ "this to operate.\n\n"
				+ "If you are sure that you have a connection and this error "
				+ "is still occurring it is likely that you have a firewall "
				+ "in place that is blocking "
				+ brand + " from accessing the Internet."
				+ "\n\n"
				+ "If a firewall is present it must allow outgoing TCP "
				+ "connections to ports in the range 44400-44408. The "
				+ brand + " service is called javaw.exe and this should be allowed.\n\n"
				+ "Once allowed through your firewall "
				+ brand + " should run fine and without problems.";		
		}
		else
		{
			return message + "\n\nPlease ensure that you have set your "
				+ "SOCKS proxy settings correctly and that "
				+ "the SOCKS proxy allows outgoing TCP connections "
				+ "from this PC to ports in the range 44400-44408";
		}
	}

	/**
	 * Checks the account pane's input in a fixed order and throws RegistrationFormInputException
	 * with the first problem found, so the user sees one message per submit.
	 */
	final void oldValidateInput() throws RegistrationFormException, InvalidArgumentException
	{
		// The user name is lower-cased before any check, and oldUpdateEnvironment stores it
		// lower-cased too, so "Sarah1" is checked and saved as "sarah1".
		String userName = _oldUserName.getText().toLowerCase();
		String password = new String(_oldPassword.getPassword());

		// Empty fields are reported first; for example, a blank password gives "Please enter all
		// mandatory fields." before any length rule is applied.
		if (userName.equals("")
			|| _oldPassword.getPassword().length == 0)
		{
			throw new RegistrationFormInputException("Please enter all mandatory fields.");
		}

		// The numbers in these messages are literal text, while the checks read the NameValidator
		// constants, so the two are changed separately.
		if (userName.length() < NameValidator.USERNAME_MINIMUM_LENGTH)
		{
			throw new RegistrationFormInputException("User Name must be at least 2 characters.");
		}
		
		if (userName.length() > NameValidator.USERNAME_MAXIMUM_LENGTH)
		{
			throw new RegistrationFormInputException("User Name must be at most 24 characters.");
		}

		if (NameValidator.checkUserName(userName) == false)
		{
			throw new RegistrationFormInputException("User Name may only contain letters and numbers.");
		}

		if (password.length() < NameValidator.PASSWORD_MINIMUM_LENGTH)
		{
			throw new RegistrationFormInputException("Password must be at least 6 characters.");
		}
		
		if (password.length() > NameValidator.PASSWORD_MAXIMUM_LENGTH)
		{
			throw new RegistrationFormInputException("Password must be at most 16 characters.");
		}

		if (NameValidator.checkPassword(password) == false)
		{
			throw new RegistrationFormInputException("Password may only contain letters and numbers.");
		}

		if (_oldDialupSwitch.isSelected() == true)
		{
			// Index 0 is the blank entry and the highest valid index is _dialupStrings.length, so
			// a selection is valid only from 1 to that length.
			if (_oldPhoneAddressBox.getSelectedIndex() < 1
				|| _oldPhoneAddressBox.getSelectedIndex() > _dialupStrings.length)
			{
				throw new RegistrationFormInputException("Please select a dialup connection name, or untick 'Use dialup'");
			}

			if (_oldDialupUser.getText().equals(""))
			{
				throw new RegistrationFormInputException("Please enter a dialup user name, or untick 'Use dialup'");
			}

			if (_oldDialupPassword.getPassword().length == 0)
			{
				throw new RegistrationFormInputException("Please enter a dialup password, or untick 'Use dialup'");
			}
		}
	}
	
	/**
	 * Checks the stored credentials by building a RestoreManager from _clientEnv and listing
	 * backup definitions; the list itself is discarded, and only the exceptions matter. It must
	 * run after oldUpdateEnvironment, which puts the typed values into _clientEnv.
	 */
	final void oldCheckUserPassword() throws RegistrationFormException
	{
		RestoreManager manager = null;
		
		try
		{
			manager = new RestoreManager(
				_clientEnv,
				_clientEnv.getUser(),
				_clientEnv.getPassword(),
				_clientEnv.getReceptionistName(),
                                ConnectionManager.getCM(_clientEnv),
				_clientEnv.getBrand());
				
			manager.listBackupDefs();
		}
		catch (RestoreManagerAuthenticationException e)
		{
			throw new RegistrationFormAuthenticationException(e.getMessage());
		}
		catch (RestoreManagerConnectException e)
		{
			throw new RegistrationFormConnectionException(e.getMessage());
		}
		catch (RestoreManagerException e)
		{
			throw new RegistrationFormException(e.toString());
		}
		catch (ConnectionManagerException e)
		{
			throw new RegistrationFormConnectionException(e.getMessage());
		}
		catch (InvalidArgumentException e)
		{
			throw new RegistrationFormException(e.toString());
		}
		finally
		{
			try
			{
				// If the RestoreManager constructor throws, manager is still null here, and the
				// NullPointerException from disconnect is swallowed with any other disconnect
				// error.
				manager.disconnect();
			}
			catch (Exception e2)
			{
			}
		}
	}	

	/**
	 * Starts from a freshly loaded environment and overwrites it with the form's values. Dialup
	 * and proxy details are set only when their switch is ticked, so otherwise the loaded values
	 * stay as they were. Nothing is written to disk here.
	 */
	final void oldUpdateEnvironment() throws RegistrationFormException
	{
		try
		{
			_clientEnv = new ClientEnvironment();

			_clientEnv.setUser(_oldUserName.getText().toLowerCase());
			_clientEnv.setPassword(new String(_oldPassword.getPassword()));
			_clientEnv.setUseDialup(_oldDialupSwitch.isSelected());
			
			if (_oldDialupSwitch.isSelected() == true)
			{
				_clientEnv.setDialupUser(_oldDialupUser.getText());
				_clientEnv.setDialupPass(new String(_oldDialupPassword.getPassword()));

				try
				{
					// The same one-based offset as in actionPerformed; an out-of-range selection
					// becomes a "Bad dialup name selection" error.
					_clientEnv.setDialupName(_dialupStrings[_oldPhoneAddressBox.getSelectedIndex() - 1]);
				}
				catch (ArrayIndexOutOfBoundsException e)
				{
					e.printStackTrace();
					throw new RegistrationFormException("Bad dialup name selection");
				}
			}

			_clientEnv.setUseSocksProxy(_proxySwitch.isSelected());
			
			if (_proxySwitch.isSelected() == true)
			{
				_clientEnv.setSocksProxyHost(_proxyHost.getText());
				_clientEnv.setSocksProxyPort(_proxyPort.getText());
				_clientEnv.setSocksProxyUser(_proxyUser.getText());
				_clientEnv.setSocksProxyPass(new String(_proxyPass.getPassword()));
			}
		}
		catch (ClientEnvironmentException e)
		{
			e.printStackTrace();
			throw new RegistrationFormException(e.getMessage());
		}
		catch (InvalidArgumentException e)
		{
			e.printStackTrace();
			throw new RegistrationFormException(e.toString());
		}
	}

	/**
	 * Writes _clientEnv through writeProperties with a null argument, turning its failure into a
	 * RegistrationFormException.
	 */
	final void oldWriteEnvironment() throws RegistrationFormException
	{
		try
		{
			_clientEnv.writeProperties(null);
		}
		catch (ClientEnvironmentException e)
		{
			e.printStackTrace();
			throw new RegistrationFormException(e.getMessage());
		}
	}

	/**
	 * Disconnects the connection opened by updatePassword; while _connMan is null, or if
	 * disconnect fails, the exception is swallowed.
	 */
	final void tidyUp()
	{
		try
		{
			_connMan.disconnect();
		}
		catch (Exception e) {}
	}

	/**
	 * Replaces the centre of _middlePane with the given panel and records it, so the next call
	 * removes it again.
	 */
	private void displayPane(JPanel panel)
	{
                if (_visiblePane != null)_middlePane.remove(_visiblePane);
		_middlePane.add(panel, BorderLayout.CENTER);

                _visiblePane = panel;
		panel.repaint();
		// An empty rectangle at the origin scrolls the view back to the top of the newly shown
		// pane.
		panel.scrollRectToVisible(new Rectangle(0, 0, 0, 0));
	}

	/**
	 * Copies the stored settings into both panes; it must run after every component exists.
	 */
	private void readSettings()
	{
		_oldUserName.setText(_clientEnv.getUser());
                _pwUserName.setText(_clientEnv.getUser());
                _oldPassword.setText(_clientEnv.getPassword());
		// A change in the checkbox state fires itemStateChanged, which also loads the dialup
		// entries when the box becomes ticked.
		_oldDialupSwitch.setSelected(_clientEnv.getUseDialup());

		if (_clientEnv.getUseDialup() == true)
		{
			populatePhoneAddressBoxes();

			String dialupName = _clientEnv.getDialupName();

			// The blank entry is selected first, then the loop selects a matching name; if several
			// entries match, the last one wins, and with none the blank entry stays selected.
			_oldPhoneAddressBox.setSelectedIndex(0);

			for (int x = 0; x < _dialupStrings.length; x++)
			{
				if (_dialupStrings[x].equals(dialupName))
				{
					_oldPhoneAddressBox.setSelectedIndex(x + 1);
				}
			}
			
			_oldDialupUser.setText(_clientEnv.getDialupUser());
			_oldDialupPassword.setText(_clientEnv.getDialupPass());
		}

		// As with the dialup switch, the state change fires itemStateChanged, which sets the proxy
		// fields' enabled state; their text is filled whether or not the switch is ticked.
		_proxySwitch.setSelected(_clientEnv.getUseSocksProxy());
		_proxyHost.setText(_clientEnv.getSocksProxyHost());
		_proxyPort.setText(_clientEnv.getSocksProxyPort());
		_proxyUser.setText(_clientEnv.getSocksProxyUser());
		_proxyPass.setText(_clientEnv.getSocksProxyPass());
	}

        /**
         * Builds the wait dialog once: a message label above the animated logo, centred with 8
         * pixel insets.
         */
        public void buildWait()
        {
                // Non-modal, so showing it does not block the submit thread that calls
                // displayWait.
                _wait = new JDialog(_form, "Connecting to server...", false);
                // The close button does nothing, so the user cannot dismiss the dialog while a
                // submission runs.
                _wait.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

                GridBagLayout gbag = new GridBagLayout();
                Container content = _wait.getContentPane();
                content.setLayout(gbag);
                GridBagConstraints b = new GridBagConstraints();
                b.insets = new Insets(8,8,8,8);

                _waitLabel = new JLabel("");


                b.gridx = 0;
                b.gridy = 0;
                b.gridwidth = 1;
                b.gridheight = 1;
                b.weightx = 1.0;
                b.weighty = 1.0;
                b.fill = GridBagConstraints.NONE;
                b.anchor = GridBagConstraints.CENTER;
                gbag.setConstraints(_waitLabel, b);
                content.add(_waitLabel);

                _waitIcon = new ImageIcon("logo_animated.gif");
                _waitAnim = new JLabel(_waitIcon);

                b.gridx = 0;
                b.gridy = 1;
                b.gridwidth = 1;
                b.gridheight = 1;
                b.weightx = 1.0;
                b.weighty = 1.0;
                b.fill = GridBagConstraints.NONE;
                b.anchor = GridBagConstraints.CENTER;
                gbag.setConstraints(_waitAnim, b);
                content.add(_waitAnim);
        }

        /**
         * Updates the message, resizes and centres the shared dialog over the form, shows it and
         * returns it so the caller can dispose it when done.
         */
        public JDialog displayWait(String title, String message)
        {
                _waitLabel.setText(message);
                // pack runs on every call because the message text, and so the dialog size,
                // changes between submissions.
                _wait.pack();
                _wait.setLocationRelativeTo(_form);
                _wait.setVisible(true);

                return _wait;
        }

        /**
         * Disables user input.
         */
        public void lockFrame()
        {
                // Showing the glass pane puts it over all other content, and requesting focus
                // takes keyboard focus away from the fields beneath it.
                _glassPane.setVisible(true);
                _glassPane.requestFocus();
        }

        /**
         * Enables user input.
         */
        public void unlockFrame()
        {
                _glassPane.setVisible(false);
                // Focus goes back to the frame once the glass pane is hidden.
                _form.requestFocus();
        }
        
        /**
         * Runs the password change on a new thread: lock the frame, validate, change the password
         * on the server, then store it locally, notify BackupDaemon and either open BackupGUI or
         * exit.
         */
        private void submitPassword()
        {
		new Thread() { public void run() {

                        JDialog wait;
			lockFrame();
                        wait = displayWait("Connecting to server...", 
                                "Please wait while information is transferred to the server");

			try
			{
				// The server change runs before the local write, so the stored password changes
				// only after the server has accepted the new one.
				validatePasswordInput();
				updatePassword();
				updateEnvironmentPassword();

                                // The server connection opened by updatePassword is closed before
                                // BackupGUI opens or the process exits.
                                tidyUp();

				try
				{
					// As with account setup, a failed BackupDaemon update is only printed.
					BackupDaemon.sendUpdate(_clientEnv);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
                                _log.logInfo("Registration: Password changed for " + _clientEnv.getUser());
                                JOptionPane.showMessageDialog(_form, "Password changed.",
                                        _windowTitle, JOptionPane.PLAIN_MESSAGE);
                                if (_launchBackupGUI == true)
                                {
                                        _form.hide();
                                        new BackupGUI(null, _clientEnv);
                                }
                                else
                                {
                                    System.exit(0);
				}
			}
			catch (RegistrationFormInputException e)
			{
                                // Any failure leaves the stored settings unchanged; the error is
                                // shown and the frame is unlocked for another try.
                                JOptionPane.showMessageDialog(_form, e.getMessage(),
						"Input error", JOptionPane.WARNING_MESSAGE);
			}
			catch (RegistrationFormConnectionException e)
			{
                                JOptionPane.showMessageDialog(_form, e.getMessage(),
						"Failed to connect", JOptionPane.ERROR_MESSAGE);
			}
			catch (RegistrationFormException e)
			{
                                JOptionPane.showMessageDialog(_form, e.getMessage(),
					"Internal error", JOptionPane.ERROR_MESSAGE);
			}
			catch (Exception e)
			{
                                JOptionPane.showMessageDialog(_form, "" +
					e.toString(), "Internal error", JOptionPane.ERROR_MESSAGE);
			}

                        wait.dispose();
                        unlockFrame();
                }}.start();
        }

	/**
	 * Validates the change password pane in a fixed order and throws on the first failure: empty
	 * fields, user name rules, old password length, new password length and content, then the
	 * confirmation match.
	 */
	public void validatePasswordInput() throws RegistrationFormException,InvalidArgumentException
	{
		String userName = _pwUserName.getText().toLowerCase();
                String oldPassword = new String(_pwOldPassword.getPassword());
                String newPassword = new String(_pwNewPassword.getPassword());
                String newPasswordConfirmation = new String(_pwNewPasswordConfirmation.getPassword());

		if (userName.equals("")
			|| _pwOldPassword.getPassword().length == 0
                        || _pwNewPassword.getPassword().length == 0
                        || _pwNewPasswordConfirmation.getPassword().length == 0)
		{
                    throw new RegistrationFormInputException("Please enter all fields.");
		}

		if (userName.length() < NameValidator.USERNAME_MINIMUM_LENGTH)
		{
                    throw new RegistrationFormInputException("User Name must be at least 2 characters.");
		}

		if (userName.length() > NameValidator.USERNAME_MAXIMUM_LENGTH)
		{
                    throw new RegistrationFormInputException("User Name must be at most 24 characters.");
		}

		if (NameValidator.checkUserName(userName) == false)
		{
                    throw new RegistrationFormInputException("User Name may only contain letters and numbers.");
		}

		if (oldPassword.length() < NameValidator.PASSWORD_MINIMUM_LENGTH)
		{
                    throw new RegistrationFormInputException("Old password must be at least 6 characters.");
		}
		
		if (oldPassword.length() > NameValidator.PASSWORD_MAXIMUM_LENGTH)
		{
                    throw new RegistrationFormInputException("Old password must be at most 16 characters.");
		}

                if (newPassword.length() < NameValidator.PASSWORD_MINIMUM_LENGTH)
		{
                    throw new RegistrationFormInputException("New password must be at least 6 characters.");
		}
		
		if (newPassword.length() > NameValidator.PASSWORD_MAXIMUM_LENGTH)
		{
                    throw new RegistrationFormInputException("New password must be at most 16 characters.");
		}
                
                // The letter and number requirements apply only to the new password; the old one
                // is checked only for length and checkPassword.
                if (NameValidator.containsLetter(newPassword) == false)
		{
                    throw new RegistrationFormInputException("New password must contain at least one letter.");
		}
                
                if (NameValidator.containsNumber(newPassword) == false)
		{
                    throw new RegistrationFormInputException("New password must contain at least one number.");
		}

		if (NameValidator.checkPassword(oldPassword) == false)
		{
                    throw new RegistrationFormInputException("Old password may only contain letters and numbers.");
		}

                if (NameValidator.checkNewPassword(newPassword) == false)
		{
                    throw new RegistrationFormInputException("New password may only contain letters and numbers.");
		}
                
		// The char arrays are compared position by position after a length check; for example,
		// "abc123" against "abc124" has equal lengths and differs at index 5, so it counts as a
		// mismatch.
		char[] password = _pwNewPassword.getPassword();
                char[] confirmation = _pwNewPasswordConfirmation.getPassword();
                boolean confirmationMismatch = false;
                if (password.length != confirmation.length)confirmationMismatch = true;
                else
                {
                    for (int i = 0; i < password.length; i++)
                    {
                        if (password[i] != confirmation[i])confirmationMismatch = true;
                    }
                }
                if (confirmationMismatch)
                {
                    // Both new password fields are cleared on a mismatch, so the user must type
                    // both again; the old password and user name are kept.
                    _pwNewPassword.setText("");
                    _pwNewPasswordConfirmation.setText("");
                    _pwNewPassword.repaint();
                    _pwNewPasswordConfirmation.repaint();                   
                    
                    throw new RegistrationFormInputException("Please re-enter new password and confirmation.");
                }
        }

        
        /**
         * Changes the password on the server through RMI, using the lower-cased user name and the
         * old and new passwords. It opens the shared connection if needed before looking up the
         * receptionist.
         */
        final void updatePassword() throws RegistrationFormException
	{
                String currentUserName = _pwUserName.getText().toLowerCase();
                String oldPassword = new String(_pwOldPassword.getPassword());
                String newPassword = new String(_pwNewPassword.getPassword());

                Receptionist receptionist = null;

		try
		{
                    // The ConnectionManager is obtained once and kept in _connMan, so a later
                    // attempt reuses it and tidyUp can disconnect it.
                    if (_connMan == null)
                    {
                            _connMan = ConnectionManager.getCM(_clientEnv);
                    }

                    if (_connMan.isConnected() == false)
                    {
                            _connMan.connect(1);
                    }

                    // The receptionist is looked up by the RMI name held in _clientEnv, and its
                    // user lobby for this user performs the change.
                    receptionist = (Receptionist) Naming.lookup(_clientEnv.getReceptionistName());
                    receptionist.getUserLobby(currentUserName).updatePass(currentUserName, oldPassword, newPassword);
		}
            	catch (ConnectionManagerException e)
		{
			// Connection manager and RMI failures become connection errors; RMI failures are also
			// logged with their toString text.
			throw new RegistrationFormConnectionException(e.getMessage());
		}
		catch (RemoteException e)
		{
			_clientEnv.getLog().logError("RegistrationForm: Unable to "
				+ "update password", e.toString());

			throw new RegistrationFormConnectionException(e.toString());
		}
		catch (Exception e)
		{
			// Any other failure, such as a failed lookup, is logged and reported only as "Unable
			// to update password".
			_clientEnv.getLog().logError("RegistrationForm: Unable to "
				+ "update password", e.toString());

			throw new RegistrationFormException("Unable to update password");
                }
        }

	/**
	 * Loads a fresh environment, sets the lower-cased user name and the new password, and writes
	 * it. The two steps are in separate try blocks, so if setting a value fails, nothing is
	 * written.
	 */
	final void updateEnvironmentPassword() throws RegistrationFormException
	{
		try
		{
			_clientEnv = new ClientEnvironment();

			_clientEnv.setUser(_pwUserName.getText().toLowerCase());
                        _clientEnv.setPassword(new String(_pwNewPassword.getPassword()));
		}
		catch (ClientEnvironmentException e)
		{
			e.printStackTrace();
			throw new RegistrationFormException(e.getMessage());
		}
		catch (InvalidArgumentException e)
		{
			e.printStackTrace();
			throw new RegistrationFormException(e.toString());
		}

		try
		{
			_clientEnv.writeProperties(null);
		}
		catch (ClientEnvironmentException e)
		{
			e.printStackTrace();
			throw new RegistrationFormException(e.getMessage());
		}
	}
      
	/**
	 * Loads the dialup entries on the first call only, through RASDialup with the absolute path of
	 * the library named in the environment. Later calls do nothing, whether the first load worked
	 * or failed.
	 */
	private void populatePhoneAddressBoxes()
	{
		if (_rasDialup == null && _dialupFail == false)
		{
			try
			{
				File dialupLibrary = new File(_clientEnv.getDialupLibrary());
				_rasDialup = new RASDialup(dialupLibrary.getAbsolutePath());
				_dialupStrings = _rasDialup.getPhoneBookEntries();

                                _oldPhoneAddressBox.removeAllItems();
				// The blank first item is what the one-based offsets in actionPerformed,
				// readSettings and the validation rely on.
				_oldPhoneAddressBox.addItem("");

				for (int i = 0; i < _dialupStrings.length; i++)
				{
					_oldPhoneAddressBox.addItem(_dialupStrings[i]);
				}

				_oldPhoneAddressBox.setEditable(false);
				_oldPhoneAddressBox.setEnabled(_oldDialupSwitch.isSelected());
			}
			catch (Throwable t)
			{
				// Any Throwable is caught, including errors as well as exceptions; the failure is
				// latched and shown once.
				_dialupFail = true;

				t.printStackTrace();
				JOptionPane.showMessageDialog(_form, "" +
					t.toString(), "Dialup not available",
					JOptionPane.ERROR_MESSAGE);

				// An empty array keeps the loops in readSettings and the validation range check
				// working after a failed load.
				_dialupStrings = new String[0];
				// Unticking fires itemStateChanged, which disables the dialup fields; disabling
				// the switch stops it from being ticked again.
				_oldDialupSwitch.setSelected(false);
				_oldDialupSwitch.setEnabled(false);
			}
		}
	}
}
