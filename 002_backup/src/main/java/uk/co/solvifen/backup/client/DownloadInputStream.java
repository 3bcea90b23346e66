package uk.co.solvifen.backup.client;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;

import uk.co.solvifen.backup.BackupException;
import uk.co.solvifen.backup.InvalidArgumentException;
import uk.co.solvifen.backup.clientinterface.FileServerWrapper;

/**
 * An input stream class used to retrieve a file from a server's stream.
 */

public class DownloadInputStream extends InputStream {
  /**
   * Blocks are pulled from the server on demand, and every fetch names the file by token plus
   * name.
   */
  private ClientEnvironment
        _clientEnv;
  private FileServerWrapper
        _fileServ;
  private String
        _token,
        _name;
  private byte[]
        _buffer;
  private int
        _bufferPos,

        _blockSize;

/**
 * Constructs a new DownloadInputStream which will download the file specified
 * by the combination of its token and filename. The block size is fetched via
 * <code>_clientEnv.getRestoreBlocksize</code>
 *
 * @param clientEnv  The environment to associate this download with.
 * @param fileServ   The FileServerWrapper to use to retrieve the file.
 * @param token      The download token.
 * @param name       The name of the file on the server.
 *
 * @throws InvalidArgumentException  if any of the arguments are null.
 */

  public DownloadInputStream (ClientEnvironment clientEnv,
                              FileServerWrapper fileServ,
                              String token, String name)
         throws InvalidArgumentException {
    if (clientEnv == null)
      throw new InvalidArgumentException ("null clientEnv");
    if (fileServ == null)
      throw new InvalidArgumentException ("null fileServ");
    if (token == null)
      throw new InvalidArgumentException ("null token");
    if (name == null)
      throw new InvalidArgumentException ("null name");

    this._clientEnv = clientEnv;
    this._fileServ = fileServ;
    this._token = token;
    this._name = name;
    // The block size is read once here, so later changes in the environment don't affect this
    // stream.
    this._blockSize = this._clientEnv.getRestoreBlocksize();
  }

/**
 * Reads a byte from the stream.
 *
 * @return The byte read from the stream (range 0 - 255)
 *
 * @exception IOException  if an error occurs.
 */
  public int read () throws IOException {
    byte
          buffer[];

    int   result;

    buffer = new byte[1];

    result = read (buffer, 0, 1);

    // A zero count is treated as an error rather than as end of stream.
    if (result == 0) {
      throw new IOException();
    }
    else if (result == -1) {
      return (result);
    }
    else {
      // This maps the signed byte to 0-255. For example, -1 becomes 255.
      if (buffer[0] >= 0) {
        return ((int) buffer[0]);
      }
      else {
        return (buffer[0] + 256);
      }
    }
  }

/**
 * Reads from the stream in to the specified byte array. Equivalent to read(buffer, 0, buffer.length).
 *
 * @see #read(byte[], int, int)
 *
 * @param buffer  The byte array to read into.
 *
 * @return The number of bytes read.
 *
 * @exception IOException  If an error occured reading from the stream.
 */

  public int read (byte[] buffer) throws IOException {
    return (read (buffer, 0, buffer.length));
  }

/**
 * Reads from the stream into an array of bytes. The download function is not
 * called until needed.
 *
 * @see #download(int)
 *
 * @param buffer  The array to put the data into.
 * @param offset  The offset at which to start writing to the array.
 * @param length  The amount of data to read.
 *
 * @return The number of bytes read.
 *
 * @exception IOException  If an error occurs.
 * @exception NullPointerException  If the specified buffer is null.
 */

  public int read (byte[] buffer, int offset, int length) throws IOException {
    if (buffer == null)
      throw new NullPointerException();

    int total = 0;
    boolean eof = false;

    // Downloading continues until the request is filled or the server ends the data, so a short
    // count means end of stream.
    while (length > 0 && !eof)
    {
      if (_buffer == null || _bufferPos >= _buffer.length)
        {
          _buffer = download (_blockSize);
          _bufferPos = 0;

          // An empty block marks end of stream. The copy below then moves nothing and the loop
          // ends.
          if (_buffer.length == 0)
            eof = true;
        }

      int length2 = length;

      // The server may return fewer than _blockSize bytes. With 4096-byte blocks, a 10000-byte
      // read spans three downloads.
      if (length2  > _buffer.length - _bufferPos)
        {
          length2 = _buffer.length - _bufferPos;
        }

      System.arraycopy (_buffer,
                        _bufferPos,
                        buffer,
                        offset,
                        length2);

      offset += length2;
      length -= length2;
      _bufferPos += length2;
      total += length2;
    }

    // The result is -1 only when end of stream comes before any byte is copied. Otherwise the
    // partial count is returned.
    if (eof && total == 0)
      total = -1;

    return (total);
  }

/**
 * Closes the stream.
 *
 * @exception IOException  If an I/O error occurs.
 */

  public void close() throws IOException {
    _buffer = null;

    _bufferPos = 0;
  }

/**
 * Returns the number of bytes available to read without blocking. The java
 * documentation states that this could actually represent a different number
 * (fewer) so with InputStream's blocking behaviour here, it should be safe
 * to simply return the contents of _buffer.length - _bufferPos
 */

  public int available() throws IOException {
    // then return the contents of the local buffer
    if (_buffer == null)
      return (0);
    // This counts only bytes already downloaded, never bytes still on the server.
    return (_buffer.length - _bufferPos);
  }

  public byte[] download (int blocksize) throws IOException {
    try {
      return (_fileServ.read (_token, _name, blocksize));
    } catch (RemoteException e) {
      // Both failure kinds become a DownloadException carrying only the original's text.
      throw new DownloadException (e.toString());
    } catch (BackupException e) {
      throw new DownloadException (e.toString());
    }
  }
}
