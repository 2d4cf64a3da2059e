/*
 * Holds one cache configuration entry; the data array is copied on the way in and on the way out,
 * so neither the caller nor later readers can change what is stored.
 */
package com.ibm.security.krb5.internal.ccache;

/**
 * A configuration entry of a credentials cache: a key, an optional
 * principal it is about, and its data.
 */
public class AuthDataEntry {
    private final String key;
    private final String principal;
    private final byte[] data;

    public AuthDataEntry(String key, String principal, byte[] data) {
        this.key = key;
        this.principal = principal;
        this.data = data.clone();
    }

    public String getKey() {
        return key;
    }

    /**
     * Null when the entry is not about any principal.
     */
    public String getPrincipal() {
        return principal;
    }

    public byte[] getData() {
        return data.clone();
    }
}
