/*
 * Holds one block's signature entry: its index, 32-bit fast hash, a 16-bit reduced hash and strong
 * hash bytes. Ordering uses only the reduced hash, so DeltaClient can sort entries and index the
 * first of each equal run.
 */
package uk.co.solvifen.backup.client;

import java.io.Serializable;

public class DeltaHash
	implements Serializable, Comparable
{

	private static final long serialVersionUID = 1L;

	private int _block;
	private int _fastHash;
	private int _fasterHash;
	private byte[] _strongHash;

	public DeltaHash(int block, int fastHash, byte[] strongHash)
	{
		_block = block;
		_fastHash = fastHash;
		_fasterHash = fastToFaster(fastHash);
		_strongHash = strongHash;
	}

	public static int fastToFaster(int fastHash)
	{
		// The result always lies in 0..65535, e.g. 0x12345678 gives 0x5678, so it can index
		// DeltaClient's 65536-slot table.
		return fastHash & 0xffff ^ (fastHash & 0xffff) >>> 16;
	}

	public int getBlock()
	{
		return _block;
	}

	public int getFastHash()
	{
		return _fastHash;
	}

	public int getFasterHash()
	{
		return _fasterHash;
	}

	public byte[] getStrongHash()
	{
		return _strongHash;
	}

	/**
	 * Entries with equal reduced hashes compare as 0, so sorting places them next to each other.
	 */
	public int compareTo(Object o)
	{
		int hash2 = ((DeltaHash)o).getFasterHash();
		return (_fasterHash < hash2) ? -1 : ((_fasterHash > hash2) ? 1 : 0);
	}
	

}
