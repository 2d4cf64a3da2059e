/*
 * Tells callers whether to use the first of two encodings for key derivation strings, using the
 * platform default charset.
 */
package com.ibm.security.krb5.internal.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Chooses between the two encodings of key derivation strings.
 */
public final class EncodingSelector {

    private EncodingSelector() {
    }

    /**
     * True when the platform encoding is UTF-8.
     */
    public static boolean useFirstEncoding() {
        // Compares the charset itself, so a default named by an alias of UTF-8 still counts.
        return StandardCharsets.UTF_8.equals(Charset.defaultCharset());
    }
}
