/*
 * Provides a modal Swing dialog for editing a list of file filters and choosing which are active,
 * plus a nested table model that holds the filters and a nested sub-dialog for entering one
 * filter. Callers load saved filters with setFilters or addFilter, call showDialog, which blocks
 * until OK or Cancel sets the return value, then read the results back with getActiveFilters or
 * getAllFiltersAsStrings. The table model keeps the filter list, a parallel list of active flags
 * and an include/exclude flag that the two radio buttons update through its actionPerformed. Add
 * and Edit open an EditFilterDialog whose filter goes back into the model only when that dialog
 * returns OK.
 */
package uk.co.solvifen.backup.GUI;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;

import uk.co.solvifen.backup.client.BackupFilter;
import uk.co.solvifen.backup.client.BackupFilterFormatException;

public class FileFilterDialog extends JDialog implements  ActionListener {

    /**
     * Kept so the sub-dialogs can also be centred over the same frame.
     */
    private Frame _owner;
    private JButton _addBtn, _editBtn, _removeBtn, _okBtn, _cancelBtn;
    private FilterTableModel _tableModel;
    private JTable _filterTable;
    private JButton _restoreBtn;
    /**
     * Set by okButtonPressed or cancelButtonPressed just before the dialog is hidden, and returned
     * by showDialog once the modal setVisible call comes back.
     */
    private int _returnValue;
    /**
     * Set to true when Edit is pressed and read by EditFilterDialog.okToClose to pick which
     * warning text to show.
     */
    private boolean _editing;
    private JRadioButton _excludeRadio;
    private JRadioButton _includeRadio;

    public FileFilterDialog(Frame owner) {
        super(owner, "Edit File Filters", true);
        _owner = owner;
        init();
    }

    /**
     * Loads the default filters only when the model has no rows, so filters loaded beforehand with
     * setFilters or addFilter are kept. The dialog is modal, so setVisible(true) blocks until OK,
     * Cancel or the close icon hides it.
     */
    public int showDialog() {
        if (_tableModel.isEmpty())
            restoreDefaultFilterList();
        pack();
        setVisible(true);
        return _returnValue;
    }

    /**
     * An active filter also clicks the radio button that matches its include setting; doClick
     * fires the button's action, so the model's include flag changes too. When several active
     * filters are added, the last one decides the include/exclude mode.
     */
    public void addFilter(BackupFilter filter, boolean active) {
        _tableModel.addRow(filter, active);
        if (active)
            if (filter.isIncludeFilteredFiles())
                _includeRadio.doClick();
            else
                _excludeRadio.doClick();
    }

    /**
     * Splits the saved string with BackupFilter.splitSavedFilterListStr and passes the pieces to
     * the array overload.
     */
    public void setFilters(String formattedFilterString) {
        setFilters(BackupFilter.splitSavedFilterListStr(formattedFilterString));
    }

