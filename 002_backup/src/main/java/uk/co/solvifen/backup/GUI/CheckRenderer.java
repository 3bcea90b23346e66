package uk.co.solvifen.backup.GUI;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.TreeCellRenderer;

import uk.co.solvifen.backup.CatalogueTreeNode;
import uk.co.solvifen.backup.client.FileTreeNode;

/**
 * Draws a CheckNode of the backup or restore tree as an icon, its name and a check box. The box
 * is ticked when the node is selected, drawn as pressed when the tick comes only from something
 * ticked below it, greyed when the node can't be changed, and left out when it can't be ticked at
 * all. One component is reused for every row.
 */
public class CheckRenderer implements TreeCellRenderer {

	private TreeNodeComponent _component = new TreeNodeComponent();

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
	                                              boolean expanded, boolean leaf, int row, boolean hasFocus) {
		CheckNode node = (CheckNode) value;
		Object userObject = node.getUserObject();

		// A node without a user object is the placeholder child of a node not yet expanded.
		String name = "";
		if (userObject instanceof FileTreeNode)
			name = ((FileTreeNode) userObject).getName();
		else if (userObject instanceof CatalogueTreeNode)
			name = ((CatalogueTreeNode) userObject).getName();

		_component.setText(name);
		_component.setIcon(UIManager.getIcon(leaf ? "Tree.leafIcon" : expanded ? "Tree.openIcon" : "Tree.closedIcon"));
		_component.setSelected(node.isSelected());
		// Enabled first: disabling the box clears its pressed look.
		_component.setEnabled(tree.isEnabled() && node.isEnabled());
		_component.setPartial(node.isSelected() && !node.hasPrimarySelectionAncestor());
		_component.setCheckable(userObject != null && node.canSelect());
		return _component;
	}
}
