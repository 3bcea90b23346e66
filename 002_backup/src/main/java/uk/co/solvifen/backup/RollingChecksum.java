package uk.co.solvifen.backup;

/**
 *  Rsync-type rolling checksum.
 */
public class RollingChecksum {

	private byte[] _buffer;
	private int _bufPointer = 0;
	private int _r1 = 0;
	private int _r2 = 0;
	private int _hash = 0;

	/**
	 *  Constructs the first checksum over the whole array.
	 */
	public
	RollingChecksum(byte[] data)
	{
		this(data, 0, data.length);
	}

	/**
	 *  Constructs the first checksum for the data.
	 */
	public
	RollingChecksum(byte[] data, int offset, int length)
	{
		this(length);

		for (int i = offset; i < offset + length; i++) {
			add(data[i]);
		}
	}

	/**
	 *  Creates an empty checksum over a window of the given length.
	 */
	public
	RollingChecksum(int length)
	{
		_buffer = new byte[length];
	}

	public
	int add(byte b)
	{
		int prevByte = _buffer[_bufPointer] & 0xFF;

		_r1 = _r1 - prevByte + (b & 0xFF);
		_r1 &= 0xFFFF;

		_r2 = _r2 - (_buffer.length * prevByte) + _r1;
		_r2 &= 0xFFFF;

		_buffer[_bufPointer] = b;

		_bufPointer++;

		if (_bufPointer >= _buffer.length) {
			_bufPointer = 0;
		}

		_hash = _r1 | (_r2 << 16);

		return _hash;
	}

	public
	int get() {
		return _hash;
	}
}
