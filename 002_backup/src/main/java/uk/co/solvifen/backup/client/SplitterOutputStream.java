/*
 * OutputStream that splits what is written into chunks of at most chunkSize bytes, which is taken
 * to be positive. The first chunk goes to the given file itself; each later chunk goes to a
 * sibling directory named after the file plus "_extra", as files named by a zero-padded counter
 * starting at zero. For example, with chunkSize 100, writing 250 bytes puts 100 into the file, 100
 * into chunk 00000000000000000000 and 50 into chunk 00000000000000000001.
 */
package uk.co.solvifen.backup.client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SplitterOutputStream extends OutputStream {

	private FileOutputStream _fOut;
	private File 			 _file;
	/**
	 * Bytes written to the current chunk; reset to zero at each split.
	 */
	private long     		 _byteCount;
	private long     		 _chunkSize;
	private long 			 _chunkCount;
	
	private static final int CHUNK_DIGITS = 20;
	static final String 	 EXTRA_CHUNKS_SUFFIX = "_extra";
	
	//---------------------------------------------------------------------------

	public SplitterOutputStream(File file, long chunkSize) throws IOException
	{
		_file        = file;
		// Opening the stream truncates any existing file of that name.
		_fOut        = new FileOutputStream(file);
		_byteCount   = 0;
		_chunkSize   = chunkSize;
		_chunkCount  = 0;
	}

	//---------------------------------------------------------------------------

	private void split() throws IOException
	{
		//close the chunk that has just been completed
		_fOut.flush();
		// The stream for the completed chunk is closed before the next chunk file is opened.
		_fOut.close();
		
		//open a new one for the next chunk
		File xDir = new File(_file.getParentFile(), _file.getName() + EXTRA_CHUNKS_SUFFIX);
		// The extras directory is created only when a second chunk is first needed.
		if (!xDir.exists())
		{
			if (!xDir.mkdirs()) {
				throw new IOException("Unable to create extra chunks directory for " + _file);
			}
		}
		// The counter is padded with leading zeros to 20 digits so that chunk names sort in write
		// order.
		StringBuffer name = new StringBuffer(_chunkCount++ + "");
		while (name.length() < CHUNK_DIGITS) name.insert(0, '0');
		File newFile = new File(xDir, name.toString());
		// A chunk left over from an earlier run under the same name stops the write with an
		// IOException rather than being overwritten.
		if (newFile.exists()) {
			throw new IOException("Chunk already exists: " + newFile);			
		}
		_fOut = new FileOutputStream(newFile);
		_byteCount = 0;
	}

	//---------------------------------------------------------------------------
	
    public void write(int b) throws IOException
    {
		// Splitting is lazy: it happens only when a byte arrives after the chunk is full, so
		// output of exactly chunkSize bytes creates no empty extra chunk.
		if (_byteCount >= _chunkSize) split();
        _fOut.write(b);
        _byteCount ++;
    }
    	
    public void write(byte[] data) throws IOException
    {
		this.write(data, 0, data.length);
    }
    	
	public void write(byte[] data, int offset, int length)
	throws IOException
	{	
		while(length > 0) {
			if (_byteCount >= _chunkSize) split();
			// Writes only what still fits in the current chunk; the loop then splits and carries
			// on with the remaining bytes.
			int allowed = (int)Math.min(length, _chunkSize - _byteCount);
			_fOut.write(data, offset, allowed);
			_byteCount += allowed;
			length -= allowed;
			offset += allowed;
		}		
	}

	public void flush()
	throws IOException
	{		
        _fOut.flush();
    }

	/**
	 * called when the last byte has been written to the stream
	 */
	public void close()
	throws IOException 
	{		
		// Only the chunk currently open needs closing, because split closes each earlier one.
		_fOut.close();
	}

	//---------------------------------------------------------------------------
		
} //class SplitterOutputStream
