/*
 * Shows a backup catalogue as a tree of checkable nodes and restores the checked entries through a
 * RestoreSession. The constructor registers this object as the session's overwrite confirmer,
 * gives the session the progress meter, and builds the tree recursively from the catalogue,
 * sorting each level. The "New location..." and "Original location" commands each start a worker
 * thread. That thread locks the main frame, collects the primarily selected nodes with
 * selectedFilesToVector, may warn about old files, calls restoreCTN, and turns failures into error
 * messages. During the restore the session calls back into overwriteConfirm and linkWarnConfirm.
 * NodeSelectionListener toggles check state on left clicks and records the right-clicked node in
 * _popupNode, which the Properties action then reads.
 */
package uk.co.solvifen.backup.GUI;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import uk.co.solvifen.backup.Catalogue;
import uk.co.solvifen.backup.CatalogueTreeNode;
import uk.co.solvifen.backup.HexUtils;
import uk.co.solvifen.backup.client.OverwriteConfirmer;
import uk.co.solvifen.backup.client.RestoreManagerAbortException;
import uk.co.solvifen.backup.client.RestoreManagerAlreadyLoggedInException;
import uk.co.solvifen.backup.client.RestoreManagerAuthenticationException;
import uk.co.solvifen.backup.client.RestoreManagerConnectException;
import uk.co.solvifen.backup.client.RestoreManagerException;
import uk.co.solvifen.backup.client.RestoreSession;
import uk.co.solvifen.backup.client.VirtualBackupFileManager;

