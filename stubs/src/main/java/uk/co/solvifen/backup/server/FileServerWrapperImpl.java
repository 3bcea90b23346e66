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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import uk.co.solvifen.backup.FileServerException;
import uk.co.solvifen.backup.InvalidArgumentException;
import uk.co.solvifen.backup.StoredFile;
import uk.co.solvifen.backup.clientinterface.AsyncJob;
import uk.co.solvifen.backup.clientinterface.FileServerWrapper;

/**
 * The stored blocks of the definition a token is logged in to. A block is kept as the zlib stream
 * the client sends, or, for a block sent as a delta against a stored one, as the zlib stream of
 * the block rebuilt here. The *Async calls run their namesakes as an AsyncJobImpl.
 */
public class FileServerWrapperImpl implements FileServerWrapper
{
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
		synchronized (s)
		{
			InputStream in = s._reads.get(name);
			if (in == null)
				throw new FileServerException(name + " is not open for reading");
			try
			{
				return in.readNBytes(bytesToRead);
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
		try
		{
			return MessageDigest.getInstance("SHA").digest(raw(f));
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
	// Delta uploads (client/DeltaClient)
	// ----------------------------------------------------

	public String[] getNames(String token, int count) throws FileServerException
	{
		throw new FileServerException("Not used by the client");
	}

	/** Starts a delta that makes newFile's stored name from the stored block name: its signature. */
	public byte[] startDelta(String token, String name, StoredFile newFile) throws FileServerException, InvalidArgumentException
	{
		Session s = _server.session(token);
		String newName = newFile == null ? null : newFile.getStoredName();
		synchronized (s)
		{
			if (!s._names.contains(newName) || new File(s.blocks(), newName).exists() || newFile.getLength() < 0)
				throw new FileServerException("Cannot make " + newName + ": not a new name of this session");
			s._delta = null;
			Delta d = new Delta(name, newName, newFile.getLength());
			File basis = block(s, name);
			try
			{
				byte[] sig = d.signature(raw(basis));
				s._delta = d;
				return sig;
			}
			catch (IOException | NoSuchAlgorithmException e)
			{
				throw new FileServerException("Unable to read " + name + ": " + e);
			}
		}
	}

	public byte[] startDelta(String token, String name, StoredFile newFile, byte[] hashes) throws FileServerException
	{
		throw new FileServerException("Not used by the client");
	}

	public AsyncJob startDeltaAsync(final String token, final String name, final StoredFile newFile)
		throws FileServerException, InvalidArgumentException
	{
		_server.session(token);
		return AsyncJobImpl.start(_server, token, new AsyncJobImpl.Work()
		{
			public Object run() throws Exception
			{
				return startDelta(token, name, newFile);
			}
		});
	}

	/** The next slice of the delta's zlib stream. */
	public void sendDelta(String token, String name, byte[] delta) throws FileServerException, InvalidArgumentException
	{
		Session s = _server.session(token);
		synchronized (s)
		{
			if (delta == null)
				throw new InvalidArgumentException("null delta");
			delta(s, name)._received.write(delta, 0, delta.length);
		}
	}

	public byte[] endDelta(String token, String name) throws FileServerException
	{
		throw new FileServerException("Not used by the client");
	}

	/**
	 * Rebuilds the block; if it has the expected length and SHA-1 it is stored and the answer is
	 * null. Otherwise the answer is a signature with no blocks, and the client sends it again whole.
	 */
	public byte[] endDelta(String token, String name, byte[] sha1) throws FileServerException, InvalidArgumentException
	{
		Session s = _server.session(token);
		synchronized (s)
		{
			Delta d = delta(s, name);
			byte[] block = null;
			try
			{
				block = d.rebuild(basis(s, d), true);
			}
			catch (IOException | FileServerException e)
			{
				// not rebuilt (the stream is broken, the basis gone): asked for again below
			}
			try
			{
				if (block == null || block.length != d._length
					|| !MessageDigest.isEqual(MessageDigest.getInstance("SHA").digest(block), sha1))
				{
					d._basis = null;
					return d.signature(new byte[0]);
				}
				store(s, name, block);
			}
			catch (IOException | NoSuchAlgorithmException e)
			{
				throw new FileServerException("Unable to store " + name + ": " + e);
			}
			s._delta = null;
			return null;
		}
	}

	public AsyncJob endDeltaAsync(final String token, final String name, final byte[] sha1)
		throws FileServerException, InvalidArgumentException
	{
		_server.session(token);
		return AsyncJobImpl.start(_server, token, new AsyncJobImpl.Work()
		{
			public Object run() throws Exception
			{
				return endDelta(token, name, sha1);
			}
		});
	}

	/**
	 * Ends a paused delta with what arrived: the part rebuilt so far (P) is kept as the first
	 * delta temp, the basis beyond P's length (R) as the second and P then R as the delta's name.
	 */
	public void partialEnd(String token, String name) throws FileServerException, InvalidArgumentException
	{
		Session s = _server.session(token);
		String[] temps = deltaTemps(s);
		synchronized (s)
		{
			Delta d = delta(s, name);
			s._delta = null;
			try
			{
				byte[] basis = basis(s, d);
				byte[] p = d.rebuild(basis, false);
				byte[] r = Arrays.copyOfRange(basis, Math.min(p.length, basis.length), basis.length);
				store(s, temps[0], p);
				store(s, temps[1], r);
				store(s, name, p, r);
			}
			catch (IOException e)
			{
				throw new FileServerException("Unable to keep the delta " + name + ": " + e);
			}
		}
	}

	public AsyncJob partialEndAsync(final String token, final String name) throws FileServerException, InvalidArgumentException
	{
		_server.session(token);
		return AsyncJobImpl.start(_server, token, new AsyncJobImpl.Work()
		{
			public Object run() throws Exception
			{
				partialEnd(token, name);
				return null;
			}
		});
	}

	/** Drops the delta under way, if any. */
	public void cleanUpDelta(String token) throws InvalidArgumentException
	{
		Session s = _server.session(token);
		synchronized (s)
		{
			s._delta = null;
		}
	}

	public String getDeltaTemp1(String token) throws InvalidArgumentException
	{
		return deltaTemps(_server.session(token))[0];
	}

	public String getDeltaTemp2(String token) throws InvalidArgumentException
	{
		return deltaTemps(_server.session(token))[1];
	}

	/** Stores temp1's content then temp2's (the parts of a paused delta) as dest's stored name. */
	public void concatDeltaTemps(String token, String temp1, String temp2, StoredFile dest)
		throws FileServerException, InvalidArgumentException
	{
		Session s = _server.session(token);
		String name = dest == null ? null : dest.getStoredName();
		synchronized (s)
		{
			if (!s._names.contains(name) || new File(s.blocks(), name).exists())
				throw new FileServerException("Cannot write " + name + ": not a new name of this session");
			try
			{
				store(s, name, raw(block(s, temp1)), raw(block(s, temp2)));
			}
			catch (IOException e)
			{
				throw new FileServerException("Unable to join " + temp1 + " and " + temp2 + ": " + e);
			}
		}
	}

	public AsyncJob concatDeltaTempsAsync(final String token, final String temp1, final String temp2, final StoredFile dest)
		throws FileServerException, InvalidArgumentException
	{
		_server.session(token);
		return AsyncJobImpl.start(_server, token, new AsyncJobImpl.Work()
		{
			public Object run() throws Exception
			{
				concatDeltaTemps(token, temp1, temp2, dest);
				return null;
			}
		});
	}

	/** The delta temp names of the session, made on first use (names are made outside its lock). */
	private String[] deltaTemps(Session s)
	{
		synchronized (s)
		{
			if (s._deltaTemp1 != null)
				return new String[] { s._deltaTemp1, s._deltaTemp2 };
		}
		String t1 = _server.newName('b');
		String t2 = _server.newName('b');
		synchronized (s)
		{
			if (s._deltaTemp1 == null)
			{
				s._deltaTemp1 = t1;
				s._deltaTemp2 = t2;
				s._names.add(t1);
				s._names.add(t2);
			}
			return new String[] { s._deltaTemp1, s._deltaTemp2 };
		}
	}

	private static Delta delta(Session s, String name) throws FileServerException
	{
		if (s._delta == null || !s._delta._name.equals(name))
			throw new FileServerException("No delta under way for " + name);
		return s._delta;
	}

	/** The raw basis of d; none after a failed rebuild. */
	private static byte[] basis(Session s, Delta d) throws FileServerException, IOException
	{
		return d._basis == null ? new byte[0] : raw(block(s, d._basis));
	}

	/** The inflated content of a stored block. */
	private static byte[] raw(File f) throws IOException
	{
		InputStream in = new InflaterInputStream(new BufferedInputStream(new FileInputStream(f)));
		try
		{
			return in.readAllBytes();
		}
		finally
		{
			in.close();
		}
	}

	/** Stores the parts, one after the other, as the block name: a zlib stream as the client makes. */
	private static void store(Session s, String name, byte[]... parts) throws IOException
	{
		File f = new File(s.blocks(), name);
		f.getParentFile().mkdirs();
		try
		{
			OutputStream out = new DeflaterOutputStream(new BufferedOutputStream(new FileOutputStream(f)),
				new Deflater(Deflater.BEST_SPEED));
			try
			{
				for (byte[] part : parts)
					out.write(part);
			}
			finally
			{
				out.close();
			}
		}
		catch (IOException e)
		{
			f.delete();
			throw e;
		}
	}
}