    /**
     * Every parsed filter is added as inactive. Because addRow replaces an equivalent filter with
     * the same description, loading the same string twice does not create duplicate rows.
     */
    public void setFilters(String[] formattedFilterStringArray) {
        for (int f = 0; f < formattedFilterStringArray.length; f++) {
            try {
                BackupFilter filter =
                    BackupFilter.createFilterFromFormattedStr(formattedFilterStringArray[f]);
                _tableModel.addRow(filter, false);
            }
            catch (BackupFilterFormatException e) {
                // filter format exception
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns every row, active or not, as one string built from each filter's formatted string in
     * table order.
     */
    public String getAllFiltersAsStrings() {
        return _tableModel.getAllFiltersAsStrings();
    }

    /**
     * The model returns copies that carry its current include/exclude flag, so the filters held in
     * the table are not changed.
     */
    public BackupFilter[] getActiveFilters() {
        return _tableModel.getActiveFilters();
    }

    private void init() {
        // content Pane
        JPanel content = new JPanel();
        // master panel
        JPanel masterPnl = new JPanel();
        masterPnl.setLayout(new BoxLayout(masterPnl, BoxLayout.Y_AXIS));
        content.add(masterPnl);
        setContentPane(content);
        // filter panel
        JPanel filterPnl = new JPanel(new FlowLayout());
        masterPnl.add(filterPnl);

        // create a border layout sub panel
        JPanel subPanel = new JPanel(new BorderLayout());
        // create table and model
        _tableModel = new FilterTableModel(this, this);
        // The anonymous JTable subclass only overrides tool tips, and only for the Active checkbox
        // column.
        _filterTable = new JTable(_tableModel) {
            //Implement table cell tool tips.
            public String getToolTipText(MouseEvent event) {
                String tip = null;
                // The view column is converted to a model column so the tip stays on the Active
                // column even if the user drags columns into a new order. A point outside every
                // column gives -1, which matches neither column, so no tip is shown.
                int realColumnIndex = convertColumnIndexToModel(columnAtPoint(event.getPoint()));
                if (realColumnIndex == 1) {
                    tip = "Check box to enable this filter for the current backup definition";
                }
                return tip;
            }
        };
        // allow only a single row to be selected
        _filterTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        _filterTable.setColumnSelectionAllowed(false);
        _filterTable.setRowSelectionAllowed(true);
        // Together with the 400-pixel width for the filter text column, this leaves roughly 100
        // pixels of the 500-pixel viewport for the checkbox column.
        _filterTable.setPreferredScrollableViewportSize(new Dimension(500, 200));
        _filterTable.getColumnModel().getColumn(0).setPreferredWidth(400);
        // scroll pane with column headers
        subPanel.add(new JScrollPane(_filterTable), BorderLayout.CENTER);

        // include / exclude control panel
        JPanel includeExcludePnl = new JPanel();
        _includeRadio =
            new JRadioButton("Include only files matching active filters", true);
        // The action commands are the strings FilterTableModel.actionPerformed compares against.
        // Because the model is the listener, its includeFlag always follows the selected radio
        // button. Include starts selected, which matches the model's initial includeFlag of true.
        _includeRadio.setActionCommand(FilterTableModel.INCLUDE);
        _excludeRadio =
            new JRadioButton("Exclude all files matching active filters", false);
        _excludeRadio.setActionCommand(FilterTableModel.EXCLUDE);
        _includeRadio.addActionListener(_tableModel);
        _excludeRadio.addActionListener(_tableModel);
        // The button group makes the two radio buttons mutually exclusive.
        ButtonGroup includeExcludeBtnGroup = new ButtonGroup();
        includeExcludeBtnGroup.add(_includeRadio);
        includeExcludeBtnGroup.add(_excludeRadio);
        includeExcludePnl.add(_includeRadio);
        includeExcludePnl.add(_excludeRadio);

        subPanel.add(includeExcludePnl, BorderLayout.NORTH);

        filterPnl.add(subPanel);

        // add, edit and remove buttons
        JPanel btnPanel = new JPanel();
        btnPanel.setLayout(new BoxLayout(btnPanel, BoxLayout.Y_AXIS));
        filterPnl.add(btnPanel);
        // add new filter button
        _addBtn = new JButton("Add...");
        _addBtn.addActionListener(this);
        btnPanel.add(_addBtn);
        // edit selected filter button
        _editBtn = new JButton("Edit...");
        _editBtn.addActionListener(this);
        btnPanel.add(_editBtn);
        // remove filter button
        _removeBtn = new JButton("Remove");
        _removeBtn.addActionListener(this);
        btnPanel.add(_removeBtn);

        // set cutom sizes and tool tips
        Dimension d = _removeBtn.getPreferredSize();
        // Each button gets its own clone of the Remove button's preferred size, so none of them
        // share one mutable Dimension object. Add and Edit then match the widest label instead of
        // shrinking to their own text.
        _addBtn.setPreferredSize((Dimension) d.clone());
        _addBtn.setMaximumSize((Dimension) d.clone());
        _editBtn.setPreferredSize((Dimension) d.clone());
        _editBtn.setMaximumSize((Dimension) d.clone());

        _addBtn.setToolTipText("Add a new description and suffix list to the file filter list");
        _editBtn.setToolTipText("Edit the selected filter, press 'Add' to save it back to the list");
        _removeBtn.setToolTipText("Remove the selected filter");

        // ok/cancel panel
        JSeparator sep = new JSeparator(SwingConstants.HORIZONTAL);
        masterPnl.add(sep);
        JPanel btmPnl = new JPanel(new BorderLayout());
        masterPnl.add(btmPnl);
        JPanel okCancelPnl = new JPanel();
        btmPnl.add(okCancelPnl, BorderLayout.EAST);
        _okBtn = new JButton("OK");
        _okBtn.addActionListener(this);
        okCancelPnl.add(_okBtn);
        _cancelBtn = new JButton("Cancel");
        _cancelBtn.addActionListener(this);
        okCancelPnl.add(_cancelBtn);
        // OK and Cancel reuse the same size so all five action buttons line up at one width.
        _okBtn.setPreferredSize((Dimension) d.clone());
        _okBtn.setMaximumSize((Dimension) d.clone());
        _cancelBtn.setPreferredSize((Dimension) d.clone());
        _cancelBtn.setMaximumSize((Dimension) d.clone());

        // restore defaults button
        _restoreBtn = new JButton("Restore Defaults");
        _restoreBtn.addActionListener(this);
        JPanel filterBtnPnl = new JPanel();
        filterBtnPnl.add(_restoreBtn);
        btmPnl.add(filterBtnPnl, BorderLayout.WEST);

        // window behaviour
        pack();
        setLocationRelativeTo(_owner);
        setResizable(true);
        // cancel on close button
        addWindowListener(new CancelOnCloseListener(this));
    }

    /**
     * actionPerformed
     *
     * @param event ActionEvent
     */
    public void actionPerformed(ActionEvent event) {
        // One listener serves all six buttons, and each event is dispatched by comparing its
        // source with each button field.
        Object src = event.getSource();
        if (_addBtn.equals(src)) addButtonPressed();
        else if (_editBtn.equals(src)) editButtonPressed();
        else if (_removeBtn.equals(src)) removeButtonPressed();
        else if (_restoreBtn.equals(src)) restoreDefaultFilterList();
        else if (_okBtn.equals(src)) okButtonPressed();
        else if (_cancelBtn.equals(src)) cancelButtonPressed();
    }

    /**
     * Replaces the whole list. The clear fires no table event of its own; the view refreshes from
     * the fireTableDataChanged in each following addRow call. Every default filter is added as
     * inactive.
     */
    private void restoreDefaultFilterList() {
        _tableModel.removeAllModelData();
        String[] defaultFilters = BackupFilter.getDefaultFiltersAsString();
        for (int f = 0; f < defaultFilters.length; f++) {
            try {
                BackupFilter filter =
                    BackupFilter.createFilterFromFormattedStr(defaultFilters[f]);
                _tableModel.addRow(filter, false);
            }
            catch (BackupFilterFormatException e) {
                // skip badly formatted default filters
                e.printStackTrace();
            }
        }
    }

    /**
     * Package-private so CancelOnCloseListener can call it. Hiding the modal dialog is what lets
     * showDialog return.
     */
    final void cancelButtonPressed() {
        _returnValue = JOptionPane.CANCEL_OPTION;
        setVisible(false);
    }

    private void okButtonPressed() {
        _returnValue = JOptionPane.OK_OPTION;
        setVisible(false);
    }

    private void removeButtonPressed() {
        // getSelectedRow returns -1 when nothing is selected. No row sorter is installed, so a
        // selected view row is the same index as the model row.
        int selectedRow = _filterTable.getSelectedRow();
        if (selectedRow < 0) {
            JOptionPane.showMessageDialog(this,
                                          "Select a filter to remove",
                                          "Filter Error",
                                          JOptionPane.ERROR_MESSAGE);
        }
        else
            _tableModel.removeRow(selectedRow);
    }

    private void editButtonPressed() {
        // The flag is set before the selection is checked, so it is also true when the error
        // message is shown because no row is selected.
        _editing = true;
        int selectedRow = _filterTable.getSelectedRow();
        if (selectedRow < 0) {
            JOptionPane.showMessageDialog(this,
                                          "Select a filter to edit",
                                          "Filter Error",
                                          JOptionPane.ERROR_MESSAGE);
        }
        else {
            // The current filter prefills the edit dialog's fields. On OK the row is replaced in
            // place and keeps its active flag, because updateRow changes only the filter list and
            // skips addRow's duplicate search.
            BackupFilter filter = _tableModel.getFilterAt(selectedRow);
            // creat edit dialog with existing filter
            EditFilterDialog dlg =
                new EditFilterDialog(this, this, "Edit File Filter", filter);
            if (dlg.showDialog() == JOptionPane.OK_OPTION) {
                _tableModel.updateRow(dlg.getFilter(), selectedRow);
            }
        }
    }

    private void addButtonPressed() {
        // A null filter leaves both fields empty.
        EditFilterDialog dlg =
            new EditFilterDialog(this, this, "Add File Filter", null);
        if (dlg.showDialog() == JOptionPane.OK_OPTION) {
            // New filters start active. If an equivalent filter with the same description exists,
            // addRow overwrites that row instead of appending one.
            _tableModel.addRow(dlg.getFilter(), true);
        }
    }

    /**
     * Backs the two-column table with two parallel Vectors, one of filters and one of Boolean
     * active flags. Both must stay the same length, so every add and remove changes both at the
     * same index.
     */
    static class FilterTableModel
        extends AbstractTableModel
        implements ActionListener {
        static final String EXCLUDE = "EXCLUDE";
        static final String INCLUDE = "INCLUDE";
        String[] columnNames;
        Vector filters;
        Vector activeFlags;
        /**
         * Copied into each filter that getActiveFilters returns; true means include only matching
         * files, false means exclude them.
         */
        boolean includeFlag;
        /**
         * Used as the parent component for the clash warning message.
         */
        Component parent;
        private final FileFilterDialog owner;

        public FilterTableModel(FileFilterDialog owner, Component parent) {
            super();
            this.owner = owner;
            columnNames = new String[] {"File Filter", "Active"};
            filters = new Vector();
            activeFlags = new Vector();
            includeFlag = true;
            this.parent = parent;
        }

        public String getColumnName(int col) {
            return columnNames[col];
        }

        public String getAllFiltersAsStrings() {
            StringBuffer sb = new StringBuffer();
            // Formatted strings are appended one after another in row order, with no separator
            // added here.
            for (Iterator f = filters.iterator(); f.hasNext(); ) {
                BackupFilter filter = (BackupFilter) f.next();
                sb.append(filter.getFormattedFilterString());
            }
            return sb.toString();
        }

        public BackupFilter getFilterAt(int rowNum) {
            return (BackupFilter) filters.elementAt(rowNum);
        }

        public BackupFilter[] getActiveFilters() {
            List selectedFilters = new ArrayList();
            // Only rows whose flag is TRUE are copied. For example, with flags [true, false, true]
            // and the Exclude radio selected, the result is copies of rows 0 and 2, both set to
            // exclude.
            for (int f = 0; f < activeFlags.size(); f++) {
                if (((Boolean) activeFlags.get(f)).booleanValue()) {
                    BackupFilter filter = new BackupFilter((BackupFilter) filters.get(f));
                    filter.setIncludeFilteredFiles(includeFlag);
                    selectedFilters.add(filter);
                }
            }
            return (BackupFilter[]) selectedFilters.toArray(new
                BackupFilter[selectedFilters.size()]);
        }

        public int getColumnCount() {
            return columnNames.length;
        }

        public int getRowCount() {
            return filters.size();
        }

        /**
         * Column 0 shows the filter's formatted string and column 1 the Boolean flag; any other
         * column yields null.
         */
        public Object getValueAt(int row, int col) {
            Object obj = null;
            // get filter desc string
            if (col == 0) {
                obj = ((BackupFilter) filters.elementAt(row)).
                    getFormattedFilterString();
            }
            else if (col == 1) {
                obj = (Boolean) activeFlags.elementAt(row);
            }
            return obj;
        }

        /**
         * Reporting Boolean for column 1 makes JTable draw and edit that column as a checkbox.
         */
        public Class getColumnClass(int col) {
            if (col == 0)
                return new String().getClass();
            else
                return new Boolean(true).getClass();
        }

        /**
         * Only the Active column can be edited; the filter text is changed through the Edit
         * button.
         */
        public boolean isCellEditable(int row, int col) {
            if (col > 0)
                return true;
            else
                return false;
        }

        /**
         * JTable calls this with the checkbox's Boolean value when a user toggles column 1, which
         * stores it in activeFlags. No change event is fired here.
         */
        public void setValueAt(Object obj, int row, int col) {
            if (col == 0)
                filters.setElementAt(obj, row);
            else if (col == 1)
                activeFlags.setElementAt(obj, row);
        }

        public boolean isEmpty() {
            return filters.isEmpty();
        }

        /**
         * A filter counts as a duplicate only when it is equivalent and also has an equal
         * description; the duplicate then takes the old row's index and its active flag is
         * overwritten. For example, with rows [A, B] and a new filter that matches B, id reaches
         * 1, row 1 is replaced and the row count stays 2. Otherwise the filter is appended at the
         * end.
         */
        public void addRow(BackupFilter newFilter, boolean active) {
            // look for identical filter in list
            int id = 0;
            boolean match = false;
            for (Iterator f = filters.iterator(); f.hasNext(); ) {
                BackupFilter testFilter = (BackupFilter) f.next();
                if (testFilter.equivalent(newFilter) &&
                    testFilter.getDescription().equals(newFilter.getDescription())) {
                    match = true;
                    filters.setElementAt(newFilter, id);
                    activeFlags.setElementAt(new Boolean(active), id);
                    break;
                }
                id++;
            }
            if (!match) {
                filters.add(newFilter);
                activeFlags.add(new Boolean(active));
            }
            fireTableDataChanged();
        }

        /**
         * Unlike the other mutators, this fires no table event, so the caller has to trigger a
         * refresh.
         */
        public void removeAllModelData() {
            filters.clear();
            activeFlags.clear();
        }

        /**
         * The row must be a valid index; Vector.removeElementAt throws for an index out of range.
         */
        public void removeRow(int selectedRow) {
            filters.removeElementAt(selectedRow);
            activeFlags.removeElementAt(selectedRow);
            fireTableDataChanged();
        }

        public void updateRow(BackupFilter filter, int row) {
            filters.setElementAt(filter, row);
            fireTableRowsUpdated(row, row);
        }

        /**
         * Checks only when the tested row is active, but compares it with every other row whether
         * active or not. The search stops at the first clash found, shows one warning naming both
         * descriptions and returns true; an inactive row always returns false.
         */
        private boolean checkFilterClash(int testRow) {
            boolean clash = false;
            // if the selected filter is active, check it against all
            // other filters for a clash
            if (((Boolean) activeFlags.get(testRow)).booleanValue()) {
                BackupFilter testFilter = (BackupFilter) filters.get(testRow);
                for (int f = 0; f < filters.size(); f++) {
                    if (f != testRow) {
                        BackupFilter otherFilter = (BackupFilter) filters.get(f);
                        if (BackupFilter.doFiltersClash(testFilter, otherFilter)) {
                            clash = true;
                            String msg =
                                "Filter \"" +
                                testFilter.getDescription() +
                                "\" clashes with filter \"" +
                                otherFilter.
                                getDescription() + "\".\nPlease edit one of them before activating.";
                            JOptionPane.showMessageDialog(parent,
                                msg,
                                "Filter Clash",
                                JOptionPane.WARNING_MESSAGE);
                            break;
                        }
                    }
                }
            }
            return clash;
        }

        /**
         * actionPerformed Listen to radio button presses
         *
         * @param event ActionEvent
         */
        public void actionPerformed(ActionEvent event) {
            // Any command other than INCLUDE, including EXCLUDE, sets the exclude mode.
            if (event.getActionCommand().equals(INCLUDE)) {
                includeFlag = true;
            }
            else {
                includeFlag = false;
            }
        }

    }

    /**
     * Collects a description and a suffix list for one filter. The result becomes available from
     * getFilter after showDialog returns OK_OPTION.
     */
    static class EditFilterDialog
        extends JDialog
        implements ActionListener {

        /**
         * Holds the filter passed in until OK replaces it with a newly built one, so after Cancel
         * it still holds the original filter, or null when adding.
         */
        private BackupFilter filter;
        private JButton cancelBtn;
        private JButton okBtn;
        private JButton selectFileBtn;
        private JTextField suffField;
        private JTextField descField;
        private int returnValue;
        /**
         * Used for the owner dialog's _editing flag and its frame, which positions this dialog;
         * the parent argument is what makes this dialog modal over the filter list.
         */
        private final FileFilterDialog owner;

        public EditFilterDialog(FileFilterDialog owner,
            Dialog parent, String title, BackupFilter filter) {
            super(parent, title, true);
            this.owner = owner;
            this.filter = filter;
            // content Pane
            JPanel content = new JPanel();
            setContentPane(content);
            content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
            // filter panel
            JPanel filterPnl = new JPanel();
            content.add(filterPnl);
            GridBagLayout filterPnlLayout = new GridBagLayout();
            filterPnl.setLayout(filterPnlLayout);
            // One constraints object is reused for every component, so settings not reset carry
            // over to the next one. For example, anchor WEST and the weights of 1 set for the
            // first label still apply to both text fields.
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.insets = new Insets(4, 4, 4, 4);
            // add desc labels
            JLabel descLbl = new JLabel("Filter Description");
            constraints.gridx = 0;
            constraints.gridy = 0;
            constraints.gridwidth = 1;
            constraints.gridheight = 1;
            constraints.weightx = 1;
            constraints.weighty = 1;
            constraints.fill = GridBagConstraints.NONE;
            constraints.anchor = GridBagConstraints.WEST;
            filterPnlLayout.setConstraints(descLbl, constraints);
            filterPnl.add(descLbl);
            // add extension list labels
            JLabel extensionsLbl = new JLabel("Filter File Name Suffix List");
            constraints.gridx = 1;
            constraints.gridy = 0;
            constraints.gridwidth = 1;
            constraints.gridheight = 1;
            filterPnlLayout.setConstraints(extensionsLbl, constraints);
            filterPnl.add(extensionsLbl);
            // descripton text field
            descField = new JTextField();
            constraints.gridx = 0;
            constraints.gridy = 1;
            constraints.gridwidth = 1;
            constraints.gridheight = 1;
            // HORIZONTAL fill stretches the text fields across their grid cells, while the labels
            // above keep their natural width.
            constraints.fill = GridBagConstraints.HORIZONTAL;
            filterPnlLayout.setConstraints(descField, constraints);
            filterPnl.add(descField);
            descField.setToolTipText("Add a description to identify this filter later");
            // extensions text field
            suffField = new JTextField();
            constraints.gridx = 1;
            constraints.gridy = 1;
            constraints.gridwidth = 1;
            constraints.gridheight = 1;
            filterPnlLayout.setConstraints(suffField, constraints);
            filterPnl.add(suffField);
            suffField.setToolTipText("Add a semicolon separated list of file suffixes");
            // add select example file button
            selectFileBtn = new JButton("Select Example");
            constraints.gridx = 1;
            constraints.gridy = 2;
            constraints.gridwidth = 1;
            constraints.gridheight = 1;
            // The button sits alone in the second row, right-aligned under the suffix field; fill
            // goes back to NONE so it keeps its own size.
            constraints.anchor = GridBagConstraints.EAST;
            constraints.fill = GridBagConstraints.NONE;
            filterPnlLayout.setConstraints(selectFileBtn, constraints);
            filterPnl.add(selectFileBtn);
            selectFileBtn.addActionListener(this);
            selectFileBtn.setToolTipText("Select example files to add their suffixes to the list");

            // ok/cancel panel
            JSeparator sep = new JSeparator(SwingConstants.HORIZONTAL);
            content.add(sep);
            JPanel btmPnl = new JPanel(new BorderLayout());
            content.add(btmPnl);
            JPanel btnPnl = new JPanel();
            btmPnl.add(btnPnl, BorderLayout.EAST);
            // configure ok button
            okBtn = new JButton("OK");
            okBtn.addActionListener(this);
            btnPnl.add(okBtn);
            // cancel button
            cancelBtn = new JButton("Cancel");
            cancelBtn.addActionListener(this);
            btnPnl.add(cancelBtn);

            // if a filter is passed in then set the textfields appropriately
            if (filter != null) {
                descField.setText(filter.getDescription());
                suffField.setText(filter.getExtensionsAsString());
            }

            // dialog window behaviour
            pack();
            // Centred over the main frame rather than over the filter list dialog.
            setLocationRelativeTo(owner._owner);
            setResizable(true);
            // cancel on close button
            addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent event) {
                    cancelButtonPressed();
                }
            });

        }

        /**
         * Returns null after an Add is cancelled, and the unchanged original filter after an Edit
         * is cancelled.
         */
        public BackupFilter getFilter() {
            return filter;
        }

        public void actionPerformed(ActionEvent event) {
            Object src = event.getSource();
            if (selectFileBtn.equals(src)) {
                selectButtonPressed();
            }
            else if (okBtn.equals(src)) {
                okButtonPressed();
            }
            else if (cancelBtn.equals(src)) {
                cancelButtonPressed();
            }
        }

        /**
         * Returns false only when the user dismisses the confirmation without pressing OK. In edit
         * mode the warning always appears; when adding, it appears only if either field holds text
         * other than whitespace.
         */
        private boolean okToClose() {
            boolean close = true;
            if (owner._editing) {
                int result = JOptionPane.showConfirmDialog(this,
                                                           "You have not added the filter you were editing\n closing this window will delete this filter.",
                                                           "Filter Warning",
                                                           JOptionPane.OK_CANCEL_OPTION);
                if (result != JOptionPane.OK_OPTION) {
                    close = false;
                }
            }
            else {
                if (!descField.getText().trim().equals("") ||
                    !suffField.getText().trim().equals("")) {
                    int result = JOptionPane.showConfirmDialog(this,
                                                               "You have started a new filter which has not been added\n closing this window will discard your new filter.",
                                                               "Filter Warning",
                                                               JOptionPane.OK_CANCEL_OPTION);
                    if (result != JOptionPane.OK_OPTION) {
                        close = false;
                    }
                }
            }
            return close;
        }

        private void selectButtonPressed() {
            // Create a file chooser
            UIManager.put("FileChooser.fileNameLabelText", "File name");
            final JFileChooser fc = new JFileChooser();
            fc.setApproveButtonToolTipText(
                "Select an example file type you want to filter");
            fc.setDialogTitle(
                "Select an example of the type of file you want to filter");
            // show the dialog
            int action = fc.showDialog(this, "Select");
            if (action == JFileChooser.APPROVE_OPTION) {
                String selectedFileName = fc.getSelectedFile().getName();
                // The suffix starts at the last dot. For example, "report.final.pdf" gives ".pdf",
                // turned into "*.pdf"; a field already holding "*.txt" becomes "*.txt; *.pdf". A
                // name starting with its only dot, such as ".profile", gives "*.profile".
                int extIndex = selectedFileName.lastIndexOf('.');
                if (extIndex < 0) {
                    JOptionPane.showMessageDialog(this,
                                                  "The selected file does not have a file suffix to match",
                                                  "Filter Error",
                                                  JOptionPane.ERROR_MESSAGE);
                }
                else {
                    String fileExtStr = selectedFileName.substring(extIndex);
                    String newExt = "*" + fileExtStr;
                    if (suffField.getText().equals("")) {
                        suffField.setText(newExt);
                    }
                    else {
                        StringBuffer extBfr = new StringBuffer(suffField.getText());
                        extBfr.append("; ").append(newExt);
                        suffField.setText(extBfr.toString());
                    }
                }
            }
        }

        /**
         * Package-private and final so the anonymous window listener can call it.
         */
        final void cancelButtonPressed() {
            returnValue = JOptionPane.CANCEL_OPTION;
            setVisible(false);
        }

        private void okButtonPressed() {
            // The description is checked first, and the && skips the suffix check when it fails,
            // so at most one error message appears per press.
            if (validateDescriptionField() && validateSuffixField()) {
                String[] extensions;
                // create new filter object
                filter = new BackupFilter();
                filter.setDescription(descField.getText());
                // parse supplied list of extensions
                StringBuffer bfr = new StringBuffer();
                bfr.append(suffField.getText());
                // Each of semicolon, comma, colon and space is a separator by itself, so "; "
                // yields an empty token between its two characters. For example, "*.txt; *.pdf"
                // splits into "*.txt", "" and "*.pdf", and all three are passed to
                // addFilterExtension; trailing empty tokens are dropped by split.
                extensions = bfr.toString().split("[;,: ]");
                for (int e = 0; e < extensions.length; e++) {
                    filter.addFilterExtension(extensions[e]);
                }
                returnValue = JOptionPane.OK_OPTION;
                setVisible(false);
            }
        }

        /**
         * The text is trimmed first, so a field holding only spaces is rejected as empty.
         */
        private boolean validateSuffixField() {
            if (suffField.getText().trim().equals("")) {
                JOptionPane.showMessageDialog(this,
                                              "Suffix description cannot be empty",
                                              "Suffix Error",
                                              JOptionPane.ERROR_MESSAGE);
                return false;
            }
            else
                return true;
        }

        private boolean validateDescriptionField() {
            if (descField.getText().trim().equals("")) {
                JOptionPane.showMessageDialog(this,
                                              "Filter description cannot be empty",
                                              "Filter Error",
                                              JOptionPane.ERROR_MESSAGE);
                return false;
            }
            else
                return true;
        }

        /**
         * Packs again so the size fits the prefilled text, then blocks on the modal setVisible
         * until OK or Cancel sets returnValue.
         */
        public int showDialog() {
            pack();
            setVisible(true);
            return returnValue;
        }
    }
}
