/*
 * Sets DES odd parity in place on eight key bytes, keeping the seven high bits of each byte and
 * choosing its low bit.
 */
package com.ibm.security.krb5.internal.crypto;

/**
 * DES key parity.
 */
public final class DesKeyParity {

    private DesKeyParity() {
    }

    /**
     * Gives each of the eight bytes from offset odd parity in its low bit.
     */
    public static void setParity(byte[] key, int offset) {
        // The caller must ensure offset + 8 <= key.length, or this throws
        // ArrayIndexOutOfBoundsException.
        for (int i = offset; i < offset + 8; i++) {
            int b = key[i] & 0xfe;
            // Low bit set only when the seven high bits hold an even count: 0x00 becomes 0x01,
            // while 0x03 becomes 0x02, since 0x02 already has one bit.
            key[i] = (byte) (Integer.bitCount(b) % 2 == 0 ? b | 1 : b);
        }
    }
}
