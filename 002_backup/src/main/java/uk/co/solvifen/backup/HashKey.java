/*
 * Pairs a hash with a name so both act together as one hash-table key; equals and hashCode agree,
 * because equal keys have equal bytes and names.
 */
package uk.co.solvifen.backup;

import java.util.Arrays;

/**
 * HashKey is a key that corresponds to a hash and name pair.
 */
public class HashKey {

    private byte[] _hash;
    private String _name;

    public HashKey(byte[] hash, String name) {
        _hash = hash;
        _name = name;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        int code = 0;
        // Packs up to the first four hash bytes little-endian, e.g. bytes 01 02 give 0x0201, then
        // XORs in the name's hash; a null hash or null name adds nothing.
        if (_hash != null) {
            if (_hash.length > 0)
                code |= _hash[0] & 0xFF;
            if (_hash.length > 1)
                code |= ((((int)_hash[1]) & 0xFF) << 8);
            if (_hash.length > 2)
                code |= ((((int)_hash[2]) & 0xFF) << 16);
            if (_hash.length > 3)
                code |= ((((int)_hash[3]) & 0xFF) << 24);
        }
        if (_name != null)
            code ^= _name.hashCode();
        return code;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object other) {
        // Two null hashes match, as do two null names.
        return other != null && other instanceof HashKey && Arrays.equals(_hash, ((HashKey)other).getHash()) && ((_name == null && ((HashKey)other).getName() == null) || (_name != null && _name.equals(((HashKey)other).getName())));
    }

    public byte[] getHash() {
        return _hash;
    }

    public String getName() {
        return _name;
    }
}
