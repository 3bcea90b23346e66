/*
 * Presents a dialog for managing the named servers of each virtual server type held by the
 * VirtualBackupFileManager singleton. One combo box lists the types and a second lists the server
 * names of the selected type. setServersNameSelection rebuilds the second list whenever the type
 * changes or a name is added or removed. Add and Remove change the selected VirtualServerDef, call
 * saveVals to persist the change, then refresh the names list. Any exception raised while handling
 * a click is shown in an error box.
 */
package uk.co.solvifen.backup.GUI;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import uk.co.solvifen.backup.client.VirtualBackupFileManager;
import uk.co.solvifen.backup.client.VirtualServerDef;

public class VServerAdminDialog extends JDialog implements ActionListener {
    
    /**
     * Taken once from the singleton; every lookup and save below goes through it.
     */
    private VirtualBackupFileManager virtualBackupFileManager = VirtualBackupFileManager.getInstance();
    
    private JPanel _mainPanel;
    private JPanel _typeSelectionPanel;
    private JPanel _newNamePanel;
    private JPanel _actionPanel;

    private JComboBox _serverDefs;
    private JComboBox _serverNames;

    private JTextField _serverName;

    private JButton _addServer;
    private JButton _remServer;
    private JButton _cancelBtn;

    private JLabel _serverNameLbl;

    
    public VServerAdminDialog(JFrame parent) {
        super(parent);
        
        setLocationRelativeTo(parent);
        setTitle("Virtual Server Admin");
        setSize(300,200);
        setResizable(false);
        
        _mainPanel            = new JPanel(new GridLayout(4,1));
        _typeSelectionPanel   = new JPanel(new GridLayout(2,2));
        _newNamePanel         = new JPanel(new FlowLayout(FlowLayout.LEFT));
        _actionPanel          = new JPanel(new FlowLayout(FlowLayout.LEFT));
        
        
        _serverDefs           = new JComboBox();
        _serverDefs.addActionListener(this);

        _serverNames          = new JComboBox();
        _serverName           = new JTextField(30);

        _addServer            = new JButton("Add");
        _addServer.addActionListener(this);
        
        _remServer            = new JButton("Remove");
        _remServer.addActionListener(this);

        _cancelBtn            = new JButton("Close");
        _cancelBtn.addActionListener(this);
        
        _serverNameLbl        = new JLabel("New server name:");

        
        getContentPane().add(_mainPanel);
        _typeSelectionPanel.add(new JLabel("Server types:"));
        _typeSelectionPanel.add(new JLabel("Server names:"));
        _typeSelectionPanel.add(_serverDefs);
        _typeSelectionPanel.add(_serverNames);
        _newNamePanel.add(_serverNameLbl);
        _newNamePanel.add(_serverName);
        _actionPanel.add(_addServer);
        _actionPanel.add(_remServer);
        _actionPanel.add(_cancelBtn);
        
        _mainPanel.add(_typeSelectionPanel);
        _mainPanel.add(_newNamePanel);
        _mainPanel.add(_actionPanel);
        
        _mainPanel.setSize(_mainPanel.getPreferredSize());
                
        // Types are added in the iteration order of the manager's map values. The first one added
        // becomes the selected type.
        for (VirtualServerDef def:(Collection<VirtualServerDef>) virtualBackupFileManager.getVirtualServerDefs().values()) {
            _serverDefs.addItem(def);
        }
        
        // Fills the names list for the initially selected type. With no types, the selection is
        // null and getSelectedServerDefRef throws a NullPointerException, so construction needs at
        // least one type.
        setServersNameSelection();
        
    }
    
    
    private String getSelectedServerDefRef() {
        
        // Returns the ref of the selected type. Callers look the definition up again through the
        // manager by this ref rather than using the combo box's object.
        VirtualServerDef selVal = (VirtualServerDef) _serverDefs.getSelectedItem();        
        return selVal.getRef();
    }
    
    private void setServersNameSelection() {
        // The list is cleared and refilled from the manager, so after an add or remove it shows
        // the definition as stored.
        _serverNames.removeAllItems();
        String selectedServerDefRef = getSelectedServerDefRef();
        VirtualServerDef selectedServerDef = virtualBackupFileManager.getVirtualServerDef(selectedServerDefRef);
        Iterator iter = selectedServerDef.getServerNames().iterator();
        while (iter.hasNext()) {
            _serverNames.addItem(iter.next());
        }
    }
    
    public void actionPerformed(ActionEvent event) {
        
        try {
            String command = event.getActionCommand();
            Object source = event.getSource();
            
            // Each source is checked in its own if rather than an else-if chain; only one can
            // match a given event.
            if (source.equals(_serverDefs)) {
                setServersNameSelection();
    		}
            
            // Close only hides the dialog and clears the name field. The lists keep their contents
            // if the dialog is shown again.
            if (source.equals(_cancelBtn)) {
    			setVisible(false);
                _serverName.setText("");
    		}
            
            if (source.equals(_addServer)) {
                String newServerName = _serverName.getText();
                // Blank or whitespace-only input is rejected, but an accepted name is stored
                // untrimmed, so ' web ' is added with its spaces.
                if( newServerName==null || newServerName.trim().equals("")) {
                    JOptionPane.showMessageDialog(_mainPanel,"Please enter a name","Error",JOptionPane.WARNING_MESSAGE);
                } else {
                    VirtualServerDef selectedServerDef = virtualBackupFileManager.getVirtualServerDef(getSelectedServerDefRef());
                    selectedServerDef.addVServer(newServerName);
                    // The change is saved right away, before the field is cleared and the list
                    // refreshed.
                    virtualBackupFileManager.saveVals();
                    _serverName.setText("");
                    setServersNameSelection();
                }
    		}
            
            if (source.equals(_remServer)) {
                String newServerName = _serverName.getText();
                String selectedServerDefRef = getSelectedServerDefRef();
                VirtualServerDef selectedServerDef = virtualBackupFileManager.getVirtualServerDef(selectedServerDefRef);
                Collection serverList = selectedServerDef.getServerNames();
                // Remove works on the item selected in the names list, not on the text field. An
                // empty list gives a null selection, which is reported as not existing unless the
                // collection contains null.
                if( serverList.contains(_serverNames.getSelectedItem())) {
                    // Only OK proceeds; Cancel or closing the confirmation leaves everything
                    // unchanged.
                    if(JOptionPane.showConfirmDialog(_mainPanel, "You are about to remove '"+_serverNames.getSelectedItem()+"'","Remove server", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
                        VirtualServerDef virtualServerDef = virtualBackupFileManager.getVirtualServerDef(getSelectedServerDefRef());
                        virtualServerDef.removeVServer(_serverNames.getSelectedItem().toString());
                        virtualBackupFileManager.saveVals();
                        _serverName.setText("");
                        setServersNameSelection();
                    }
                } else {
                    JOptionPane.showMessageDialog(_mainPanel,"Server does not exist!","Error",JOptionPane.WARNING_MESSAGE);
                }
            }
            
        } catch (Exception e) {
            // toString is used so the exception's class name still appears when its message is
            // null.
            displayError(e.toString());
            e.printStackTrace();
        }
        
    }
    
    
    /**
     * Shows a modal error box over this dialog.
     */
    public void displayError(String message){
        JOptionPane.showMessageDialog(this,
                                      message,
                                      "Error",
                                      JOptionPane.ERROR_MESSAGE);
    }
    
}
