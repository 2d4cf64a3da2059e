/*
 * Fixes signing algorithm 0 for MIC tokens of DES context keys and leaves all header, checksum and
 * sequence work to Krb5MicToken. The sending constructor signs the message at once. The receiving
 * ones only parse the token and check its direction, so the caller must then call verify with the
 * message.
 */
package com.ibm.security.jgss.mech.krb5;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * A MIC token of RFC 1964 for DES keys: DES MAC MD5.
 */
class DesMicToken extends Krb5MicToken {

    static final int SGN_ALG = 0x0000;

    DesMicToken(Krb5Context context, MessageProp msgProp, byte[] msg, int offset, int length) throws GSSException {
        super(context, MIC_ID, SGN_ALG, NO_SEAL);
        sign(msg, offset, length);
    }

    DesMicToken(Krb5Context context, byte[] token, int offset, int length, MessageProp msgProp) throws GSSException {
        super(context, MIC_ID, SGN_ALG, token, offset, length);
    }

    DesMicToken(Krb5Context context, InputStream is, MessageProp msgProp) throws GSSException {
        super(context, MIC_ID, SGN_ALG, is);
    }
}
