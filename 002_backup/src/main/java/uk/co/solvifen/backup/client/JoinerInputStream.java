/*
 * Reads a file and then every entry of a sibling directory named after it plus "_extra" as one
 * continuous stream. getStreams collects the files, and its Enumeration opens each one only when
 * SequenceInputStream asks for the next.
 */
package uk.co.solvifen.backup.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Joins the given file to any associated files (e.g. <filename>_extra)
 */

public class JoinerInputStream extends SequenceInputStream
{
	/** Constructor - construct a JoinerInputStream on a file */
	public JoinerInputStream(File file)
		throws
			IOException
	{
		super(getStreams(file));
	}

	/** Get a list of streams to read */
	private static Enumeration getStreams(File file)
		throws
			IOException
	{
		Vector streams = new Vector();
		streams.add(file);
		File extra = new File(
			file.getParentFile(), file.getName() + "_extra"
		);
		if (extra.exists())
		{
			File[] extraFiles = extra.listFiles();
			// listFiles gives no guaranteed order, so sorting fixes the order in which the extra
			// files are joined.
			Arrays.sort(extraFiles);
			for (int i = 0; i < extraFiles.length; ++i)
			{
				streams.add(extraFiles[i]);
			}
		}
		final Enumeration streamsEnum = streams.elements();
		Enumeration result =
			new Enumeration()
			{
				public boolean hasMoreElements() { return streamsEnum.hasMoreElements(); }
				public Object nextElement()
				{
					if (!hasMoreElements()) { throw new NoSuchElementException(); }
					try
					{
						return new FileInputStream((File)streamsEnum.nextElement());
					}
					catch (IOException e)
					{
						// nextElement cannot throw the checked IOException, so an open failure is
						// rethrown unchecked with only its message text.
						throw new RuntimeException(e.toString());
					}
				}
			}
		;
		return result;
	}
}
