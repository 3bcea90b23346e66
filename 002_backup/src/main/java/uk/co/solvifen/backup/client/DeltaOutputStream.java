package uk.co.solvifen.backup.client;

import java.io.IOException;
import java.io.OutputStream;

import uk.co.solvifen.backup.BackupException;

/**
 * An output stream for uploading compressed, encrypted delta files.
 */

public class DeltaOutputStream extends OutputStream {
  private DeltaClientInt
        _dci;
  private byte[]
        _buffer;
  private int
        _bufferPos,

        _blockSize;
  private String
        _name;

/**
 * Constructs a new DeltaOutputStream instance to upload the encoded output to
 * the server associated with the specified DeltaClientInt.
 *
 * @param  dci   The DeltaClientInt instance to send the delta to.
 * @param  name  The name of the delta file to upload on the server.
 */

  public DeltaOutputStream (DeltaClientInt dci, String name) {
    _dci = dci;
    _blockSize = 65536;
    _name = name;
  }

/**
 * Uploads the byte to the server.
 *
 * @param b  The byte to send.
 *
 * @exception IOException  If an I/O error occurs.
 */

  public void write (int b) throws IOException {
    write (new byte[] {(byte) b}, 0, 1);
  }

/**
 * Uploads the byte array to the server.
 *
 * @param buffer  The byte array to send.
 *
 * @exception IOException  If an I/O error occurs.
 */

  public void write (byte[] buffer) throws IOException {
    write (buffer, 0, buffer.length);
  }

/**
 * Uploads the byte array to the server.
 *
 * @param buffer  The byte array to send.
 * @param offset  The offset into buffer to start reading from.
 * @param len     The length of data to send.
 *
 * @exception IOException  If an I/O error occurs.
 */

  public void write (byte[] buffer, int offset, int len) throws IOException {
    // The block is allocated lazily because flush drops it after sending a partial block.
    if (_buffer == null) {
      _buffer = new byte[_blockSize];
      _bufferPos = 0;
    }

    while (len > 0) {
      int
            length;

      length = len;

      if (length > _buffer.length - _bufferPos)
        length = _buffer.length - _bufferPos;

      System.arraycopy (buffer, offset, _buffer, _bufferPos, length);
      offset += length;
      len -= length;
      _bufferPos += length;

      // A full block is sent at once. Writing 100000 bytes sends 65536 now and holds 34464 until
      // flush or close.
      if (_bufferPos >= _buffer.length) {
        upload (_buffer);
        _buffer = new byte[_blockSize];
        _bufferPos = 0;
      }
    }
  }

/**
 * Flushes the stream - finishes writing any buffered data.
 *
 * @exception IOException  If an I/O error occurs.
 */

  public void flush() throws IOException {
    // The partial block is trimmed to its used length, so every flush with pending data sends a
    // separate short block.
    if (_bufferPos > 0) {
      byte[]
            buffer;

      buffer = new byte[_bufferPos];
      System.arraycopy (_buffer, 0, buffer, 0, _bufferPos);

      upload (buffer);

      _buffer = null;
      _bufferPos = 0;
    }
  }

/**
 * Closes the stream.
 *
 * @exception IOException  If an I/O error occurs.
 */

  public void close() throws IOException {
    // This only sends pending data. The DeltaClientInt is left open.
    flush();
    _buffer = null;
    _bufferPos = 0;
  }

  public void upload (byte[] buffer) throws IOException {
    try {
      _dci.sendDelta (_name, buffer);
    } catch (BackupException e) {
      // Only the BackupException's text survives, and the original is not attached as the cause.
      throw new IOException (e.toString());
    }
  }
}
