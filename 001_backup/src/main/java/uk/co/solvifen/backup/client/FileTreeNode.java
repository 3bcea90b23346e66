package uk.co.solvifen.backup.client;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Hashtable;

import uk.co.solvifen.backup.InvalidArgumentException;
import uk.co.solvifen.backup.client.io.VirtualBackupFile;

/**
 * A node in the backup subset tree.
 * This is a tree structure for the backup subset of files designed to minimise
 * memory footprint.
 */
public class FileTreeNode implements Serializable, Comparable
{
   /**
    * Nodes are serialized inside BackupDefinition, so changing this value breaks loading of saved
    * trees.
    */
   private static final long serialVersionUID = 1L;
   
   // whether the file represented by this node
   // is from a virtual backup or a local file system
   private boolean isVirtual = false;
   // the file comprised of the name of this node and any parents
   private String _file;
   // selected - Included in the backup set
   private boolean _selected;
   // excluded - Excluded from the backup set
   private boolean _excluded;
   // parent node
   private FileTreeNode _parent;
   // map of string to children
   private Hashtable _children;

   /**
    * Default Constructor - creates a root node
    */
   public FileTreeNode() {
      // The root has a null name and parent, so getName returns "root" and getFile returns null.
      this(null, null, false);
   }

   /**
    * Creates an initalised file tree node
    * @param file the name of this node relative to the parent
    * @param parent the parent of this node
    * @param selected whether this file should be in the backup subset
    */
   public FileTreeNode(String file, FileTreeNode parent, boolean selected)
   {
      super();
      _file = file;
      _selected = selected;
      _excluded = false;
      _parent = parent;
      _children = new Hashtable();
      try
      {
         // The node registers itself with its parent. A sibling that already has the same name is
         // replaced in the parent's map.
         if (_parent != null) {
            _parent.addChild(this);
         }
      }
      catch (InvalidArgumentException e)
      {
         // the added child is this node, so it is never null
         e.printStackTrace();
      }
   }
   /**
    * @return true if this node has no children
    */
   public boolean isLeaf() {
      return _children.isEmpty();
   }
   /**
    * @return true if this node is in the backup subset
    */
   public boolean isSelected() {
      return _selected;
   }
   /**
    * @param selected sets whether this node is in the backup set
    */
   public void setSelected(boolean selected) {
      _selected = selected;
   }
   /**
    * Excluded nodes will be ignored in the backup set
    * @return true if this node is excluded
    */
   public boolean isExcluded() {
      return _excluded;
   }
   /**
    * @param excluded sets this node as excluded from the backup set
    */
   public void setExcluded(boolean excluded) {
      _excluded = excluded;
   }
   /**
    * @return the parent FileTreeNode
    */
   public FileTreeNode getParent() {
      return _parent;
   }
   /**
    * @return the underlying File this object represents
    */
   public File getFile()
   {
      File file = null;
      // The root has no File. A child of the root is built from its name alone, and deeper nodes
      // from the parent's File plus their name.
      if(getParent() != null)
      {
         File parentFile = getParent().getFile();
         if(isVirtual)
         {
            file = parentFile == null ? 
                  new VirtualBackupFile(getName()) : 
                  new VirtualBackupFile(parentFile, getName());   
         }
         else
         {
            file = parentFile == null ? 
                  new File(getName()) : 
                  new File(parentFile, getName());            
         }

      }
      return file;
   }
   /**
    * @return the name of this node or root for this node
    */
   public String getName() {
      return _file == null ? "root" : _file;
   }
   /**
    * @return the full path of this node
    */
   public String getPath() {
      return getFile() == null ? "root" : getFile().toString();
   }

   
   /**
    * @see Object#toString()
    */
   public String toString() {
      return getName();
   }
   /**
    * Add a child node to this node. 
    * The parent node of the child node will be updated to this node
    * and will replace any existing parent.
    * @param child the child node
    * @throws InvalidArgumentException
    * @require child != null
    */
   public FileTreeNode addChild(FileTreeNode child)
      throws InvalidArgumentException
   {
      if (child == null)
         throw new InvalidArgumentException("null child");
      // Walks up from this node, so adding this node or any ancestor throws an Error rather than
      // an InvalidArgumentException.
      if (checkForLoop(child))
         throw new Error("Attempted to create loop in tree");
      child._parent = this;
      // Children are keyed by name, so an existing child with that name is replaced and returned;
      // otherwise null is returned.
      return (FileTreeNode)_children.put(child.getName(), child);
   }
   /**
    * Checks for a loop when adding a child so
    * that the graph representing the tree is
    * acyclic.
    * @param child
    * @return true if a loop will be formed by adding the child false otherwise
    * @throws InvalidArgumentException
    * @require child != null 
    */
   private boolean checkForLoop(FileTreeNode child)
      throws InvalidArgumentException
   {
      if (child == null)
         throw new InvalidArgumentException("null child");
      if (this == child)
         return true;
      else
         return getParent() == null ? 
               false : getParent().checkForLoop(child);
   }
   /**
    * Remove the specified child from the tree
    * @param child
    * @throws InvalidArgumentException
    * @require child != null
    */
   public void removeChild(FileTreeNode child)
      throws InvalidArgumentException
   {
      if (child == null)
         throw new InvalidArgumentException("null child");
      // Removes whatever node is stored under the child's name, which need not be this object.
      removeChild(child.getName());
   }
   /**
    * Remove a child from the tree
    * @param name the child name
    * @throws InvalidArgumentException
    * @require name != null
    */
   public void removeChild(String name)
      throws InvalidArgumentException
   {
      if (name == null)
         throw new InvalidArgumentException("null child");
      _children.remove(name);
   }
   /**
    * Get the specified child froom the tree
    * @param name
    * @return the child or null
    * @throws InvalidArgumentException
    * @require name != null
    */
   public FileTreeNode getChild(String name)
      throws InvalidArgumentException
   {
      if (name == null)
         throw new InvalidArgumentException("null child");
      return (FileTreeNode)_children.get(name);
   }
   /**
    * Does the tree contain the specified child
    * @param name
    * @return true if the tree contains the child
    * @throws InvalidArgumentException
    * @require name != null
    */
   public boolean containsChild(String name)
      throws InvalidArgumentException
   {
      if (name == null)
         throw new InvalidArgumentException("null child");
      return _children.containsKey(name);
   }
   /**
    * Get an array of all the children
    * @return the children
    */
   public FileTreeNode[] getChildren()
   {
      return (FileTreeNode[])_children.values().toArray(new FileTreeNode[] {});
   }
   /**
    * Prune this tree of all unselected nodes that have no selected children
    * @return true if this node has also been pruned, else false.
    */
   public boolean prune() {
      return prune(false);
   }
   /**
    * @param ancestorSelected is true if an ancestor of this node is selected
    * @return true if this node has been pruned, else false.
    */
   private boolean prune(boolean ancestorSelected)
   {
      boolean isPruned = false;
      // An excluded node under a selected ancestor keeps no children. isPruned stays false, so the
      // node itself is kept as the exclusion marker.
      if (ancestorSelected && isExcluded())
      {
         // This node is excluded as one of its ancestors is selected.
         // Prune all children nodes regardless of their children.
         _children.clear();
      }
      else
      {
         FileTreeNode[] kids = getChildren();
         for (int i = 0; i < kids.length; i++) {
            // Each child learns whether this node or any ancestor is selected.
            if (kids[i].prune(ancestorSelected || isSelected()) )
            {
               try
               {
                  removeChild(kids[i]);
               }
               catch (InvalidArgumentException e)
               {
                  e.printStackTrace();
               }
            }
         }
         // A leaf is dropped if it is unselected or already covered by a selected ancestor. A
         // selected file inside a selected directory is removed this way.
         isPruned = (isLeaf() && (ancestorSelected || !isSelected()));
      }
      return isPruned;
   }
   /**
    * Prints this tree or node to system console
    */
   public void print()
   {
      System.out.println(getName() +
            (isSelected() ? " *" : "") +
            (isExcluded() ? " X" : ""));
      FileTreeNode[] kids = getChildren();
      Arrays.sort(kids);
      for (int i = 0; i < kids.length; i++) {
         // The flag is true for every child except the final one, so those children draw "|  " to
         // continue the vertical line.
         kids[i].print("", i < kids.length-1);
      }
   }
   /**
    * Prints this tree or node to system console
    * @param prefix the prefix string to print
    */
   private void print(String prefix, boolean isLast)
   {
      System.out.println(prefix +
            "+- " +
            getName() +
            (isSelected() ? " *" : "") +
            (isExcluded() ? " X" : ""));
      FileTreeNode[] kids = getChildren();
      Arrays.sort(kids);
      for (int i = 0; i < kids.length; i++) {
         kids[i].print(prefix + (isLast ? "|  " : "   "), i < kids.length-1);
      }
   }
   /**
    * Compare this node to another
    * @param object node to compare
    * @return a negative, zero or positive value if less than, equal to, or greater than the node
    * @require object != null
    */
   public int compareTo(Object object)
   {
      FileTreeNode fn = (FileTreeNode)object;
      String name = getName();
      String fnName = fn.getName();
      // nodes named "\\" always sort last
      if (name.equals("\\\\"))
      {
         if (fnName.equals("\\\\"))
            return 0;
         else
            return +1;
      }
      else if (fnName.equals("\\\\"))
         return -1;

      File f1 = getFile();
      File f2 = fn.getFile();
      // Directories sort before files only from the second level below the root down. The two top
      // levels are ordered by name only. isDirectory reads the file system, and a missing path
      // counts as not a directory.
      if ( (getParent() != null) && (getParent().getParent() != null) )
      {
	 // If neither f1 nor f2 are directories, then lexicographically compare them
         if ( f1.isDirectory() )
	 {
            if ( !f2.isDirectory() )
	    {
               // f1 is a directory, f2 is not: f1 < f2
               return -1;
            }
         }
         else if ( f2.isDirectory() )
	 {
            // f1 is not a directory, f2 is: f1 > f2
            return +1;
         }
      }

      // File.compareTo follows the platform's rule, which ignores case on Windows.
      File first = new File(getName());
      File second = new File(((FileTreeNode)object).getName());
      return first.compareTo(second);
   }
   /**
    * Search for a file in the tree, if the file is not explicitly represented
    * in the tree, null is returned
    * @param file
    * @return the child or null
    * @throws InvalidArgumentException
    * @require file != null
    */
   public FileTreeNode findFile(File file) throws InvalidArgumentException
   {
      if(file == null) throw new InvalidArgumentException("null file");
      File parentFile = file.getParentFile();
      FileTreeNode fileNodeResult = null;
      FileTreeNode pathNode;
      // The recursion stops when it reaches this node's File or a path with no parent. On the
      // root, whose File is null, it climbs to the top of the path.
      if (parentFile == null || parentFile.equals(getFile())) {
         pathNode = this;
      }
      else
         pathNode = findFile(parentFile);
      if (pathNode != null)
         if (pathNode.containsChild(
               (file.getName().equals("")) ? file.toString() : file.getName()))
            fileNodeResult = pathNode.getChild(
               (file.getName().equals("")) ? file.toString() : file.getName());
      return fileNodeResult;
   }
   /**
    * Insert the specified file into the tree and set the selected state
    * of the file node.
    * @param file
    * @param selected
    * @return the node of the file inserted.
    * @throws InvalidArgumentException
    * @ensure result.getSelected() == selected
    */
   public FileTreeNode insertFile(File file, boolean selected) throws InvalidArgumentException
   {
      if(file == null) throw new InvalidArgumentException("null file");
      // Intermediate nodes are created unselected; only the target node gets the given state.
      FileTreeNode fileNodeResult = insertFile(file);
      fileNodeResult.setSelected(selected);
      return fileNodeResult;
   }
   /**
    * Insert the specified file into the tree
    * @param file
    * @return the node of the file inserted.
    * @throws InvalidArgumentException
    * @require file != null 
    */
   public FileTreeNode insertFile(File file)
   throws InvalidArgumentException
   {
      if(file == null) throw new InvalidArgumentException("null file");
      File parentFile = file.getParentFile();
      FileTreeNode pathNode;
      FileTreeNode fileNode;
      if (parentFile == null || parentFile.equals(getFile())) {
         pathNode = this;
      }
      else
         pathNode = insertFile(parentFile);
      // An existing node is reused and its selection left unchanged.
      if (pathNode.containsChild(
         (file.getName().equals("")) ? file.toString() : file.getName()))
         fileNode = pathNode.getChild(
         (file.getName().equals("")) ? file.toString() : file.getName());
      else
         fileNode = new FileTreeNode(
            (file.getName().equals("")) ? file.toString() : file.getName(), pathNode, false);
      return fileNode;
   }
   /**
    * Checks the structure of the tree to ensure this node is well formed
    * @return true if the tree is well-formed otherwise false
    */
   public boolean isWellFormed()
   {
      boolean isWellFormed = true;
      FileTreeNode[] kids = getChildren();
      for (int i = 0; i < kids.length; i++) {
         // Checks every child even after a failure and recurses. The root's own parent is not
         // checked.
         if (!(kids[i].getParent() == this && kids[i].isWellFormed()))
            isWellFormed = false;
      }
      return isWellFormed;
   }
 
   
	public void setVirtual(boolean isVirtual)
	{
		this.isVirtual = isVirtual;
	}
}
