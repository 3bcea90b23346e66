package uk.co.solvifen.backup;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Provide consistency for generation of file hashes.
 */
public class HashStream {

    public static final int BLOCKSIZE = 65536;
    /**
     * A marker hash that hashEquals accepts as matching any hash when passed as the second
     * argument.
     */
    public static final byte[] VIRTUAL_FILE_HASH = "VIRTUAL_FILE_HASH".getBytes();

    /**
     * Get a message digest for a stream.
     *
     * @param md Message digest to aggregate stream into.
     * @param in Stream to hash.
     * @return message digest of stream.
     * @throws IOException
     * @throws InvalidArgumentException
     */
    public static byte[] hashStream(MessageDigest md, InputStream in) throws IOException, InvalidArgumentException {
        if (md == null)
            throw new InvalidArgumentException("null md");
        if (in == null)
            throw new InvalidArgumentException("null in");

        // The stream is closed even when reading or hashing throws.
        try {
            byte[] bytes = new byte[BLOCKSIZE];
            int byteCount = 0;
            // Ends when readBlock returns an empty array at end of stream; a short final block is
            // hashed first.
            for (; bytes.length > 0; byteCount += bytes.length) {
                bytes = readBlock(bytes, in);
                md.update(bytes);
            }
        } finally {
            in.close();
        }

        return md.digest();
    }

    /**
     * Get a message digest for a stream of given length.
     *
     * @param md Message digest to aggregate stream into.
     * @param in Stream to hash.
     * @return message digest of stream, null if the stream ended early.
     * @throws IOException
     * @throws InvalidArgumentException
     */
    public static byte[] hashStream(MessageDigest md, InputStream in, long n) throws IOException, InvalidArgumentException {
        if (md == null)
            throw new InvalidArgumentException("null md");
        if (in == null)
            throw new InvalidArgumentException("null in");

        // Never reads past n bytes, because the buffer shrinks to what remains; e.g. n = 100000
        // reads 65536, then 34464, then stops on a zero-length buffer. n must not be negative.
        // This overload does not close the stream.
        int bytesSize = BLOCKSIZE;
        if (bytesSize > n)
            bytesSize = (int)n;
        byte[] bytes = new byte[bytesSize];

        while (bytes.length > 0) {
            bytes = readBlock(bytes, in);
            n -= bytes.length;
            md.update(bytes);

            if (bytesSize > n) {
                bytesSize = (int)n;
                bytes = new byte[bytesSize];
            }
        }

        // Bytes still owed mean the stream ended early, which is signalled by null instead of a
        // digest.
        if (n > 0)
            return null;

        return md.digest();
    }


    /**
     * Read a block of data from the stream.
     *
     * @param block A block of bytes to be filled from the stream.
     * @param in    Stream to read block from.
     * @throws IOException
     * @throws InvalidArgumentException
     */
    public static byte[] readBlock(byte[] block, InputStream in) throws IOException, InvalidArgumentException {
        if (block == null)
            throw new InvalidArgumentException("null data");
        if (in == null)
            throw new InvalidArgumentException("null in");

        // Loops because read may return fewer bytes than asked.
        int bytesToRead = block.length;
        int bytesRead = 0;
        int offset = 0;
        while (bytesToRead > 0 && bytesRead != -1) {
            bytesRead = in.read(block, offset, bytesToRead);
            if (bytesRead == -1)
                break;
            else if (bytesRead == 0)
                System.err.println("\nreadBlock: count == 0");
            bytesToRead -= bytesRead;
            offset += bytesRead;
        }

        // At end of stream the result is a new, shorter array, possibly empty. Otherwise the same
        // array comes back, so callers must use the return value.
        if (bytesToRead > 0) {
            byte[] temp = new byte[offset];
            for (int i = 0; i < temp.length; i++)
                temp[i] = block[i];

            block = temp;
        }

        return block;
    }

    /**
     * Compare two hashes and see if they are equal.
     *
     * @param hash1
     * @param hash2
     */
    public static boolean hashEquals(byte[] hash1, byte[] hash2) {
        boolean equals = true;

        // Not symmetric: only hash2 is tested for the virtual marker, and a virtual hash2 matches
        // any non-null hash1. A null on either side never matches.
        if (hash1 == null || hash2 == null)
            equals = false;
        else if (isVirtualHash(hash2))
            equals = true;
        else if (hash1.length != hash2.length)
            equals = false;
        else {
            for (int i = 0; i < hash1.length && equals; i++) {
                if (hash1[i] != hash2[i])
                    equals = false;
            }
        }

        return equals;
    }

    /**
     * Test to see if byte array is a virtual file hash.
     *
     * @param hash
     * @return boolean
     */
    public static boolean isVirtualHash(byte[] hash) {
        return hash != null && new String(hash).equals(new String(VIRTUAL_FILE_HASH));
    }

}
