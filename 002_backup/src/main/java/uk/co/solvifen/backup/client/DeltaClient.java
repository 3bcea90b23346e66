package uk.co.solvifen.backup.client;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import uk.co.solvifen.backup.RollingChecksum;
import uk.co.solvifen.backup.StoredFile;

/**
 * Uploads a file to the server via the delta upload mechanism.
 * 
 * <br><br>
 * 
 * The process followed is as follows:
 * 
 * <ul>
 * <li>
 * <code>startDelta(...)</code> is called to initiate the delta upload, which 
 * returns a delta hash signature from the server, which is used to compute 
 * the delta data to upload.
 * </li>
 * <li>
 * The computed delta data is written, compressed, to a
 * <code>DeltaOutputStream</code> for the stored file.
 * </li>
 * <li>
 * <code>endDelta(...)</code> is called last to finalise. It returns a null
 * delta hash signature if it was successful, or a new one if the process
 * must repeat. On a partial upload <code>partialEnd(...)</code> is called
 * instead.
 * </li>
 * </ul>
 */
public class DeltaClient
{
	
	/**
	 * Interface to the calling client.
	 */
	private DeltaClientInt _dci;
	
	/**
	 * The name of the old stored file on the server.
	 */
	private String _oldName;
	
	/**
	 * A digest hash to check the integrity of the sent data.
	 */
	private byte[] _digestHash;
	
	/**
	 * The file to store the result as, which must be managed outside this class.
	 */
	private StoredFile _sf;
	
	/**
	 * The local source file to synchronise.
	 */
	private File _localFile;
	
	/**
	 * The timestamp from the delta hash signatures.
	 */
	private byte[] _timeStamp;
	
	/**
	 * The size in bytes of each block.
	 */
	private int _blockSize;
	
	/**
	 * The array of signature hashes from the delta hash signature.
	 */
	private DeltaHash[] _signatureTable;

	/**
	 * A second indexing table to provide more efficient lookups in the 
	 * signature table.
	 */
	private int[] _indexTable;
	
	/**
	 * A circular buffer of bytes for the current block.
	 */
	private byte[] _blockBuffer;
	
	/**
	 * A pointer into the block buffer, specifying the next byte that can be
	 * written to.
	 */
	private int _blockBufPointer;
	
	/**
	 * A section of the source file that does not correspond to a block on 
	 * server file, and so needs to be stored on the server as-is.
	 */
	private byte[] _literalBuffer;
	
	/**
	 * A pointer into the literal buffer, specifying the next byte that can be
	 * written to.
	 */
	private int _literalBufPointer;
	
	/**
	 * The number of bytes that have been buffered so far up to the size of a 
	 * block in the block buffer.
	 */
	private int _bytesBuffered;
	
	/**
	 * The first block of the current run of sequential blocks that match the server file, or -1.
	 */
	private int _startBlock;
	
	/**
	 * The last block of the current run of sequential blocks that match the server file, or -1.
	 */
	private int _endBlock;
	
	/**
	 * How many bytes were read from the source file.
	 */
	private long _bytesRead;
	
	/**
	 * How many bytes have been uploaded to the server so far.
	 */
	private long _bytesUploaded;
	
	/**
	 * How many blocks have matched the fast hash.
	 */
	private long _blocksMatchedFast;

	/**
	 * How many blocks have matched the fast hash, and had identical strong hashes.
	 */
	private long _blocksMatchedStrong;
	
	/**
	 * How many bytes of literal data were sent.
	 */
	private long _literalBytesSent;
	
	/**
	 * The compressed stream the delta data is written to.
	 */
	private DataOutputStream _out;
	
	private PrintWriter _debugPW;
	
	private static final int LITERAL_BUFFER_SIZE =  65536;
	private static final int BLOCK_MIN_SIZE = 0x0000001;
	private static final int BLOCK_MAX_SIZE = 0x1000000;

	/**
	 * Constructor.
	 * 
	 * @param _dci the interface to the calling client.
	 * @param _oldName the name of the old file on the server to check.
	 * @param _sf the StoredFile object describing the new file.
	 * @param _localFile the local source file.
	 */
	public DeltaClient(DeltaClientInt _dci, String _oldName, StoredFile _sf, File _localFile)
	{
		this._dci = _dci;
		this._oldName = _oldName;
		this._sf = _sf;
		this._localFile = _localFile;
	}
	
