/*
 * Exposes a context's session key through the java.security.Key interface by putting its bytes and
 * encryption type into a JAAS EncryptionKey and forwarding every accessor to it.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.Key;

import sun.security.krb5.EncryptionKey;

/**
 * The session key of an established context, as a Key.
 */
final class SessionKeyInfo implements Key {

    private static final long serialVersionUID = 1L;

    private final javax.security.auth.kerberos.EncryptionKey key;

    SessionKeyInfo(EncryptionKey sessionKey) {
        key = new javax.security.auth.kerberos.EncryptionKey(sessionKey.getBytes(), sessionKey.getEType());
    }

    /**
     * Returns the Kerberos encryption type given at construction.
     */
    int getKeyType() {
        return key.getKeyType();
    }

    @Override
    public String getAlgorithm() {
        return key.getAlgorithm();
    }

    @Override
    public String getFormat() {
        return key.getFormat();
    }

    @Override
    public byte[] getEncoded() {
        return key.getEncoded();
    }
}
