/*
 * Base for encryption types that derive keys per RFC 3961. Subclasses supply the cipher, key size,
 * random-to-key and HMAC, plus the checksum, encrypt and decrypt operations that work from a base
 * key and a key usage. deriveKey is the shared step: it creates an encrypting cipher under the
 * base key and feeds it the folded constant repeatedly to get enough random bytes for
 * random-to-key.
 */
package com.ibm.security.krb5.internal.crypto.etype;

import com.ibm.security.krb5.KrbCryptoException;
import com.ibm.security.krb5.internal.crypto.NFold;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * An encryption type with derived keys (RFC 3961 section 5.1): the
 * subclass gives its cipher, key size and random-to-key.
 */
public abstract class EtypeBase {

    /** The constant of the string-to-key derivation (RFC 3961 section 5.1). */
    protected static final byte[] derivationConstant = "kerberos".getBytes(StandardCharsets.US_ASCII);

    /** The key size, in bits. */
    protected abstract int getKeySize();

    /**
     * Turns exactly getKeySize() / 8 random bytes into a key of this type.
     */
    protected abstract byte[] randomToKey(byte[] randomBytes);

    /**
     * deriveKey passes a null iv, so implementations must accept that.
     */
    protected abstract Cipher createCipher(byte[] key, byte[] iv, int opMode) throws GeneralSecurityException;

    public abstract int getChecksumLength();

    protected abstract byte[] calculateHmac(byte[] key, byte[] data) throws GeneralSecurityException;

    public abstract byte[] calculateChecksum(byte[] baseKey, int keyUsage, byte[] data, int offset, int count)
            throws GeneralSecurityException;

    public abstract byte[] encrypt(byte[] baseKey, int keyUsage, byte[] iv, byte[] confounder, byte[] plainText,
            int offset, int length) throws GeneralSecurityException, KrbCryptoException;

    public abstract byte[] decrypt(byte[] baseKey, int keyUsage, byte[] iv, byte[] cipherText, int offset,
            int length) throws GeneralSecurityException, KrbCryptoException;

    public abstract byte[] encryptWithIv(byte[] baseKey, int keyUsage, byte[] iv, byte[] plainText, int offset,
            int length) throws GeneralSecurityException, KrbCryptoException;

    public abstract byte[] decryptWithIv(byte[] baseKey, int keyUsage, byte[] iv, byte[] cipherText, int offset,
            int length) throws GeneralSecurityException;

    /**
     * DK(baseKey, constant) = random-to-key(DR(baseKey, constant)): the
     * constant, n-folded to the cipher's block size, is encrypted again and
     * again until the key size is filled.
     */
    protected byte[] deriveKey(byte[] baseKey, byte[] constant) throws GeneralSecurityException {
        // One cipher instance is reused for every block, so each doFinal encrypts the previous
        // output.
        Cipher cipher = createCipher(baseKey, null, Cipher.ENCRYPT_MODE);
        int blockSize = cipher.getBlockSize();
        // A constant already of block length is used as is, but cloned so the cipher never gets
        // the caller's array; otherwise it is n-folded, such as the 8-byte "kerberos" to a 16-byte
        // block.
        byte[] block = constant.length == blockSize ? constant.clone() : new NFold(constant).fold(blockSize);
        // getKeySize is in bits, so 256 gives 32 bytes and 168 gives 21.
        byte[] random = new byte[getKeySize() / 8];
        // Each pass encrypts the previous block and appends it; with 21 bytes and 8-byte blocks
        // there are three passes, the last copying min(8, 21 - 16) = 5 bytes.
        for (int n = 0; n < random.length; n += blockSize) {
            block = cipher.doFinal(block);
            System.arraycopy(block, 0, random, n, Math.min(blockSize, random.length - n));
        }
        return randomToKey(random);
    }
}
