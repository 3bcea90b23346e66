package uk.co.solvifen.backup.GUI;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The Client Log tab: shows the log file, which ClientLog writes in UTF-8 and which the GUI and
 * the daemon both append to. The file is read again on each refresh(), so new lines appear.
 */
public class ClientLogPanel extends JPanel {

	private File _logFile;
	private JTextArea _text;

	public ClientLogPanel(File logFile) {
		super(new BorderLayout());
		_logFile = logFile;

		_text = new JTextArea();
		_text.setEditable(false);
		_text.setFont(new Font("Monospaced", Font.PLAIN, 12));
		add(new JScrollPane(_text), BorderLayout.CENTER);
	}

	/**
	 * Reads the log again and scrolls to its last line. A log not yet written shows as empty; one
	 * that can't be read shows the reason instead.
	 */
	public void refresh() {
		String text = "";
		if (_logFile.exists()) {
			try {
				RandomAccessFile file = new RandomAccessFile(_logFile, "r");
				try {
					// The length is read once, as the daemon may be appending meanwhile.
					byte[] bytes = new byte[(int) file.length()];
					file.readFully(bytes);
					text = new String(bytes, "UTF-8");
				} finally {
					file.close();
				}
			} catch (IOException e) {
				text = "Unable to read " + _logFile + ":\n" + e.toString();
			}
		}
		_text.setText(text);
		_text.setCaretPosition(_text.getDocument().getLength());
	}
}
