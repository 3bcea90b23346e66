/*
 * Reads a file's Unix attributes through the native stat method, which fills the mode, ids, file
 * kind flags and link target; on Mac OS it also reads the type and creator codes. The constructor
 * does all the work, so each instance is a fixed snapshot. getAttributes copies it into a
 * serializable PosixAttributes, and modeString renders a mode the way ls -l does.
 */
package uk.co.solvifen.backup;

import java.io.IOException;

import uk.co.solvifen.backup.client.ClientEnvironment;

/**
 *  Allows access to Unix file attributes
 */
public class Stat {
	private String _path;
	private boolean _followLinks;
	private int _mode;
	private int _uid;
	private int _gid;

	private boolean _isReg;
	private boolean _isDir;
	private boolean _isLnk;

	private String _link;

	private int _fileType = 0;
	private int _fileCreator = 0;

	public
	Stat(String path, boolean followLinks)
		throws IOException
	{
		_path = path;
		_followLinks = followLinks;
		// An IOException from the native call ends construction; the Mac lookups below run only
		// after this call succeeds.
		stat(path, followLinks);

		if (ClientEnvironment.isMacOS()) {
			// Failures here are ignored, leaving any code that was not read at 0, the same as on
			// other systems.
			try {
				_fileType = MacUtils.getFileType(path);
				_fileCreator = MacUtils.getFileCreator(path);
			} catch (IOException e) {
			}
		}
	}

	private native void stat(String path, boolean followLinks)
		throws IOException;

	public int getMode() {
		return _mode;
	}

	public int getUID() {
		return _uid;
	}

	public int getGID() {
		return _gid;
	}

	public boolean getIsReg() {
		return _isReg;
	}

	public boolean getIsDir() {
		return _isDir;
	}

	public boolean getIsLnk() {
		return _isLnk;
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

	public PosixAttributes
	getAttributes()
	{
		return new PosixAttributes(_mode, _uid, _gid, _link, _fileType, _fileCreator);
	}

	public void print() {
		System.out.println("path    " + _path);
		System.out.println("follow links " + _followLinks);
		System.out.println("string  " + modeString(_mode, _isReg, _isDir, _isLnk));
		System.out.println("mode    " + _mode);
		System.out.println("uid     " + _uid);
		System.out.println("gid     " + _gid);
		System.out.println("isReg   " + _isReg);
		System.out.println("isDir   " + _isDir);
		System.out.println("isLnk   " + _isLnk);
		System.out.println("link    " + _link);
		System.out.println("type    " + _fileType);
		System.out.println("creator " + _fileCreator);
	}

	/**
	 *  Returns a string representation of Unix file attributes,
	 *  ala ls -l
	 */
	public static
	String modeString(int mode, boolean isReg, boolean isDir, boolean isLnk) {

		// Ten characters: the file kind, then read, write and execute for owner, group and others.
		char[] chars = new char[] {'-', '-', '-', '-', '-', '-', '-', '-', '-', '-'};

		// A directory takes precedence over a link, and anything that is not regular, a directory
		// or a link shows '?'.
		if (isDir) {
			chars[0] = 'd';
		} else if (isLnk) {
			chars[0] = 'l';
		} else if (!isReg) {
			chars[0] = '?';
		}

		if ((mode & 0400) != 0) { chars[1] = 'r'; }
		if ((mode & 0200) != 0) { chars[2] = 'w'; }

		// An execute slot shows s or t when both the special bit and execute are set, and S or T
		// when only the special bit is set. Example: 04755 on a regular file gives "-rwsr-xr-x",
		// and 01777 on a directory gives "drwxrwxrwt".
		if ((mode & (04000|0100)) == (04000|0100)) {
			chars[3] = 's';
		} else if ((mode & 04000) != 0) {
			chars[3] = 'S';
		} else if ((mode & 0100) != 0) {
			chars[3] = 'x';
		}

		if ((mode & 040) != 0) { chars[4] = 'r'; }
		if ((mode & 020) != 0) { chars[5] = 'w'; }

		if ((mode & (02000|010)) == (02000|010)) {
			chars[6] = 's';
		} else if ((mode & 02000) != 0) {
			chars[6] = 'S';
		} else if ((mode & 010) != 0) {
			chars[6] = 'x';
		}

		if ((mode & 04) != 0) { chars[7] = 'r'; }
		if ((mode & 02) != 0) { chars[8] = 'w'; }

		if ((mode & (01000|01)) == (01000|01)) {
			chars[9] = 't';
		} else if ((mode & 01000) != 0) {
			chars[9] = 'T';
		} else if ((mode & 01) != 0) {
			chars[9] = 'x';
		}

		return new String(chars);
	}

}
