/*
 * Serializable value that pairs an array of definition strings with a total size in a long. The
 * array is stored and returned exactly as passed, with no copy made.
 */
package uk.co.solvifen.backup;

import java.io.Serializable;

public class BackupDefIndex implements Serializable
{
	private static final long serialVersionUID = 1L;
	private String[] _defs;
	private long _totalSize;
	
	public BackupDefIndex(String[] defs, long totalSize)
	{
		_defs = defs;
		_totalSize = totalSize;
	}
	
	public String[] getDefs() { return _defs; }
	
	public long getTotalSize() { return _totalSize; }
}
