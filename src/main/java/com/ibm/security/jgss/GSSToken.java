/*
 * Provides fixed byte-order writers for token layouts: a big-endian 16-bit writer and a
 * little-endian 32-bit writer, each writing into a caller's array at a given position.
 */
package com.ibm.security.jgss;

/**
 * Base of the GSS tokens: the integer layouts they are written with.
 */
public abstract class GSSToken {

    /**
     * Writes the low 16 bits of val big-endian, as token ids are read back.
     */
    public static final void writeInt16(int val, byte[] dest, int pos) {
        // E.g. 0x0201 writes 02 at pos and 01 at pos + 1; bits above the low 16 are dropped.
        dest[pos] = (byte) (val >>> 8);
        dest[pos + 1] = (byte) val;
    }

    /**
     * Writes val little-endian (RFC 1964 1.1.1, channel bindings).
     */
    public static final void writeInt32(int val, byte[] dest, int pos) {
        dest[pos] = (byte) val;
        dest[pos + 1] = (byte) (val >>> 8);
        dest[pos + 2] = (byte) (val >>> 16);
        dest[pos + 3] = (byte) (val >>> 24);
    }
}
