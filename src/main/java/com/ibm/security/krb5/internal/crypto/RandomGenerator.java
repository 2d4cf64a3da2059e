/*
 * Fills fresh byte arrays from one shared SecureRandom. A size of 0 gives an empty array, and a
 * negative size throws NegativeArraySizeException.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * Random bytes for confounders and keys.
 */
public final class RandomGenerator {

    private static final SecureRandom RANDOM = new SecureRandom();

    private RandomGenerator() {
    }

    public static byte[] generate(int size) {
        byte[] bytes = new byte[size];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
