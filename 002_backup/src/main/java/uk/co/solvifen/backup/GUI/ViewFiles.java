/*
 * Lists catalogue entries in a single-selection, six-column table: icon, name, absolute path,
 * size, modified date and a backed-up text supplied by the caller. Each node is kept in
 * _catalogueNodes at the same index as its row, so getSelectedCTN maps the selected row back to
 * its node. Selection listeners supplied by callers attach to the table's selection model, and
 * refresh empties both the rows and the nodes.
 */
package uk.co.solvifen.backup.GUI;

import java.awt.Color;
import java.awt.GridLayout;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import uk.co.solvifen.backup.CatalogueTreeNode;

public class ViewFiles {
    private JPanel _viewPanel;
    private JTable _display;
    private String[] _columns = new String[6];
    private String[][] _rows;
    /**
     * Element i is the node shown in table row i; addCatalogueNode and refresh keep the two lists
     * in step.
     */
    private Vector _catalogueNodes = new Vector();
    private DefaultTableModel _tableModel;

    public ViewFiles() {

        _viewPanel = new JPanel();
        _viewPanel.setLayout( new GridLayout( 1, 1 ) );

        _columns[0] = " ";
        _columns[1] = "Name";
        _columns[2] = "Location";
        _columns[3] = "Size";
        _columns[4] = "Date Modified";
        _columns[5] = "Date Backed Up";

 
        // A BackupTableModel is stored in a DefaultTableModel field, so it is a DefaultTableModel
        // subclass.
        _tableModel = new BackupTableModel();
        for( int i = 0; i < 6; i++ ) {
            _tableModel.addColumn( _columns[i] );
        }

        _display = new JTable( _tableModel );

        _display.getColumn(_columns[0]).setPreferredWidth(16);
        _display.getColumn(_columns[1]).setPreferredWidth(82);
        // The location column gets by far the most width because it holds full absolute paths.
        _display.getColumn(_columns[2]).setPreferredWidth(500);
        _display.getColumn(_columns[3]).setPreferredWidth(43);
        _display.getColumn(_columns[4]).setPreferredWidth(150);
        _display.getColumn(_columns[5]).setPreferredWidth(150);
        _display.getColumn(_columns[0]).setResizable(false);
        _display.setShowGrid(false);
        _display.getSelectionModel().setSelectionMode(ListSelectionModel.
                SINGLE_SELECTION);
        _display.getTableHeader().setReorderingAllowed(false);

        JScrollPane scrollPane = new JScrollPane( _display );
        scrollPane.getViewport().setBackground( Color.white );
        _viewPanel.add( scrollPane );
        _viewPanel.setVisible( true );

    }

    /**
     * Returns null when no row is selected, instead of indexing with -1.
     */
    public CatalogueTreeNode getSelectedCTN() {
        int index = _display.getSelectedRow();

        if( index != -1 ) {
            return( (CatalogueTreeNode) _catalogueNodes.get( index ) );
        } else {
            return( null );
        }
    }

    /**
     * Appends the node and its row at the end without changing the selection.
     */
    public void addCatalogueNode( CatalogueTreeNode ctn, String backedup ) {
        _catalogueNodes.add( ctn );

        Object[] row = setRow(ctn, backedup);

        _tableModel.addRow(row);

        int rowIndex = _catalogueNodes.size() - 1;
    }

    private Object[] setRow( CatalogueTreeNode ctn, String backedup ) {

        Object[] row = new Object[6];

        row[0] = new ImageIcon("logo_backup_item.gif");

        // Set the name
        row[1] = ctn.getName();

        // Set the location
        row[2] = ctn.getFile().getAbsolutePath();

        // Set the size
        row[3] = Long.toString(ctn.getFileLength());

        // Set the date modified
        row[4] = ctn.getModifiedDate();

        // Set the date backed up
        row[5] = backedup;

        return row;
    }

    public int getSelectedRow() {
        return( _display.getSelectedRow() );
    }

    public void addListSelectionListener( ListSelectionListener lsl) {
        _display.getSelectionModel().addListSelectionListener(lsl);
    }

    public JPanel getPanel() {
        return _viewPanel;
    }

    /**
     * Clears the nodes first, then removes row 0 as many times as there were rows at the start;
     * each removal shifts the rest up, so 3 rows take three removeRow(0) calls. A failure on one
     * row is printed, and the loop moves on to the next.
     */
    public void refresh() {

        _catalogueNodes.clear();

        try {
            int tempRow = _tableModel.getRowCount();

            for (int i = 0; i < tempRow; i++) {
                try {
                    _tableModel.removeRow(0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }



    }
}