public class RestoreDialog
        implements ActionListener, OverwriteConfirmer
{
    /**
     * Owner of the main frame; it is locked for the whole of each restore thread and is the parent
     * of every dialog shown here.
     */
    BackupGUI _backup;
    private Restore _restoreGUI;
    private JPanel _restore;
    JTree _backupDefTree;
    /**
     * Shared with the worker threads started in actionPerformed, which push _sendOK into it before
     * each restore.
     */
    RestoreSession _session;
    private Catalogue _catalogue;
    ProgressMeterDialog _progressMeter;
    private DateFormat _df;
    private JPanel _infoPanel;
    private JLabel _filesCount;
    /**
     * _sendOK is flipped by the "Email Confirmation" command and only reaches the session when the
     * next restore starts; _overwriteYesToAll is set by a "Yes to All" answer and cleared at the
     * start of each restore.
     */
    boolean _sendOK, _overwriteYesToAll;
    /**
     * Set by a "Yes to All" answer in linkWarnConfirm; nothing in this class clears it again.
     */
    private boolean _linkWarnConfirmYesToAll;
    private JPopupMenu _popup;
    /**
     * Written by NodeSelectionListener just before the popup is shown, so the Properties action
     * knows which node was right-clicked.
     */
    private CheckNode _popupNode;
    private JMenuItem _propItem;

    public RestoreDialog(
            RestoreSession session,
            Catalogue catalogue,
            Restore restore,
            BackupGUI backupGUI,
            ProgressMeterDialog progressMeterDialog,
            long definitionTotal,
            long definitionsTotal,
            boolean sendOK
    )
    {
        // Remember parameters
        _session = session;
        // Registered before any restore can start, so every overwrite question the session asks is
        // answered by overwriteConfirm below.
        _session.setOverwriteConfirmer(this);
        _progressMeter = progressMeterDialog;
        _progressMeter.setBackupDef(session.getBackupDef());
        // The same meter is hidden by each restore thread once its restore ends.
        _session.setRPM(_progressMeter);
        _catalogue = catalogue;
        _restoreGUI = restore;
        _restore = new JPanel(new BorderLayout());
        _backup = backupGUI;
        _sendOK = sendOK;
        _overwriteYesToAll = false;

        // Set up members
        _df = new SimpleDateFormat("E d MMM yyyy HH:mm");


        // The 4x2 grid is filled row by row, so the empty labels below pad the right-hand column
        // and keep each caption level with its value.
        _infoPanel = new JPanel(new GridLayout(4, 2));
        _infoPanel.add(new JLabel("All storage sizes are compressed amounts"));
        // cheap way of getting JLabels to line up
        _infoPanel.add(new JLabel(""));
        long totalFiles = _catalogue.totalFiles();
        // Pluralises the count, e.g. 1 gives "1 file within this backup" and 3 gives "3 files
        // within this backup".
        _filesCount = new JLabel("" +totalFiles +" file"+(totalFiles==1?"":"s")+" within this backup");
        _infoPanel.add(_filesCount);
        _infoPanel.add(new JLabel(""));
        _infoPanel.add(new JLabel("Total size of this definition:"));
        JLabel defTotal = new JLabel(HexUtils.formatBytes(definitionTotal));
        defTotal.setHorizontalAlignment(JLabel.RIGHT);
        _infoPanel.add(defTotal);
        _infoPanel.add(new JLabel("Total storage for all definitions:"));
        JLabel defsTotal = new JLabel(HexUtils.formatBytes(definitionsTotal));
        defsTotal.setHorizontalAlignment(JLabel.RIGHT);
        _infoPanel.add(defsTotal);

        // Set up tree
        createTree();
        _backupDefTree.setRowHeight(18);
        _backupDefTree.setCellRenderer(new CheckRenderer());
        // With no selection model, clicks do not select rows; the check state is driven only by
        // NodeSelectionListener.
        _backupDefTree.setSelectionModel(null);
        _backupDefTree.setExpandsSelectedPaths(true);
        _backupDefTree.putClientProperty("JTree.lineStyle", "Angled");
        _backupDefTree.addMouseListener(new NodeSelectionListener(this, _backupDefTree));
        JScrollPane treeScroller = new JScrollPane(_backupDefTree);
        _backupDefTree.setShowsRootHandles(true);
        // Expands the root while it is still visible as row 0, so its children stay shown as the
        // top rows once the root is hidden.
        _backupDefTree.expandRow(0);
        _backupDefTree.setRootVisible(false);

        // Set up properties popup menu
        _popup = new JPopupMenu();
        _propItem = new JMenuItem("Properties");
        _propItem.addActionListener(this);
        _popup.add(_propItem);
        
        _restore.add(treeScroller, BorderLayout.CENTER);
        _restore.add(_infoPanel, BorderLayout.SOUTH);
        _restore.setVisible(true);
    }

    /**
     * Wraps the catalogue root in a CheckNode and adds its sorted children, recursing into every
     * non-leaf through createNodes.
     */
    private void createTree()
    {
        CatalogueTreeNode ctn = _catalogue.getTree();
        CheckNode topNode = new CheckNode(ctn);

        _backupDefTree = new JTree(topNode);

        CatalogueTreeNode[] ctns = _catalogue.getTree().getChildren();
        // Arrays.sort on objects uses the natural ordering of CatalogueTreeNode, so each level
        // appears in that order rather than in catalogue order.
        Arrays.sort(ctns);
        for(int i=0; i <ctns.length; i++)
        {
            CheckNode topAtt = new CheckNode(ctns[i]);
            if(!ctns[i].isLeaf())
            {
                createNodes(topAtt);
            }
            topNode.add(topAtt);
        }
    }

    /**
     * Depth-first copy of the catalogue subtree under parent: each child is sorted, filled
     * recursively if it has children, then added, so recursion depth equals the catalogue's
     * nesting depth.
     */
    private void createNodes(CheckNode parent)
    {
        CheckNode category;

        CatalogueTreeNode ctn = ((CatalogueTreeNode) parent.getUserObject());
        CatalogueTreeNode[] ctns = ctn.getChildren();
        Arrays.sort(ctns);
        for(int i=0; i < ctns.length; i++)
        {
            category = new CheckNode(ctns[i]);
            if(!ctns[i].isLeaf())
            {
                createNodes(category);
            }
            parent.add(category);
        }
    }

    public JPanel getPanel() { return _restore; }

    public void actionPerformed(ActionEvent e)
    {
        String cmd = e.getActionCommand();
        // Only flips the local flag; the session sees the new value when the next restore thread
        // calls setSendOK.
        if(cmd.equals("Email Confirmation")) { _sendOK = !_sendOK; }
        
        if(cmd.equals("New location..."))
        {
            // The blocking restore runs on its own thread rather than inside the event handler;
            // lockFrame and unlockFrame bracket the whole run, including a cancelled chooser.
            new Thread()
            {
                public void run()
                {
                    _backup.lockFrame();
                    // UIManager defaults are global, so this label text also applies to any file
                    // chooser created later.
                    UIManager.put("FileChooser.fileNameLabelText", "Folder name");
                    JFileChooser fileChooser = new JFileChooser("C:\\");
                    fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                    fileChooser.setDialogTitle("Restore files to...");
                    fileChooser.setApproveButtonMnemonic('R');
                    fileChooser.setApproveButtonText("Restore to");
                    fileChooser.setApproveButtonToolTipText("Restore files to selected directory");
                    // Cancelling the chooser skips the restore and its cleanup and goes straight
                    // to unlockFrame.
                    if(fileChooser.showOpenDialog(_backup.getFrame()) ==
                                                                JFileChooser.APPROVE_OPTION)
                    {
                        // Retrieve all the file information
                        JDialog working = displayWait("Retrieving File Information", "Please wait whilst file information is read from the server");
                        CheckNode root = (CheckNode) _backupDefTree.getModel().getRoot();
                        try
                        {
                            _session.setSendOK(_sendOK);

                            // Clears an earlier "Yes to All" so the user is asked again for this
                            // restore.
                            _overwriteYesToAll = false;

                            // Load those selected
                            Vector toLoad = new Vector();
                            // False means a selected virtual-backup file throws
                            // RestoreManagerException, which is reported through displayError
                            // below and stops the restore before restoreCTN is called.
                            selectedFilesToVector(root, toLoad, false);
                            // Convert to CatalogueTreeNode[] and restore
                            CatalogueTreeNode[] loadFrom = (CatalogueTreeNode[]) toLoad.toArray(new CatalogueTreeNode[0]);
                            // Short-circuits: the warning is shown only when containsOld reports
                            // old files, and declining it skips the restore silently.
                            if(!CatalogueTreeNode.containsOld(loadFrom) ||
                                       warnOldFiles(_backup.getFrame()))
                            {
                                // The chosen directory becomes the restore target.
                                _session.restoreCTN(loadFrom, fileChooser.getSelectedFile());
                            }
                        }
                        catch(RestoreManagerAbortException rmae)
                        {   // Inform the user that the restore has been paused.
                            // An aborted restore is reported as paused rather than as an error.
                            JOptionPane.showMessageDialog(_backup.getFrame(),
                                    "Restore Paused.",
                                    "Restore Paused",
                                    JOptionPane.INFORMATION_MESSAGE);
                        }
                        catch(RestoreManagerAlreadyLoggedInException rmalie)
                        {
                            displayError("Unable to log in to server:\n"+rmalie.getMessage());
                        }
                        catch(RestoreManagerAuthenticationException rmae)
                        {
                            displayError("Authentication failure:\n"+rmae.getMessage());
                        }
                        catch(RestoreManagerConnectException rmce)
                        {
                            displayError("Unable to connect to server:\n"+rmce.getMessage());
                        }
                        catch(RestoreManagerException re)
                        {
                            displayError(re.getMessage());
                        }
                        catch(Exception f)
                        {        // Something went wrong
                            // Catch-all for anything the RestoreManager exceptions above do not
                            // cover; the stack trace goes to standard error and the user sees the
                            // exception text.
                            f.printStackTrace();
                            displayError("Unable to restore files:\n"+f.toString());
                        }
                        // Get rid of the wait dialog
                        working.dispose();
                        // Reached after the try completes or after any Exception is caught, so the
                        // wait dialog and meter are cleared whatever the outcome.
                        _progressMeter.hide();
                    }
                    _backup.unlockFrame();
                }
            }.start();
        }

        if(cmd.equals("Original location"))
        {
            new Thread()
            {
                public void run()
                {
                    _backup.lockFrame();
                    // Unlike the new-location branch, the wait dialog appears at once because no
                    // target folder has to be chosen first.
                    CheckNode root = (CheckNode) _backupDefTree.getModel().getRoot();
                    JDialog working = displayWait("Retrieving File Information", "Please wait whilst file information is read from the server");
                    try
                    {
                        _session.setSendOK(_sendOK);

                        _overwriteYesToAll = false;

                        // Load those selected
                        Vector toLoad = new Vector();
                        // True accepts virtual-backup files, since they may only be restored to
                        // their original location.
                        selectedFilesToVector(root, toLoad, true);
                        // Convert to CatalogueTreeNode[] and restore
                        CatalogueTreeNode[] loadFrom = (CatalogueTreeNode[]) toLoad.toArray(new CatalogueTreeNode[0]);
                        if(!CatalogueTreeNode.containsOld(loadFrom) ||
                                       warnOldFiles(_backup.getFrame()))
                        {
                            // A null target is what sets this branch apart from the new-location
                            // restore.
                            _session.restoreCTN(loadFrom, null);
                        }
                    }
                    catch(RestoreManagerAbortException rmae)
                    {   // Inform the user that the restore has been paused.
                        JOptionPane.showMessageDialog(_backup.getFrame(),
                                "Restore Paused.",
                                "Restore Paused",
                                JOptionPane.INFORMATION_MESSAGE);
                    }
                    catch(RestoreManagerAlreadyLoggedInException rmalie)
                    {
                        displayError("Unable to log in to server:\n"+rmalie.getMessage());
                    }
                    catch(RestoreManagerAuthenticationException rmae)
                    {
                        displayError("Authentication failure:\n"+rmae.getMessage());
                    }
                    catch(RestoreManagerConnectException rmce)
                    {
                        displayError("Unable to connect to server:\n"+rmce.getMessage());
                    }
                    catch(RestoreManagerException re)
                    {
                        displayError(re.getMessage());
                    }
                    catch(Exception f)
                    {        // Something went wrong
                        f.printStackTrace();
                        displayError("Unable to restore files:\n"+f.toString());
                    }
                    // Get rid of the wait dialog
                    working.dispose();
                    _progressMeter.hide();
                    _backup.unlockFrame();
                }
            }.start();
        }

        // A menu item was selected from the popup list.
        if(e.getSource() == _propItem)
        {
            // Relies on NodeSelectionListener having set _popupNode before the popup, and so this
            // item, could be shown.
            PropertiesDialog pd = new PropertiesDialog(null,
                                                       _backup.getFrame(),
                                (CatalogueTreeNode) _popupNode.getUserObject());
            pd.show();
        }
    }

    /**
     * Walks the tree depth-first. A primarily selected node is added whole and its children are
     * not visited, so a checked folder yields one entry, not one per file. Unselected non-leaf
     * nodes are searched further. Example: with folder A checked and file b checked inside
     * unchecked folder B, toLoad ends up holding A and b. Without restorePrimaryOnly, the first
     * virtual-backup file throws and abandons the whole collection.
     */
    final void selectedFilesToVector(CheckNode root, Vector toLoad, boolean restorePrimaryOnly) throws Exception
    {
        CatalogueTreeNode treeNode;
        if(root.isPrimarySelection())
        {
            treeNode = (CatalogueTreeNode) root.getUserObject();
            if(restorePrimaryOnly ||
                    !VirtualBackupFileManager.getInstance().inVirtualServer(treeNode.getFile().getPath()))
            {   // Files in a virtual backup are only accepted when the
                // restorePrimaryOnly flag is set (restore to original location).
                toLoad.add(treeNode);
            }
            else
            {
                throw new RestoreManagerException("Virtual files can only be restored to their original location");
            }
        }
        else
        {
            if(!root.isLeaf())
            {
                Enumeration e = root.children();
                while(e.hasMoreElements())
                {
                    selectedFilesToVector((CheckNode) e.nextElement(), toLoad, restorePrimaryOnly);
                }
            }
        }
    }

    /**
     * Delegates to the owning Restore panel, which creates the wait dialog that the restore
     * threads later dispose.
     */
    final JDialog displayWait(final String title, final String desc)
    {
        return _restoreGUI.displayWait(title, desc);
    }

    public void displayError(String errorMessage) { _restoreGUI.displayError(errorMessage); }

    /**
     * Called by the session for each file that would be overwritten; true lets the overwrite go
     * ahead and false skips that file.
     */
    public boolean overwriteConfirm(
            final String srcFileName,
            final String dstFileName,
            final long srcLastModified,
            final long dstLastModified,
            final long srcSize,
            final long dstSize
    )
    {
        // overwrite confirmation not required as the user has already decided
        // this
        if(_overwriteYesToAll) { return true; }

        Date srcD = new Date(srcLastModified);
        Date dstD = new Date(dstLastModified);
        // Rounds bytes to the nearest thousand for display, e.g. 1499 gives 1.999, truncated to
        // 1K, and 1500 gives 2.0, shown as 2K.
        int srcFileSize = (int) (srcSize / 1000.0 + 0.5);
        int dstFileSize = (int) (dstSize / 1000.0 + 0.5);
        Object[] options = {"Yes", "Yes to All", "No"};
        int selection = JOptionPane.showOptionDialog(_backup.getFrame(),
                    "Are you sure you wish to overwrite the following file: \n "
                    +srcFileName+" "+srcFileSize+"K "+_df.format(srcD)+" "
                    +"\nwith:\n"
                    +dstFileName+" "+dstFileSize+"K "+_df.format(dstD)+" "
                    +"\n(choosing \"No\" means the file will not be restored)",
                    "Overwrite file?",
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    options,
                    options[0]);
        if(selection == 1) { _overwriteYesToAll = true; }
        // Option indexes are 0 Yes, 1 Yes to All and 2 No. YES_OPTION is 0, so it matches "Yes".
        // Closing the dialog returns CLOSED_OPTION (-1), which is treated like "No".
        return (selection == JOptionPane.YES_OPTION ||
                selection == 1);
    }

    /**
     * Asked before restoring beneath a symbolic link; per the message, false aborts the restore,
     * and "No" is the default button here, unlike in overwriteConfirm.
     */
    public boolean linkWarnConfirm(
            final String src,
            final String dst
    )
    {
        if(_linkWarnConfirmYesToAll) { return true; }

        Object[] options = {"Yes", "Yes to All", "No"};
        int selection = JOptionPane.showOptionDialog(_backup.getFrame(),
                    "Are you sure you wish to perform a restore under this symbolic link?\n"
                    +src+" -> "+dst
                    +"\n(choosing \"No\" will abort the restore operation)",
                    "Restore under symbolic link?",
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    options,
                    options[2]);
        if(selection == 1) { _linkWarnConfirmYesToAll = true; }
        return (selection == JOptionPane.YES_OPTION ||
                selection == 1);
    }
    

    /* Toggles the restore selection of clicked nodes and shows the properties popup */
    static class NodeSelectionListener extends MouseAdapter
    {
        JTree _fileTree;
        private final RestoreDialog dialog;

        NodeSelectionListener(RestoreDialog dialog, JTree tree)
        {
            this.dialog = dialog;
            _fileTree = tree;
        }

        /**
         * Both press and release are checked because which of them is the popup trigger depends on
         * the platform.
         */
        public void mousePressed(MouseEvent e)
        {
            maybeShowPopup(e);
        }

        public void mouseReleased(MouseEvent e)
        {
            maybeShowPopup(e);
        }

        private void maybeShowPopup(MouseEvent e)
        {
            if(e.isPopupTrigger())
            {
                int x2 = e.getX();
                int y2 = e.getY();
                // Returns -1 away from any row; getPathForRow(-1) then gives null, which the check
                // below guards.
                int row = _fileTree.getRowForLocation(x2, y2);
                TreePath path = _fileTree.getPathForRow(row);
                if(path != null)
                {
                    dialog._popupNode = (CheckNode)path.getLastPathComponent();
                    // Nodes that cannot be selected get no Properties popup, and the event is
                    // consumed only when the popup is shown.
                    if(dialog._popupNode.canSelect())
                    {
                        e.consume();
                        dialog._popup.show(e.getComponent(), x2, y2);
                    }
                }
            }
        }

        public void mouseClicked(MouseEvent me)
        {
            // Ignores clicks without the left button, so right-click popups never toggle a node's
            // check state.
            if((me.getModifiers() & InputEvent.BUTTON1_MASK) == 0) { return; }

            int x = me.getX();
            int y = me.getY();
            int row = _fileTree.getRowForLocation(x, y);
            TreePath path = _fileTree.getPathForRow(row);

            if(path != null)
            {
                CheckNode node = (CheckNode)path.getLastPathComponent();
                if(node.isEnabled())
                {
                    // Toggles from the node's current state; setRestoreSelection decides how the
                    // change affects related nodes.
                    boolean isSelected = !node.isSelected();
                    node.setRestoreSelection(isSelected);
                    ((DefaultTreeModel)_fileTree.getModel()).nodeChanged(node);
                    // nodeChanged re-renders only the clicked node, so revalidate and repaint are
                    // what redraw any other rows the selection change affected.
                    _fileTree.revalidate();
                    _fileTree.repaint();
                }
            }
        }
    }

    // Confirms whether the user wishes to go ahead with a restore given that
    // the backup contains old files.
    public static boolean warnOldFiles(Frame frame)
    {
        // Returns true only for an explicit "Yes"; "No" or closing the dialog cancels the restore.
        // It is static so it can be used with any parent frame.
        return JOptionPane.showConfirmDialog(frame,
"When this backup was performed, some files failed to be backed up.\n" +
"Older versions of these files will be restored.\n" +
"Are you sure you want to do this?",
                "Backup Contains Old Files",
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
    }
}
