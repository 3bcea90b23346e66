/*
 * Modal dialog for deleting one named backup definition from the local software, from the server,
 * or both, with each checkbox preset by the caller. OK runs okAction, which asks ViewDefinitions
 * to remove the definition and Restore to delete its server data, each only when its box is
 * ticked, and then hides. Cancel just hides. The dialog returns no result: its effects happen only
 * through the two collaborators passed in.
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
import javax.swing.JSeparator;
import javax.swing.border.EmptyBorder;

import uk.co.solvifen.backup.client.ClientEnvironment;

public class DeleteDefinitionDialog extends JDialog implements ActionListener
{
	private JButton _okButton, _cancelButton;
	private JCheckBox _deleteFromClient;
	private JCheckBox _deleteFromServer;
	/**
	 * Used only during construction, to decide whether the password notice appears.
	 */
	private ClientEnvironment _clientEnv;
    private ViewDefinitions _viewDefs;
    private Restore _restore;
    private String _backupDefName;

    /**
     * Wrapping the text in html makes JLabel honour the <br> line breaks.
     */
    private static String LABEL_START="<html>";
    private static String LABEL_END="</html>";

	public DeleteDefinitionDialog(ClientEnvironment clientEnv, Frame parent, ViewDefinitions viewDefs, Restore restore,
                                  String defName, boolean deleteFromClient, boolean deleteFromServer)
	{
		super(parent, "Delete Backup Definition: "+defName, true);
		_clientEnv=clientEnv;
        _viewDefs=viewDefs;
        _restore=restore;
        _backupDefName=defName;

		GridBagLayout gridbag    = new GridBagLayout();
		Container contentPane = getContentPane();
		contentPane.setLayout(gridbag);
		GridBagConstraints c;
		c = new GridBagConstraints();
		c.insets = new Insets(2,2,2,2);

        		// Set once and then advanced by gridy, which stacks the checkboxes, notes and
        		// separator in column 0, rows 0–4.
        		c.gridx = 0;
        		c.gridy = 0;
        		c.gridwidth = 1;
        		c.gridheight = 1;
        		c.weightx = 1.0D;
        		c.weighty = 0.0D;
        		c.fill = c.NONE;
        		c.anchor = c.WEST;

        		_deleteFromClient=new JCheckBox("Delete from software", deleteFromClient);
        		gridbag.setConstraints(_deleteFromClient, c);
        		contentPane.add(_deleteFromClient);

        		++c.gridy;
        		JLabel deleteFromClientLabel=new JLabel(LABEL_START+
                    "This cancels your definition so it will no longer back up. It DOES NOT<br>"+
                    "erase any data that is saved on our servers which will continue to be<br>"+
                    "stored for you and is part of your allocation.<br>"+
                    "If you wish to also remove the files stored on our servers please tick<br>"+
                    "the box below as well and then click OK."+
                    LABEL_END);
        		gridbag.setConstraints(deleteFromClientLabel, c);
        		contentPane.add(deleteFromClientLabel);

        		++c.gridy;
        		JSeparator separator=new JSeparator(JSeparator.HORIZONTAL);
        		// The separator alone fills horizontally. Fill and anchor are restored afterwards
        		// so later rows stay left-aligned at their natural size.
        		c.fill = GridBagConstraints.HORIZONTAL;
                			c.anchor = GridBagConstraints.CENTER;
        		gridbag.setConstraints(separator, c);
        		contentPane.add(separator);
        		c.fill = GridBagConstraints.NONE;
                			c.anchor = GridBagConstraints.WEST;

        		++c.gridy;
        		_deleteFromServer=new JCheckBox("Delete from server", deleteFromServer);
        		gridbag.setConstraints(_deleteFromServer, c);
        		contentPane.add(_deleteFromServer);

        		++c.gridy;
        		// The password sentence is added only when getPasswordOnRestore is true.
        		JLabel deleteFromServerLabel=new JLabel(LABEL_START+
                    "By ticking this box all existing data relating to this definition that we<br>"+
                    "are storing on our servers for you WILL BE DELETED. <br>"+
                    "Your storage allocation will be reduced BUT PLEASE BE AWARE THAT<br>"+
                    "THIS DATA WILL BE ERASED AND CAN NEVER BE RESTORED.<br>"+
                    "(Please note that depending on the amount of data you may be deleting<br>"+
                    "from our servers this could take up to 30 minutes and as such the<br>"+
                    "software should be left alone whilst deleting data)"+(_clientEnv.getPasswordOnRestore()?"<br>For security when deleting data from our servers you will be prompted<br>for your password.":"")+
                    LABEL_END);
        		gridbag.setConstraints(deleteFromServerLabel, c);
        		contentPane.add(deleteFromServerLabel);

		c.gridx      = 0;
		// Row 5 follows the five stacked rows. weighty 1 gives it the spare height, and EAST
		// right-aligns the buttons.
		c.gridy      = 5;
		c.gridwidth  = 1;
		c.gridheight = 1;
		c.weightx    = 0.0D;
		c.weighty    = 1.0D;
		c.fill       = c.NONE;
		c.anchor     = c.EAST;
        		JPanel buttonHolder=new JPanel(new GridLayout(1,2,6,0));
        		buttonHolder.setBorder(new EmptyBorder(8,8,8,8));
        		gridbag.setConstraints(buttonHolder,c);
		contentPane.add(buttonHolder);

		_okButton = new JButton("OK");
		_okButton.addActionListener(this);
        		buttonHolder.add(_okButton);
        		// Enter triggers OK, so it applies whichever deletions are ticked.
        		rootPane.setDefaultButton(_okButton);
		_cancelButton = new JButton("Cancel");
		_cancelButton.addActionListener(this);
        		buttonHolder.add(_cancelButton);

		setResizable(false);
		pack();

		// Position the dialog relative to the parent
		setLocationRelativeTo(parent);
	}

	/**
	 * Closing from the window frame does not reach this method, so, as with Cancel, nothing is
	 * deleted.
	 */
	public void actionPerformed(ActionEvent e)
	{
		if(e.getSource()==_okButton)
		{
			okAction();
		}
		else if(e.getSource()==_cancelButton)
		{
			setVisible(false);
		}
	}

    private void okAction()
    {
        // The local removal runs before the server deletion. With both boxes ticked both run, and
        // with neither ticked the dialog only hides.
        if(_deleteFromClient.isSelected())
            _viewDefs.removeDefinition(_backupDefName);

        if(_deleteFromServer.isSelected())
            _restore.deleteDefinition(_backupDefName);

        setVisible(false);
    }
}
