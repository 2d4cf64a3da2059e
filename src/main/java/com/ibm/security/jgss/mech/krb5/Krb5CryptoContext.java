/*
 * Performs the per-message cryptography for one context key. The format is chosen at construction
 * from the key's encryption type: 0 for DES types, 1 for RC4-HMAC. Krb5MicToken uses the methods
 * in a fixed order: first the checksum over header and data, then the sequence bytes encrypted
 * with that checksum. Wrap tokens also seal the confounder, data and padding with a key derived
 * from the context key. Receiving runs the same steps with decryption and a checksum comparison.
 */
package com.ibm.security.jgss.mech.krb5;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.ietf.jgss.GSSException;

import sun.security.krb5.EncryptionKey;

/**
 * The cryptography of the per-message tokens for a context key: format 0
 * is RFC 1964 (DES keys), format 1 is RFC 4757 (RC4-HMAC keys). Other
 * keys are refused.
 */
final class Krb5CryptoContext {

    private static final byte[] ZERO_IV = new byte[8];
    private static final byte[] SIGNATURE_KEY = "signaturekey\0".getBytes(StandardCharsets.US_ASCII);

    private final byte[] key;
    private final int format;

    Krb5CryptoContext(EncryptionKey sessionKey) throws GSSException {
        // The raw key bytes serve as the DES key or the HMAC-MD5 key, depending on the format.
        key = sessionKey.getBytes();
        switch (sessionKey.getEType()) {
        case 1: // des-cbc-crc
        case 2: // des-cbc-md4
        case 3: // des-cbc-md5
            format = 0;
            break;
        case 23: // rc4-hmac
            format = 1;
            break;
        default:
            throw new GSSException(GSSException.FAILURE, -1,
                    "no per-message tokens for encryption type " + sessionKey.getEType());
        }
    }

    int getTokenFormat() {
        return format;
    }

    /**
     * The padding after length bytes of confounder and data: to the DES
     * block, or one byte for RC4.
     */
    int padding(int length) {
        // E.g. for DES, 8 confounder plus 13 data bytes make 21, so padding is 3; a multiple of 8
        // gets a full 8, never 0.
        return format == 0 ? 8 - length % 8 : 1;
    }

    /**
     * SGN_CKSUM over the first eight header bytes and the data: DES MAC of
     * MD5 (RFC 1964), or HMAC-MD5 with the signing key and the message type,
     * 13 for wrap and 15 for MIC tokens (RFC 4757).
     */
    byte[] checksum(byte[] header, byte[] data, int offset, int length) throws GSSException {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            if (format == 1) {
                // header[0] is the high byte of TOK_ID: 2 for a wrap token (0x0201), otherwise the
                // MIC value.
                md5.update(new byte[] {(byte) (header[0] == 2 ? 13 : 15), 0, 0, 0});
            }
            // Only TOK_ID, the algorithms and the filler are covered; SND_SEQ is left out because
            // it is encrypted with this checksum.
            md5.update(header, 0, 8);
            md5.update(data, offset, length);
            byte[] digest = md5.digest();
            if (format == 0) {
                // The 16-byte digest is DES-CBC encrypted with a zero IV, and its last block,
                // bytes 8 to 16, is the checksum.
                return Arrays.copyOfRange(des(Cipher.ENCRYPT_MODE, key, ZERO_IV, digest), 8, 16);
            }
            // The signing key is HMAC of the context key over the signaturekey string; the
            // checksum is the first 8 bytes of HMAC over the digest.
            return Arrays.copyOf(hmac(hmac(key, SIGNATURE_KEY), digest), 8);
        } catch (GeneralSecurityException e) {
            throw failure(e);
        }
    }

    /**
     * The plain SND_SEQ: the number (little-endian for DES, big-endian for
     * RC4) and four direction bytes, 0 from the initiator, FF from the acceptor.
     */
    byte[] seqBytes(int seqNumber, boolean initiator) {
        byte[] seq = new byte[8];
        for (int i = 0; i < 4; i++) {
            // E.g. number 1 from the initiator gives 01 00 00 00 00 00 00 00 for DES, and 00 00 00
            // 01 00 00 00 00 for RC4.
            seq[format == 0 ? i : 3 - i] = (byte) (seqNumber >>> (8 * i));
        }
        Arrays.fill(seq, 4, 8, initiator ? 0 : (byte) 0xff);
        return seq;
    }

    int seqNumber(byte[] seq) {
        int n = 0;
        for (int i = 0; i < 4; i++) {
            // This is the inverse of seqBytes over the first four bytes; the direction bytes are
            // ignored here.
            n |= (seq[format == 0 ? i : 3 - i] & 0xff) << (8 * i);
        }
        return n;
    }

    /**
     * Encrypts or decrypts SND_SEQ: DES-CBC with the checksum as IV, or RC4
     * with a key from the checksum.
     */
    byte[] cryptSeq(int mode, byte[] checksum, byte[] seq) throws GSSException {
        try {
            if (format == 0) {
                // The 8-byte checksum is the DES IV, so a sender must compute the checksum before
                // encrypting the sequence.
                return des(mode, key, checksum, seq);
            }
            // RC4 encryption and decryption are the same operation, so mode matters only for DES;
            // the key here is HMAC(HMAC(key, four zero bytes), checksum).
            return rc4(hmac(hmac(key, new byte[4]), checksum), seq);
        } catch (GeneralSecurityException e) {
            throw failure(e);
        }
    }

    /**
     * Seals or unseals the confounder, data and padding with the key XOR
     * F0: DES-CBC with a zero IV, or RC4 with a key from the sequence number.
     */
    byte[] seal(int mode, int seqNumber, byte[] data) throws GSSException {
        // The sealing key is a copy of the context key with each byte XORed with F0, so the
        // context key itself is left unchanged.
        byte[] local = key.clone();
        for (int i = 0; i < local.length; i++) {
            local[i] ^= (byte) 0xf0;
        }
        try {
            if (format == 0) {
                // DES-CBC here takes only whole 8-byte blocks, which the padding from padding()
                // provides.
                return des(mode, local, ZERO_IV, data);
            }
            // The RC4 key mixes in the sequence number as four big-endian bytes, the first half of
            // seqBytes with the initiator direction.
            return rc4(hmac(hmac(local, new byte[4]), Arrays.copyOf(seqBytes(seqNumber, true), 4)), data);
        } catch (GeneralSecurityException e) {
            throw failure(e);
        }
    }

    private static byte[] des(int mode, byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
        // NoPadding makes doFinal reject input that is not a multiple of 8 bytes.
        Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "DES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    private static byte[] rc4(byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("ARCFOUR");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
        return cipher.doFinal(data);
    }

    private static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(key, "HmacMD5"));
        return mac.doFinal(data);
    }

    /**
     * Library failures become GSS FAILURE, with the original exception kept as the cause.
     */
    private static GSSException failure(GeneralSecurityException e) {
        GSSException ge = new GSSException(GSSException.FAILURE, -1, e.getMessage());
        ge.initCause(e);
        return ge;
    }
}
