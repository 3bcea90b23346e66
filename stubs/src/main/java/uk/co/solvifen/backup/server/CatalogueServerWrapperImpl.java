// Stands in for the provider's backup server, which is not part of this project.
package uk.co.solvifen.backup.server;

import java.io.File;

import uk.co.solvifen.backup.Catalogue;
import uk.co.solvifen.backup.CatalogueIndex;
import uk.co.solvifen.backup.CatalogueServerException;
import uk.co.solvifen.backup.InvalidArgumentException;
import uk.co.solvifen.backup.clientinterface.CatalogueServerWrapper;

/**
 * The catalogues of the definition a token is logged in to. A complete catalogue is kept as its
 * name, the single partial one as name.partial; a complete one drops the partial one and the
 * earliest beyond the catalogue's count.
 */
public class CatalogueServerWrapperImpl implements CatalogueServerWrapper
{
	private final StandInServer _server;

	CatalogueServerWrapperImpl(StandInServer server)
	{
		_server = server;
	}

	public Catalogue getLatestCatalogue(String token) throws CatalogueServerException, InvalidArgumentException
	{
		File[] cats = StandInServer.catalogueFiles(_server.session(token)._dir);
		for (int i = cats.length - 1; i >= 0; i--)
			if (StandInServer.isName(cats[i].getName(), 'c'))
				return read(cats[i]);
		throw new CatalogueServerException("No complete backup");
	}

	public Catalogue getCatalogue(String token, String name) throws CatalogueServerException, InvalidArgumentException
	{
		Session s = _server.session(token);
		if (!StandInServer.isName(name, 'c'))
			throw new InvalidArgumentException("bad catalogue name");
		File f = new File(s.catalogues(), name);
		if (!f.isFile())
			f = new File(s.catalogues(), name + ".partial");
		if (!f.isFile())
			throw new CatalogueServerException("No backup named " + name);
		return read(f);
	}

	public void putCatalogue(String token, Catalogue cat) throws CatalogueServerException, InvalidArgumentException
	{
		Session s = _server.session(token);
		if (cat == null || !StandInServer.isName(cat.getName(), 'c') || !s._def.equals(cat.getBackupDef()))
			throw new InvalidArgumentException("bad catalogue");
		try
		{
			synchronized (_server)
			{
				File f = new File(s.catalogues(), cat.getName() + (cat.isPartial() ? ".partial" : ""));
				StandInServer.writeCatalogue(cat, f);
				File[] cats = StandInServer.catalogueFiles(s._dir);
				int complete = 0;
				for (int i = cats.length - 1; i >= 0; i--)
				{
					if (StandInServer.isName(cats[i].getName(), 'c')
						? !cat.isPartial() && ++complete > Math.max(1, cat.getCatCount()) : !cats[i].equals(f))
						cats[i].delete();
				}
				if (!cat.isPartial())
				{
					synchronized (s)
					{
						s._names.clear();
					}
					_server.sweep(s._dir);
				}
			}
		}
		catch (Exception e)
		{
			throw new CatalogueServerException("Unable to store the backup: " + e);
		}
	}

	public CatalogueIndex getCatalogueIndex(String token) throws CatalogueServerException, InvalidArgumentException
	{
		Session s = _server.session(token);
		CatalogueIndex index = new CatalogueIndex(s._user, s._def);
		File[] cats = StandInServer.catalogueFiles(s._dir);
		for (int i = 0; i < cats.length; i++)
		{
			Catalogue cat = read(cats[i]);
			if (StandInServer.isName(cats[i].getName(), 'c'))
				index.addCatalogue(cat.getName(), cat.getCreationDate());
			else
				index.addPartialCatalogue(cat.getName(), cat.getCreationDate());
		}
		index.setBytes(StandInServer.blockBytes(s._dir));
		return index;
	}

	public String getName(String token) throws InvalidArgumentException
	{
		_server.session(token);
		return _server.newName('c');
	}

	public void deletePartialCatalogue(String token) throws CatalogueServerException, InvalidArgumentException
	{
		Session s = _server.session(token);
		File[] cats = StandInServer.catalogueFiles(s._dir);
		for (int i = 0; i < cats.length; i++)
			if (!StandInServer.isName(cats[i].getName(), 'c'))
				cats[i].delete();
	}

	public boolean isAlive(String token)
	{
		return _server.findSession(token, null, null) != null;
	}

	public byte[] testGetLatestReceipt(String token) throws CatalogueServerException
	{
		throw new CatalogueServerException("Not used by the client");
	}

	private static Catalogue read(File f) throws CatalogueServerException
	{
		try
		{
			return StandInServer.readCatalogue(f);
		}
		catch (Exception e)
		{
			throw new CatalogueServerException("Unable to read " + f.getName() + ": " + e);
		}
	}
}
