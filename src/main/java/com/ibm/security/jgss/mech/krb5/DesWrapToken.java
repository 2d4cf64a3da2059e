/*
 * Fixes signing and sealing algorithm 0 for wrap tokens of DES context keys and passes everything
 * else to Krb5WrapToken. The byte-array constructor reads through a stream over token[offset,
 * offset + length), so both receiving paths share one stream parser.
 */
package com.ibm.security.jgss.mech.krb5;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * A wrap token of RFC 1964 for DES keys: DES MAC MD5, DES-CBC sealing.
 */
class DesWrapToken extends Krb5WrapToken {

    static final int SGN_ALG = 0x0000;
    static final int SEAL_ALG = 0x0000;

    DesWrapToken(Krb5Context context, MessageProp msgProp, byte[] in, int offset, int length) throws GSSException {
        super(context, SGN_ALG, SEAL_ALG, msgProp, in, offset, length);
    }

    DesWrapToken(Krb5Context context, byte[] token, int offset, int length, MessageProp msgProp) throws GSSException {
        this(context, new ByteArrayInputStream(token, offset, length), msgProp);
    }

    DesWrapToken(Krb5Context context, InputStream is, MessageProp msgProp) throws GSSException {
        super(context, SGN_ALG, SEAL_ALG, is, msgProp);
    }
}
