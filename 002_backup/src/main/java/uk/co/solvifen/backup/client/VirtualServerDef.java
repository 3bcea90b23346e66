/*
 * Abstract base for a kind of virtual server. A subclass supplies its key, its file streams and
 * its node listing. The base keeps a label and a root tree whose direct children are the vservers,
 * added and removed by name. Being serializable lets VirtualBackupFileManager save these defs with
 * its map.
 */
package uk.co.solvifen.backup.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;

import uk.co.solvifen.backup.client.io.VirtualBackupFile;

public abstract class VirtualServerDef implements Serializable
{
	protected String label;
	protected HashSet filePaths = new HashSet();	
    protected VirtualFileTreeNode root = new VirtualFileTreeNode(null, "root");
	protected Class inputStreamClass;
	protected Class outputStreamClass;
	
	public String getLabel() 
    {
		// Falls back to the key when no label is set; toString returns the raw label and so may
		// give null.
		if(this.label==null)
			return this.getRef();
		
        return this.label;
    }

 
    public void setLabel(String label)
    {
        this.label = label;
    }
    public abstract String getRef();
    
    
    /**
     * Returns all the vServer nodes under the root.
     **/
    public HashSet getServerNames() 
    {
        // Copies the child nodes, so changing the returned set does not change the tree.
        return new HashSet(this.root.getChildren().values());
    }
 

    public String toString()
    {
        return this.label;
    }
  

    public abstract InputStream getInputStream(VirtualBackupFile vbf) throws IOException;

	public abstract OutputStream getOutputStream(VirtualBackupFile vbf)throws IOException;
  
	public VirtualFileTreeNode getRoot()
	{
	    return this.root;
	}
  
	public void setRoot(VirtualFileTreeNode vftn)
	{
	    this.root = vftn;
	}
  
	public abstract VirtualFileTreeNode getNodes(String root) throws IOException;
    
    public String[] getRootChildrenNames()
    {
        
        Iterator iter = this.root.getChildren().values().iterator();
        
        String[] retList = new String[this.root.getChildren().size()];
        int i =0;
        while(iter.hasNext())
        {
            VirtualFileTreeNode next = (VirtualFileTreeNode)iter.next();
            retList[i] =next.getName();
            i++;
        }
        
        this.root.getChildren().values();
        return retList;
    }
    
    public void addVServer(String name)
    {
        VirtualFileTreeNode vft = new VirtualFileTreeNode(name);
        // A name already present replaces the earlier vserver node.
        this.root.addChild(vft);
        
    }
	
	public void removeVServer(String name)
	{
	    // A null name throws NullPointerException from Hashtable.
	    this.root.getChildren().remove(name);
	}
}
