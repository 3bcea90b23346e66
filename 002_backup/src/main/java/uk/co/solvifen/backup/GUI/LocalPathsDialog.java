/*
 * Modal dialog that asks for a local path for each selected entry of a backup definition's file
 * tree. The constructor collects the selected nodes and lays out one row per node: the backup
 * path, a text field and a Select button. actionPerformed handles OK, Skip and every Select
 * button, and OK turns the non-empty fields into a map from node to File. Callers show the dialog,
 * which blocks until it is hidden, and then read getMap.
 */
package uk.co.solvifen.backup.GUI;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.UIManager;

import uk.co.solvifen.backup.client.BackupDefinition;
import uk.co.solvifen.backup.client.FileTreeNode;

public class LocalPathsDialog extends JDialog implements ActionListener {

	/**
	 * Built only when OK is pressed; its keys are FileTreeNode and its values File, and rows left
	 * blank get no entry.
	 */
	private Map _localPathsMap;
	private JButton _okButton;
	private JButton _skipButton;
	/**
	 * Maps each Select button to the text field on its row, so actionPerformed can find the field
	 * from the event source.
	 */
	private Map _buttonMap;
	private Map _fieldMap;
	
	public LocalPathsDialog(Frame parent, BackupDefinition backupDef) {
		super(parent, "Local Paths", true);
		
		//Get a collection of the required local paths
		// Rows appear in tree order, one for each selected node.
		List selectedFiles = new ArrayList();
		getSelectedFiles(backupDef.getTree(), selectedFiles);
		
		_buttonMap = new HashMap();
		_fieldMap = new HashMap();
		
		GridBagLayout layout = new GridBagLayout();
		JPanel panel = new JPanel();
		JScrollPane scrollPane = new JScrollPane(panel);
		scrollPane.getVerticalScrollBar().setUnitIncrement(16);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(scrollPane, BorderLayout.CENTER);
		panel.setLayout(layout);

		GridBagConstraints constraints = new GridBagConstraints();
		constraints.insets = new Insets(2, 2, 2, 2);
		
		// Row 0 holds the two column headings, and the post-increment on the second heading leaves
		// row at 1, so the first path row goes below them.
		int row = 0;
		JLabel backupLabel = new JLabel("Backup path");
		constraints.gridx = 0;
		constraints.gridy = row;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.weightx = 0.0;
		constraints.weighty = 0.0;
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.WEST;
		
		layout.setConstraints(backupLabel, constraints);
		panel.add(backupLabel);

		JLabel localLabel = new JLabel("Local path");
		constraints.gridx = 1;
		constraints.gridy = row++;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.weightx = 0.0;
		constraints.weighty = 0.0;
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.WEST;
		
		layout.setConstraints(localLabel, constraints);
		panel.add(localLabel);
		
		Iterator iterator = selectedFiles.iterator();
		while (iterator.hasNext()) {
			FileTreeNode selectedFileNode = (FileTreeNode) iterator.next();
			
			JLabel fileLabel = new JLabel(selectedFileNode.getFile().getPath());
			constraints.gridx = 0;
			constraints.gridy = row;
			constraints.gridwidth = 1;
			constraints.gridheight = 1;
			constraints.weightx = 0.0;
			constraints.weighty = 0.0;
			constraints.fill = GridBagConstraints.NONE;
			constraints.anchor = GridBagConstraints.WEST;
			
			layout.setConstraints(fileLabel, constraints);
			panel.add(fileLabel);

			JTextField fileField = new JTextField("", 20);
			constraints.gridx = 1;
			constraints.gridy = row;
			constraints.gridwidth = 1;
			constraints.gridheight = 1;
			// Only the text field column takes extra width and fills it, so widening the dialog
			// stretches the fields while labels and buttons keep their size.
			constraints.weightx = 1.0;
			constraints.weighty = 0.0;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.anchor = GridBagConstraints.WEST;
			
			layout.setConstraints(fileField, constraints);
			panel.add(fileField);
			_fieldMap.put(selectedFileNode, fileField);
			
			JButton buttonSelect = new JButton("Select...");
			constraints.gridx = 2;
			// The row advances only after the button, the last cell, so label, field and button
			// share a row; with two nodes they take rows 1 and 2.
			constraints.gridy = row++;
			constraints.gridwidth = 1;
			constraints.gridheight = 1;
			constraints.weightx = 0.0;
			constraints.weighty = 0.0;
			constraints.fill = GridBagConstraints.NONE;
			constraints.anchor = GridBagConstraints.WEST;
			
			layout.setConstraints(buttonSelect, constraints);
			panel.add(buttonSelect);

			_buttonMap.put(buttonSelect, fileField);
			buttonSelect.addActionListener(this);
		}
		
		// An empty label spanning all three columns with weighty 1.0 takes the spare vertical
		// space and keeps the rows at the top; with two nodes it sits on row 3.
		JLabel spaceLabel = new JLabel();
		constraints.gridx = 0;
		constraints.gridy = row++;
		constraints.gridwidth = 3;
		constraints.gridheight = 1;
		constraints.weightx = 0.0;
		constraints.weighty = 1.0;
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.WEST;
		
		layout.setConstraints(spaceLabel, constraints);
		panel.add(spaceLabel);
		
		_okButton = new JButton("OK");
		_okButton.addActionListener(this);
		
		_skipButton = new JButton("Skip Local Paths");
		_skipButton.addActionListener(this);
		
		JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 6, 0));
		buttonPanel.add(_okButton);
		buttonPanel.add(_skipButton);
		
		JPanel southPanel = new JPanel();
		southPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		southPanel.add(buttonPanel);
		getContentPane().add(southPanel, BorderLayout.SOUTH);
		
		pack();
		// The fixed size replaces the packed size, and the scroll pane handles lists taller than
		// the window.
		setSize(600, 300);
		setLocationRelativeTo(parent);
	}
	
	/**
	 * Depth-first walk: a selected node is added and its children are not visited, so a selected
	 * folder yields one row rather than one per file beneath it, while an unselected node is
	 * searched through its children.
	 */
	private void getSelectedFiles(FileTreeNode node, List selectedFiles) {
		if (node.isSelected()) {
			selectedFiles.add(node);
		} else {
			FileTreeNode[] children = node.getChildren();
			for (int i = 0; i < children.length; i++) {
				getSelectedFiles(children[i], selectedFiles);			
			}
		}
	}

	public void actionPerformed(ActionEvent e) {
		//Has the OK button been pressed ??
		if (e.getSource() == _okButton) {
			//Build a map of backup paths to real local paths
			_localPathsMap = new HashMap();
			
			Iterator iterator = _fieldMap.keySet().iterator();
			while (iterator.hasNext()) {
				FileTreeNode node = (FileTreeNode) iterator.next();
				
				JTextField field = (JTextField) _fieldMap.get(node);
				String path = field.getText();
				// Empty text counts as no answer for that node, so the map may have fewer entries
				// than there are rows, or none at all.
				if (!path.equals("")) {
					_localPathsMap.put(node, new File(path));
				}
			}
			
			hide();
		} else if (e.getSource() == _skipButton) {
			hide();
		} else {
			JTextField field = (JTextField) _buttonMap.get(e.getSource());
			if (field != null) {
				//Set the dialog's text to something relevant
				UIManager.put("FileChooser.fileNameLabelText", "Folder/File name");
							
				JButton buttonSelect = (JButton) e.getSource();

				// The UIManager default set just above is read when this chooser is built, so it
				// must come first; it also stays in force for later choosers in the process.
				JFileChooser jfc = new JFileChooser();
				jfc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
				jfc.setSelectedFile(new File(field.getText()));
				jfc.setDialogTitle("Select Local Path");
				jfc.setApproveButtonText("Select");
				jfc.setApproveButtonMnemonic('s');
				jfc.setApproveButtonToolTipText("Use selected file as local path");
						
				int returnVal = jfc.showOpenDialog(this);
				// Only an approved choice is written back; cancelling leaves the field as it was.
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					File file = jfc.getSelectedFile();
					field.setText(file.toString());
				}
			}
		}
	}
	
	/**
	 * Returns null if OK was never pressed, so callers must check before use.
	 */
	public Map getMap() {
		return _localPathsMap;
	}
}
