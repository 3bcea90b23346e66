/*
 * Presents a modal dialog for choosing the Windows account a service runs under: the Local System
 * account, or a named account with its password. The constructor reads the current service user
 * through ServiceUtils to preselect a radio button. actionPerformed routes clicks from the radio
 * buttons and the OK and Cancel buttons, and okAction applies the choice, then stops and restarts
 * the service. The account and password fields are enabled only while 'This account' is selected.
 * The dialog hides itself on Cancel or after a successful restart, and shows failures with
 * BackupGUI.displayError.
 */
package uk.co.solvifen.backup.GUI;

import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import uk.co.solvifen.backup.client.ClientEnvironment;
import uk.co.solvifen.backup.client.ServiceUtils;

public class ServiceOptionsDialog
    extends JDialog
    implements ActionListener{

  private ClientEnvironment _clientEnv;
  private JRadioButton _localSystemButton;
  private JRadioButton _otherAccountButton;
  private JTextField _serviceAccount;
  private JPasswordField _servicePass;
  private JButton _okButton;
  private JButton _cancelButton;

  /**
   * Wrapping the label text in these tags makes JLabel render it as HTML, so the <br> tags inside
   * become line breaks.
   */
  private static String LABEL_START = "<html>";
  private static String LABEL_END = "</html>";
  private static final int TEXT_FIELD_COLUMNS = 15;

  public ServiceOptionsDialog(ClientEnvironment clientEnv,
                              Frame frame,
                              boolean defaultToCurrent){
    // The dialog is modal, so a caller's setVisible(true) blocks until Cancel or a successful OK
    // hides it.
    super(frame, "Service Options", true);

    _clientEnv = clientEnv;
    String currentSvcUser = null;
    // A failure here is reported but does not stop the dialog: currentSvcUser stays null, so
    // neither radio button starts selected and both fields start disabled.
    try{
      currentSvcUser = ServiceUtils.getServiceUser();
    }catch(Throwable t){
      t.printStackTrace();
      BackupGUI.displayError(this,
                             t.getMessage());
    }

    // When asked, the logged-in user replaces the account the service currently uses. This
    // preselects 'This account' unless that user equals ServiceUtils.LOCAL_SYSTEM.
    if(defaultToCurrent){
      currentSvcUser = ServiceUtils.getCurrentUser();
    }

    GridBagLayout gridbag = new GridBagLayout();
    Container topPanel = new JPanel(gridbag);
    this.setContentPane(topPanel);

    GridBagConstraints gbc = new GridBagConstraints();
    // One constraints object is reused for every component. setConstraints stores a copy, so each
    // block below must set every field it relies on.
    gbc.insets = new Insets(4,4,4,4);

    JLabel label = new JLabel(
                              LABEL_START +
                              "YOUR WINDOWS ADMIN PASSWORD IS REQUIRED!<br>" +
                              "If you are backing up data through NETWORK NEIGHBOURHOOD or if you are<br>" +
                              "backing up EXCHANGE MAILBOXES, please select 'This Account' and put in your<br>" +
                              "Windows Administrator password and click OK to continue." +
                              LABEL_END);
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.gridwidth = 2;
    gbc.gridheight = 1;
    gbc.weightx = 1.0;
    gbc.weighty = 1.0;
    gbc.fill = gbc.HORIZONTAL;
    gbc.anchor = gbc.CENTER;
    gridbag.setConstraints(label, gbc);
    topPanel.add(label);

    ButtonGroup bg = new ButtonGroup();
    // When a user is known, exactly one of the two buttons starts selected; when it is null,
    // neither does.
    _localSystemButton = new JRadioButton("Local System account",
                                          (currentSvcUser != null && currentSvcUser.equals(ServiceUtils.LOCAL_SYSTEM)));
    _localSystemButton.addActionListener(this);
    bg.add(_localSystemButton);

    gbc.gridx = 0;
    gbc.gridy = 1;
    gbc.gridwidth = 2;
    gbc.gridheight = 1;
    gbc.weightx = 0.0;
    gbc.weighty = 1.0;
    gbc.fill = gbc.NONE;
    gbc.anchor = gbc.WEST;
    gridbag.setConstraints(_localSystemButton, gbc);
    topPanel.add(_localSystemButton);

    _otherAccountButton = new JRadioButton("This account:",
                                           (currentSvcUser != null && !currentSvcUser.equals(ServiceUtils.LOCAL_SYSTEM)));
    _otherAccountButton.addActionListener(this);
    bg.add(_otherAccountButton);

    gbc.gridx = 0;
    gbc.gridy = 2;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.weightx = 0.0;
    gbc.weighty = 1.0;
    gbc.fill = gbc.NONE;
    gbc.anchor = gbc.WEST;
    gridbag.setConstraints(_otherAccountButton, gbc);
    topPanel.add(_otherAccountButton);

    // The account name is prefilled only when 'This account' is selected, so the field never shows
    // the Local System name.
    _serviceAccount = new JTextField(_otherAccountButton.isSelected() ? currentSvcUser : "", TEXT_FIELD_COLUMNS);
    _serviceAccount.setEnabled(_otherAccountButton.isSelected());
    gbc.gridx = 1;
    gbc.gridy = 2;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.weightx = 1.0;
    gbc.weighty = 1.0;
    gbc.fill = gbc.HORIZONTAL;
    gbc.anchor = gbc.WEST;
    gridbag.setConstraints(_serviceAccount, gbc);
    topPanel.add(_serviceAccount);

    JLabel passLabel = new JLabel("Password:");
    gbc.gridx = 0;
    // Rows 3 and 4 hold nothing. GridBagLayout gives empty rows no height, so the password row
    // sits directly under the account row.
    gbc.gridy = 5;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.weightx = 0.0;
    gbc.weighty = 1.0;
    gbc.fill = gbc.NONE;
    gbc.anchor = gbc.WEST;
    gridbag.setConstraints(passLabel, gbc);
    topPanel.add(passLabel);

    _servicePass = new JPasswordField("", TEXT_FIELD_COLUMNS);
    _servicePass.setEnabled(_otherAccountButton.isSelected());
    gbc.gridx = 1;
    gbc.gridy = 5;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.weightx = 1.0;
    gbc.weighty = 1.0;
    gbc.fill = gbc.HORIZONTAL;
    gbc.anchor = gbc.WEST;
    gridbag.setConstraints(_servicePass, gbc);
    topPanel.add(_servicePass);

    JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 6, 0));
    buttonPanel.setBorder(new EmptyBorder(8,8,8,8));
    gbc.gridx = 0;
    gbc.gridy = 6;
    gbc.gridwidth = 2;
    gbc.gridheight = 1;
    gbc.weightx = 0.0;
    gbc.weighty = 1.0;
    gbc.fill = gbc.NONE;
    gbc.anchor = gbc.EAST;
    gridbag.setConstraints(buttonPanel, gbc);
    topPanel.add(buttonPanel);

    _okButton = new JButton("OK");
    _okButton.addActionListener(this);
    buttonPanel.add(_okButton);
    // Pressing Enter in the dialog triggers OK.
    this.getRootPane().setDefaultButton(_okButton);

    _cancelButton = new JButton("Cancel");
    _cancelButton.addActionListener(this);
    buttonPanel.add(_cancelButton);
    this.setResizable(false);
    pack();
    this.setLocationRelativeTo(frame);
  }

  public void actionPerformed(ActionEvent event){

    if(event.getSource() == _okButton){
      this.okAction();
    }else if(event.getSource() == _cancelButton){
      setVisible(false);
    }else if(event.getSource() == _localSystemButton ||
             event.getSource() == _otherAccountButton){
      // Switching radio buttons resets the name field. Choosing 'This account' fills in the
      // logged-in user rather than the previous service user, and choosing Local System empties
      // it.
      _serviceAccount.setText(_otherAccountButton.isSelected() ? ServiceUtils.getCurrentUser() : "");
      _serviceAccount.setEnabled(_otherAccountButton.isSelected());
      _servicePass.setEnabled(_otherAccountButton.isSelected());
    }
  }

  private void okAction(){

    // Only an exactly empty name is rejected here, and only when Local System is not chosen.
    if(!_localSystemButton.isSelected() && _serviceAccount.getText().equals("")){
      JOptionPane.showMessageDialog(this,
                                    "Please enter an account name or select 'Local System account'",
                                    "Invalid Selection",
                                    JOptionPane.WARNING_MESSAGE);
      return;
    }

    try{
      if(_localSystemButton.isSelected()){
        ServiceUtils.setServiceUser(ServiceUtils.LOCAL_SYSTEM,"");
      }else{
        try{
          // If the name is rejected with an IOException, a second attempt prefixes it with .\ to
          // name an account on the local machine. If that also fails, the first exception is
          // rethrown, so its message is the one shown.
          ServiceUtils
              .setServiceUser(_serviceAccount.getText(),
                              new String(_servicePass.getPassword()));
        }catch(IOException ioe){
          // Try a regular machine-based account
          try{
            ServiceUtils
                .setServiceUser(".\\" + _serviceAccount.getText(),
                                new String(_servicePass.getPassword()));
          }catch(IOException ioe2){
            throw ioe;
          }
        }
      }

      // A failure to stop the service is only printed, so the start below is still attempted.
      try{
        ServiceUtils.stopService();
      }catch(Throwable t){
        t.printStackTrace();
      }

      try{
        // Waits one second between stop and start; an interrupt only cuts the wait short.
        Thread.sleep(1000);
      }catch(InterruptedException inte){
        // Ignore
      }

      ServiceUtils.startService();
      // Any failure above skips this line, so the dialog stays open and the user can correct the
      // account or password.
      this.setVisible(false);
    }catch(Throwable t){
      t.printStackTrace();
      String message = t.getMessage();
      // Known failure texts get a hint appended. A message containing 'logon failure' gets a
      // password reminder, and one containing 'account name' gets advice to ask the network
      // administrator; only the first match applies.
      if(message != null &&
         message.indexOf("logon failure") >= 0){
        message+="\n" +
            "Please ensure that you have entered the correct password for the Windows account.";
      }else if(message != null &&
               message.indexOf("account name") >= 0){
        message+="\n" +
            "If you do not recall your Windows account username and/or password " +
            "please contact your network administrator.";
      }
      BackupGUI.displayError(this,message);
    }
  }
}
