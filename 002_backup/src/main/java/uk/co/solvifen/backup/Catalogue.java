/*
 * Serializable record of one backup run. It holds a creation date, a name and a definition string,
 * which the constructor and setters require to be non-null, plus a file tree rooted at a
 * CatalogueTreeNode. The add methods insert a path through the root and then mark the returned
 * node with its kind, selection flag and attributes. A separate partial area maps names to stored
 * names and to lists of FileBlock objects, with three delta name fields alongside.
 * _partialFileBlocks is left null by the constructor and is created on demand by its accessors.
 */
package uk.co.solvifen.backup;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Catalogue implements Serializable
{
	/**
	 * Changing this value stops previously serialised catalogues from deserialising into this
	 * class.
	 */
	private static final long serialVersionUID = 0x3;
	
	private Date _creationDate;
	private String _name;
	private String _backupDefinition;
	private CatalogueTreeNode _root;
	private int _catCount;

	private boolean _sendReceipt;

	// Partial catalogue data
	private boolean _partial;
	private Hashtable _partialFiles;
	/**
	 * Maps a name to a List of FileBlock objects, and stays null until one of its accessors first
	 * runs.
	 */
	private Hashtable _partialFileBlocks;
	
	// delta local name and temp names
	private String _deltaLocalName;
	private String _deltaTemp1;
	private String _deltaTemp2;

	public Catalogue(Date creationDate,
			String name,
			String backupDef) throws InvalidArgumentException
	{
		// Starts the catalogue with an empty tree node as its root.
		this(creationDate, name, backupDef, new CatalogueTreeNode());
	}
	
	public Catalogue(Date creationDate,
			String name,
			String backupDef,
			CatalogueTreeNode root) throws InvalidArgumentException
	{
		if(creationDate == null)
			throw new InvalidArgumentException("null creationDate");
		if(name == null)
			throw new InvalidArgumentException("null name");
		if(backupDef == null)
			throw new InvalidArgumentException("null backupDef");
		if(root == null)
			throw new InvalidArgumentException("null root");
		
		_creationDate = creationDate;
		_name = name;
		_backupDefinition = backupDef;
		_root = root;

		_catCount = 8; // default cat count

		_partial = false;
		// Only the stored-name map is created here; the file-block map is created later, when an
		// accessor first needs it.
		_partialFiles = new Hashtable();
	}

	public CatalogueTreeNode getTree() { return _root; }
	
	public Date getCreationDate() { return _creationDate; }
	
	public void setCreationDate(Date creationDate) throws InvalidArgumentException
	{
		if(creationDate == null)
			throw new InvalidArgumentException("null creationDate");
		_creationDate = creationDate;
	}
	
	public String getName() { return _name; }
	
	public void setName(String name) throws InvalidArgumentException
	{
		if(name == null)
			throw new InvalidArgumentException("null name");
		_name = name;
	}
	
	public String getBackupDef() { return _backupDefinition; }
	
	public void setBackupDef(String backupDef) throws InvalidArgumentException
	{
		if(backupDef == null)
			throw new InvalidArgumentException("null backupDef");
		_backupDefinition = backupDef;
	}

	public int getCatCount() { return(_catCount); }
	public void setCatCount(int c) { _catCount = c; }

	/**
	 * Inserts the path through the root, which returns that path's node, then overwrites the
	 * node's selection, date, resource, attributes and block list. Only file is checked; the other
	 * values go to the node as given.
	 */
	public CatalogueTreeNode addFile(File file, boolean mode, Date modified, CatalogueTreeNode resource, PosixAttributes attr, List fileBlocks) throws InvalidArgumentException
	{
		if(file == null)
			throw new InvalidArgumentException("null file");

		CatalogueTreeNode n = _root.insertFile(file);
		n.setSelected(mode);
		n.setModifiedDate(modified);
		n.setResource(resource);
		n.setAttributes(attr);
		n.setFileBlocks(fileBlocks);
		return(n);
	}
	
	/**
	 * Like addFile, but it marks the node as a link and sets no date, resource or blocks.
	 */
	public CatalogueTreeNode addLink(File file, boolean mode, PosixAttributes attr) throws InvalidArgumentException
	{
		if(file == null)
			throw new InvalidArgumentException("null file");
		CatalogueTreeNode n = _root.insertFile(file);
		n.setSelected(mode);
		n.setLink();
		n.setAttributes(attr);
		return(n);
	}

	/**
	 * Marks the node as a directory and records its date and attributes, but no resource or
	 * blocks.
	 */
	public CatalogueTreeNode addDir(File file, boolean mode, Date modified, PosixAttributes attr) throws InvalidArgumentException
	{
		if(file == null)
			throw new InvalidArgumentException("null file");
		
		CatalogueTreeNode n = _root.insertFile(file);
		n.setSelected(mode);
		n.setDir();
		n.setModifiedDate(modified);
		n.setAttributes(attr);
		return(n);
	}
	
	public CatalogueTreeNode findFile(File file) throws InvalidArgumentException
	{
		if(file == null)
			throw new InvalidArgumentException("null file");

		// The result is whatever the root's lookup returns for that path.
		return _root.findFile(file);
	}

	public void print()
	{
		// Print info
		System.out.println("Name:         " + getName());
		System.out.println("BackupDef:    " + getBackupDef());
		System.out.println("CreationDate: " + getCreationDate());
		System.out.println("CatCount:     " + _catCount);
		System.out.println("SendReceipt:  " + _sendReceipt);
		System.out.println("Partial:      " + _partial);

		// Print the tree
		System.out.println("File Tree:");
		System.out.println();
		getTree().print();
		
		// The null tests stop print from creating the file-block table, although the getters
		// inside the branch would create it.
		if(_partialFileBlocks != null)
		{
			System.out.println();
			System.out.println("Partial File Blocks:");
			String[] pfb = getPartialFileBlocks();
			for(int i = 0; i < pfb.length; i++)
				System.out.println(pfb[i] + " " + getPartialFileBlocks(pfb[i]));
		}

		// Print partial files
		if(_partialFiles != null)
		{
			System.out.println();
			System.out.println("Partial Blocks:");
			String[] pb = getPartialBlocks();
			for(int i = 0; i < pb.length; i++)
				System.out.println(pb[i] + " " + getPartialBlockStoredName(pb[i]));
		}
		
		// The delta lines print if any one of the three names is set, even when hasDeltaTemp is
		// false.
		if(_deltaLocalName != null || _deltaTemp1 != null || _deltaTemp2 != null)
		{
			System.out.println();
			System.out.println("DeltaLocalName: " + _deltaLocalName);
			System.out.println("DeltaTemp1:     " + _deltaTemp1);
			System.out.println("DeltaTemp2:     " + _deltaTemp2);
		}
	}
	
	/**
	 * Both totals are computed by the root node over the whole tree.
	 */
	public long totalSize()
	{
		return _root.totalSize();
	}

	public long totalFiles()
	{
		return _root.totalFiles();
	}

	public boolean getSendReceipt() { return(_sendReceipt); }
	public void setSendReceipt(boolean b) { _sendReceipt = b; }

	public boolean isPartial() { return(_partial); }
	public void setPartial(boolean b) { _partial = b; }

	/**
	 * Replaces any earlier stored name for the same name. Hashtable rejects a null name or stored
	 * name with NullPointerException.
	 */
	public void addPartialBlock(String name, String storedName)
	{
		if(_partialFiles == null)
			_partialFiles  = new Hashtable();
		_partialFiles.put(name, storedName);
	}

	/**
	 * Fetches the list through getPartialFileBlocks, which creates the table first if needed, so
	 * the put below never hits a null table. Blocks are kept in the order they were added.
	 */
	public void addPartialFileBlock(String name, FileBlock block)
	{
		List l = getPartialFileBlocks(name);
		if(l == null)
		{
			l = new LinkedList();
			_partialFileBlocks.put(name, l);
		}
		l.add(block);
	}

	public void removePartialBlock(String name)
	{
		if(_partialFiles != null)
			_partialFiles.remove(name);
	}

	public void clearPartialBlocks()
	{
		if(_partialFiles != null)
			_partialFiles.clear();
	}

	public void removePartialFileBlocks(String name)
	{
		if(_partialFileBlocks != null)
			_partialFileBlocks.remove(name);
	}

	public void clearPartialFileBlocks()
	{
		if(_partialFileBlocks != null)
			_partialFileBlocks.clear();
	}

	/**
	 * Returns null for a name that has no entry.
	 */
	public String getPartialBlockStoredName(String name)
	{
		if(_partialFiles == null)
			_partialFiles  = new Hashtable();
		return (String) _partialFiles.get(name);
	}

	public List getPartialFileBlocks(String name)
	{
		if(_partialFileBlocks == null)
			_partialFileBlocks = new Hashtable();
		return (List) _partialFileBlocks.get(name);
	}

	/**
	 * Puts every stored name, from the stored-name map and from each FileBlock in every list, into
	 * the caller's map as a key with a null value, so duplicates collapse to one key. The caller's
	 * map must accept null values, which a Hashtable does not.
	 */
	public void getPartialStoredNames(Map map)
	{
		if(_partialFiles == null)
			_partialFiles  = new Hashtable();
		for(Iterator i = _partialFiles.values().iterator(); i.hasNext();)
			map.put((String)i.next(), null);
		
		if(_partialFileBlocks == null)
			_partialFileBlocks = new Hashtable();
		for(Iterator i = _partialFileBlocks.values().iterator(); i.hasNext();)
			for(Iterator i2 = ((List)i.next()).iterator(); i2.hasNext();)
				map.put(((FileBlock)i2.next()).getStoredName(), null);
	}

	public String[] getPartialBlocks()
	{
		if(_partialFiles == null)
			_partialFiles  = new Hashtable();
		// Key order follows Hashtable iteration and is unspecified.
		return (String[]) _partialFiles.keySet().toArray(new String[0]);
	}

	public String[] getPartialFileBlocks()
	{
		if(_partialFileBlocks == null)
			_partialFileBlocks = new Hashtable();
		return (String[]) _partialFileBlocks.keySet().toArray(new String[0]);
	}

	public String getDeltaLocalName() { return _deltaLocalName; }
	public String getDeltaTemp1() { return _deltaTemp1; }
	public String getDeltaTemp2() { return _deltaTemp2; }
	/**
	 * True only when the local name and both temp names are set, which takes both
	 * setDeltaLocalName and setDeltaTemp.
	 */
	public boolean hasDeltaTemp()
	{
		return!(_deltaLocalName == null ||
			_deltaTemp1 == null ||
			_deltaTemp2 == null);
	}

	public void setDeltaLocalName(String name)
	{
		_deltaLocalName = name;
	}

	public void setDeltaTemp(String temp1, String temp2)
	{
		_deltaTemp1 = temp1;
		_deltaTemp2 = temp2;
	}
}
