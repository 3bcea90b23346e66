/*
 * Holds tick state for a file-selection tree in which every child is assumed to be a CheckNode.
 * setBackupSelection and setRestoreSelection may first ask for confirmation. They then set this
 * node's flags, update each ancestor through processAncestor, and push the value down to all
 * descendants through processChild. A node counts as selected when it was ticked itself, lies
 * under a ticked node, or has a selected child. Equality compares toString, ignoring case on
 * Windows and macOS when a FileTreeNode is involved.
 */
package uk.co.solvifen.backup.GUI;

import java.util.Enumeration;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;

import uk.co.solvifen.backup.client.ClientEnvironment;
import uk.co.solvifen.backup.client.FileTreeNode;
import uk.co.solvifen.backup.client.VirtualBackupFileManager;

/*
 * A CheckNode is responsible for managing the selection/deselection of itself
 * as well as the secondary selection indications of its ancestors (if any)
 */
public class CheckNode extends DefaultMutableTreeNode implements Comparable {
    /**
     * isSelected is the shown tick. isPrimarySelection marks a node ticked directly, and
     * isPrimaryExclusion a node unticked inside a ticked backup subtree.
     */
    protected boolean isSelected;
    protected boolean isPrimarySelection;	
    protected boolean isPrimaryExclusion;
    protected boolean isEnabled;
    /**
     * canSelect caps isEnabled: each place that enables the node uses this value.
     */
    protected boolean canSelect;
    private static boolean ignoreCase = ClientEnvironment.isWindows() || ClientEnvironment.isMacOS();
    
    public CheckNode() {
    	this(null);
    }
    public CheckNode(Object userObject) {
    	// Defaults: allows children, unselected, not primary, enabled and selectable.
    	this(userObject, true, false, false, false, true, true);
    }
    public CheckNode(Object userObject, boolean allowsChildren, boolean isSelected, boolean isPrimarySelection, boolean isPrimaryExclusion, boolean isEnabled, boolean canSelect) {
        super(userObject, allowsChildren);
        this.isSelected = isSelected;
        this.isPrimarySelection = isPrimarySelection;
        this.isPrimaryExclusion = isPrimaryExclusion;
        this.isEnabled = isEnabled;
        this.canSelect = canSelect;
    }
    
    /**
     * The descendant takes the value and loses its own primary flags. The caller's isEnabled is
     * passed down unchanged, so a non-selectable node does not disable its own children.
     */
    private void processChild(boolean value, boolean isEnabled) {
    	isSelected = value;
    	isPrimarySelection = false;
    	isPrimaryExclusion = false;
    	this.isEnabled = canSelect && isEnabled;
		// Recurse depth first
		if (children != null) {
			Enumeration e = children.elements();
			while (e.hasMoreElements()) {
				CheckNode node = (CheckNode) e.nextElement();
				node.processChild(value, isEnabled);
			}
		}
    }
    
    /**
     * Clears only this node's flags; children and ancestors keep theirs.
     */
    public void clearSelection() {
    	isSelected         = false;
    	isPrimarySelection = false;
    	isPrimaryExclusion = false;
    }
    
    public void setBackupSelection(boolean value) {
    	setSelection(value, true);
    }
    public void setRestoreSelection(boolean value) {
    	setSelection(value, false);
    }
    
    /**
     * Reads names only from FileTreeNode user objects on this node, its parent and its
     * grandparent. A null grandParentName means there is no grandparent or it holds no
     * FileTreeNode; that case is treated as a top-level entry such as a drive.
     */
    private boolean confirmSelection() {
    	boolean selected = true;
    	
    	String name = null;
    	String parentName = null;
    	String grandParentName = null;
    	if (userObject != null)
    		if (userObject instanceof FileTreeNode)
    			name = ((FileTreeNode) userObject).getName();
    		
    	if (parent != null) {
    		Object parentObject = ((CheckNode) parent).userObject;
    		if (parentObject != null)
    			if (parentObject instanceof FileTreeNode)
    				parentName = ((FileTreeNode) parentObject).getName();
    		if (((CheckNode) parent).parent != null) {
	    		Object grandParentObject = ((CheckNode) ((CheckNode) parent).parent).userObject;
	    		if (grandParentObject != null)
	    			if (grandParentObject instanceof FileTreeNode)
	    				grandParentName = ((FileTreeNode) grandParentObject).getName();
    		}
    	}
    		
    	if (name == null) {
    		selected = true;  // No confirmation for nodes without a file
    		
    	// Top level entry such as a drive
    	} else if (grandParentName == null) {
    		if (VirtualBackupFileManager.getInstance().hasServer(name)) {
    			selected = true; // Selecting an entire virtual server needs no confirmation
    		} else {
    			selected = showConfirmDialog("Are you sure that you wish to backup the entire drive as this could result in a large storage requirement.\n" +
    			                             "We advise that you select and back up the individual folders or files within the drive that you require.");
    		}
    	
    	} else if ("Documents and Settings".equals(name)) {
    		selected = showConfirmDialog("Are you sure that you wish to backup your entire 'Documents and Settings' folder?\n\nThis generally contains operating system files that can cause backups to be very\nlarge and/or fail.\n\nIf it is your 'My Documents' folder you wish to backup, click NO below and then\nclick on the '+' next to this folder, and then '+' next to your username and then\ntick your My Documents folder for backup.");
    	
    	} else if ("My Documents".equals(name)) {
    		selected = showConfirmDialog("Important! By ticking this box everything in your 'My Documents' folder will\nbe backed up, including all sub folders such as My Music and My Photos. If\nyou do not wish to backup certain folders, click 'Continue' and then click\non the '+' to open this folder and untick the folders you do not wish to\nbackup.", "Continue", "Cancel");
    	// Entry below a virtual server
    	} else if (grandParentName != null && VirtualBackupFileManager.getInstance().hasServer(grandParentName)) {
    		selected = showConfirmDialog("Please setup your Exchange backup by selecting Virtual File Server\nAdmin in the Edit menu.  Please also ensure that the backup software\nis installed directly on the Exchange Server otherwise the backup of\nyour Exchange files may fail\n");
    	}
    	return selected;
    }
    
