/*
 * Serializable snapshot of a file's mode, owner and group ids, symbolic link target and Mac type
 * and creator codes, built by Stat.getAttributes. When the values are rendered, a non-null link
 * marks the file as a link.
 */
package uk.co.solvifen.backup;

import java.io.Serializable;

/**
 *  A Unix-style file attributes data structure
 */
public class PosixAttributes
	implements Serializable
{
	private static final long serialVersionUID = 1;

	private int _mode;
	private int _uid;
	private int _gid;
	private String _link;

	private int _fileType;
	private int _fileCreator;

	public PosixAttributes(int mode, int uid, int gid, String link, int fileType, int fileCreator) {
		_mode = mode;
		_uid = uid;
		_gid = gid;
		_link = link;
		_fileType = fileType;
		_fileCreator = fileCreator;
	}

	public int getMode() {
		return _mode;
	}
	
	public int getUID() {
		return _uid;
	}
	
	public int getGID() {
		return _gid;
	}
	
	public String getLink() {
		return _link;
	}

	public int getFileType() {
		return _fileType;
	}

	public int getFileCreator() {
		return _fileCreator;
	}

	public String getAsString(boolean isDir) {
		boolean isLink = _link != null;
		boolean isReg = !isDir && !isLink;

		// Example: a regular file with mode 0644, uid 501, gid 20 and no link gives " -rw-r--r--
		// 501 20 0 0". A link adds " -> target" in front.
		return (_link == null ? "" : " -> " + _link) + " "
			+ Stat.modeString(_mode, isReg, isDir, isLink) + " "
			+ _uid + " " + _gid + " " + _fileType + " " + _fileCreator;
	}
}
