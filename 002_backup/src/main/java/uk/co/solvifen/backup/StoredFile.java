/*
 * Serializable record of one backed-up file: its source File, modification date, length, stored
 * name, backup definition and an optional data array. The constructor rejects a null stored name;
 * other fields may be null. getData returns the same array that was passed in, not a copy.
 */
package uk.co.solvifen.backup;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

public class StoredFile implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized instances readable while it is unchanged.
	 */
	private static final long serialVersionUID = 7L;
	
	private File _file;
	private Date _modifiedDate;
	private long _length;
	private String _storedName;
	private String _backupDefinition;
	private byte [] _data;
	
	public StoredFile(File f, Date modifiedDate, long length, String storedName, String backupDefinition, byte [] data) throws InvalidArgumentException {
		if (storedName == null)
			throw new InvalidArgumentException("null storedName");
		_file      = f;
		_modifiedDate = modifiedDate;
		_length       = length;
		_storedName = storedName;
		_backupDefinition = backupDefinition;
		_data       = data;
	}
	
	public File getFile() { return _file; }
	public Date getModifiedDate() { return _modifiedDate; }
	public long getLength() { return _length; }
	public String getStoredName() { return _storedName; }
	public String getBackupDef() { return _backupDefinition; }
	public byte [] getData() { return _data; }
}
