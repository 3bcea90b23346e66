package uk.co.solvifen.backup.client;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Hashtable;

import uk.co.solvifen.backup.InvalidArgumentException;
import uk.co.solvifen.backup.client.io.VirtualBackupFile;

/**
 * An alternate implementation of an ordered tree-like structure.
 */

public class FileTreeNode implements Serializable, Comparable {

  /**
   * Kept fixed so serialized trees stay readable after changes to this class.
   */
  private static final long serialVersionUID = 1L;

  private String        _file;
  private boolean       _selected;
  private boolean       _excluded;
  private FileTreeNode  _parent;
  private boolean isVirtual=false;
  private boolean isBrickLevel=false;
  /**
   * Children are keyed by name, so each name appears once per parent and insertion order is not
   * kept. print sorts before output.
   */
  private Hashtable     _children;

  public FileTreeNode() {
    this (null, null, false);
  }

  public FileTreeNode (String file, FileTreeNode parent, boolean selected) {
    _file = file;
    _selected = selected;
    _excluded = false;
    _parent = parent;
    _children = new Hashtable();

    try {
      // A new node attaches itself, replacing any sibling with the same name.
      if (_parent != null)
        _parent.addChild (this);
    } catch (InvalidArgumentException e) {
      e.printStackTrace();
    }
  }

  public boolean isLeaf() {
    return (_children.isEmpty());
  }

  public boolean isSelected() {
    return (_selected);
  }

  public void setSelected (boolean selected) {
    _selected = selected;
  }

  public boolean isExcluded() {
    return (_excluded);
  }

  public void setExcluded (boolean excluded) {
    _excluded = excluded;
  }

  public FileTreeNode getParent() {
    return (_parent);
  }

  /**
   * The File is rebuilt from the parent chain on each call. The root has no file, so a child "C:\"
   * with a grandchild "data" gives C:\data.
   */
  public File getFile() {
    File file = null;
    if (getParent() != null) {
      File tempFile=getParent().getFile();
      // Only this node's own flag decides its File type, and both flags give a VirtualBackupFile.
      if (isVirtual) {
        if(tempFile==null) {
          file=new VirtualBackupFile(getName());
        } else {
          file=new VirtualBackupFile(tempFile, getName());
        }
      } else if (isBrickLevel) {
        if (tempFile==null) {
          file = new VirtualBackupFile(getName());
        } else {
          file = new VirtualBackupFile(tempFile, getName());
        }
      } else {
        if (tempFile==null) {
          file = new File(getName());
        } else {
          file = new File(tempFile, getName());
        }
      }
    }
    return file;
  }

  public String getName() {
    // A null name reads as "root", which is also its key in a parent's map.
    return (_file == null ? "root" : _file);
  }

  public String getPath() {
    return (getFile() == null ? "root" : getFile().toString());
  }

  public String toString() {
    return (getName());
  }

/**
 * Add a child node to this node. The parent of the given node is re-assigned to this node.
 * If the node is already a direct child (by name) then it will be replaced in the children array.
 *
 * @param  node                      The node to be added.
 * @return the node previously with the same name as <code>node</code>, if any (null therefore signals a new child being added). 
 * @throws InvalidArgumentException  If the given node is <code>null</code>
 */

  public FileTreeNode addChild (FileTreeNode node) throws InvalidArgumentException {
    if (node == null)
      throw new InvalidArgumentException ("null child");
    // The walk goes from this node to the root, so it catches only this node or an ancestor. It
    // throws an Error, not an exception.
    if (checkForLoop (node)) {
      throw new Error ("Attempted to create loop in tree");
    }
    // The node is not removed from its previous parent's map.
    node._parent = this;
    return ((FileTreeNode) _children.put (node.getName(), node));
  }

/**
 * Method to find loops.
 */

  private boolean checkForLoop (FileTreeNode node) throws InvalidArgumentException {
    if (node == null)
      throw new InvalidArgumentException ("null child");
    if (this == node) {
      return (true);
    }
    else {
      if (getParent() == null) {
        return (false);
      }
      else {
        return (getParent().checkForLoop (node));
      }
    }
  }

  public void removeChild (FileTreeNode node) throws InvalidArgumentException {
    if (node == null)
      throw new InvalidArgumentException ("null child");

    removeChild (node.getName());
  }

  public void removeChild (String file) throws InvalidArgumentException {
    if (file == null)
      throw new InvalidArgumentException ("null child");

    _children.remove (file);
  }


  public FileTreeNode getChild (String file) throws InvalidArgumentException {
    if (file == null)
      throw new InvalidArgumentException ("null child");

    return ((FileTreeNode) _children.get (file));
  }

  public boolean containsChild (String file) throws InvalidArgumentException {
    if (file == null)
      throw new InvalidArgumentException ("null child");

    return (_children.containsKey(file));
  }

  public FileTreeNode[] getChildren() {
    // Returns a new array, so prune can remove children while looping over it.
    return ((FileTreeNode[]) _children.values().toArray (new FileTreeNode [0]));
  }

  public boolean prune() {
    return (prune (false));
  }

  private boolean prune (boolean selected) {
    // Under a selected ancestor, an excluded node is kept as a marker but loses its children.
    if (selected && isExcluded()) {
      _children.clear();   // remove all children from excluded dirs
      return (false);
    }
    else {
      FileTreeNode[] children;

      children = getChildren();

      for (int i = 0; i < children.length; i++) {
        if (children[i].prune (selected || isSelected())) {
          try {
            removeChild (children[i]);
          } catch (InvalidArgumentException e) {
            e.printStackTrace();
          }
        }
      }

      // True tells the parent to drop this leaf: either nothing above or here selects it, or a
      // selected ancestor already covers it.
      if (isLeaf()) {
        // no children
        return ((selected || !isSelected()));
      }
      else {
        return (false);
      }
    }
  }

