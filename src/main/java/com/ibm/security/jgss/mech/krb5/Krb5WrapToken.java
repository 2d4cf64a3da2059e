/*
 * Builds and reads wrap tokens on top of the MIC token header. An 8-byte random confounder goes
 * before the data and padding after it, the whole body is signed, and it is then sealed with the
 * sequence number when sealing was chosen. The reading constructor undoes these steps in reverse
 * order: it unseals before checking the checksum and padding, and keeps the data for getData.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.internal.crypto.RandomGenerator;

import java.io.InputStream;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * A wrap token (RFC 1964 section 1.2.2): the header, then a confounder,
 * the data and padding, sealed when confidentiality is in use.
 */
abstract class Krb5WrapToken extends Krb5MicToken {

    private static final int CONFOUNDER_SIZE = 8;
    private static final int OID_SIZE = 11;

    private byte[] data;

    /**
     * Wraps the data, sealed when the message asks for privacy and the
     * context allows it.
     */
    Krb5WrapToken(Krb5Context context, int sgnAlg, int sealAlg, MessageProp msgProp, byte[] in, int offset,
            int length) throws GSSException {
        // Sealing is asked for only when the message wants privacy and the context offers
        // confidentiality; otherwise the header records NO_SEAL.
        super(context, WRAP_ID, sgnAlg, msgProp.getPrivacy() && context.getConfState() ? sealAlg : NO_SEAL);
        // Reads back from header offset 4 the seal algorithm given to the super call, which
        // decides below whether the body gets sealed.
        boolean sealed = readInt16(4) != NO_SEAL;
        // Each pad byte holds the pad count: if crypto.padding(13) gives 3 for 5 data bytes, the
        // body is 16 bytes ending in three bytes of value 3.
        int pad = crypto.padding(CONFOUNDER_SIZE + length);
        byte[] body = new byte[CONFOUNDER_SIZE + length + pad];
        System.arraycopy(RandomGenerator.generate(CONFOUNDER_SIZE), 0, body, 0, CONFOUNDER_SIZE);
        System.arraycopy(in, offset, body, CONFOUNDER_SIZE, length);
        Arrays.fill(body, CONFOUNDER_SIZE + length, body.length, (byte) pad);
        // The checksum covers confounder, data and padding before sealing, so the reader must
        // unseal first and verify after.
        sign(body, 0, body.length);
        rest = sealed ? crypto.seal(Cipher.ENCRYPT_MODE, getSequenceNumber(), body) : body;
        // Tells the caller whether the token was actually sealed, which may differ from what it
        // asked for; QOP is always reported as 0.
        msgProp.setPrivacy(sealed);
        msgProp.setQOP(0);
    }

    /**
     * Reads a wrap token: unseals it, checks its checksum and padding, and
     * tells whether it was sealed.
     */
    Krb5WrapToken(Krb5Context context, int sgnAlg, int sealAlg, InputStream is, MessageProp msgProp)
            throws GSSException {
        super(context, WRAP_ID, sgnAlg, is);
        int seal = readInt16(4);
        // Any seal algorithm other than none or this token type's own is refused.
        if (seal != NO_SEAL && seal != sealAlg) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
        }
        byte[] body = seal == NO_SEAL ? rest : crypto.seal(Cipher.DECRYPT_MODE, getSequenceNumber(), rest);
        verify(body, 0, body.length);
        // A body no longer than the confounder yields pad 0, which the next check rejects.
        int pad = body.length > CONFOUNDER_SIZE ? body[body.length - 1] & 0xff : 0;
        // At least one pad byte must be present, and the padding may not reach into the
        // confounder: in a 16-byte body a last byte of 3 leaves 5 data bytes, while a last byte of
        // 9 or 0 is defective.
        if (pad < 1 || pad > body.length - CONFOUNDER_SIZE) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
        }
        data = Arrays.copyOfRange(body, CONFOUNDER_SIZE, body.length - pad);
        msgProp.setPrivacy(seal != NO_SEAL);
        msgProp.setQOP(0);
    }

    final byte[] getData() {
        return data.clone();
    }

    /**
     * Copies the data into out at offset and returns its length; out must have that much room from
     * offset.
     */
    final int getData(byte[] out, int offset) {
        System.arraycopy(data, 0, out, offset, data.length);
        return data.length;
    }

    /**
     * The most data whose wrap token fits in maxTokenSize bytes.
     */
    static int getSizeLimit(int qop, boolean confReq, int maxTokenSize, Krb5CryptoContext crypto) {
        // Bytes needed for the DER length of a token of this size: one below 128, two below 256,
        // three below 65536, otherwise five.
        int lengthSize = maxTokenSize < 128 ? 1 : maxTokenSize < 256 ? 2 : maxTokenSize < 65536 ? 3 : 5;
        // Subtracts the tag byte, the length bytes, the mechanism OID, the token header and the
        // confounder from the token size.
        int room = maxTokenSize - 1 - lengthSize - OID_SIZE - HEADER_SIZE - CONFOUNDER_SIZE;
        // Starts one below room, because at least one pad byte is always added, and steps down
        // until the data plus its padding fits: with room 40, 39 is kept if crypto.padding(47) is
        // 1.
        int limit = room - 1;
        while (limit > 0 && limit + crypto.padding(CONFOUNDER_SIZE + limit) > room) {
            limit--;
        }
        // Returns 0 when not even one data byte fits.
        return Math.max(limit, 0);
    }
}
