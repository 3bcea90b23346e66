// Stands in for the provider's backup server, which is not part of this project.
package uk.co.solvifen.backup.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Date;
import java.util.zip.InflaterInputStream;

import uk.co.solvifen.backup.FileServerException;
import uk.co.solvifen.backup.InvalidArgumentException;
import uk.co.solvifen.backup.StoredFile;
import uk.co.solvifen.backup.clientinterface.AsyncJob;
import uk.co.solvifen.backup.clientinterface.FileServerWrapper;

/**
 * The stored blocks of the definition a token is logged in to. A block is kept as the zlib stream
 * the client sends; the delta calls are not offered (FileServerException), so the client uploads
 * changed blocks in full.
 */
public class FileServerWrapperImpl implements FileServerWrapper
{
	/** The most read hands back in one call. */
	private static final int MAX_READ = 16 * 1024 * 1024;

	private final StandInServer _server;

	FileServerWrapperImpl(StandInServer server)
	{
		_server = server;
	}

	public String getName(String token) throws InvalidArgumentException
	{
		Session s = _server.session(token);
		String name = _server.newName('b');
		synchronized (s)
		{
			s._names.add(name);
		}
		return name;
	}

	public StoredFile openRead(String token, String name) throws FileServerException, InvalidArgumentException
	{
		Session s = _server.session(token);
		File f = block(s, name);
		try
		{
			synchronized (s)
			{
				Session.close(s._reads, name);
				s._reads.put(name, new BufferedInputStream(new FileInputStream(f)));
			}
		}
		catch (IOException e)
		{
			throw new FileServerException("Unable to open " + name + ": " + e);
		}
		return new StoredFile(null, new Date(f.lastModified()), f.length(), name, s._def, null);
	}

	/** Up to bytesToRead bytes of the block; new byte[0] at its end. */
	public byte[] read(String token, String name, int bytesToRead) throws FileServerException, InvalidArgumentException
	{
		Session s = _server.session(token);
		if (bytesToRead < 0)
			throw new InvalidArgumentException("negative length");
		synchronized (s)
		{
			InputStream in = s._reads.get(name);
			if (in == null)
				throw new FileServerException(name + " is not open for reading");
			try
			{
				return in.readNBytes(Math.min(bytesToRead, MAX_READ));
			}
			catch (IOException e)
			{
				throw new FileServerException("Unable to read " + name + ": " + e);
			}
		}
	}

	/** Closes the named block, or all that this session reads for "". */
	public void closeRead(String token, String name) throws FileServerException, InvalidArgumentException
	{
		Session s = _server.session(token);
		synchronized (s)
		{
			if (!Session.close(s._reads, name == null ? "" : name) && name != null && !name.equals(""))
				throw new FileServerException(name + " is not open for reading");
		}
	}

	/** Opens a new block under a name this session was handed by getName. */
	public void openWrite(String token, StoredFile storedFile) throws FileServerException, InvalidArgumentException
	{
		Session s = _server.session(token);
		String name = storedFile == null ? null : storedFile.getStoredName();
		File f = new File(s.blocks(), String.valueOf(name));
		synchronized (s)
		{
			if (!s._names.contains(name) || f.exists() || s._writes.containsKey(name))
				throw new FileServerException("Cannot write " + name + ": not a new name of this session");
			f.getParentFile().mkdirs();
			try
			{
				s._writes.put(name, new BufferedOutputStream(new FileOutputStream(f)));
			}
			catch (IOException e)
			{
				throw new FileServerException("Unable to open " + name + ": " + e);
			}
		}
	}

	public void write(String token, String name, byte[] data) throws FileServerException, InvalidArgumentException
	{
		Session s = _server.session(token);
		synchronized (s)
		{
			OutputStream out = s._writes.get(name);
			if (out == null || data == null)
				throw new FileServerException(name + " is not open for writing");
			try
			{
				out.write(data);
			}
			catch (IOException e)
			{
				throw new FileServerException("Unable to write " + name + ": " + e);
			}
		}
	}

	/** Closes the named block, or all that this session writes for "". */
	public void closeWrite(String token, String name) throws FileServerException, InvalidArgumentException
	{
		Session s = _server.session(token);
		synchronized (s)
		{
			if (!Session.close(s._writes, name == null ? "" : name) && name != null && !name.equals(""))
				throw new FileServerException(name + " is not open for writing");
		}
	}

	public boolean isAlive(String token)
	{
		return _server.findSession(token, null, null) != null;
	}

	/** SHA-1 of the block's inflated content. */
	public byte[] getHash(String token, String name) throws FileServerException
	{
		Session s = _server.findSession(token, null, null);
		if (s == null)
			throw new FileServerException("Not logged in");
		File f = block(s, name);
		try (InputStream in = new InflaterInputStream(new BufferedInputStream(new FileInputStream(f))))
		{
			MessageDigest md = MessageDigest.getInstance("SHA");
			new DigestInputStream(in, md).transferTo(OutputStream.nullOutputStream());
			return md.digest();
		}
		catch (Exception e)
		{
			throw new FileServerException("Unable to hash " + name + ": " + e);
		}
	}

	public long getFileBlockLength(String token) throws InvalidArgumentException
	{
		_server.session(token);
		return _server._blockLength;
	}

	/** The stored block name of this session's definition; FileServerException when there is none. */
	private static File block(Session s, String name) throws FileServerException
	{
		File f = new File(s.blocks(), String.valueOf(name));
		if (!StandInServer.isName(name, 'b') || !f.isFile())
			throw new FileServerException("No stored file named " + name);
		return f;
	}

	// ----------------------------------------------------
	// Not offered here
	// ----------------------------------------------------

	public String[] getNames(String token, int count) throws FileServerException
	{
		throw new FileServerException("Not used by the client");
	}

	public byte[] startDelta(String token, String name, StoredFile newFile) throws FileServerException
	{
		throw noDelta();
	}

	public byte[] startDelta(String token, String name, StoredFile newFile, byte[] hashes) throws FileServerException
	{
		throw noDelta();
	}

	public AsyncJob startDeltaAsync(String token, String name, StoredFile newFile) throws FileServerException
	{
		throw noDelta();
	}

	public void sendDelta(String token, String name, byte[] delta) throws FileServerException
	{
		throw noDelta();
	}

	public byte[] endDelta(String token, String name) throws FileServerException
	{
		throw noDelta();
	}

	public byte[] endDelta(String token, String name, byte[] sha1) throws FileServerException
	{
		throw noDelta();
	}

	public AsyncJob endDeltaAsync(String token, String name, byte[] sha1) throws FileServerException
	{
		throw noDelta();
	}

	public void partialEnd(String token, String name) throws FileServerException
	{
		throw noDelta();
	}

	public AsyncJob partialEndAsync(String token, String name) throws FileServerException
	{
		throw noDelta();
	}

	public void cleanUpDelta(String token) throws FileServerException
	{
		throw noDelta();
	}

	public String getDeltaTemp1(String token) throws FileServerException
	{
		throw noDelta();
	}

	public String getDeltaTemp2(String token) throws FileServerException
	{
		throw noDelta();
	}

	public void concatDeltaTemps(String token, String temp1, String temp2, StoredFile dest) throws FileServerException
	{
		throw noDelta();
	}

	public AsyncJob concatDeltaTempsAsync(String token, String temp1, String temp2, StoredFile dest)
		throws FileServerException
	{
		throw noDelta();
	}

	private static FileServerException noDelta()
	{
		return new FileServerException("Delta uploads are not offered by this server");
	}
}