	/**
	 * Uploads the local file as a delta against the old stored file.
	 * 
	 * @throws BackupManagerException if the upload failed.
	 */
	public void sync()
		throws BackupManagerException
	{
		InputStream in = null;
		Deflater def = null;
		
		try
		{
			byte[] dhs = _dci.startDelta(_oldName, _sf);

			if (dhs == null)
			{
				throw new BackupManagerException3("Received null from startDelta");
			}
			int c = 0;
			// At most 5 passes, for c = 0 to 4. Each pass rereads the local file against the
			// newest signature, and endDelta returning non-null asks for another pass.
			while (dhs != null && (c++ < 5))
			{
				buildSignatureIndex(dhs);
				
				in = _dci.openInputStream(_localFile);
		
				// Records go to a DataOutputStream, then through a fast Deflater, then into the
				// DeltaOutputStream for the stored name. A new chain is built on every pass.
				def = new Deflater(Deflater.BEST_SPEED);
				_out = new DataOutputStream(new DeflaterOutputStream((new DeltaOutputStream(_dci, _sf.getStoredName())), def));

				// Buffers and counters are reset on each pass, so report() describes only the
				// latest pass.
				_blockBuffer = new byte[_blockSize];
				_blockBufPointer = 0;
				_literalBuffer = new byte[LITERAL_BUFFER_SIZE];
				_literalBufPointer = 0;
				_startBlock = -1;
				_endBlock = -1;
				
				RollingChecksum rc = new RollingChecksum(_blockSize);
				
				_bytesBuffered = 0;
				
				_bytesRead = 0;
				_bytesUploaded = 0;
				_blocksMatchedFast = 0;
				_blocksMatchedStrong = 0;
				_literalBytesSent = 0;
				
				DeltaHash eh;
				int b;
				while ((b = in.read()) > -1)
				{
					_bytesRead++;
					int hash = rc.add((byte)b);
					_blockBuffer[_blockBufPointer++] = (byte)b;
					// The block buffer is circular. Once it is full, the pointer marks the oldest
					// byte, which is the start of the current window.
					if (_blockBufPointer >= _blockBuffer.length)
					{
						_blockBufPointer = 0;
					}
					_bytesBuffered++;
					if (_bytesBuffered >= _blockSize) // we have _blockSize bytes buffered, so it is a candidate
					{
						eh = getDeltaHash(hash);
						if (eh != null)
						{
							// Pending literal bytes come before this match in the file, so they
							// must be written before the block record.
							flushLiteralBuffer();
							if (_startBlock == -1)
							{
								_startBlock = eh.getBlock();
								_endBlock = eh.getBlock();
							}
							else if ((eh.getBlock() - _endBlock) == 1)
							{
								_endBlock = eh.getBlock();
							}
							else
							{
								flushBlocks();
								_startBlock = eh.getBlock();
								_endBlock = eh.getBlock();
							}
							// After a match the window is emptied, so the next candidate needs a
							// whole block of new bytes.
							_bytesBuffered = 0;
						}
						else
						{
							flushBlocks();

							// On a miss, the oldest window byte becomes literal data and the
							// window slides forward by one byte.
							_literalBuffer[_literalBufPointer++] = _blockBuffer[_blockBufPointer];
							// Literal records never exceed LITERAL_BUFFER_SIZE (65536) bytes.
							if (_literalBufPointer >= _literalBuffer.length)
							{
								flushLiteralBuffer();
							}
							_bytesBuffered--;
						}
					}
					// True after bytes 1, 100001, 200001 and so on.
					if ((_bytesRead % 100000) == 1)
					{
						_dci.checkUploadPartialCatalogue();
					}
				}
				// The run is written before the literals, the same order the match branch uses.
				flushBlocks();
				flushLiteralBuffer();
		
				// we may have up to _blockSize - 1 bytes left
				if (_bytesBuffered > 0)
				{
					byte[] bs = new byte[_bytesBuffered];
					
					// Finds where the leftover bytes start. Example: block size 8, pointer 3, 5
					// buffered gives p = -2, wrapped to 6. Then l = 2, so indices 6 and 7 are
					// copied, followed by 0 to 2.
					int p = _blockBufPointer - _bytesBuffered;
					while (p < 0)
					{
						p += _blockBuffer.length;
					}
					int l = Math.min(_bytesBuffered, _blockBuffer.length - p);
					System.arraycopy(_blockBuffer, p, bs, 0, l);
					System.arraycopy(_blockBuffer, 0, bs, l, _bytesBuffered - l);		
					// Record tag 1 means a literal: an int length followed by the bytes.
					_out.write(1);
					_out.writeInt(bs.length);
					_out.write(bs);
					_literalBytesSent += bs.length;
					_bytesBuffered = 0;
					
					_bytesUploaded += bs.length;
					_dci.progressDelta(_bytesUploaded);
				}
				in.close();
				in = null;

				// Obtained only once the whole local file has been read.
				_digestHash = _dci.getDigestHash();
				
				// end of delta marker
				_out.write(-1);
				_out.flush();
				// Closing finishes the deflater, so all data reaches the server before endDelta.
				_out.close();
				def.end();
				def = null;

				dhs = _dci.endDelta(_sf.getStoredName(), _digestHash);
				report();
			}

			if (dhs != null)
			{
				throw new BackupManagerException3("too many sync attempts");
			}
		}
		catch (BackupManagerPartialException ex)
		{
			ex.printStackTrace();
			try
			{
				// After a partial upload, partialEnd replaces cleanUpDelta. Its errors are ignored
				// so the original exception is the one thrown.
				_dci.partialEnd(_sf.getStoredName());
				// ignore errors
			}
			catch (Exception ex2)
			{}
			throw ex;
		}
		catch (BackupManagerException ex)
		{
			ex.printStackTrace();
			try
			{
				_dci.cleanUpDelta();
				// ignore errors
			}
			catch (Exception ex2)
			{ }
			throw ex;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			try
			{
				_dci.cleanUpDelta();
				// ignore errors
			}
			catch (Exception ex2)
			{ }
			// Any other failure is wrapped in BackupManagerException3 after cleanup.
			throw new BackupManagerException3(e.toString());
		}
		finally
		{
			try
			{
				// Closes the input if a failure left it open.
				if (in != null)
				{
					in.close();
					in = null;
				}
			}
			catch (Exception ex2)
			{
				// ignore errors
			}
			if (def != null)
			{
				def.end();
			}
		}
	}
	
