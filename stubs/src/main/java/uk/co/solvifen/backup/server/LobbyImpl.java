// Stands in for the provider's backup server, which is not part of this project.
package uk.co.solvifen.backup.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import uk.co.solvifen.backup.BackupDefIndex;
import uk.co.solvifen.backup.BackupException;
import uk.co.solvifen.backup.ClientBackupStats;
import uk.co.solvifen.backup.InvalidArgumentException;
import uk.co.solvifen.backup.LobbyBackupDefException;
import uk.co.solvifen.backup.LobbyException;
import uk.co.solvifen.backup.NameValidator;
import uk.co.solvifen.backup.clientinterface.CatalogueServerWrapper;
import uk.co.solvifen.backup.clientinterface.FileServerWrapper;
import uk.co.solvifen.backup.clientinterface.Lobby;

/**
 * Logins, the definitions on the server, password changes and the reports. The client passes
 * (user, definition, token) where the interface names (sessionID, defName, catServerName), and
 * (user, password, ...) to the calls without a session.
 */
public class LobbyImpl implements Lobby
{
	private final StandInServer _server;
	final CatalogueServerWrapper _catServ;
	final FileServerWrapper _fileServ;

	LobbyImpl(StandInServer server, CatalogueServerWrapper catServ, FileServerWrapper fileServ)
	{
		_server = server;
		_catServ = catServ;
		_fileServ = fileServ;
	}

	public String login(String user, String pass, String def, boolean takeOverLock, int encryption, int protocol)
		throws BackupException
	{
		return _server.login(user, pass, def, takeOverLock);
	}

	public CatalogueServerWrapper getCatalogueServer(String user, String def, String token) throws BackupException
	{
		checkSession(user, def, token);
		return _catServ;
	}

	public FileServerWrapper getFileServer(String user, String def, String token) throws BackupException
	{
		checkSession(user, def, token);
		return _fileServ;
	}

	public void logout(String user, String def, String token)
	{
		if (_server.findSession(token, user, def) != null)
			_server.logout(token);
	}

	public BackupDefIndex listBackupDefs(String user, String pass) throws BackupException
	{
		_server.authenticate(user, pass);
		String[] defs = new File(_server.userDir(user), "defs").list();
		if (defs == null)
			defs = new String[0];
		Arrays.sort(defs);
		long bytes = 0;
		for (int i = 0; i < defs.length; i++)
			bytes += StandInServer.blockBytes(_server.defDir(user, defs[i]));
		return new BackupDefIndex(defs, bytes);
	}

	public boolean isAlive(String user, String def, String token)
	{
		return _server.findSession(token, user, def) != null;
	}

	public void deleteBackupDef(String user, String pass, String def) throws LobbyException, InvalidArgumentException
	{
		File dir = checkDef(user, pass, def);
		try
		{
			delete(dir);
		}
		catch (IOException e)
		{
			throw new LobbyException("Unable to delete " + def + ": " + e);
		}
	}

	public void deleteCatalogue(String user, String pass, String def, String cat)
		throws LobbyException, InvalidArgumentException
	{
		File dir = checkDef(user, pass, def);
		if (!StandInServer.isName(cat, 'c'))
			throw new InvalidArgumentException("bad catalogue name");
		File catalogues = new File(dir, "catalogues");
		if (!new File(catalogues, cat).delete() && !new File(catalogues, cat + ".partial").delete())
			throw new LobbyException("No backup named " + cat + " in " + def);
		try
		{
			_server.sweep(dir);
		}
		catch (IOException e)
		{
			throw new LobbyException("Unable to remove the data of " + cat + ": " + e);
		}
	}

	/** Kept when there were failures or the user wants success reports too. */
	public void sendBackupCompleteMail(String user, String def, String token, String report, boolean sendSuccessMail,
		boolean noFailures) throws LobbyException, InvalidArgumentException
	{
		checkSession(user, def, token);
		if (sendSuccessMail || !noFailures)
			keep(user, "Backup report for " + def, report);
	}

	public void sendRestoreCompleteMail(String user, String def, String token, String report, boolean sendOK,
		boolean ok) throws LobbyException, InvalidArgumentException
	{
		checkSession(user, def, token);
		if (sendOK || !ok)
			keep(user, "Restore report for " + def, report);
	}

	public void uploadClientLog(String user, String def, String token, String log)
		throws LobbyException, InvalidArgumentException
	{
		checkSession(user, def, token);
		keep(user, "Client log for " + def, log);
	}

	public void uploadClientLog(String user, String def, String token, String log, ClientBackupStats stats)
		throws LobbyException, InvalidArgumentException
	{
		uploadClientLog(user, def, token, log);
	}

	public void updatePass(String user, String oldPass, String newPass) throws LobbyException, InvalidArgumentException
	{
		if (!NameValidator.checkPassword(newPass))
			throw new InvalidArgumentException("bad new password");
		_server.changePassword(user, oldPass, newPass);
	}

	public String getBrandedClientUpdate(String user, int x, int y, int z) throws LobbyException
	{
		throw new LobbyException("Not used by the client");
	}

	public boolean userAllowedExchange(String user)
	{
		return _server._allowExchange;
	}

	public boolean getClientAutoUploadPartialCats()
	{
		return _server._autoUploadPartialCats;
	}

	public String login(String user, String pass, String def, boolean takeOverLock, int encryption)
		throws BackupException
	{
		throw new LobbyException("Not used by the client");
	}

	public String getClientUpdate(int x, int y, int z) throws LobbyException
	{
		throw new LobbyException("Not used by the client");
	}

	public boolean removeSession(String token, String unused, String user) throws LobbyException
	{
		throw new LobbyException("Not used by the client");
	}

	private void checkSession(String user, String def, String token) throws LobbyException
	{
		if (_server.findSession(token, user, def) == null)
			throw new LobbyException("Not logged in");
	}

	private File checkDef(String user, String pass, String def) throws LobbyException, InvalidArgumentException
	{
		_server.authenticate(user, pass);
		File dir = _server.defDir(user, def);
		if (!dir.isDirectory())
			throw new LobbyBackupDefException("No backup definition named " + def);
		return dir;
	}

	/** Deletes f and everything under it; a symbolic link is deleted, not followed. */
	private static void delete(File f) throws IOException
	{
		File[] files = Files.isSymbolicLink(f.toPath()) ? null : f.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			delete(files[i]);
		Files.delete(f.toPath());
	}

	private void keep(String user, String title, String text) throws LobbyException, InvalidArgumentException
	{
		try
		{
			_server.keep(user, title, text);
		}
		catch (IOException e)
		{
			throw new LobbyException("Unable to keep the report: " + e);
		}
	}
}
