/*
 * Builds a read-only, two-column list of caption and value labels for one backup definition, then
 * adds a Close button that just hides it. Rows are added in order through addRow, which advances a
 * shared constraints object one row each time. Rows for options the environment doesn't use are
 * left out. The file filters are joined into one HTML label, one line per filter.
 */
package uk.co.solvifen.backup.GUI;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import uk.co.solvifen.backup.client.BackupDefinition;
import uk.co.solvifen.backup.client.BackupFilter;
import uk.co.solvifen.backup.client.ClientEnvironment;

/**
 * Modal dialog summarising a backup definition: its name, state, options, catalogue count, file
 * filters and schedule. The schedule texts are the ones the definitions list shows; a missing or
 * empty one reads "Not known".
 */
public class DefinitionPropertiesDialog extends JDialog implements ActionListener {

	private JPanel _infoPanel;
	/**
	 * Shared by every addRow call; its gridy tracks the last row that was filled.
	 */
	private GridBagConstraints _gbc;
	private JButton _closeButton;

	public DefinitionPropertiesDialog(ClientEnvironment clientEnv, Frame parent, BackupDefinition backupDef,
	                                  String frequency, String lastRun, String nextRun) {
		// Modal, so the caller waits until Close or the window's close box hides the dialog.
		super(parent, "Properties of '" + backupDef.getName() + "'", true);

		JPanel fullPanel = new JPanel(new BorderLayout());
		setContentPane(fullPanel);

		_infoPanel = new JPanel(new GridBagLayout());
		_infoPanel.setBorder(new EmptyBorder(8, 8, 4, 8));
		fullPanel.add(_infoPanel, BorderLayout.CENTER);
		_gbc = new GridBagConstraints();
		_gbc.insets = new Insets(2, 4, 2, 4);
		// NORTHWEST keeps short values at the top left when a multi-line filter label makes its
		// row taller.
		_gbc.anchor = GridBagConstraints.NORTHWEST;

		addRow("Name:", backupDef.getName());
		addRow("Active:", yesNo(backupDef.isActive()));
		addRow("Frequency:", orNotKnown(frequency));
		addRow("Last run:", orNotKnown(lastRun));
		addRow("Next run:", orNotKnown(nextRun));
		addRow("Backups kept:", "" + backupDef.getCatCount());
		addRow("Send confirmation email:", yesNo(backupDef.getSendSuccessMail()));
		// Options the main window doesn't offer here are left out, as they have no effect.
		if (clientEnv.getShowDigitalReceipt())
			addRow("Send digital receipt:", yesNo(backupDef.getSendReceipt()));
		if (clientEnv.getUseUnixUtils())
			addRow("Follow symbolic links:", yesNo(backupDef.getFollowLinks()));
		if (ClientEnvironment.isWindows())
			addRow("Use Volume Shadow Copy:", yesNo(backupDef.getUseVolumeShadow()));

		BackupFilter[] filters = backupDef.getFileFilters();
		String filterText = "None";
		// An empty filter array reads "None"; HTML is used only when there is at least one line to
		// break.
		if (filters.length > 0) {
			filterText = "<html>";
			for (int i = 0; i < filters.length; i++) {
				// Include filters read "Only …" and exclude filters read "All but …". The
				// ampersand is escaped first, so the "&lt;" added next is not turned into
				// "&amp;lt;". The description and extensions are escaped, so a "<" in them shows
				// as text instead of being read as markup.
				filterText += (i > 0 ? "<br>" : "") + (filters[i].isIncludeFilteredFiles() ? "Only " : "All but ")
					+ (filters[i].getDescription() + " (" + filters[i].getExtensionsAsString() + ")").replace("&", "&amp;").replace("<", "&lt;");
			}
			filterText += "</html>";
		}
		addRow("File filters:", filterText);

		JPanel buttonPanel = new JPanel(new BorderLayout());
		buttonPanel.setBorder(new EmptyBorder(8, 8, 8, 8));
		fullPanel.add(buttonPanel, BorderLayout.SOUTH);
		_closeButton = new JButton("Close");
		_closeButton.addActionListener(this);
		buttonPanel.add(_closeButton, BorderLayout.EAST);
		getRootPane().setDefaultButton(_closeButton);

		pack();
		setLocationRelativeTo(parent);
	}

	private void addRow(String caption, String value) {
		_gbc.gridx = 0;
		// GridBagConstraints starts gridy at RELATIVE, which is -1, so the first row lands at 0,
		// the second at 1, and so on.
		_gbc.gridy++;
		_gbc.weightx = 0;
		_infoPanel.add(new JLabel(caption), _gbc);
		_gbc.gridx = 1;
		_gbc.weightx = 1;
		_infoPanel.add(new JLabel(value), _gbc);
	}

	private static String yesNo(boolean value) {
		return value ? "Yes" : "No";
	}

	/**
	 * Treats null and "" alike, so a definition that has never run shows "Not known" for its last
	 * run.
	 */
	private static String orNotKnown(String text) {
		return (text == null || text.equals("")) ? "Not known" : text;
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == _closeButton)
			setVisible(false);
	}
}