	/**
	 * Break down the delta hash signature byte array into a java data structure.
	 * 
	 * @param dhs the delta hash signature.
	 * @throws BackupManagerException if an error occurred.
	 */
	private void buildSignatureIndex(byte[] dhs)
		throws BackupManagerException
	{
		// Layout: bytes 0–7 are the timestamp and bytes 8–11 the big-endian block size. Then come
		// 20-byte entries: a 4-byte fast hash and a 16-byte strong hash. For example, 52 bytes
		// give 2 blocks.
		if (dhs.length < 12)
		{
			throw new BackupManagerException3("dhs too short");
		}

		if (((dhs.length - 12) % 20) != 0)
		{
			throw new BackupManagerException3("dhs bad length");
		}

		int numBlocks = (dhs.length - 12) / 20;

		_timeStamp = new byte[]
		{
			dhs[0], dhs[1], dhs[2], dhs[3],
			dhs[4], dhs[5], dhs[6], dhs[7]
		};

		_blockSize = (0xFF & dhs[8]) << 24 | (0xFF & dhs[9]) << 16 | (0xFF & dhs[10]) << 8 | (0xFF & dhs[11]);

		// Block size must be 1 to 16777216 bytes. A set top bit gives a negative value, which the
		// minimum check rejects.
		if (_blockSize < BLOCK_MIN_SIZE)
		{
			throw new BackupManagerException3("Blocksize " + _blockSize + " too small");
		}
		if (_blockSize > BLOCK_MAX_SIZE)
		{
			throw new BackupManagerException3("Blocksize " + _blockSize + " too large");	
		}

		_signatureTable = new DeltaHash[numBlocks];
		
		int h;

		int off;
		for (int block = 0; block < numBlocks; block++)
		{
			off = (block * 20) + 12;
			h = (0xFF & dhs[off]) << 24 | (0xFF & dhs[off + 1]) << 16 | (0xFF & dhs[off + 2]) << 8 | (0xFF & dhs[off + 3]);
	
			// The block number is the entry's position in the signature.
			_signatureTable[block] = new DeltaHash(block, h, new byte[]{dhs[off + 4], dhs[off + 5], dhs[off + 6], dhs[off + 7], dhs[off + 8], dhs[off + 9], dhs[off + 10], dhs[off + 11], dhs[off + 12], dhs[off + 13], dhs[off + 14], dhs[off + 15], dhs[off + 16], dhs[off + 17], dhs[off + 18], dhs[off + 19]});
		}
		
		// Sorting by faster hash makes equal hashes contiguous. Arrays.sort on objects is stable,
		// so block order is kept within each group.
		Arrays.sort(_signatureTable);
		
		_indexTable = new int[65536];

		// Walking backwards leaves each slot holding the first index of its group. Unused slots
		// stay 0, and the faster-hash check in getDeltaHash rejects them.
		for (int a = _signatureTable.length - 1; a >= 0; a--)
		{
			_indexTable[_signatureTable[a].getFasterHash()] = a;
		}
	}
	
	
	private DeltaHash getDeltaHash(int hash)
		throws NoSuchAlgorithmException
	{
		DeltaHash ret = null;

		// An empty signature never matches, so the whole file is sent as literals.
		if (_signatureTable.length < 1)
		{
			return ret;
		}
		
		int fh = DeltaHash.fastToFaster(hash);

		int i = _indexTable[fh];

		DeltaHash eh = _signatureTable[i];
		// MD5 is computed only for entries whose full fast hash also matches. The first block that
		// passes both checks wins.
		while (eh.getFasterHash() == fh)
		{
			if (eh.getFastHash() == hash)
			{
				_blocksMatchedFast++;
				if (hashEquals(eh.getStrongHash(), calcStrongHash(_blockBuffer, _blockBufPointer)))
				{
					_blocksMatchedStrong++;
					ret = eh;
					break;
				}
			}
			i++;
			if (i >= _signatureTable.length)
			{
				break;
			}
			eh = _signatureTable[i];
		}

		return ret;
	}
	

