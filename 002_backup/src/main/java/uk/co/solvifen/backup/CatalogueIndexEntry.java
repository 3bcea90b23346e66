/*
 * Serializable name, creation date and partial flag for one catalogue, all fixed at construction.
 * Ordering compares names only, print shows the raw date, and toString formats the date and tags
 * partial entries as paused.
 */
package uk.co.solvifen.backup;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CatalogueIndexEntry implements Serializable, Comparable
{
	private static final long serialVersionUID = 0x6;
	
	/**
	 * Static, so it is shared by every entry and is not written out when an entry is serialised.
	 */
	private static DateFormat _df = new SimpleDateFormat("E d MMM yyyy HH:mm");
	
	private String _name;
	private Date _creationDate;
	private boolean _partial;
	
	public CatalogueIndexEntry(String name, Date creationDate, boolean partial) throws InvalidArgumentException
	{
		if(name == null)
			throw new InvalidArgumentException("null name");
		if(creationDate == null)
			throw new InvalidArgumentException("null creationDate");
		
		_name = name;
		_creationDate = creationDate;
		_partial = partial;
	}

	public String getName() { return _name; }

	public Date getCreationDate() { return _creationDate; }

	public boolean isPartial() { return _partial; }
	
	public void print()
	{
		System.out.println("Name: " + getName() +
		                   "  Date: " + getCreationDate() +
						   (_partial ? " partial" : ""));
	}
	
	public String toString()
	{
		return _df.format(_creationDate) + (_partial ? " (paused)" : "");
	}
	
	/**
	 * The unchecked cast throws ClassCastException for any other type. Two entries with the same
	 * name compare as 0 even when their dates differ.
	 */
	public int compareTo(Object o)
	{
		return _name.compareTo(((CatalogueIndexEntry)o).getName());
	}
}
