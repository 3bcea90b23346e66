package uk.co.solvifen.backup.GUI;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * Rows hold seven strings: column 0 is the backup name and columns 1 to 6 are displayed.
 * getValueAt shifts by one, and setStatus writes column 6, shown as Status.
 */
public class OfflineUploadTableModel extends AbstractTableModel {

    String[] _columns = new String[] {"User", "Definition", "Date", "Files", "Bytes", "Status"};
    String[][] _data = new String[0][0]; // Column 0 holds the backup name and is not displayed.

    public void setData(final String[][] values) {
        _data = values;
        fireTableDataChanged();
    }

    public String getOfflineBackupName(final int rowIndex) {
        return _data[rowIndex][0];
    }

    /**
     * Called by the upload thread, so the row is changed on the event thread, which paints the table.
     */
    public void setStatus(final int rowIndex, final String status) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                _data[rowIndex][6] = status;
                fireTableDataChanged();
            }
        });
    }

    public int getRowCount() {
        return _data.length;
    }

    public int getColumnCount() {
        return _columns.length;
    }

    public String getColumnName(final int column) {
        return (column >= 0 && column < _columns.length) ? _columns[column] : "";
    }

    public Object getValueAt(final int row, final int column) {
        return _data[row][column + 1];
    }
}
