/*
 * Holds the type and bytes of one ticket authorization element, cloning the bytes on the way in
 * and out so the stored array cannot be changed from outside.
 */
package com.ibm.security.jgss;

/**
 * One authorization data element of a Kerberos ticket.
 */
public final class AuthzData {

    private final int type;
    private final byte[] data;

    public AuthzData(int type, byte[] data) {
        this.type = type;
        this.data = data.clone();
    }

    public int getType() {
        return type;
    }

    public byte[] getData() {
        return data.clone();
    }
}
