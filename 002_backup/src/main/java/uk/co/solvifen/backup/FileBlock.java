/*
 * Holds one block's hash, byte length and stored name, set once by the constructor and read
 * through getters; CatalogueTreeNode builds lists of these and sums their lengths.
 */
package uk.co.solvifen.backup;

import java.io.Serializable;

public class FileBlock implements Serializable
{
	private static final long serialVersionUID = 1L;

	private byte[] _hash;
	private long _length;
	private String _storedName;

    public FileBlock(byte[] hash, long length, String storedName) {
        _hash = hash;
        _length = length;
        _storedName = storedName;
    }
	
	public byte[] getHash()
	{
		return _hash;
	}
	
	public long getLength()
	{
		return _length;
	}
	
	public String getStoredName()
	{
		return _storedName;
	}

	/**
	 * Shows only name and length, e.g. "(abc 42)"; the hash is left out.
	 */
	public String toString() {
		return "(" + _storedName + " " + _length + ")";
	}
}
