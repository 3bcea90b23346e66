// Stands in for the provider's backup server, which is not part of this project.
package uk.co.solvifen.backup.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import uk.co.solvifen.backup.RollingChecksum;

/**
 * One delta upload of a session, in the client's formats (client/DeltaClient): the stored block it
 * is measured against, the block it makes and the zlib stream of records that has arrived.
 */
class Delta
{
	private static final SecureRandom RANDOM = new SecureRandom();

	/** Record tags: literal bytes, one basis block, a run of basis blocks, the end. */
	private static final int LITERAL = 1, BLOCK = 2, RUN = 3, END = 0xFF;

	final String _name;
	final long _length;
	/** Stored name of the basis; null after a failed rebuild, when the next pass copies nothing. */
	String _basis;
	final ByteArrayOutputStream _received = new ByteArrayOutputStream();
	private int _blockSize;

	Delta(String basis, String name, long length)
	{
		_basis = basis;
		_name = name;
		_length = length;
	}

	/**
	 * The signature of the raw basis: 8 bytes of salt, the block size, then for each whole block its
	 * rolling checksum and MD5(salt, block). A new pass starts with it: what arrived is dropped.
	 */
	byte[] signature(byte[] basis) throws NoSuchAlgorithmException
	{
		_received.reset();
		_blockSize = Math.max(512, (int) Math.sqrt(basis.length));
		int blocks = basis.length / _blockSize;
		byte[] salt = new byte[8];
		RANDOM.nextBytes(salt);
		ByteBuffer sig = ByteBuffer.allocate(12 + 20 * blocks).put(salt).putInt(_blockSize);
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		for (int i = 0; i < blocks; i++)
		{
			sig.putInt(new RollingChecksum(basis, i * _blockSize, _blockSize).get());
			md5.update(salt);
			md5.update(basis, i * _blockSize, _blockSize);
			sig.put(md5.digest());
		}
		return sig.array();
	}

	/**
	 * Applies the records that arrived whole to the raw basis. With complete, the stream must be
	 * whole and end with the end record; else a cut-off stream gives what its whole records make.
	 */
	byte[] rebuild(byte[] basis, boolean complete) throws IOException
	{
		ByteArrayOutputStream records = new ByteArrayOutputStream();
		Inflater inflater = new Inflater();
		try
		{
			inflater.setInput(_received.toByteArray());
			byte[] buf = new byte[64 * 1024];
			while (!inflater.finished() && !inflater.needsDictionary())
			{
				int n = inflater.inflate(buf);
				if (n == 0 && inflater.needsInput())
					break;
				records.write(buf, 0, n);
			}
			if (complete && !inflater.finished())
				throw new IOException("the delta stream is cut off");
		}
		catch (DataFormatException e)
		{
			throw new IOException("bad delta stream: " + e.getMessage());
		}
		finally
		{
			inflater.end();
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.toByteArray()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			for (int tag; (tag = in.read()) != END;)
			{
				if (tag == LITERAL)
				{
					int n = in.readInt();
					if (n < 0)
						throw new IOException("bad literal length " + n);
					if (n > in.available())
						throw new EOFException();
					byte[] b = new byte[n];
					in.readFully(b);
					out.write(b);
				}
				else if (tag == BLOCK || tag == RUN)
				{
					int first = in.readInt();
					int last = tag == RUN ? in.readInt() : first;
					if (first < 0 || first > last || (long) (last + 1) * _blockSize > basis.length)
						throw new IOException("no basis blocks " + first + " to " + last);
					out.write(basis, first * _blockSize, (last - first + 1) * _blockSize);
				}
				else if (tag == -1)
					throw new EOFException();
				else
					throw new IOException("bad delta record " + tag);
			}
		}
		catch (EOFException e)
		{
			if (complete)
				throw new IOException("the delta stream has no end record");
		}
		return out.toByteArray();
	}
}
