/*
 * Serializable index of one user's catalogues for one backup definition. Entries sit in a TreeMap
 * keyed by creation date, so adding an entry with a date already present replaces the old one, and
 * lookup and removal both go by date. toArray sorts entries by CatalogueIndexEntry's own ordering,
 * which compares names, not dates. As a result, getEarliest and getLatest return the first and
 * last entry by name. At most one partial entry is held outside the map; it never counts in size
 * and is only appended by toArrayIncPartial and print.
 */
package uk.co.solvifen.backup;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.TreeMap;

public class CatalogueIndex implements Serializable
{
	private static final long serialVersionUID = 0x32;
	
	private String _user;
	private String _backupDefinition;
	/**
	 * Keys are Date creation times and values are CatalogueIndexEntry objects.
	 */
	private TreeMap _catalogues;

	// total bytes
	private long _bytes;

	// the single partial catalogue, if any
	private CatalogueIndexEntry _partialCatalogue;
	
	public CatalogueIndex(String user, String backupDef) throws InvalidArgumentException
	{
		if(user == null)
			throw new InvalidArgumentException("null user");
		if(backupDef == null)
			throw new InvalidArgumentException("null backupDef");
		
		_user = user;
		_backupDefinition = backupDef;
		_catalogues = new TreeMap();
	}
	
	public String getUser() { return _user; }
	
	public void setUser(String user) throws InvalidArgumentException
	{
		if(user == null)
			throw new InvalidArgumentException("null user");
		_user = user;
	}
	
	public String getBackupDef() { return _backupDefinition; }
	
	public void setBackupDef(String backupDef) throws InvalidArgumentException
	{
		if(backupDef == null)
			throw new InvalidArgumentException("null backupDef");
		_backupDefinition = backupDef;
	}
	
	public CatalogueIndexEntry[] toArray()
	{
		CatalogueIndexEntry[] arr = (CatalogueIndexEntry[])
			_catalogues.values().toArray(new CatalogueIndexEntry[0]);
		// The sort replaces the map's date order with name order: entries named "b" then "a" come
		// back as a, b.
		Arrays.sort(arr);
		return(arr);
	}

	public CatalogueIndexEntry[] toArrayIncPartial()
	{
		// no partial catalogue
		if(_partialCatalogue == null)
			return toArray();

		
		// get main list
		CatalogueIndexEntry[] arr = toArray();

		// build result
		CatalogueIndexEntry[] arr2 = new CatalogueIndexEntry[arr.length + 1];
		// The partial entry goes last, outside the name sort, so it is last even when its name
		// sorts earlier.
		System.arraycopy(arr, 0, arr2, 0, arr.length);
		arr2[arr.length] = _partialCatalogue;
		return(arr2);
	}

	public void addCatalogue(CatalogueIndexEntry cie) throws InvalidArgumentException
	{
		if(cie == null)
			throw new InvalidArgumentException("null cie");
		
		// A second entry with the same creation date overwrites the first.
		_catalogues.put(cie.getCreationDate(), cie);
	}
	
	public void addCatalogue(String name, Date creationDate) throws InvalidArgumentException
	{
		if(name == null)
			throw new InvalidArgumentException("null name");
		if(creationDate == null)
			throw new InvalidArgumentException("null creationDate");
		
		// Entries built from a name and date are always non-partial.
		addCatalogue(new CatalogueIndexEntry(name, creationDate, false));
	}
	
	public void addCatalogue(Catalogue cat) throws InvalidArgumentException
	{
		if(cat == null)
			throw new InvalidArgumentException("null cat");
		
		addCatalogue(cat.getName(), cat.getCreationDate());
	}

	public CatalogueIndexEntry removeCatalogue(Date creationDate) throws InvalidArgumentException
	{
		if(creationDate == null)
			throw new InvalidArgumentException("null creationDate");
		
		// Returns null when no entry has that date.
		return (CatalogueIndexEntry)_catalogues.remove(creationDate);
	}
	
	public CatalogueIndexEntry removeCatalogue(CatalogueIndexEntry cie) throws InvalidArgumentException
	{
		if(cie == null)
			throw new InvalidArgumentException("null cie");
		
		return removeCatalogue(cie.getCreationDate());
	}

	public CatalogueIndexEntry removeCatalogue(Catalogue cat) throws InvalidArgumentException
	{
		if(cat == null)
			throw new InvalidArgumentException("null cat");
		
		return removeCatalogue(cat.getCreationDate());
	}
	
	public CatalogueIndexEntry getEntry(Date creationDate) throws InvalidArgumentException
	{
		if(creationDate == null)
			throw new InvalidArgumentException("null creationDate");
		
		return (CatalogueIndexEntry)_catalogues.get(creationDate);
	}
	
	/**
	 * Throws NoSuchElementException when the map is empty. The partial entry is never considered
	 * here.
	 */
	public CatalogueIndexEntry getLatest()
	{
		CatalogueIndexEntry[] ret = toArray();
		if(ret.length < 1)
			throw new NoSuchElementException();
		return ret[ret.length-1];
	}
	
	public CatalogueIndexEntry getEarliest()
	{
		CatalogueIndexEntry[] ret = toArray();
		if(ret.length < 1)
			throw new NoSuchElementException();
		return ret[0];
	}

	public int size()
	{
		// Excludes the partial entry.
		return _catalogues.size();
	}
	
	public void print()
	{
		// Print info
		System.out.println("User:              " + getUser());
		System.out.println("Backup definition: " + getBackupDef());
		System.out.println("Bytes:             " + _bytes);

		// Print entries
		System.out.println("Entries:");
		System.out.println();

		CatalogueIndexEntry[] cies = toArray();
		for(int i = 0; i < cies.length; i++)
			cies[i].print();
		
		if(_partialCatalogue != null)
			_partialCatalogue.print();
	}

	public void setBytes(long bytes) { _bytes = bytes; }
	public long getBytes() { return _bytes; }

	public void addPartialCatalogue(CatalogueIndexEntry cie) throws InvalidArgumentException
	{
		if(cie == null)
			throw new InvalidArgumentException("null cie");
		
		// Replaces any earlier partial entry, since only one is kept.
		_partialCatalogue = cie;
	}
	
	public void addPartialCatalogue(String name, Date creationDate) throws InvalidArgumentException
	{
		if(name == null)
			throw new InvalidArgumentException("null name");
		if(creationDate == null)
			throw new InvalidArgumentException("null creationDate");
		
		// Marked partial, so its toString adds " (paused)".
		addPartialCatalogue(new CatalogueIndexEntry(name, creationDate, true));
	}

	public void removePartialCatalogue()
	{
		_partialCatalogue = null;
	}

	public CatalogueIndexEntry getPartialCatalogue()
	{
		return _partialCatalogue;
	}
}