  public void print() {
    System.out.println (getName() + (isSelected()?" *":"") + (isExcluded()?" X":""));

    FileTreeNode[] children = getChildren();

    Arrays.sort (children);

    for (int i = 0; i < children.length; i++) {
      children[i].print ("", (i < children.length - 1));
    }
  }

  private void print (String indent, boolean hasMore) {
    System.out.println (indent + "+- " + getName() + (isSelected()?" *":"") + (isExcluded()?" X":""));

    FileTreeNode[] children = getChildren();

    Arrays.sort (children);

    for (int i = 0; i < children.length; i++) {
      children[i].print (indent + (hasMore?"|  ":"   "), (i < children.length - 1));
    }
  }

/**
 * Sorts the list of child nodes based on File ordering. If the name equals \\ then it is the highest ranked
 */

  public int compareTo (Object obj) {
    FileTreeNode node = (FileTreeNode) obj;
    String thisName = this.getName();
    String otherName = node.getName();

    // The Java literal is two backslashes. Such a node sorts after all others.
    if (thisName.equals ("\\\\")) {
      if (otherName.equals ("\\\\"))
        return (0);
      return (1);
    }
    else {
      if (otherName.equals ("\\\\"))
        return (-1);
    }

    File thisFile=this.getFile();
    File otherFile=node.getFile();
    // Directories sort before files except for the root and its direct children, and each
    // comparison queries the disk.
    if ((this.getParent()==null)||(this.getParent().getParent()==null)) {
        //do nothing
    } else {
      if (thisFile.isDirectory()) {
          if (!(otherFile.isDirectory())) {
              return -1;
          }
      } else {
          if (otherFile.isDirectory()) {
              return 1;
          }
      }
    }



    // Falls back to File ordering of the names, which follows the platform's case rules.
    return(new File(this.getName()).compareTo(new File(((FileTreeNode)obj).getName())));
  }

/**
 * Find a node in the tree from some file
 *
 * @return null if the no node exists or the node found
 */
  public FileTreeNode findFile(File file) throws InvalidArgumentException {
    if (file == null)
      throw new InvalidArgumentException ("null file");

    FileTreeNode     node;
    File          parentFile;
    parentFile = file.getParentFile();
    // Walks up until a parent matches this node's file or there is none. Nothing is created, and a
    // missing ancestor gives null.
    if (parentFile == null || parentFile.equals(this.getFile())) {
      node=this;
    } else {
      node=findFile(parentFile);
    }
    FileTreeNode childNode=null;
    if (node!=null) {
       // A filesystem root has an empty getName, so its full path is the key, e.g. C:\ rather than
       // "".
       if (node.containsChild(file.getName().equals("") ? file.toString() : file.getName())) {
         childNode=node.getChild(file.getName().equals("") ? file.toString() : file.getName());
       }
    }
    return childNode;
  }

/**
 * Inserts a new File into the tree at the correct location setting selected to the given status.
 * If any of the parents do not exist, they are initialised in the same way
 */

  public FileTreeNode insertFile (File file, boolean selected) throws InvalidArgumentException {

    if (file == null)
      throw new InvalidArgumentException ("null file");

    // Only the target node gets the selection, and created ancestors stay unselected.
    FileTreeNode parent = insertFile(file);

    parent.setSelected(selected);

    return parent;
  }

/**
 * Inserts a new File into the tree at the correct location.
 * If any of the parents do not exist, they are initialised in the same way
 * Leaves the selected boolean unchanged (except when the file is initially created) Another way of looking at it is that the state of itself should be tracked but the state of any parents created
 * should be lost.
 * In some cases it doesnt even matter because if we are creating then we're creating a parent merely to be a child
 */

  public FileTreeNode insertFile (File file) throws InvalidArgumentException {
    if (file == null)
      throw new InvalidArgumentException ("null file");

    FileTreeNode     parent;
    File          parentFile;

    parentFile = file.getParentFile();

    if (parentFile == null || parentFile.equals(this.getFile())) {
      parent = this;
    }
    else {
      parent = insertFile (parentFile);
    }

    FileTreeNode child;
    // Existing nodes are reused with their selection. New ones start unselected and attach through
    // the constructor.
    if (parent.containsChild(file.getName().equals("") ? file.toString() : file.getName())) {
      child=parent.getChild(file.getName().equals("") ? file.toString() : file.getName());
    } else {
      child=new FileTreeNode(file.getName().equals("") ? file.toString() : file.getName(),parent,false);
    }
    return child;
  }

/**
 * Checks that a tree is well formed, i.e. doesn't have any circular link but also that all parent links point to there parents, i.e. have not been reassigned incorrectly.
 * This is a quick check, it's not perfect
 */

    public boolean isWellFormed() {
      FileTreeNode[] children=getChildren();
      boolean wellFormed=true;
      // Checking continues past the first mismatch, so the whole tree is visited.
      for (int cntr=0;cntr<children.length;cntr++) {
        if (children[cntr].getParent()!=this) {
          wellFormed=false;
        }
        if (!(children[cntr].isWellFormed())) {
          wellFormed=false;
        }
      }
      return wellFormed;
    }

    public void setVirtual(boolean virual) {
      // This affects only how getFile builds this node's File. Children keep their own flags.
      this.isVirtual=virual;
    }

    public void setBrickLevel(boolean brickLevel) {
        this.isBrickLevel=brickLevel;
    }


}
