/*
 * Static helpers that look up a message key in the general bundle through PropertyResource and
 * then throw the matching exception with that text. Each helper always throws. A key missing from
 * the bundle becomes the message itself, and any args are formatted into the text with
 * MessageFormat.
 */
package com.ibm.security.jgss.i18n;

import java.io.IOException;

import org.ietf.jgss.GSSException;

/**
 * Throws exceptions whose message is the text for a message key.
 */
public final class I18NException {

    /**
     * The private constructor leaves only the static helpers usable.
     */
    private I18NException() {
    }

    private static String text(String key, Object[] args) {
        return PropertyResource.getGeneralInstance().getFormattedString(key, args);
    }

    public static void throwGSSException(int major, int minor, String key) throws GSSException {
        throw new GSSException(major, minor, text(key, null));
    }

    public static void throwIllegalArgumentException(String key) {
        throw new IllegalArgumentException(text(key, null));
    }

    public static void throwIllegalArgumentException(String key, Object[] args) {
        throw new IllegalArgumentException(text(key, args));
    }

    public static void throwIOException(String key) throws IOException {
        throw new IOException(text(key, null));
    }

    public static void throwUnsupportedOperationException(String key) {
        throw new UnsupportedOperationException(text(key, null));
    }
}
