/*
 * Creates RC4-HMAC MIC tokens, either by signing a message range or by reading a received token
 * from a byte range or a stream; Krb5MicToken does all the header handling.
 */
package com.ibm.security.jgss.mech.krb5;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * A MIC token of RFC 4757 for RC4-HMAC keys: HMAC-MD5.
 */
class Rc4MicToken extends Krb5MicToken {

    /**
     * Signing algorithm code written to, and checked in, the token header.
     */
    static final int SGN_ALG = 0x1100;

    Rc4MicToken(Krb5Context context, MessageProp msgProp, byte[] msg, int offset, int length) throws GSSException {
        super(context, MIC_ID, SGN_ALG, NO_SEAL);
        // The checksum covers only the given message range.
        sign(msg, offset, length);
    }

    Rc4MicToken(Krb5Context context, byte[] token, int offset, int length, MessageProp msgProp) throws GSSException {
        super(context, MIC_ID, SGN_ALG, token, offset, length);
    }

    Rc4MicToken(Krb5Context context, InputStream is, MessageProp msgProp) throws GSSException {
        super(context, MIC_ID, SGN_ALG, is);
    }
}
