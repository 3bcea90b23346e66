/*
 * Buffers written bytes into blocks of the client's backup block size and sends each full block to
 * the file server wrapper under the stream's token and name. flush sends whatever is buffered as a
 * shorter final block, and close flushes and then drops the buffer. Remote or backup failures
 * surface as UploadException.
 */
package uk.co.solvifen.backup.client;

import java.io.IOException;
import java.io.OutputStream;
import java.rmi.RemoteException;

import uk.co.solvifen.backup.BackupException;
import uk.co.solvifen.backup.InvalidArgumentException;
import uk.co.solvifen.backup.clientinterface.FileServerWrapper;

public class UploadOutputStream extends OutputStream
{
    private ClientEnvironment _clientEnv;
    private FileServerWrapper _fileServ;
    private String _token;
    private String _name;
    private byte[] _buffer;
    private int _bufferPos;
    private int _blockSize;
    
    /** Creates a new instance of UploadOutputStream */
    public UploadOutputStream(ClientEnvironment clientEnv,
			      FileServerWrapper fileServ,
			      String token,
			      String name)
	throws InvalidArgumentException
    {
	if (clientEnv==null) throw new InvalidArgumentException("null clientEnv");
	if (fileServ==null) throw new InvalidArgumentException("null fileServ");
	if (token==null) throw new InvalidArgumentException("null token");
	if (name==null) throw new InvalidArgumentException("null name");

	_clientEnv = clientEnv;
	_fileServ = fileServ;
	_token = token;
	_name = name;
	// The block size is read once here; a negative size makes the first write fail with
	// NegativeArraySizeException.
	_blockSize = _clientEnv.getBackupBlocksize();
    }
    
    public void write(int b)
	throws IOException
    {
	write(new byte[] {(byte) b}, 0, 1);
    }
    
    public void write(byte[] bytes)
	throws IOException
    {
	write(bytes, 0, bytes.length);
    }
    
    public void write(byte[] bytes, int off, int len)
	throws IOException
    {
	if (_buffer==null) {
	    _buffer = new byte[_blockSize];
	    _bufferPos = 0;
	}

	// Example with block size 4, 3 bytes buffered and 6 written: 1 byte fills the block and it is
	// sent, the next 4 fill and send another block, and the last 1 stays buffered.
	while (len > 0) {
	    int c = len;
	    if (c > (_buffer.length - _bufferPos)) {
		c = _buffer.length - _bufferPos;
	    }
	    System.arraycopy(bytes, off, _buffer, _bufferPos, c);
	    off += c;
	    len -= c;
	    _bufferPos += c;
	    if (_bufferPos >= _buffer.length) {
		upload(_buffer);
		// A fresh array replaces the sent one rather than reusing it, so later writes never alter
		// bytes already passed to the wrapper.
		_buffer = new byte[_blockSize];
		_bufferPos = 0;
	    }
	}
    }
    
    public void flush()
	throws IOException
    {
	if (_bufferPos > 0) {
	    byte[] buff = new byte[_bufferPos];
	    System.arraycopy(_buffer, 0, buff, 0, _bufferPos);
	    upload(buff);
	    _bufferPos = 0;
	}
    }
    
    public void close()
	throws IOException
    {
	flush();
	_buffer = null;
	_bufferPos = 0;
    }

    public void upload(byte[] bytes)
	throws IOException
    {
	try {
	    _fileServ.write(_token, _name, bytes);
	}
	catch (RemoteException ex) {
	    throw new UploadException(ex.toString());
	}
	catch (BackupException ex) {
	    throw new UploadException(ex.toString());
	}
    }
}
