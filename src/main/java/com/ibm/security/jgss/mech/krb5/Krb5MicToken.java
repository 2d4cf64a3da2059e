/*
 * Base of the RFC 1964 per-message tokens that MIC and wrap tokens share. A sending token fills
 * TOK_ID, SGN_ALG, SEAL_ALG and the FF FF filler, and takes the next sequence number from the
 * context. sign then writes SGN_CKSUM and the encrypted SND_SEQ, and encode adds the 0x60 framing
 * with the mechanism OID. A receiving token strips that framing, checks id and algorithm, decrypts
 * SND_SEQ and checks its direction bytes. The caller must then call verify with the data to
 * compare checksums.
 */
package com.ibm.security.jgss.mech.krb5;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.ietf.jgss.GSSException;

import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;

/**
 * A per-message token of RFC 1964 section 1.2 in its RFC 2743 framing: the
 * header (TOK_ID, SGN_ALG, SEAL_ALG and filler, SND_SEQ, SGN_CKSUM) that
 * MIC and wrap tokens share, and their sequence numbers.
 */
abstract class Krb5MicToken extends Krb5TokenConstants {

    static final int MIC_ID = 0x0101;
    static final int WRAP_ID = 0x0201;
    static final int NO_SEAL = 0xffff;
    /**
     * Header layout: bytes 0 to 8 hold the fixed fields, 8 to 16 SND_SEQ, and 16 to 24 SGN_CKSUM.
     */
    static final int HEADER_SIZE = 24;

    final Krb5Context context;
    final Krb5CryptoContext crypto;
    final byte[] header = new byte[HEADER_SIZE];
    // what follows the header: the confounder, data and padding of a wrap token
    byte[] rest = new byte[0];
    /**
     * Sent tokens get this from the context, received ones from the decrypted SND_SEQ.
     */
    private final int seqNumber;

    /**
     * A token to send, with the context's next sequence number.
     */
    Krb5MicToken(Krb5Context context, int tokenId, int sgnAlg, int sealAlg) throws GSSException {
        this.context = context;
        crypto = context.getCryptoContext(null);
        writeInt16(tokenId, header, 0);
        writeInt16(sgnAlg, header, 2);
        writeInt16(sealAlg, header, 4);
        header[6] = (byte) 0xff;
        header[7] = (byte) 0xff;
        // The number is fixed here and used later by sign, so each constructed token takes its own
        // number.
        seqNumber = context.nextSeqNumber();
    }

