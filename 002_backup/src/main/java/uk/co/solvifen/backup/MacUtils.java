/*
 * Reads and sets a file's Mac OS type and creator codes as ints through the MRJ file utilities.
 * Each call catches every Throwable and rethrows only IOException. Any other error, such as those
 * classes being absent, makes the getters return 0 and the setter do nothing.
 */
package uk.co.solvifen.backup;

import com.apple.mrj.MRJFileUtils;
import com.apple.mrj.MRJOSType;

import java.io.File;
import java.io.IOException;

public class MacUtils {

	/**
	 *  Same as {com.apple.mrj.MRJFileUtils.getFileType}.
	 */
	public static int getFileType(String path)
		throws IOException
	{
		int result = 0;

		try {
			result = MRJFileUtils.getFileType(new File(path)).toInt();
		}

		catch (Throwable e) {
			if (e instanceof IOException) {
				throw (IOException) e;
			}
		}

		return result;
	}

	/**
	 *  Same as {com.apple.mrj.MRJFileUtils.getFileCreator}.
	 */
	public static int getFileCreator(String path)
		throws IOException
	{
		int result = 0;

		try {
			result = MRJFileUtils.getFileCreator(new File(path)).toInt();
		}

		catch (Throwable e) {
			if (e instanceof IOException) {
				throw (IOException) e;
			}
		}

		return result;
	}

	/**
	 *  Same as {com.apple.mrj.MRJFileUtils.setFileTypeAndCreator}.
	 */
	public static void setFileTypeAndCreator(String path, int type, int creator)
		throws IOException
	{
		try {
			MRJFileUtils.setFileTypeAndCreator(new File(path), new MRJOSType(type), new MRJOSType(creator));
		}

		catch (Throwable e) {
			if (e instanceof IOException) {
				throw (IOException) e;
			}
		}
	}
}
