// Stands in for the provider's backup server, which is not part of this project.
package uk.co.solvifen.backup.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.co.solvifen.backup.AuthenticationException;
import uk.co.solvifen.backup.BackupException;
import uk.co.solvifen.backup.Catalogue;
import uk.co.solvifen.backup.CatalogueTreeNode;
import uk.co.solvifen.backup.FileBlock;
import uk.co.solvifen.backup.InvalidArgumentException;
import uk.co.solvifen.backup.LobbyBackupDefException;
import uk.co.solvifen.backup.LobbyException;
import uk.co.solvifen.backup.NameValidator;

/**
 * A small working replacement for the provider's backup server, on loopback. Accounts
 * (user=password lines) are read from a file; everything else is kept under a data folder:
 * <pre>
 *   user/messages.txt                       mail and client-log text sent to the user
 *   user/defs/definition/catalogues/cN      complete catalogues, cN.partial the partial one
 *   user/defs/definition/blocks/bN          stored blocks, zlib streams as sent or rebuilt from a delta
 * </pre>
 * Usage: StandInServer port accountsFile dataFolder [blockLength]
 */
public class StandInServer
{
	public static final String RMI_NAME = "Receptionist";

	/** Sessions idle for longer than this (the client's keep-alive comes every minute) are ended. */
	private static final long SESSION_IDLE = 30 * 60 * 1000L;

	private final File _accounts;
	private final File _data;
	final long _blockLength;
	final boolean _autoUploadPartialCats = Boolean.getBoolean("autoUploadPartialCats");
	final boolean _allowExchange = Boolean.getBoolean("allowExchange");

	private final Map<String, Session> _sessions = new HashMap<String, Session>();
	private final SecureRandom _random = new SecureRandom();
	private long _lastName;

	private int _port;
	private Registry _registry;
	private final List<Remote> _exported = new ArrayList<Remote>();