    /**
     * A received token: checks the framing, the token id and the signing
     * algorithm, and decrypts the sequence number the peer sent.
     */
    Krb5MicToken(Krb5Context context, int tokenId, int sgnAlg, InputStream is) throws GSSException {
        this.context = context;
        crypto = context.getCryptoContext(null);
        try {
            DerValue token = new DerValue(is);
            byte[] content = token.getDataBytes();
            byte[] oid = mechOid();
            // 0x60 is the RFC 2743 application tag; the content must start with the DER mechanism
            // OID and hold at least the 24-byte header.
            if (token.getTag() != 0x60 || content.length < oid.length + HEADER_SIZE
                    || !Arrays.equals(Arrays.copyOf(content, oid.length), oid)) {
                throw new IOException("Not a Kerberos v5 token");
            }
            System.arraycopy(content, oid.length, header, 0, HEADER_SIZE);
            // Anything after the header, such as the sealed part of a wrap token, goes to rest;
            // for a MIC token rest stays empty.
            rest = Arrays.copyOfRange(content, oid.length + HEADER_SIZE, content.length);
        } catch (IOException e) {
            // Framing errors surface as DEFECTIVE_TOKEN, with the cause kept.
            GSSException ge = new GSSException(GSSException.DEFECTIVE_TOKEN, -1, e.getMessage());
            ge.initCause(e);
            throw ge;
        }
        // Only TOK_ID and SGN_ALG are checked here; SEAL_ALG and the filler are not.
        if (readInt16(0) != tokenId || readInt16(2) != sgnAlg) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
        }
        // SND_SEQ is decrypted using SGN_CKSUM from the same header, before the checksum itself
        // has been verified.
        byte[] seq = crypto.cryptSeq(Cipher.DECRYPT_MODE, Arrays.copyOfRange(header, 16, 24),
                Arrays.copyOfRange(header, 8, 16));
        // A token must come from the other side: the initiator expects FF direction bytes and the
        // acceptor 00, so a token sent back to its own sender fails.
        if (!Arrays.equals(seq, 4, 8, crypto.seqBytes(0, !context.isInitiator()), 4, 8)) {
            throw new GSSException(GSSException.BAD_MIC, -1, "Token from the wrong direction");
        }
        seqNumber = crypto.seqNumber(seq);
    }

    Krb5MicToken(Krb5Context context, int tokenId, int sgnAlg, byte[] token, int offset, int length)
            throws GSSException {
        this(context, tokenId, sgnAlg, new ByteArrayInputStream(token, offset, length));
    }

    /**
     * The OID is DER-encoded with its tag and length, exactly as it appears inside the framed
     * token.
     */
    private static byte[] mechOid() throws IOException {
        DerOutputStream out = new DerOutputStream();
        out.putOID(KRB5_MECH_OID);
        return out.toByteArray();
    }

    final int readInt16(int pos) {
        return (header[pos] & 0xff) << 8 | (header[pos + 1] & 0xff);
    }

    /**
     * Sets SGN_CKSUM over the data and the encrypted SND_SEQ.
     */
    final void sign(byte[] data, int offset, int length) throws GSSException {
        // Header bytes 0 to 8 must already be set, since the checksum covers them.
        byte[] checksum = crypto.checksum(header, data, offset, length);
        System.arraycopy(checksum, 0, header, 16, 8);
        // The order matters: the sequence bytes are encrypted with the checksum just computed, so
        // SGN_CKSUM is set first.
        byte[] seq = crypto.cryptSeq(Cipher.ENCRYPT_MODE, checksum, crypto.seqBytes(seqNumber, context.isInitiator()));
        System.arraycopy(seq, 0, header, 8, 8);
    }

    /**
     * Checks SGN_CKSUM against the data; BAD_MIC when it differs.
     */
    public final void verify(byte[] data, int offset, int length) throws GSSException {
        // The checksum is recomputed over the received header bytes 0 to 8 and the caller's data.
        if (!MessageDigest.isEqual(crypto.checksum(header, data, offset, length),
                Arrays.copyOfRange(header, 16, 24))) {
            throw new GSSException(GSSException.BAD_MIC);
        }
    }

    final int getSequenceNumber() {
        return seqNumber;
    }

    /**
     * The token with its RFC 2743 framing: 0x60, the length, the mechanism
     * OID, then the header and what follows it.
     */
    public final byte[] encode() throws IOException {
        byte[] oid = mechOid();
        byte[] content = new byte[oid.length + HEADER_SIZE + rest.length];
        System.arraycopy(oid, 0, content, 0, oid.length);
        System.arraycopy(header, 0, content, oid.length, HEADER_SIZE);
        System.arraycopy(rest, 0, content, oid.length + HEADER_SIZE, rest.length);
        DerOutputStream out = new DerOutputStream();
        // DerOutputStream writes the tag, the DER length of the content, and then the content.
        out.write((byte) 0x60, content);
        return out.toByteArray();
    }

    public final int encode(byte[] out, int offset) throws IOException {
        // The caller's array must have room for the whole token; the method returns the number of
        // bytes written.
        byte[] token = encode();
        System.arraycopy(token, 0, out, offset, token.length);
        return token.length;
    }

    public final void encode(OutputStream os) throws IOException {
        os.write(encode());
    }
}
