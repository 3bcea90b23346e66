/*
 * Shows each backup definition file that BudFilter accepts in the definitions directory as one row
 * of a single-selection table, with its schedule text, last run, next run and active flag; the run
 * times come from a schedule file in the same directory. The constructor builds the table and
 * calls readData, which deserializes the files in sorted order and appends each definition to both
 * _backupDefinitions and the table model. The vector and the model rows share indices, so every
 * add, remove and update changes both at the same position. Selection changes reach one registered
 * ViewDefChangeListener, but only after the owning BackupGUI has had a chance to save unsaved
 * edits. A popup-trigger click on a row opens a properties dialog for it.
 */
package uk.co.solvifen.backup.GUI;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

import uk.co.solvifen.backup.InvalidArgumentException;
import uk.co.solvifen.backup.client.BackupDaemon;
import uk.co.solvifen.backup.client.BackupDaemonException;
import uk.co.solvifen.backup.client.BackupDefinition;
import uk.co.solvifen.backup.client.BackupSchedule;
import uk.co.solvifen.backup.client.BudFilter;

public class ViewDefinitions implements ListSelectionListener,
                                        ActionListener,
                                        MouseListener {
    private BackupGUI _backup;
    private JPanel _viewPanel;
    private File _backupDirectory;
    private BackupSchedule _schedule;
    private String _backupSchedule;
    private JTable _display;
    /**
     * Column headers in table order; index 0 is a single space for the icon column. getColumn
     * looks columns up by header value, so the headers must stay distinct.
     */
    private String[] _columns = new String[6];
    private String[][] _rows;
    /**
     * Holds BackupDefinition objects; element i is the definition shown in table row i. No row
     * sorter is installed, so view rows and model rows match.
     */
    private Vector _backupDefinitions = new Vector();
    /**
     * Only one listener is kept. valueChanged, removeDefinition and refresh call it directly, so
     * it must be registered before any of these runs.
     */
    private ViewDefChangeListener _listener = null;
    /**
     * Row whose definition was last passed to the listener, or -1 for none. It filters out repeat
     * events for the same row and is the row restored when the user cancels a switch.
     */
    private int _lastRow = -1;
    private BackupTableModel _tableModel;
    private JPopupMenu _popup;
    /**
     * Row under the pointer at the last popup trigger, or -1 when the pointer was not over a row;
     * actionPerformed reads it.
     */
    private int _popupRow;
    private JMenuItem _propItem;

    /**
     * A missing directory ends the process with status 1 after an error dialog, instead of
     * throwing. The schedule file is resolved inside the definitions directory.
     */
    public ViewDefinitions( BackupGUI backup, File backupDirectory, String backupSchedule )
        throws Exception {

        _viewPanel = new JPanel();

        if( !backupDirectory.isDirectory() ) {
            backup.displayError( "The back up definitions directory does not exist." );
            System.exit(1);
        }
        _backup = backup;
        _backupDirectory = backupDirectory;
        _backupSchedule = backupSchedule;
        _viewPanel.setLayout( new GridLayout( 1, 1 ) );

        _schedule = BackupSchedule.load( new File(_backupDirectory, 
                                                   _backupSchedule ) );
        _columns[1] = "Name";
        _columns[2] = "Frequency";
        _columns[3] = "Last Run";
        _columns[4] = "Next Run";
        _columns[5] = "Active";
        _columns[0] = " ";

        _tableModel = new BackupTableModel();
        // The model's columns must exist before readData adds rows, because setRow returns six
        // cells in this column order.
        for( int i = 0; i < 6; i++ )
            _tableModel.addColumn( _columns[i] );

        //this renderer is to align the text on the column in the centre
        DefaultTableCellRenderer dtcr = new DefaultTableCellRenderer();

        // Any failure while reading is printed and rethrown as a generic Exception, so the caller
        // sees only the message.
        try {
            readData();
        } catch( Exception e ) {
            e.printStackTrace();
            throw new Exception( "Problem with reading files" );
        }

        _display = new JTable( _tableModel );
        // Adds 12 pixels to the default row height.
        _display.setRowHeight( 12 + _display.getRowHeight() );
        _display.setRowMargin( 12 );
        _display.getColumn(_columns[1]).setPreferredWidth(82);
        _display.getColumn(_columns[2]).setPreferredWidth(65);
        _display.getColumn(_columns[3]).setPreferredWidth(112);
        _display.getColumn(_columns[4]).setPreferredWidth(112);
        _display.getColumn(_columns[5]).setPreferredWidth(43);
        _display.getColumn(_columns[0]).setPreferredWidth(16);
        dtcr.setHorizontalAlignment(SwingConstants.CENTER);
        _display.getColumn(_columns[5]).setCellRenderer(dtcr);
        _display.getColumn(_columns[0]).setResizable(false);
        _display.setShowGrid(false);
        // With single selection, getSelectedRow identifies the one chosen definition, and the
        // other methods rely on that.
        _display.getSelectionModel().setSelectionMode(ListSelectionModel.
                                                      SINGLE_SELECTION);
        _display.getSelectionModel().addListSelectionListener(this);
        _display.addMouseListener(this);
        _display.getTableHeader().setReorderingAllowed(false);

        JScrollPane scrollPane = new JScrollPane( _display );
        scrollPane.getViewport().setBackground( Color.white );

        _viewPanel.add( scrollPane );

        // The menu's one item is matched by source in actionPerformed.
        _popup = new JPopupMenu();
        _propItem = new JMenuItem("Properties");
        _propItem.addActionListener(this);

        _popup.add(_propItem);

        _viewPanel.setVisible( true );
    }

    /**
     * Replaces any listener registered earlier.
     */
    public void addViewDefChangeListener( ViewDefChangeListener listener ) {
        _listener = listener;
    }

    /**
     * Appends rows without clearing existing ones, so a reread needs empty rows and an empty
     * vector first, as refresh provides. Files are sorted by Arrays.sort on File, which compares
     * abstract pathnames. A file that deserializes to a BackupSchedule is skipped without a
     * warning. Any other non-definition gets one warning dialog.
     */
    private void readData() throws Exception {

        // Read in the schedule
        _schedule = BackupSchedule.load( new File( _backupDirectory,
                _backupSchedule ) );

        // Read in the backup definitions

        // Get all the files in this directory
        File[] backupDefs = _backupDirectory.listFiles( new BudFilter() );

        // Sort the files
        Arrays.sort( backupDefs );

        // Read in the file definitions
        int count = 0;
        // Stops a file that already raised a StreamCorruptedException from being warned about a
        // second time: its obj stays null, which would otherwise reach the final else branch. It
        // is reset for each file.
        boolean warned = false;

        for( int i = 0; i < backupDefs.length; i++ ) {
            // Read in the backup definition
            Object obj = null;
            warned = false;

            FileInputStream fis = null;
            try {
                fis = new FileInputStream( backupDefs[ i ] );
                ObjectInputStream ois = new ObjectInputStream( new BufferedInputStream( fis ) );
                // Other read failures, such as IOException or ClassNotFoundException, are not
                // caught here; they abort the whole read once the finally block has closed the
                // stream.
                obj = ois.readObject();
                ois.close();
            } catch( StreamCorruptedException sce ) {
                warned = true;
                warnCorrupted(backupDefs[i].getName());
            } finally {
                // Closes the file stream even when the ObjectInputStream constructor itself
                // throws.
                if( fis != null ) {
                    fis.close();
                }
            }

            if( obj instanceof BackupDefinition ) {
                BackupDefinition bd = (BackupDefinition) obj;

                // Check there is no leading or trailing space in the name
                if( !bd.getName().equals( bd.getName().trim() ) ) {

                    System.out.println( "space: '" + bd.getName() + "'" );

                    JOptionPane.showMessageDialog( _backup.getFrame(),
                            "The name of the backup definition in the file '" +
                            backupDefs[i].getName() + "' " +
                            "contains a leading or trailing space.\n" +
                            "Please remove this file and recreate the backup definition." ,
                            "Bad Backup Definition Name",
                            JOptionPane.WARNING_MESSAGE );
                    // The rejected definition goes into neither the vector nor the model, so the
                    // two stay index-aligned.
                    continue;
                }

                // The vector and the model gain their entries together to keep row i matched to
                // element i.
                _backupDefinitions.add( bd );

                Object[] row = setRow(bd);
                _tableModel.addRow(row);
                count++;
            } else if( !(obj instanceof BackupSchedule) && (!warned) ) {
                warnCorrupted(backupDefs[i].getName());
            }
        }

    }

    /**
     * Finds the file as the definition's name plus ".bud", so this works only when the file is
     * named after the definition. A file holding another type throws ClassCastException, and every
     * caller catches it.
     */
    private BackupDefinition readBackupDef( String name )
            throws Exception {
        // Read in the backup definition
        File fileName = new File( _backupDirectory,
                                  name + ".bud" );

        FileInputStream fis = new FileInputStream( fileName );
        try {
            ObjectInputStream ois = new ObjectInputStream( new BufferedInputStream( fis ) );
            return (BackupDefinition)ois.readObject();
        } finally {
            fis.close();
        }
    }

    /**
     * The argument is inserted into the text as the file name.
     */
    private void warnCorrupted(String message) {
        JOptionPane.showMessageDialog(_backup.getFrame(),
                                      "The data in file "
                                      + message
                                      + " is not of the correct type. "
                                      + "Please remove this file from the "
                                      + "directory.",
                                      "Corrupted file",
                                      JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Builds the six cells: icon, name, frequency text, last run, next run and a Y/N active flag.
     * If the frequency matches none of the four constants, cell 2 stays null. Examples: HOURLY
     * with minute 15 gives "Hourly, at 15 minutes past each hour."; DAILY with hour 7 and minute 5
     * gives "Daily, at 07:05"; MONTHLY with day 3, hour 14 and minute 0 gives "Monthly, on the 3
     * day at 14:00".
     */
    private Object[] setRow( BackupDefinition bd ) {

        Object[] row = new Object[6];

        row[0] = new ImageIcon("logo_backup_item.gif");

        row[1] = bd.getName();

        if( bd.getFrequency() == BackupDefinition.HOURLY ) {
            String temp = "Hourly";

            if( bd.getMinute() == 0 ) {
                temp += " on the hour";
            } else {
                temp += ", at " + bd.getMinute() + " minutes past each hour.";
            }
            row[2] = temp;

        }

        if( bd.getFrequency() == BackupDefinition.DAILY ) {
            String temp = "Daily, at ";

            // Pads single-digit values to two digits, so hour 7 becomes "07".
            if( bd.getHour() < 10 ) {
                temp += "0" + bd.getHour();
            } else {
                temp += bd.getHour();
            }

            temp += ":";

            if( bd.getMinute() < 10 ) {
                temp += "0" + bd.getMinute();
            } else {
                temp += bd.getMinute();
            }

            row[2] = temp;
        }

        if( bd.getFrequency() == BackupDefinition.WEEKLY ) {
            String dayOfWeek = "";

            // A value outside Calendar.SUNDAY to SATURDAY leaves the day empty, giving text such
            // as "Weekly, every  at 09:30".
            switch( bd.getDayOfWeek() ) {
                case Calendar.SUNDAY:
                    dayOfWeek = "Sunday";
                    break;

                case Calendar.MONDAY:
                    dayOfWeek = "Monday";
                    break;

                case Calendar.TUESDAY:
                    dayOfWeek = "Tuesday";
                    break;

                case Calendar.WEDNESDAY:
                    dayOfWeek = "Wednesday";
                    break;

                case Calendar.THURSDAY:
                    dayOfWeek = "Thursday";
                    break;

                case Calendar.FRIDAY:
                    dayOfWeek = "Friday";
                    break;

                case Calendar.SATURDAY:
                    dayOfWeek = "Saturday";
                    break;
            }

            // For example, MONDAY with hour 9 and minute 30 gives "Weekly, every Monday at 09:30".
            String temp = "Weekly, every " + dayOfWeek + " at ";

            if( bd.getHour() < 10 ) {
                temp += "0";
            }

            temp += bd.getHour() + ":";

            if( bd.getMinute() < 10 ) {
                temp += "0";
            }

            temp += bd.getMinute();

            row[2] = temp;

        }

        if( bd.getFrequency() == BackupDefinition.MONTHLY ) {
            String temp = "Monthly, on the " + bd.getDayOfMonth() +
                          " day at ";

            if( bd.getHour() < 10 ) {
                temp += "0";
            }

            temp += bd.getHour() + ":";

            if( bd.getMinute() < 10 ) {
                temp += "0";
            }

            temp += bd.getMinute();

            row[2] = temp;
        }

        if( bd.isActive() ) {
            row[5] = "Y";
        } else {
            row[5] = "N";
        }
        // Both time cells default to empty, so an early return below still yields a complete row.
        row[3] = "";
        row[4] = "";

        GregorianCalendar gc = new GregorianCalendar();

        // Formats as the abbreviated day name, the day of the month, the abbreviated month and
        // 24-hour time.
        SimpleDateFormat sdf = new SimpleDateFormat("E d MMM HH:mm");
        String temp = "";
        boolean never = false;
        boolean isBacked = true;
        
        try {
            // The schedule gives milliseconds since the epoch; 0 means the definition has never
            // run, and it is then shown as "Never run" instead of the formatted epoch.
            Date fileDate = new Date( _schedule.getLastBackup( bd.getName() ) );
            if (_schedule.getLastBackup(bd.getName()) == 0)
                never = true;
            temp = sdf.format(fileDate);
            
        } catch( BackupDaemonException bde ) {
            System.out.println(bde.toString());
            System.out.println("Cannot find " + bd.getName() + " fish");
            return row;
        } catch (InvalidArgumentException iae) {
            System.out.println("Incorrect name used");
            iae.printStackTrace();
        }

        if ( never )
        {
            temp = "Never run";
        }

        if ( !isBacked )
            temp = "Updating....";

        row[3] = temp;
        temp = "";

        try {
            // The next-run time is in the same epoch milliseconds and is formatted the same way.
            Date next = new Date( _schedule.getNextBackup(bd.getName()) );
            temp = sdf.format(next);

        } catch( BackupDaemonException bde ) {
            bde.printStackTrace();
            System.out.println(bde.toString());
            System.out.println("Cannot find " + bd.getName());
            // The last-run cell is already filled here, so only the next-run cell stays empty.
            return row;
        } catch (InvalidArgumentException iae) {
            System.out.println("Incorrect name used");
        }

        if ( !isBacked )
            temp = "Updating....";

        row[4] = temp;

        return row;
    }

    public File getBackupDirectory() {
        return( _backupDirectory );
    }

    /**
     * Selecting a row goes through valueChanged like a user click. JTable throws
     * IllegalArgumentException for an index outside the table.
     */
    public void setRowSelected( int row ) {
        _display.setRowSelectionInterval(row, row);
    }

    /**
     * Needs a selected row; with none, the index is -1 and Vector.get throws.
     */
    public BackupDefinition getSelectedBackupDef() {
        return( (BackupDefinition) _backupDefinitions.get(
                _display.getSelectedRow() )
                );
    }

    /**
     * Matches by name. The loop does not stop early, so with duplicate names the last match is
     * removed. If the file cannot be deleted and still exists, the row stays and an error is
     * shown; a file that is already gone counts as removed. Afterwards the listener is told
     * nothing is selected, the deletion is logged and the daemon is asked to update.
     */
    public void removeDefinition(String name) {

        BackupDefinition keepDef = null;

        int val = -1;

        for (int i = 0; i < _backupDefinitions.size(); i++) {
            if (((BackupDefinition)_backupDefinitions.get(i)).getName().equals(name)) {
                val = i;
                keepDef = (BackupDefinition)_backupDefinitions.get(i);
            }
        }

        if (keepDef == null) return;

        String temp = keepDef.getName();
        temp += ".bud";

        File def = new File(_backupDirectory, temp);

        boolean deleted = false;
        try {
            deleted = def.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!deleted && def.exists()) {
            _backup.displayError("The backup definition file " + temp + " could not be deleted.");
            return;
        }

        // Both lists lose the same index, keeping them aligned.
        _backupDefinitions.remove(val);

        _tableModel.removeRow(val);

        _listener.noDefinitionSelected();

        _backup.getEnvironment().getLog().logInfo("Backup: Backup definition " + keepDef.getName() + " deleted from software");


        //send update command if the client is running

        try {
            // Any failure here is ignored, so removal succeeds locally even when the daemon cannot
            // be reached.
            BackupDaemon.sendUpdateWait(
                    _backup.getEnvironment() );
        } catch (Exception E) {
            //off - do nothing
        }


    }

    /**
     * Acts only on final selection events and ignores repeats of _lastRow. When the GUI reports
     * unsaved changes, it asks Yes/No/Cancel. Yes saves, and the switch goes ahead only if
     * savePressed returns true. No discards the changes. Cancel, closing the dialog or a failed
     * save restores the previous selection.
     */
    public void valueChanged( ListSelectionEvent evt ) {
        if( !evt.getValueIsAdjusting() ) {
            if( _display.getSelectedRow() == -1 ) {
                _listener.noDefinitionSelected();
                _lastRow = -1;
            } else {
                // Check that the selected row has changed
                int index = _display.getSelectedRow();

                if( index != _lastRow ) {

                    BackupDefinition bd = (BackupDefinition)_backupDefinitions.get( index );

                    if( _backup.isChanged() ) {
                        BackupDefinition lastBD = _lastRow != -1
                                ? (BackupDefinition)_backupDefinitions.get( _lastRow )
                                : null;

                        String toSave = lastBD ==
                                        null ? "" :
                                        "'" + lastBD.getName() + "'";

                        // Save the changes to the last definition 
                        int save = JOptionPane.
                                   showConfirmDialog( _backup.getFrame(),
                                                      "The backup definition " + toSave + " has " +
                                                      "changed.\n\n" +
                                                      "Do you want to save the changes?",
                                                      "Save Changes",
                                                      JOptionPane.YES_NO_CANCEL_OPTION );

                        boolean success = false;
                        if( save == JOptionPane.YES_OPTION ) {
                            try {
                                success = _backup.savePressed();
                            } catch( Exception ex ) {
                                ex.printStackTrace();
                                _backup.displayError( ex.toString() );
                            }
                        } else if( save == JOptionPane.NO_OPTION ) {
                            success = true;
                        }

                        if( success ) {

                            try {
                                // Rereads the definition from disk so the listener gets the stored
                                // version. The vector keeps its cached object.
                                bd = readBackupDef( bd.getName() );
                            } catch( Exception ex ) {
                                // keep the cached definition if the file cannot be read
                            }

                            _listener.definitionSelected( bd );
                            _lastRow = index;
                        } else {
                            // For example, with edits on row 2, the user clicks row 5 and presses
                            // Cancel: row 2 is selected again, and the resulting event sees index
                            // 2 equal to _lastRow and does nothing. Clearing instead takes the -1
                            // branch.
                            if( _lastRow !=
                                -1 ) {
                                _display.setRowSelectionInterval(_lastRow, _lastRow);
                            } else {
                                _display.clearSelection();
                            }
                        }
                    } else {

                        try {
                            bd = readBackupDef( bd.getName() );
                        } catch( Exception ex ) {
                            // keep the cached definition if the file cannot be read
                        }

                        _listener.definitionSelected( bd );
                        _lastRow = index;

                    }
                }
            }
        }
    }


    /**
     * Reloads the schedule so the time cells are current. It then replaces the selected row's
     * definition and writes each cell through the JTable. View and model columns match because
     * reordering is disabled. If the load fails, the previous schedule is kept. With no selection,
     * only the schedule is reloaded.
     */
    public void updateDefinition( BackupDefinition bd ) {
        try {
            _schedule = BackupSchedule.load( new File( _backupDirectory,
                    _backupSchedule ) );
        } catch( InvalidArgumentException ex ) {
            ex.printStackTrace();
        }

        int row = _display.getSelectedRow();

        if( row != -1 ) {

            _backupDefinitions.set( row, bd );

            Object[] temp = setRow(bd);

            for( int i = 0; i < 6; i++ ) {
                _display.setValueAt(temp[i], row, i);
            }

        }
    }

    /**
     * The new row is appended last, so its index is the vector size minus one. Selecting it fires
     * valueChanged, which hands the definition to the listener.
     */
    public void addDefinition( BackupDefinition bd ) {

        try {
            _backupDefinitions.add( bd );
            _schedule = BackupSchedule.load( new File( _backupDirectory,
                    _backupSchedule ) );

            Object[] temp = setRow(bd);

            _tableModel.addRow(temp);

            int row = _backupDefinitions.size() - 1;

            _display.setRowSelectionInterval( row, row );

        } catch( Exception e ) {
            e.printStackTrace();
            System.out.println( "problem adding definition" );
        }
    }

    /**
     * Clearing the selection reaches the listener through valueChanged's -1 branch.
     */
    public void clearAll() {
        _display.clearSelection();
    }

    public JPanel getPanel() {
        return( _viewPanel );
    }

    /**
     * Remembers the selected index, empties the model and the vector, rereads every file and then
     * selects the same index again. The reselection goes through valueChanged like a user
     * selection. Any failure is only printed.
     */
    public void refresh() {

        try {

            int temp = _display.getSelectedRow();

            _tableModel.removeAllRows();

            _backupDefinitions = new Vector();

            readData();

            _listener.noDefinitionSelected();
            if (temp != -1) _display.setRowSelectionInterval(temp, temp);
            _lastRow = temp;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Acts only for the Properties item over a valid row. The dialog receives the frequency and
     * run-time text exactly as shown in model columns 2 to 4.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == _propItem && _popupRow != -1) {
            BackupDefinition backupDef = (BackupDefinition)_backupDefinitions.get(_popupRow);
            String frequency = (String)_display.getModel().getValueAt(_popupRow, 2);
            String lastRun = (String)_display.getModel().getValueAt(_popupRow, 3);
            String nextRun = (String)_display.getModel().getValueAt(_popupRow, 4);

            //show the properties dialog for the definition
            DefinitionPropertiesDialog propForm = new DefinitionPropertiesDialog(_backup.getEnvironment(), _backup.getFrame(),
                                                                                 backupDef, frequency, lastRun, nextRun);
            propForm.show();

        }

    }


    public void mouseClicked(MouseEvent e) {}
    /**
     * Both pressed and released are checked, because Swing marks a different one of the two as the
     * popup trigger depending on the platform.
     */
    public void mousePressed(MouseEvent e) {
        maybeShowPopup(e);
    }
    public void mouseReleased(MouseEvent e) {
        maybeShowPopup(e);
    }
    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}


    /**
     * When the pointer is over no row, rowAtPoint gives -1, no menu appears, and actionPerformed
     * ignores the item.
     */
    private void maybeShowPopup(MouseEvent e) {
        if (e.isPopupTrigger()) {
            int x = e.getX();
            int y = e.getY();

            _popupRow = _display.rowAtPoint(e.getPoint());

            if (_popupRow != -1) {
                _popup.show(e.getComponent(), x, y);
            }
        }
    }




}
