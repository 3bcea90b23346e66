/*
 * Builds a fixed-size form on one GridBagLayout, filled from the ClientEnvironment: an intro
 * label, the proxy switch, then one row for each of the four proxy details. The switch's state
 * decides which fields can be edited, through enableFields. OK first copies the values into the
 * environment, then writes the settings file, and only then notifies the daemon. A failed save
 * stops this chain before the daemon is told. Cancel only hides the dialog.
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

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import uk.co.solvifen.backup.client.BackupDaemon;
import uk.co.solvifen.backup.client.ClientEnvironment;

/**
 * Modal dialog that edits the SOCKS proxy settings. OK stores them in the client environment,
 * writes the settings file and tells the daemon.
 */
public class ConnectionOptionsDialog
    extends JDialog
    implements ActionListener{

  private ClientEnvironment _clientEnv;
  /**
   * Its ticked state is the single source for both enableFields and okAction.
   */
  private JCheckBox _proxySwitch;
  private JTextField _proxyHost;
  private JTextField _proxyPort;
  private JTextField _proxyUser;
  private JPasswordField _proxyPass;
  private JButton _okButton;
  private JButton _cancelButton;

  /**
   * Preferred width of the text fields, in columns.
   */
  private static final int TEXT_FIELD_COLUMNS = 15;

  public ConnectionOptionsDialog(ClientEnvironment clientEnv,
                                 Frame frame){
    // Modal, so the caller blocks until OK or Cancel hides the dialog.
    super(frame, "Proxy Options", true);

    _clientEnv = clientEnv;

    GridBagLayout gridbag = new GridBagLayout();
    Container topPanel = new JPanel(gridbag);
    this.setContentPane(topPanel);

    // One constraints object is reused for every cell, so each placement resets the fields that
    // earlier cells changed. Only the insets carry over unchanged.
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.insets = new Insets(4,4,4,4);

    JLabel label = new JLabel("<html>If you use a SOCKS proxy to access the Internet, please tick the<br>" +
                             "box below and enter your proxy details.</html>");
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

    // Starts ticked when the environment already has the proxy switched on.
    _proxySwitch = new JCheckBox("Use SOCKS Proxy", _clientEnv.getUseSocksProxy());
    _proxySwitch.addActionListener(this);
    gbc.gridx = 0;
    gbc.gridy = 1;
    gbc.gridwidth = 2;
    gbc.weightx = 0.0;
    gbc.fill = gbc.NONE;
    gbc.anchor = gbc.WEST;
    gridbag.setConstraints(_proxySwitch, gbc);
    topPanel.add(_proxySwitch);

    // The stored values are shown whether or not the proxy is on, as in the account form.
    _proxyHost = new JTextField(_clientEnv.getSocksProxyHost(), TEXT_FIELD_COLUMNS);
    // The details fill grid rows 2 to 5, below the intro label in row 0 and the switch in row 1.
    addRow(topPanel, gridbag, gbc, 2, "SOCKS Proxy Host", _proxyHost);
    _proxyPort = new JTextField(_clientEnv.getSocksProxyPort(), TEXT_FIELD_COLUMNS);
    addRow(topPanel, gridbag, gbc, 3, "SOCKS Proxy Port", _proxyPort);
    _proxyUser = new JTextField(_clientEnv.getSocksProxyUser(), TEXT_FIELD_COLUMNS);
    addRow(topPanel, gridbag, gbc, 4, "SOCKS Proxy User", _proxyUser);
    _proxyPass = new JPasswordField(_clientEnv.getSocksProxyPass(), TEXT_FIELD_COLUMNS);
    addRow(topPanel, gridbag, gbc, 5, "SOCKS Proxy Password", _proxyPass);
    // Must run after all four fields exist, since it touches each of them.
    this.enableFields();

    // Sits in row 6, under the last detail row, and spans both columns.
    JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 6, 0));
    buttonPanel.setBorder(new EmptyBorder(8,8,8,8));
    gbc.gridx = 0;
    gbc.gridy = 6;
    gbc.gridwidth = 2;
    gbc.weightx = 0.0;
    gbc.fill = gbc.NONE;
    gbc.anchor = gbc.EAST;
    gridbag.setConstraints(buttonPanel, gbc);
    topPanel.add(buttonPanel);

    _okButton = new JButton("OK");
    _okButton.addActionListener(this);
    buttonPanel.add(_okButton);
    // Enter in any field triggers OK.
    this.getRootPane().setDefaultButton(_okButton);

    _cancelButton = new JButton("Cancel");
    _cancelButton.addActionListener(this);
    buttonPanel.add(_cancelButton);
    this.setResizable(false);
    pack();
    this.setLocationRelativeTo(frame);
  }

  /**
   * Puts the caption in column 0 at its natural size. The field goes in column 1 with weightx 1,
   * so the field takes up any extra width. Leaves gbc set for column 1, which later callers
   * overwrite.
   */
  private void addRow(Container topPanel, GridBagLayout gridbag, GridBagConstraints gbc,
                      int row, String text, JTextField field){
    JLabel label = new JLabel(text);
    gbc.gridx = 0;
    gbc.gridy = row;
    // Earlier rows spanned two columns; without this reset the label would cover the field's
    // column.
    gbc.gridwidth = 1;
    gbc.weightx = 0.0;
    gbc.fill = gbc.NONE;
    gbc.anchor = gbc.WEST;
    gridbag.setConstraints(label, gbc);
    topPanel.add(label);

    gbc.gridx = 1;
    gbc.weightx = 1.0;
    gbc.fill = gbc.HORIZONTAL;
    gridbag.setConstraints(field, gbc);
    topPanel.add(field);
  }

  /**
   * All four fields follow the switch, so a proxy that is off shows its stored details greyed out.
   */
  private void enableFields(){
    _proxyHost.setEnabled(_proxySwitch.isSelected());
    _proxyPort.setEnabled(_proxySwitch.isSelected());
    _proxyUser.setEnabled(_proxySwitch.isSelected());
    _proxyPass.setEnabled(_proxySwitch.isSelected());
  }

  /**
   * Telling the three sources apart by identity lets one listener serve both buttons and the
   * switch.
   */
  public void actionPerformed(ActionEvent event){

    if(event.getSource() == _okButton){
      this.okAction();
    }else if(event.getSource() == _cancelButton){
      setVisible(false);
    }else if(event.getSource() == _proxySwitch){
      this.enableFields();
    }
  }

  /**
   * Turning the proxy off keeps the stored details for next time. The dialog hides once the
   * settings are written; a daemon that can't be told doesn't undo the save.
   */
  private void okAction(){

    try{
      // The on/off flag is always saved; the details are saved only when the proxy is on.
      _clientEnv.setUseSocksProxy(_proxySwitch.isSelected());
      if(_proxySwitch.isSelected()){
        // Host and port are trimmed of surrounding spaces; user and password are stored exactly as
        // typed.
        _clientEnv.setSocksProxyHost(_proxyHost.getText().trim());
        _clientEnv.setSocksProxyPort(_proxyPort.getText().trim());
        _clientEnv.setSocksProxyUser(_proxyUser.getText());
        _clientEnv.setSocksProxyPass(new String(_proxyPass.getPassword()));
      }
      _clientEnv.writeProperties(null);
    }catch(Exception e){
      // On a failed save, the error is shown and the dialog stays open so the user can retry or
      // cancel.
      e.printStackTrace();
      BackupGUI.displayError(this, "Unable to save the proxy settings:\n" + e.getMessage());
      return;
    }

    try{
      // Runs only after the file is written, so the daemon is told only about settings already on
      // disk.
      BackupDaemon.sendUpdateWait(_clientEnv);
    }catch(Exception e){
      e.printStackTrace();
    }
    // Logged after every successful save, including when the daemon could not be reached.
    _clientEnv.getLog().logInfo("Proxy options changed");
    this.setVisible(false);
  }
}