	/**
	 * Writes a tag-1 record and does nothing when the literal buffer is empty.
	 */
	private void flushLiteralBuffer()
		throws IOException, BackupManagerException
	{
		if (_literalBufPointer > 0)
		{
			_out.write(1);
			_out.writeInt(_literalBufPointer);
			_out.write(_literalBuffer, 0, _literalBufPointer);
			_literalBytesSent += _literalBufPointer;
			_bytesUploaded += _literalBufPointer;
			_dci.progressDelta(_bytesUploaded);
			_literalBufPointer = 0;
		}
	}
	
	
	private void flushBlocks()
		throws IOException, BackupManagerException
	{
		if (_startBlock > -1)
		{
			if (_startBlock == _endBlock)
			{
				// Tag 2 is one block; tag 3 is an inclusive range from first to last.
				_out.write(2);
				_out.writeInt(_startBlock);
			}
			else
			{
				_out.write(3);
				_out.writeInt(_startBlock);
				_out.writeInt(_endBlock);
			}
			// Counts file bytes covered, not bytes sent. For example, blocks 4 to 6 of size 1024
			// add 3072.
			_bytesUploaded += ((long)_blockSize * (_endBlock - _startBlock + 1));
			_dci.progressDelta(_bytesUploaded);

			_startBlock = -1;
			_endBlock = -1;
		}
	}
	
	public int getBlockSize()
	{
		return _blockSize;
	}
	
	public long getBytesRead()
	{
		return _bytesRead;
	}

	public long getBytesUploaded()
	{
		return _bytesUploaded;
	}

	public long getBlocksMatchedFast()
	{
		return _blocksMatchedFast;
	}

	public long getBlocksMatchedStrong()
	{
		return _blocksMatchedStrong;
	}

	public long getLiteralBytesSent()
	{
		return _literalBytesSent;
	}

	public byte[] getDigestHash()
	{
		return _digestHash;
	}
	
	/**
	 * Hashes the timestamp, then the circular buffer from offset onward, wrapping round, so the
	 * window is read in file order.
	 */
	private byte[] calcStrongHash(byte[] bs, int offset)
		throws NoSuchAlgorithmException
	{
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(_timeStamp);
		md.update(bs, offset, bs.length - offset);
		if (offset > 0)
		{
			md.update(bs, 0, offset);
		}
		
		return md.digest();
	}

	private boolean hashEquals(byte[] hash1, byte[] hash2)
	{
		boolean ret = true;
		
		if ((hash1 == null) || (hash2 == null))
		{
			ret = false;
		}
		else if (hash1.length != hash2.length)
		{
			ret = false;
		}
		else
		{
			for (int a = 0; ((a < hash1.length) && ret); a++)
			{
				if (hash1[a] != hash2[a])
				{
					ret = false;
				}
			}
		}
		
		return ret;
	}
	
	public void setDebugPW(PrintWriter debugPW)
	{
		_debugPW = debugPW;
	}
	
	private void report()
	{
		if (_debugPW != null)
		{
			_debugPW.println();
			_debugPW.println("file: " + _sf.getFile());
			_debugPW.println("localFile: " + _localFile);
			_debugPW.println("oldName: " + _oldName);
			_debugPW.println("newName: " + _sf.getStoredName());
			_debugPW.println("length: " + _sf.getLength());
			_debugPW.println("date: " + _sf.getModifiedDate());
			_debugPW.println("blockSize: " + _blockSize);
			_debugPW.println("bytesRead: " + _bytesRead);
			_debugPW.println("bytesUploaded: " + _bytesUploaded);
			_debugPW.println("blocksMatchedFast: " + _blocksMatchedFast);
			_debugPW.println("blocksMatchedStrong: " + _blocksMatchedStrong);
			_debugPW.println("literalBytesSent: " + _literalBytesSent);
			// Integer percentage: 1000 bytes read with 250 sent as literals gives 75%.
			_debugPW.println("matched percentage: " + (_bytesRead > 0 ? ((_bytesRead - _literalBytesSent) * 100 / _bytesRead) : 0) + "%");
		}
	}

}
