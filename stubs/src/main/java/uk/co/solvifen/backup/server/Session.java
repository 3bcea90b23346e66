// Stands in for the provider's backup server, which is not part of this project.
package uk.co.solvifen.backup.server;

import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * One login to a backup definition, named by its token, with the blocks it has open. Guarded by
 * its own lock.
 */
class Session
{
	final String _user;
	final String _def;
	final File _dir;
	volatile long _lastUsed = System.currentTimeMillis();

	/** Stored names handed out to this session: kept from the sweep while it lives. */
	final Set<String> _names = new HashSet<String>();
	final Map<String, OutputStream> _writes = new HashMap<String, OutputStream>();
	final Map<String, InputStream> _reads = new HashMap<String, InputStream>();
	/** The delta upload under way, if any, and the two names its pause leaves its parts under. */
	Delta _delta;
	String _deltaTemp1;
	String _deltaTemp2;

	Session(String user, String def, File dir)
	{
		_user = user;
		_def = def;
		_dir = dir;
	}

	File blocks()
	{
		return new File(_dir, "blocks");
	}

	File catalogues()
	{
		return new File(_dir, "catalogues");
	}

	/** Closes the named stream of map, or all of them for "". False when it was not open. */
	static boolean close(Map<String, ? extends Closeable> map, String name)
	{
		boolean found = false;
		for (Iterator<? extends Map.Entry<String, ? extends Closeable>> i = map.entrySet().iterator(); i.hasNext();)
		{
			Map.Entry<String, ? extends Closeable> e = i.next();
			if (name.equals("") || name.equals(e.getKey()))
			{
				try
				{
					e.getValue().close();
				}
				catch (Exception ex) {}
				i.remove();
				found = true;
			}
		}
		return found;
	}

	synchronized void close()
	{
		close(_writes, "");
		close(_reads, "");
	}
}