    private boolean showConfirmDialog(String message) {
    	return showConfirmDialog(message, "Yes", "No");
    }
    /**
     * Returns true only when the first option was chosen. getValue returns the chosen option
     * object itself, so the identity test works, while closing the dialog gives a value that is
     * not yes.
     */
    private boolean showConfirmDialog(String message, String yes, String no) {
    	Object options[] = { yes, no };
    	JOptionPane op = new JOptionPane(message,
    						            JOptionPane.QUESTION_MESSAGE,
    						            JOptionPane.DEFAULT_OPTION,
    						            null,
    						            options,
    						            yes);
    	JDialog dialog = op.createDialog(null, "Confirmation");
    	dialog.setVisible(true);
    	
    	return op.getValue() == yes;
    }
    
    private void setSelection(boolean value, boolean isBackup) {
    	// Selecting stops with no change if confirmation is refused; deselecting never asks.
    	if (value && ! confirmSelection())
    		return;
    	
		isSelected = value;
		// Inside a ticked backup subtree, a node not ticked itself records an exclusion when
		// unticked. E.g. tick A, then untick A/B: B becomes unselected with an exclusion, and
		// re-ticking B clears it. Restore always takes the else branch.
		if (! isPrimarySelection && hasPrimarySelectionAncestor() && isBackup) {
			isPrimarySelection = false;
			isPrimaryExclusion = ! value;
		} else {
			isPrimarySelection = value;
			isPrimaryExclusion = false;
		}
		isEnabled = canSelect;
		
		// Tell parent
		CheckNode parentNode = (CheckNode) parent;
		// Ancestors are updated before descendants.
		if (parentNode != null)
			parentNode.processAncestor();
			
		// Recurse depth first
		if (children != null) {
			Enumeration e = children.elements();
			while (e.hasMoreElements()) {
				CheckNode node = (CheckNode) e.nextElement();
				// Children are disabled below an exclusion or below a primary restore selection
				node.processChild(value, (isBackup || ! isPrimarySelection)
									     && ! isPrimaryExclusion);
			}
		}
	}
	
    public void setEnabled(boolean value) {
    	isEnabled = value;
    }
	
	/**
	 * Selected if any direct child is selected, or if this node or an ancestor is primary; the
	 * walk continues up to the root. It reads the children's isSelected, so it must run after the
	 * caller's own flag is set.
	 */
	private void processAncestor() {
		boolean newValue = false;
		
		if (children != null) {
			Enumeration e = children.elements();
			while (e.hasMoreElements()) {
				CheckNode node = (CheckNode) e.nextElement();
				newValue = newValue || node.isSelected();
			}
		}
		
		// If this is an ancestor of a primary selector, it must be selected
		// If secondary selector then only set state dependent on childrens value
		if (! hasPrimarySelectionAncestor() && ! newValue) {
			isSelected         = false;
			isEnabled          = canSelect;
		} else {
			isSelected         = true;
			isEnabled          = canSelect;
		}
			
		// Tell parent if there is one
		CheckNode parentNode = (CheckNode) parent;
		if (parentNode != null)
			parentNode.processAncestor();
	}
    
    public boolean isSelected() {
        return isSelected;
    }
    public boolean isPrimarySelection() {
        return isPrimarySelection;
    }
    public boolean isPrimaryExclusion() {
    	return isPrimaryExclusion;
    }
    public boolean isEnabled() {
        return isEnabled;
    }
	/**
	 * Both user objects must be Comparable, or a ClassCastException is thrown.
	 */
	public int compareTo(Object o) {
		return ((Comparable) getUserObject()).compareTo(((CheckNode) o).getUserObject());
	}
	/**
	 * toString comes from DefaultMutableTreeNode and is null for a null user object, so such a
	 * node equals nothing.
	 */
	public boolean equals(Object o) {
		if (o == null)
			return false;
		if (toString() == null)
			return false;
		if (ignoreCase && (userObject instanceof FileTreeNode || (o instanceof CheckNode && ((CheckNode) o).userObject instanceof FileTreeNode)))
			return toString().equalsIgnoreCase(o.toString());
		else
			return toString().equals(o.toString());
	}
    public boolean canSelect() { return canSelect; }
    /**
     * Turning selection off also disables the node; turning it back on leaves isEnabled as it was.
     */
    public void setCanSelect(boolean canSelect) {
    	this.canSelect = canSelect;
    	if (! this.canSelect)
    		isEnabled = false;
    }
    /**
     * Includes this node itself, then walks up through each parent.
     */
    public boolean hasPrimarySelectionAncestor() {
    	return isPrimarySelection || (parent != null && ((CheckNode) parent).hasPrimarySelectionAncestor());
    }
    public boolean hasPrimaryExclusionAncestor() {
    	return isPrimaryExclusion || (parent != null && ((CheckNode) parent).hasPrimaryExclusionAncestor());
    }
}