	public StandInServer(File accounts, File data, long blockLength)
	{
		_accounts = accounts;
		_data = data;
		_blockLength = blockLength;
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length < 3 || args.length > 4)
		{
			System.err.println("usage: StandInServer port accountsFile dataFolder [blockLength]");
			System.exit(2);
		}
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		StandInServer server = new StandInServer(new File(args[1]), new File(args[2]),
			args.length > 3 ? Long.parseLong(args[3]) : 1024 * 1024);
		server.start(Integer.parseInt(args[0]));
		System.out.println("Stand-in backup server on port " + args[0] + ", data in " + args[2]);
	}

	/** The registry and the objects listen on loopback only; one instance, so they share the port. */
	private static final RMIServerSocketFactory LOOPBACK = new RMIServerSocketFactory()
	{
		public ServerSocket createServerSocket(int port) throws IOException
		{
			return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		}
	};

	/** Creates the registry on port, exports the server objects on it and binds the Receptionist. */
	public synchronized void start(int port) throws RemoteException
	{
		_data.mkdirs();
		_port = port;
		_registry = LocateRegistry.createRegistry(port, null, LOOPBACK);
		LobbyImpl lobby = new LobbyImpl(this, new CatalogueServerWrapperImpl(this), new FileServerWrapperImpl(this));
		export(lobby._catServ);
		export(lobby._fileServ);
		export(lobby);
		_registry.rebind(RMI_NAME, export(new ReceptionistImpl(lobby)));
	}

	/** Ends the sessions and withdraws every exported object and the registry. */
	public synchronized void stop() throws RemoteException
	{
		for (Iterator<Session> i = _sessions.values().iterator(); i.hasNext();)
			i.next().close();
		_sessions.clear();
		for (Remote r : _exported)
			UnicastRemoteObject.unexportObject(r, true);
		_exported.clear();
		UnicastRemoteObject.unexportObject(_registry, true);
	}

	/** Exports obj on the registry's port so that the project's XImpl_Stub carries its calls. */
	synchronized Remote export(Remote obj) throws RemoteException
	{
		Remote stub = UnicastRemoteObject.exportObject(obj, _port, null, LOOPBACK);
		_exported.add(obj);
		return stub;
	}

	/** Withdraws an object that export exported (a finished AsyncJobImpl). */
	synchronized void unexport(Remote obj) throws NoSuchObjectException
	{
		if (_exported.remove(obj))
			UnicastRemoteObject.unexportObject(obj, true);
	}

	// ----------------------------------------------------
	// Accounts
	// ----------------------------------------------------

	private Map<String, String> readAccounts() throws IOException
	{
		Map<String, String> accounts = new LinkedHashMap<String, String>();
		for (String line : Files.readAllLines(_accounts.toPath(), StandardCharsets.UTF_8))
		{
			int eq = line.indexOf('=');
			if (!line.trim().startsWith("#") && eq > 0)
				accounts.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
		}
		return accounts;
	}

	synchronized void authenticate(String user, String pass) throws LobbyException
	{
		try
		{
			// the wording that RegistrationForm and NotificationMessage look for
			if (user == null || pass == null || !pass.equals(readAccounts().get(user)))
				throw new AuthenticationException("Bad user / password");
		}
		catch (IOException e)
		{
			throw new LobbyException("Unable to read the accounts: " + e);
		}
	}

	synchronized void changePassword(String user, String oldPass, String newPass) throws LobbyException
	{
		authenticate(user, oldPass);
		try
		{
			Map<String, String> accounts = readAccounts();
			accounts.put(user, newPass);
			File tmp = new File(_accounts.getPath() + ".tmp");
			PrintWriter out = new PrintWriter(tmp, "UTF-8");
			for (Map.Entry<String, String> e : accounts.entrySet())
				out.println(e.getKey() + "=" + e.getValue());
			out.close();
			Files.move(tmp.toPath(), _accounts.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (IOException e)
		{
			throw new LobbyException("Unable to write the accounts: " + e);
		}
	}

	// ----------------------------------------------------
	// Sessions
	// ----------------------------------------------------

	/**
	 * Logs in to a definition. No lock is taken: a restore logs in while a backup may run. A
	 * restore (takeOverLock false) of a definition with nothing stored is refused.
	 */
	synchronized String login(String user, String pass, String def, boolean takeOverLock) throws BackupException
	{
		File dir = defDir(user, def);
		authenticate(user, pass);
		if (!takeOverLock && !dir.isDirectory())
			throw new LobbyBackupDefException("No backup definition named " + def);
		long now = System.currentTimeMillis();
		for (Iterator<Session> i = _sessions.values().iterator(); i.hasNext();)
		{
			Session s = i.next();
			if (now - s._lastUsed > SESSION_IDLE)
			{
				s.close();
				i.remove();
			}
		}
		byte[] b = new byte[16];
		_random.nextBytes(b);
		StringBuilder token = new StringBuilder();
		for (int i = 0; i < b.length; i++)
			token.append(String.format("%02x", b[i]));
		_sessions.put(token.toString(), new Session(user, def, dir));
		return token.toString();
	}

	/** The live session of token (and of user and def where given), or null. */
	synchronized Session findSession(String token, String user, String def)
	{
		Session s = token == null ? null : _sessions.get(token);
		if (s == null || (user != null && !user.equals(s._user)) || (def != null && !def.equals(s._def)))
			return null;
		s._lastUsed = System.currentTimeMillis();
		return s;
	}

	Session session(String token) throws InvalidArgumentException
	{
		Session s = findSession(token, null, null);
		if (s == null)
			throw new InvalidArgumentException("Not logged in");
		return s;
	}

	synchronized void logout(String token)
	{
		Session s = _sessions.remove(token);
		if (s != null)
			s.close();
	}

	// ----------------------------------------------------
	// Storage
	// ----------------------------------------------------

	File userDir(String user) throws InvalidArgumentException
	{
		if (!NameValidator.checkUserName(user))
			throw new InvalidArgumentException("bad user name");
		return new File(_data, user);
	}

	File defDir(String user, String def) throws InvalidArgumentException
	{
		if (!NameValidator.checkBackupDefName(def))
			throw new InvalidArgumentException("bad backup definition name");
		return new File(new File(userDir(user), "defs"), def);
	}

	/** A new name, c or b followed by 19 digits: names sort in the order they were made. */
	synchronized String newName(char prefix)
	{
		_lastName = Math.max(_lastName + 1, System.currentTimeMillis() * 1000);
		return prefix + String.format("%019d", _lastName);
	}

	static boolean isName(String name, char prefix)
	{
		return name != null && name.matches(prefix + "[0-9]{19}");
	}

	static Catalogue readCatalogue(File f) throws IOException, ClassNotFoundException
	{
		ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(f)));
		try
		{
			return (Catalogue) in.readObject();
		}
		finally
		{
			in.close();
		}
	}

	static void writeCatalogue(Catalogue cat, File f) throws IOException
	{
		f.getParentFile().mkdirs();
		File tmp = new File(f.getPath() + ".tmp");
		ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
		out.writeObject(cat);
		out.close();
		Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** The catalogue files of a definition dir (complete ones and the partial one), sorted by name. */
	static File[] catalogueFiles(File dir)
	{
		File[] files = new File(dir, "catalogues").listFiles(new FilenameFilter()
		{
			public boolean accept(File d, String n)
			{
				return n.matches("c[0-9]{19}(\\.partial)?");
			}
		});
		if (files == null)
			return new File[0];
		Arrays.sort(files);
		return files;
	}

	static long blockBytes(File dir)
	{
		long bytes = 0;
		File[] blocks = new File(dir, "blocks").listFiles();
		for (int i = 0; blocks != null && i < blocks.length; i++)
			bytes += blocks[i].length();
		return bytes;
	}

	/**
	 * Deletes the stored blocks of a definition that no catalogue refers to and that no live session
	 * was handed (those may be on their way into a catalogue) or sends a delta against.
	 */
	synchronized void sweep(File dir) throws IOException
	{
		Map<String, Object> used = new HashMap<String, Object>();
		try
		{
			File[] cats = catalogueFiles(dir);
			for (int i = 0; i < cats.length; i++)
			{
				Catalogue cat = readCatalogue(cats[i]);
				addBlocks(cat.getTree(), used);
				cat.getPartialStoredNames(used);
				used.put(cat.getDeltaTemp1(), null);
				used.put(cat.getDeltaTemp2(), null);
			}
		}
		catch (ClassNotFoundException e)
		{
			throw new IOException(e.toString());
		}
		for (Session s : _sessions.values())
			if (s._dir.equals(dir))
				synchronized (s)
				{
					for (String name : s._names)
						used.put(name, null);
					if (s._delta != null)
						used.put(s._delta._basis, null);
				}
		File[] blocks = new File(dir, "blocks").listFiles();
		for (int i = 0; blocks != null && i < blocks.length; i++)
			if (!used.containsKey(blocks[i].getName()))
				blocks[i].delete();
	}

	private static void addBlocks(CatalogueTreeNode node, Map<String, Object> used)
	{
		if (node.isFile())
			for (Iterator i = node.getFileBlocks().iterator(); i.hasNext();)
				used.put(((FileBlock) i.next()).getStoredName(), null);
		if (node.getResource() != null)
			addBlocks(node.getResource(), used);
		CatalogueTreeNode[] children = node.getChildren();
		for (int i = 0; i < children.length; i++)
			addBlocks(children[i], used);
	}

	/** Keeps text that would be mailed or uploaded for user (no mail server here). */
	synchronized void keep(String user, String title, String text) throws IOException, InvalidArgumentException
	{
		File dir = userDir(user);
		dir.mkdirs();
		PrintWriter out = new PrintWriter(new FileWriter(new File(dir, "messages.txt"), StandardCharsets.UTF_8, true));
		out.println("==== " + new Date() + " " + title);
		out.println(text);
		out.close();
	}
}
