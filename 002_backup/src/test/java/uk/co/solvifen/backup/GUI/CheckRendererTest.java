package uk.co.solvifen.backup.GUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Container;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTree;

import org.junit.Test;

import uk.co.solvifen.backup.CatalogueTreeNode;
import uk.co.solvifen.backup.client.FileTreeNode;

public class CheckRendererTest
{
	private final CheckRenderer renderer = new CheckRenderer();
	private JTree tree;

	/** The check box drawn for the node (the renderer reuses it, so read it at once). */
	private JCheckBox box(CheckNode node)
	{
		Container c = (Container) renderer.getTreeCellRendererComponent(tree, node, false, false, node.isLeaf(), 0, false);
		return GuiTestUtil.all(c, JCheckBox.class).get(0);
	}

	private String name(CheckNode node)
	{
		Container c = (Container) renderer.getTreeCellRendererComponent(tree, node, false, false, node.isLeaf(), 0, false);
		return GuiTestUtil.all(c, JLabel.class).get(0).getText();
	}

	/** A chain of check nodes for / > home > docs, as the backup tab builds them; returns docs. */
	private CheckNode backupTree()
	{
		FileTreeNode root = new FileTreeNode();
		CheckNode parent = new CheckNode(root);
		tree = new JTree(parent);
		FileTreeNode file = root;
		for (String name : new String[] { "/", "home", "docs" }) {
			file = new FileTreeNode(name, file, false);
			CheckNode node = new CheckNode(file);
			parent.add(node);
			parent = node;
		}
		return parent;
	}

	private static CheckNode child(CheckNode parent, String name)
	{
		CheckNode node = new CheckNode(new FileTreeNode(name, (FileTreeNode) parent.getUserObject(), false));
		parent.add(node);
		return node;
	}

	@Test
	public void backupTicksShowSelectionExclusionAndAncestors()
	{
		CheckNode docs = backupTree();
		CheckNode kept = child(docs, "a.txt");
		CheckNode excluded = child(docs, "b.txt");
		docs.setBackupSelection(true);
		excluded.setBackupSelection(false);

		assertEquals("docs", name(docs));
		// Laid out side by side, a row is as wide as its name and box together
		Container row = (Container) renderer.getTreeCellRendererComponent(tree, docs, false, false, false, 0, false);
		assertEquals(row.getComponent(0).getPreferredSize().width + row.getComponent(1).getPreferredSize().width,
			row.getPreferredSize().width);
		JCheckBox b = box(docs);
		assertTrue(b.isSelected() && b.isEnabled() && b.isVisible());
		assertFalse(b.getModel().isPressed());
		b = box(kept);
		assertTrue(b.isSelected() && b.isEnabled());
		assertFalse(b.getModel().isPressed());
		b = box(excluded);
		assertFalse(b.isSelected());
		assertTrue(b.isEnabled());
		// Ticked only for what lies below: drawn pressed
		b = box((CheckNode) docs.getParent());
		assertTrue(b.isSelected() && b.getModel().isPressed());

		// Unticking the folder clears its own tick and the pressed ancestor
		docs.setBackupSelection(false);
		assertFalse(box(docs).isSelected());
		b = box((CheckNode) docs.getParent());
		assertFalse(b.isSelected() || b.getModel().isPressed());
	}

	@Test
	public void restoreSelectionGreysWhatItCovers()
	{
		CatalogueTreeNode root = new CatalogueTreeNode();
		CatalogueTreeNode dir = new CatalogueTreeNode("data", root, false);
		CheckNode top = new CheckNode(root);
		CheckNode data = new CheckNode(dir);
		CheckNode file = new CheckNode(new CatalogueTreeNode("x.txt", dir, false));
		top.add(data);
		data.add(file);
		tree = new JTree(top);

		data.setRestoreSelection(true);
		assertEquals("x.txt", name(file));
		JCheckBox b = box(file);
		assertTrue(b.isSelected());
		assertFalse(b.isEnabled());
		assertTrue(box(data).isEnabled());
	}

	@Test
	public void noBoxWhereNothingCanBeTicked()
	{
		CheckNode docs = backupTree();
		docs.setCanSelect(false);
		assertFalse(box(docs).isVisible());
		// The placeholder child of a folder not yet opened
		CheckNode placeholder = new CheckNode();
		docs.add(placeholder);
		assertFalse(box(placeholder).isVisible());
		assertEquals("", name(placeholder));
		assertTrue(box((CheckNode) docs.getParent()).isVisible());
	}
}
