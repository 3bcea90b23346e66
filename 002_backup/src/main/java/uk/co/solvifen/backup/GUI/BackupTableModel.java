package uk.co.solvifen.backup.GUI;

import java.util.Vector;

import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;

public class BackupTableModel extends DefaultTableModel {
	public BackupTableModel(Object [][] data, Object [] columnNames) {
		super(data, columnNames);
	}
	public BackupTableModel() {
		super();
	}
	/**
	 * Every cell is read-only.
	 */
	public boolean isCellEditable(int row, int column) {
		return false;
	}
	public Class getColumnClass(int columnIndex) {
		// The column type is taken from row 0, or is Object with no rows. A null value there is
		// treated as String.
		if (getRowCount() == 0) return super.getColumnClass(columnIndex);
		Object o = getValueAt(0, columnIndex);
		if (o == null) o = "";
		return o.getClass();
	}
	/**
	 * Drops all rows at once and sends one full-table change event.
	 */
	public void removeAllRows() {
		dataVector = new Vector();
		fireTableChanged(new TableModelEvent(this));
	}
}
