/*
 * Specialises the wrap token for RC4-HMAC keys by fixing its signing and sealing algorithm codes.
 * The sending constructor wraps a data range, and both receiving constructors end in the
 * stream-reading one.
 */
package com.ibm.security.jgss.mech.krb5;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * A wrap token of RFC 4757 for RC4-HMAC keys: HMAC-MD5, RC4 sealing.
 */
class Rc4WrapToken extends Krb5WrapToken {

    static final int SGN_ALG = 0x1100;
    /**
     * Apart from none, the only seal algorithm a received token may carry.
     */
    static final int SEAL_ALG = 0x1000;

    Rc4WrapToken(Krb5Context context, MessageProp msgProp, byte[] in, int offset, int length) throws GSSException {
        super(context, SGN_ALG, SEAL_ALG, msgProp, in, offset, length);
    }

    Rc4WrapToken(Krb5Context context, byte[] token, int offset, int length, MessageProp msgProp) throws GSSException {
        // Reads the token range through a stream so that both receive paths share one parser.
        this(context, new ByteArrayInputStream(token, offset, length), msgProp);
    }

    Rc4WrapToken(Krb5Context context, InputStream is, MessageProp msgProp) throws GSSException {
        super(context, SGN_ALG, SEAL_ALG, is, msgProp);
    }
}
