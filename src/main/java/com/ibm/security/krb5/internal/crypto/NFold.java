/*
 * Computes the n-fold of a byte string, copying the input so later changes to the caller's array
 * cannot alter the result. fold(size) builds least-common-multiple-of-lengths bytes from rotated
 * copies of the input, adds them in blocks of the output size with ones' complement addition, and
 * returns a new array each call. For example, the 8-byte input "kerberos" folded to 16 bytes has
 * lcm 16: two copies, the second rotated 13 bits, summed into one 16-byte block.
 */
package com.ibm.security.krb5.internal.crypto;

import java.nio.charset.StandardCharsets;

/**
 * The n-fold operation of RFC 3961 section 5.1.
 */
public final class NFold {

    private final byte[] input;

    public NFold(String input) {
        this(input.getBytes(StandardCharsets.UTF_8));
    }

    public NFold(byte[] input) {
        this.input = input.clone();
    }

    /**
     * Folds the input to the given number of bytes: least-common-multiple
     * bytes of copies, each rotated 13 bits right of the one before, added
     * in ones' complement in blocks of the output size.
     */
    public byte[] fold(int size) {
        int n = input.length;
        // With an empty input n is 0, so lcm is 0, the loop never runs and the result is size zero
        // bytes.
        int lcm = n * size / gcd(n, size);
        byte[] out = new byte[size];
        int carry = 0;
        // Runs from the last byte to the first so the carry moves from less significant bytes
        // toward more significant ones, across block boundaries as well, since out[i % size]
        // wraps.
        for (int i = lcm - 1; i >= 0; i--) {
            // the input bit that lands on the top of output byte i
            int msbit = ((n * 8 - 1) + (n * 8 + 13) * (i / n) + (n - i % n) * 8) % (n * 8);
            // Reads the two input bytes that straddle msbit as one 16-bit value, wrapping with %
            // n, so a shift can pull out the 8 bits starting at that bit.
            int value = ((input[(n - 1 - (msbit >>> 3)) % n] & 0xff) << 8)
                    | (input[(n - (msbit >>> 3)) % n] & 0xff);
            // The running carry holds the new byte plus whatever overflowed from the byte to its
            // right; only the low 8 bits are stored.
            carry += ((value >>> ((msbit & 7) + 1)) & 0xff) + (out[i % size] & 0xff);
            out[i % size] = (byte) carry;
            carry >>>= 8;
        }
        // the carry out of the top goes back in at the bottom
        for (int i = size - 1; carry != 0 && i >= 0; i--) {
            // Adding the carry back at the last byte and moving left finishes the ones' complement
            // sum; the loop stops early once no carry is left.
            carry += out[i] & 0xff;
            out[i] = (byte) carry;
            carry >>>= 8;
        }
        return out;
    }

    /**
     * Euclid's algorithm, for example gcd(8, 16) -> gcd(16, 8) -> gcd(8, 0) = 8.
     */
    private static int gcd(int a, int b) {
        return b == 0 ? a : gcd(b, a % b);
    }
}
