package uk.co.solvifen.backup.GUI;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import uk.co.solvifen.backup.CatalogueTreeNode;
import uk.co.solvifen.backup.HexUtils;
import uk.co.solvifen.backup.Stat;
import uk.co.solvifen.backup.client.BackupDefinition;
import uk.co.solvifen.backup.client.ClientEnvironment;
import uk.co.solvifen.backup.client.FileCountListener;
import uk.co.solvifen.backup.client.FileCounter;
import uk.co.solvifen.backup.client.FileTreeNode;

/**
 * Modal dialog describing one file or folder: either a local one from the backup tree, whose size
 * and contents a background thread counts while the dialog is up, or one in a backup catalogue,
 * described from the catalogue alone.
 */
public class PropertiesDialog extends JDialog implements ActionListener, FileCountListener, Runnable {

	private JPanel _infoPanel;
	private GridBagConstraints _gbc;
	private JLabel _sizeField, _contentsField;
	private JButton _closeButton;
	private FileCounter _counter;
	private long _lastUpdate;
	/**
	 * Cleared on the event thread when the dialog closes; the counting thread then stops at its
	 * next callback.
	 */
	volatile boolean _run;

	private static SimpleDateFormat _df = new SimpleDateFormat("E d MMM yyyy HH:mm");

	/**
	 * A local file or folder of the backup tree. Links are followed as the definition says.
	 */
	public PropertiesDialog(ClientEnvironment clientEnv, Frame parent, BackupDefinition backupDef, File file) {
		super(parent, "Properties of '" + nameOf(file) + "'", true);
		createPanels();

		// Without the Unix utilities a link can't be told from its target.
		boolean isLink = false;
		if (clientEnv.getUseUnixUtils()) {
			try {
				isLink = new Stat(file.getPath(), false).getIsLnk();
			} catch (IOException e) {
				// Taken as not a link
			}
		}
		boolean followLinks = backupDef.getFollowLinks();

		addRow("Name:", nameOf(file));
		addRow("Location:", file.getParent() == null ? "" : file.getParent());
		addRow("Type:", isLink ? "Symbolic link" : file.isDirectory() ? "Folder" : file.isFile() ? "File" : "Not found");
		addRow("Modified:", file.exists() ? _df.format(new Date(file.lastModified())) : "");
		_sizeField = addRow("Size:", "Counting...");
		// The counter goes into a linked folder only when links are followed.
		if (file.isDirectory() && (!isLink || followLinks))
			_contentsField = addRow("Contains:", "Counting...");
		addCloseButton(parent);

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				_run = false;
			}
		});

		_counter = new FileCounter(clientEnv, file, followLinks);
		// Set before the thread starts, or its first callback would stop it.
		_run = true;
		new Thread(this).start();
	}

	/**
	 * A file or folder in a backup catalogue. No environment is needed.
	 */
	public PropertiesDialog(ClientEnvironment clientEnv, Frame parent, CatalogueTreeNode node) {
		super(parent, "Properties of '" + node.getName() + "'", true);
		createPanels();

		File file = node.getFile();
		addRow("Name:", node.getName());
		addRow("Location:", file == null || file.getParent() == null ? "" : file.getParent());
		addRow("Type:", node.isLink() ? "Symbolic link" : node.isDir() ? "Folder" : "File");
		addRow("Modified:", node.getModifiedDate() == null ? "Not known" : _df.format(node.getModifiedDate()));
		addRow("Size:", sizeText(node.totalSize()));
		if (node.isDir())
			addRow("Contains:", contentsText(node.totalFiles(), countBelow(node, false), countBelow(node, true)));
		addRow("Attributes:", node.getAttributes() == null ? "None" : node.getAttributes().getAsString(node.isDir()).trim());
		addCloseButton(parent);
	}

	private void createPanels() {
		JPanel fullPanel = new JPanel(new BorderLayout());
		setContentPane(fullPanel);

		_infoPanel = new JPanel(new GridBagLayout());
		_infoPanel.setBorder(new EmptyBorder(8, 8, 4, 8));
		fullPanel.add(_infoPanel, BorderLayout.CENTER);
		_gbc = new GridBagConstraints();
		_gbc.insets = new Insets(2, 4, 2, 4);
		_gbc.anchor = GridBagConstraints.WEST;
	}

	private JLabel addRow(String caption, String value) {
		_gbc.gridx = 0;
		_gbc.gridy++;
		_gbc.weightx = 0;
		_infoPanel.add(new JLabel(caption), _gbc);
		JLabel field = new JLabel(value);
		_gbc.gridx = 1;
		_gbc.weightx = 1;
		_infoPanel.add(field, _gbc);
		return field;
	}

	private void addCloseButton(Frame parent) {
		JPanel buttonPanel = new JPanel(new BorderLayout());
		buttonPanel.setBorder(new EmptyBorder(8, 8, 8, 8));
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		_closeButton = new JButton("Close");
		_closeButton.addActionListener(this);
		buttonPanel.add(_closeButton, BorderLayout.EAST);
		getRootPane().setDefaultButton(_closeButton);

		// Room for the counts, which are longer than the "Counting..." they replace.
		pack();
		setSize(Math.max(getWidth(), 360), getHeight());
		setLocationRelativeTo(parent);
	}

	/**
	 * A root such as "/" has no name of its own.
	 */
	private static String nameOf(File file) {
		return file.getName().equals("") ? file.getPath() : file.getName();
	}

	private static String sizeText(long size) {
		return HexUtils.formatBytes(size) + " (" + size + " bytes)";
	}

	private static String contentsText(long files, long folders, long links) {
		return files + (files == 1 ? " file, " : " files, ") + folders + (folders == 1 ? " folder" : " folders")
			+ (links == 0 ? "" : ", " + links + (links == 1 ? " link" : " links"));
	}

	/**
	 * The folders, or the links, anywhere below the node.
	 */
	private static long countBelow(CatalogueTreeNode node, boolean links) {
		long count = 0;
		CatalogueTreeNode[] children = node.getChildren();
		for (int i = 0; i < children.length; i++) {
			if (links ? children[i].isLink() : children[i].isDir())
				count++;
			count += countBelow(children[i], links);
		}
		return count;
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == _closeButton) {
			_run = false;
			setVisible(false);
		}
	}

	/**
	 * Runs on the counting thread. The RuntimeException that a callback throws to stop the count
	 * ends it quietly, leaving the last figures shown.
	 */
	public void run() {
		try {
			_counter.setFileCountListener(this);
			_counter.count();
		} catch (RuntimeException e) {
			// Stopped
		}
	}

	public void updateFileCount(FileCounter counter) {
		if (!_run)
			throw new RuntimeException(); // We want to stop counting

		long now = System.currentTimeMillis();
		// Don't bother updating if we last updated less than 200ms ago
		if (now - _lastUpdate > 200) {
			_lastUpdate = now;
			showCount(counter.getSize(), counter.getFileCount(), counter.getDirectoryCount(), counter.getLinkCount());
		}
	}

	public void missingFile(FileTreeNode node) {
	}

	public void finishedFileCount(FileCounter counter) {
		showCount(counter.getSize(), counter.getFileCount(), counter.getDirectoryCount(), counter.getLinkCount());
	}

	/**
	 * The counter counts a folder it starts from among the folders, so that one is taken off.
	 */
	private void showCount(final long size, final long files, final long folders, final long links) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				_sizeField.setText(sizeText(size));
				if (_contentsField != null)
					_contentsField.setText(contentsText(files, Math.max(0, folders - 1), links));
			}
		});
	}
}
