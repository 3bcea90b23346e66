/*
 * A serializable tree of named nodes, in which each node keeps a parent link and a Hashtable of
 * children keyed by name. addChild links a child in after refusing any loop, and getPath joins
 * names from the root down with the platform separator. getAllChildrenNames collects the names of
 * every leaf below a node.
 */
package uk.co.solvifen.backup.client;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class VirtualFileTreeNode implements Serializable  
{
    private String name;
    private VirtualFileTreeNode parent = null;
    /**
     * Children are keyed by each child's name at insertion; renaming a child later with setName
     * does not rekey it.
     */
    private Hashtable children = new Hashtable();
    private boolean isDirectory = false;
  
   /** Creates a new instance of VirtualFileTreeNode */
    public VirtualFileTreeNode(VirtualFileTreeNode parent, String name)
    {
        this.parent = parent;
        this.name = name;
    }
    
    /**
     * Leaves parent null, so the node counts as a root until addChild sets the link.
     */
    public VirtualFileTreeNode(String name){
        this.name = name;
    }
    
    
    public boolean isRoot()
    {
        return parent==null;
    }
    
    
    public boolean isRootChild()
    {
	if(parent==null) return false;
	else return parent.isRoot();
    }
    
    
    
    public boolean isLeaf()
    { 
    	return children.isEmpty();
    }
    
    
    /**
     * Rejects a child that is this node or one of its ancestors. A child with a name already
     * present replaces the earlier one, and the result is what was stored under that name if it is
     * a FileTreeNode, else null. Hashtable rejects a null name with NullPointerException.
     */
    public FileTreeNode addChild(VirtualFileTreeNode child)
    {
        if (checkForLoop(child))
            throw new Error("Attempted to create loop in tree");
        
        // Only the new parent is recorded; a node already under another parent stays in that
        // parent's table as well.
        child.parent = this;
        Object previous = children.put(child.getName(), child);
        return (previous instanceof FileTreeNode) ? (FileTreeNode)previous : null;
    }
    
    
    private boolean checkForLoop(VirtualFileTreeNode child)
    {
        // Walks up from this node and returns true when the child is this node or any ancestor.
        // For example, with root, a and b, a.addChild(root) finds root as a's parent.
        if (this == child)
            return true;
        if (this.getParent() == null)
            return false;
        else
            return this.getParent().checkForLoop(child);
    }

    
    public Hashtable getChildren(){
    	return children;
    }
    
    public void setChildren(Hashtable children){
    	this.children = children;
    }
    
    public VirtualFileTreeNode getParent(){
    	return parent;
    }
    
    public void setParent(VirtualFileTreeNode parent){
    	this.parent = parent;
    }
    
    public String getName()
    {
        return name;
    }
    
    public void setName(String name)
    {
        this.name = name;
    }
    
    /**
     * Example: a root named root with child srv and grandchild db gives root/srv/db with a slash
     * separator.
     */
    public String getPath()
    {
        if (parent==null){
            return name;
        }else{
            return parent.getPath() + File.separator + name;
        }
    }
 
    public boolean isDirectory()
    {
        return isDirectory;
    }     
    
    public void setDirectory(boolean isDirectory)
    {
        this.isDirectory=isDirectory;
    }    
    
    public String[] getAllChildrenNames()
    {
        ArrayList names = new ArrayList();     

        names = getAllChildrenNames(this, names);
        String[] ret = new String[names.size()];
        names.toArray(ret);
        return ret;
    }
    
    private ArrayList getAllChildrenNames(VirtualFileTreeNode parent, ArrayList names)
    {
        if (!parent.isLeaf())
        {
            Iterator iter = parent.getChildren().values().iterator();
            while(iter.hasNext())
            {
                VirtualFileTreeNode child = (VirtualFileTreeNode)iter.next();
                names = getAllChildrenNames(child, names);
            } 
        }
        else
        {
            // Only leaves are listed, in Hashtable order; a childless node named nodeDefs is
            // skipped, so a nodeDefs root with no children yields an empty array.
            if (!"nodeDefs".equals(parent.getName()))
            {
                names.add(parent.getName());
            }
        }
        return names;
    }
    
    public boolean equals(Object other)
    {
        if(other ==null)
            return false;
        // Equality is by full path, so nodes in different trees with the same names along the path
        // are equal.
        VirtualFileTreeNode f = (VirtualFileTreeNode)other;
        return this.getPath().equals(f.getPath());
        
    }
    
    public String toString()
    {
        return this.name;
    }
}
