package uk.co.solvifen.backup;

import java.io.File;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import uk.co.solvifen.backup.client.io.VirtualBackupFile;

/**
 * CatalogueTreeNode holds information about a directory. And is an node in a tree, the root of which is the directory that files were uploaded to.
 */
public class CatalogueTreeNode implements Serializable, Comparable {

    /**
     * Catalogues are serialized, so changing this value makes previously written instances fail to
     * deserialize.
     */
    private static final long serialVersionUID = 4L;

    private String _file;
    private boolean _selected;
    private CatalogueTreeNode _parent;
    private Hashtable _children;

    private byte[] _hash;
    private Date _modifiedDate;
    private long _length;
    /**
     * This also gives the node's type. Null means a directory not yet backed up, "dir" a backed-up
     * directory and "link" a link. Any other value makes the node a file whose first block is
     * stored under that name.
     */
    private String _storedName;
    /**
     * Holds only the blocks after the first; the first block lives in _hash, _length and
     * _storedName.
     */
    private List _fileBlocks;
    private CatalogueTreeNode _resource;
    private boolean isVirtual;
    private PosixAttributes _attributes;

    private boolean _isOld;

    private static DateFormat _dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);


    /**
     * Constructor for a root CatalogueTreeNode
     */
    public CatalogueTreeNode() {
        // A null name makes getName report "root".
        this(null, null, false, null, null, 0, null, null, null);
    }

    /**
     * Constructor for an empty CatalogueTreeNode
     */
    public CatalogueTreeNode(String file, CatalogueTreeNode parent, boolean selected) {
        this(file, parent, selected, null, null, 0, null, null, null);
    }

    public CatalogueTreeNode(String file, CatalogueTreeNode parent, boolean selected, byte[] hash, Date modifiedDate, long length, String storedName, CatalogueTreeNode resource, PosixAttributes attributes) {
        _file = file;
        _selected = selected;
        _parent = parent;

        _hash = hash;
        this._modifiedDate = modifiedDate;
        this._length = length;
        _storedName = storedName;
        _resource = resource;
        _attributes = attributes;

        _children = new Hashtable();
        try {
            // Registers this node under its name, replacing any sibling of the same name. The
            // exception arises only for a null child, which this is not.
            if (_parent != null)
                _parent.addChild(this);
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns whether the node is a leaf.
     */
    public boolean isLeaf() {
        return _children.isEmpty();
    }

    /**
     * Returns true if this node is marked selected.
     */
    public boolean isSelected() {
        return _selected;
    }

    /**
     * Sets this node as selected.
     */
    public void setSelected(boolean selected) {
        _selected = selected;
    }

    /**
     * Returns this node's parent.
     */
    public CatalogueTreeNode getParent() {
        return _parent;
    }

    /**
     * Returns a file corresponding to this node.
     */
    public File getFile() {
        // The root maps to null, so paths are relative to it; e.g. root > "home" > "a.txt" gives
        // home/a.txt.
        File file = null;
        if (getParent() != null) {
            File parentFile = getParent().getFile();
            if (isVirtual)
                file = parentFile == null ? new VirtualBackupFile(getName()) : new VirtualBackupFile(parentFile, getName());
            else
                file = parentFile == null ? new File(getName()) : new File(parentFile, getName());
        }
        return file;
    }

    /**
     * Gets the name of the file.
     * <p/>
     * If this is the root node, it is given the name "root".
     */
    public String getName() {
        return _file == null ? "root" : _file;
    }

    public String toString() {
        return getName();
    }

    /**
     * Inserts a child CatalogueTreeNode of this CatalogueTreeNode.
     *
     * @param child Child to be added.
     * @return CatalogueTreeNode The previous value of the specified key in this hashtable, or null if it did not have one.
     */
    public CatalogueTreeNode addChild(CatalogueTreeNode child) throws InvalidArgumentException {
        if (child == null)
            throw new InvalidArgumentException("null child");
        // True only when the child is this node or one of its ancestors; adding such a node would
        // make the parent chain circular.
        if (checkForLoop(child))
            throw new Error("Attempted to create loop in tree");
        child._parent = this;

        // Children are keyed by name, so a child with an existing name replaces the earlier one,
        // which is returned.
        return (CatalogueTreeNode)_children.put(child.getName(), child);
    }

    /**
     * Indicates whether a treeNode exists in the same branch of the tree.
     * <p/>
     * Used to identify and reject attempts to create loops in the tree.
     * @throws InvalidArgumentException
     */
    private boolean checkForLoop(CatalogueTreeNode node) throws InvalidArgumentException {
        if (node == null)
            throw new InvalidArgumentException("null child");

        if (this == node)
            return true;
        if (getParent() == null)
            return false;

        return getParent().checkForLoop(node);
    }

    /**
     * Removes the child CatalogueTreeNode.
     */
    public void removeChild(CatalogueTreeNode child) throws InvalidArgumentException {
        if (child == null)
            throw new InvalidArgumentException("null child");

        // Removes whatever child currently holds this name, even a different object.
        removeChild(child.getName());
    }

    /**
     * Removes the child CatalogueTreeNode with given name.
     */
    public void removeChild(String name) throws InvalidArgumentException {
        if (name == null)
            throw new InvalidArgumentException("null child");

        _children.remove(name);
    }

    /**
     * Returns the child CatalogueTreeNode with the given name.
     *
     * @return child A treeNode, <strong>null</strong> if no such child exists.
     */
    public CatalogueTreeNode getChild(String name) throws InvalidArgumentException {
        if (name == null)
            throw new InvalidArgumentException("null child");

        return (CatalogueTreeNode)_children.get(name);
    }

    /**
     * Returns true if this CatalogueTreeNode holds a reference to a child CatalogueTreeNode with given name.
     */
    public boolean containsChild(String name) throws InvalidArgumentException {
        if (name == null)
            throw new InvalidArgumentException("null child");

        return _children.containsKey(name);
    }

    /**
     * Returns all child CatalogueTreeNodes held by this CatalogueTreeNode.
     */
    public CatalogueTreeNode[] getChildren() {
        return (CatalogueTreeNode[])_children.values().toArray(new CatalogueTreeNode[0]);
    }

    /**
     * Prunes out non-selected node's children recursively.
     *
     * @return boolean true if the CatalogueTreeNode was pruned, i.e. if all non-selected descendents of this node have been pruned.
     */
    public boolean prune() {
        // A selected node keeps itself but drops all its descendants. An unselected node drops the
        // children that report true. It then reports true itself if none remain, which tells its
        // parent to remove it. Looping over the getChildren copy allows removal inside the loop.
        boolean pruned;
        if (isSelected()) {
            _children.clear();
            pruned = false;
        } else {
            CatalogueTreeNode[] children = getChildren();
            for (int i = 0; i < children.length; i++) {
                if (children[i].prune()) {
                    try {
                        removeChild(children[i]);
                    } catch (InvalidArgumentException e) {
                        e.printStackTrace();
                    }
                }
            }

            pruned = isLeaf();
        }
        return pruned;
    }

    /**
     * Checks to see whether this node has been pruned
     * @return boolean true if pruned
     */
    public boolean isPruned() {
        boolean pruned;

        // Tests whether the tree has the shape prune leaves. A selected node must have no
        // children. An unselected non-root leaf gives false, since prune would have removed it.
        // Otherwise every child must be pruned. An unselected childless root counts as pruned.
        if (isSelected())
            pruned = isLeaf();
        else if (isLeaf() && getParent() != null)
            pruned = false;
        else {
            CatalogueTreeNode[] children = getChildren();
            pruned = true;
            for (int i = 0; i < children.length && pruned; i++) {
                if (!children[i].isPruned())
                    pruned = false;
            }
        }

        return pruned;
    }

    public void print() {
        // A trailing "*" marks a selected node.
        System.out.println(getName() + (getAttributes() == null ? "" : " " + getAttributes().getAsString(isDir())) + " -- [" + getFileBlocks() + ", " + (getModifiedDate() == null ? "--/--/--" : _dateFormat.format(getModifiedDate())) + ", " + getBlockCount() + " " + getFileLength() + (isSelected() ? "] *" : "]"));
        if (getResource() != null)
            getResource().print("   R", false);
        CatalogueTreeNode[] children = getChildren();
        Arrays.sort(children);
        for (int i = 0; i < children.length; i++)
            children[i].print("", i < children.length - 1);
    }

    /**
     * prefix grows by three characters per level. last is true while further siblings follow,
     * which continues the "|" bar below this entry.
     */
    private void print(String prefix, boolean last) {
        System.out.println(prefix + "+- " + getName() + (getAttributes() == null ? "" : " " + getAttributes().getAsString(isDir())) + " -- [" + getFileBlocks() + ", " + (getModifiedDate() == null ? "--/--/--" : _dateFormat.format(getModifiedDate())) + ", " + getBlockCount() + " " + getFileLength() + (isSelected() ? "] *" : "]"));
        if (getResource() != null)
            getResource().print(prefix + (last ? "|  R" : "   R"), false);
        CatalogueTreeNode[] children = getChildren();
        Arrays.sort(children);
        for (int i = 0; i < children.length; i++)
            children[i].print(prefix + (last ? "|  " : "   "), i < children.length - 1);
    }

    public int compareTo(Object o) {
        CatalogueTreeNode other = (CatalogueTreeNode)o;
        String thisName = getName();
        String otherName = other.getName();

        // A node named by two backslashes sorts after every other node. Then directories come
        // before non-directories, and then File ordering applies, which is case-insensitive on
        // Windows and case-sensitive on Unix.
        if (thisName.equals("\\\\")) {
            if (otherName.equals("\\\\"))
                return 0;
            else
                return 1;
        } else if (otherName.equals("\\\\"))
            return -1;

        if (isDir()) {
            if (!other.isDir())
                return -1;
        } else {
            if (other.isDir())
                return 1;
        }

        return new File(getName()).compareTo(new File(((CatalogueTreeNode)o).getName()));
    }

    /**
     * Finds the corresponding CatalogueTreeNode of given file.
     *
     * @return CatalogueTreeNode if file exists, null otherwise
     * @throws InvalidArgumentException
     */
    public CatalogueTreeNode findFile(File file) throws InvalidArgumentException {
        if (file == null)
            throw new InvalidArgumentException("null file");

        // Recurses up the file's parents until one equals this node's file, or none is left. For
        // the root, getFile is null, so recursion runs to the top of the path.
        File parentFile = file.getParentFile();
        CatalogueTreeNode node = null;
        CatalogueTreeNode baseNode;
        if (parentFile != null && !parentFile.equals(getFile()))
            baseNode = findFile(parentFile);
        else
            baseNode = this;
        // A filesystem root such as "/" has an empty getName, so the whole path is the key.
        if (baseNode != null && baseNode.containsChild(file.getName().equals("") ? file.toString() : file.getName())) {
            node = baseNode.getChild(file.getName().equals("") ? file.toString() : file.getName());
        }

        return node;
    }

    /**
     * Inserts the corresponding CatalogueTreeNode of given file.
     *
     * @return CatalogueTreeNode
     */
    public CatalogueTreeNode insertFile(File file) throws InvalidArgumentException {
        if (file == null)
            throw new InvalidArgumentException("null file");

        // Same descent as findFile, but missing intermediate nodes are created unselected and
        // existing ones reused, so repeated calls return the same node.
        File parentFile = file.getParentFile();
        CatalogueTreeNode node;
        if (parentFile != null && !parentFile.equals(getFile()))
            node = insertFile(parentFile);
        else
            node = this;
        CatalogueTreeNode child;
        if (node.containsChild(file.getName().equals("") ? file.toString() : file.getName()))
            child = node.getChild(file.getName().equals("") ? file.toString() : file.getName());
        else
            child = new CatalogueTreeNode(file.getName().equals("") ? file.toString() : file.getName(), node, false);

        return child;
    }

    /**
     * Checks each node of the tree for consistency.
     * <p/>
     * Checks for parent/child linkage consistency.
     *
     * @return true if tree is well formed
     */
    public boolean isWellFormed() {
        CatalogueTreeNode[] children = getChildren();
        boolean wellFormed = true;

        for (int i = 0; i < children.length; i++) {
            if (children[i].getParent() != this || !children[i].isWellFormed())
                wellFormed = false;
        }

        return wellFormed;
    }

    /**
     * Adds the resource's own blocks, not its resource or children.
     */
    public long totalSize() {
        long fileLength = getFileLength();
        if (getResource() != null)
            fileLength += getResource().getFileLength();

        CatalogueTreeNode[] children = getChildren();
        for (int i = 0; i < children.length; i++)
            fileLength += children[i].totalSize();

        return fileLength;
    }

    public long totalFiles() {
        long files = isFile() ? 1 : 0;

        CatalogueTreeNode[] children = getChildren();
        for (int i = 0; i < children.length; i++)
            files += children[i].totalFiles();

        return files;
    }

    public Date getModifiedDate() {
        return _modifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this._modifiedDate = modifiedDate;
    }

    public int getBlockCount() {
        // The first block counts only for files; e.g. a file with two extra blocks gives 3.
        int count = isFile() ? 1 : 0;
        if (_fileBlocks != null)
            count += _fileBlocks.size();
        return count;
    }

    public long getFileLength() {
        long length = _length;

        if (_fileBlocks != null) {
            Iterator fileBlockIter = _fileBlocks.iterator();
            while (fileBlockIter.hasNext())
                length += ((FileBlock)fileBlockIter.next()).getLength();
        }

        return length;
    }

    public List getFileBlocks() {
        // Returns a fresh list each call; for files the first block is rebuilt from the fields at
        // index 0. The FileBlock objects are shared.
        List blocks;
        if (_fileBlocks == null)
            blocks = new LinkedList();
        else
            blocks = new LinkedList(_fileBlocks);

        if (isFile())
            blocks.add(0, new FileBlock(_hash, _length, _storedName));
        return blocks;
    }

    public void setFileBlocks(List list) {
        // Clears all block state first, including a "dir" or "link" marker, so the first block's
        // stored name then sets the node's type. list must not be null. For a file node, passing
        // back getFileBlocks restores the same blocks.
        _hash = null;
        _length = 0;
        _storedName = null;
        _fileBlocks = null;
        Iterator listIter = list.iterator();
        while (listIter.hasNext())
            addFileBlock((FileBlock)listIter.next());
    }

    public void addFileBlock(FileBlock block) {
        // Until the node is a file, each block overwrites the fields. So if the first block's
        // stored name is null, "dir" or "link", the next block replaces it rather than being
        // appended.
        if (!isFile()) {
            _hash = block.getHash();
            _length = block.getLength();
            _storedName = block.getStoredName();
        } else {
            if (_fileBlocks == null)
                _fileBlocks = new LinkedList();

            _fileBlocks.add(block);
        }
    }

    public boolean isVirtual() {
        return isVirtual;
    }

    public void setVirtual(boolean isVirtual) {
        this.isVirtual = isVirtual;
    }

    public CatalogueTreeNode getResource() {
        return _resource;
    }

    public void setResource(CatalogueTreeNode resource) {
        this._resource = resource;
    }

    public void setResource(String name, List fileBlocks) {
        // The resource has no parent and is not a child, so getChildren, prune and findFile never
        // see it.
        _resource = new CatalogueTreeNode(name, null, false);
        _resource.setFileBlocks(fileBlocks);
    }

    public void setResourceCopy(CatalogueTreeNode source) {
        setResource(source.getName(), source.getFileBlocks());
    }

    public PosixAttributes getAttributes() {
        return _attributes;
    }

    public void setAttributes(PosixAttributes attributes) {
        _attributes = attributes;
    }

    /**
     * Returns true if there is an old version of the file on the server
     *
     * @return true if marked old
     */
    public boolean isOld() {
        return _isOld;
    }

    /**
     * Marks that there is an old version of the file on the server
     *
     * @param old
     */
    public void setOld(boolean old) {
        _isOld = old;
    }

    public static boolean containsOld(CatalogueTreeNode[] nodes) {
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i].containsOld())
                return true;
        }

        return false;
    }

    public boolean containsOld() {
        return _isOld || containsOld(getChildren());
    }

    public boolean isFile() {
        // A null stored name counts as a directory, never a file; a link is neither.
        return _storedName != null && !_storedName.equals("dir") && !_storedName.equals("link");
    }

    public boolean isDir() {
        return _storedName == null || _storedName.equals("dir");
    }

    public boolean isBackedUpDir() {
        return _storedName != null && _storedName.equals("dir");
    }

    public void setDir() {
        // Overwrites the first block's stored name, so getFileBlocks then omits that block.
        _storedName = "dir";
    }

    public boolean isLink() {
        return _storedName != null && _storedName.equals("link");
    }

    public void setLink() {
        _storedName = "link";
    }
}
