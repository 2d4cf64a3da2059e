/*
 * Implements a Kerberos encryption type that derives per-message keys from a base key and a usage
 * number, and makes password keys through a SecretKeyFactory password derivation. encrypt and
 * encryptWithIv both go through encryptInternal, which derives an encryption key and an integrity
 * key, encrypts the plaintext (with a confounder prefixed when asked) and appends a 12-byte HMAC
 * of that plaintext. decrypt and decryptWithIv reverse this through decryptInternal and reject
 * input whose trailing HMAC does not match. Algorithm names, charset names and error messages all
 * come from stringTable, which the static initializer fills when the class loads. Keys derived
 * inside encryptInternal, decryptInternal and calculateChecksum are zeroed in finally blocks once
 * used.
 */
package com.ibm.security.krb5.internal.crypto.etype;

import sun.security.krb5.Confounder;
import com.ibm.security.krb5.KrbCryptoException;
import sun.security.krb5.internal.crypto.KeyUsage;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Kerberos encryption type using derived keys, a cipher with an IV and an HMAC checksum truncated to 12 bytes.
 */
public class AesHmacSha1Etype extends EtypeBase {

    private static final boolean DEBUG = false;

    /**
     * Number of random bytes placed before the message when encrypt adds a confounder and removed
     * again by decrypt; it also sets part of the minimum input length that decryptInternal
     * accepts.
     */
    private static final int CONFOUNDER_LENGTH = 16;

    /**
     * Iteration count used for password derivation when stringToKey receives null parameters.
     */
    private static final int ITERATIONS = 4096;

    /**
     * Sixteen zero bytes, used by createCipher only when the caller passes a null IV.
     */
    private static final byte[] ZERO_IV = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * HMAC outputs are cut to this many bytes, both when appended to ciphertext and when returned
     * as a checksum.
     */
    private static final int CHECKSUM_LENGTH = 12;

    /**
     * Passed to PBEKeySpec as the derived key length, which that class reads as a number of bits.
     */
    private final int keySize;

    public AesHmacSha1Etype(final int keySize) {
        this.keySize = keySize;
    }

    @Override
    protected int getKeySize() {
        return keySize;
    }

    /**
     * Encodes the salt with the charset named in the string table and derives the key. The encoded
     * salt is zeroed in finally whether or not derivation succeeds. Any exception, including the
     * runtime error for malformed parameters, reaches the caller wrapped as a
     * GeneralSecurityException.
     */
    public byte[] stringToKey(final char[] passwordChars, final String salt, final byte[] parameters) throws GeneralSecurityException {
        byte[] saltUtf8 = null;
        try {
            saltUtf8 = salt.getBytes(stringTable[10]);
            return deriveKeyFromParams(passwordChars, saltUtf8, parameters);
        } catch (Exception e) {
            throw new GeneralSecurityException(e);
        } finally {
            if (saltUtf8 != null) Arrays.fill(saltUtf8, (byte) 0);
        }
    }

    private byte[] deriveKeyFromParams(final char[] passwordChars, final byte[] saltUtf8, final byte[] parameters) throws GeneralSecurityException {
        int iterations = ITERATIONS;
        if (parameters != null) {
            // The parameters hold a 4-byte big-endian iteration count
            if (parameters.length != 4) {
                throw new RuntimeException(stringTable[14]);
            }
            // For example, parameters {0, 0, 0x10, 0} give 4096, the same as the default.
            iterations = bytesToInt(parameters, 0, 4);
        }
        // The password goes through pbkdf2, randomToKey leaves the result unchanged, and deriveKey
        // with the inherited derivationConstant produces the returned key.
        final byte[] tkey = randomToKey(pbkdf2(passwordChars, saltUtf8, iterations, getKeySize()));
        return deriveKey(tkey, derivationConstant);
    }

    @Override
    protected byte[] randomToKey(final byte[] randomBytes) {
        // Identity mapping: the derivation output is used as key material as it is.
        return randomBytes;
    }

    @Override
    protected Cipher createCipher(final byte[] key, byte[] iv, final int opMode) throws GeneralSecurityException {
        // A null IV is replaced by ZERO_IV; a non-null IV is used over its full length.
        if (iv == null) {
            iv = ZERO_IV;
        }
        final String KEY_ALGO = stringTable[2];
        final String CIPHER_MODE = stringTable[1];

        final SecretKeySpec secretKey = new SecretKeySpec(key, KEY_ALGO);
        final Cipher cipher = Cipher.getInstance(CIPHER_MODE);
        final IvParameterSpec ivSpec = new IvParameterSpec(iv, 0, iv.length);
        cipher.init(opMode, secretKey, ivSpec);
        return cipher;
    }

    @Override
    public int getChecksumLength() {
        return CHECKSUM_LENGTH;
    }

    @Override
    protected byte[] calculateHmac(byte[] key, byte[] data) throws GeneralSecurityException {
        final byte[] checksum;
        final String KEY_ALGO = stringTable[8];
        final String MAC_MODE = stringTable[9];
        final SecretKeySpec secretKey = new SecretKeySpec(key, KEY_ALGO);
        final Mac mac = Mac.getInstance(MAC_MODE);
        mac.init(secretKey);
        final byte[] hMac = mac.doFinal(data);
        checksum = new byte[CHECKSUM_LENGTH];
        System.arraycopy(hMac, 0, checksum, 0, CHECKSUM_LENGTH);
        return checksum;
    }

    @Override
    public byte[] calculateChecksum(final byte[] baseKey, final int keyUsage, final byte[] data, final int offset, final int count) throws GeneralSecurityException {
        if (!KeyUsage.isValid(keyUsage)) {
            throw new GeneralSecurityException(stringTable[4] + keyUsage);
        }
        // The usage number in big-endian order followed by 0x99 selects the checksum key; for
        // usage 3 the constant is {0, 0, 0, 3, 0x99}.
        final byte[] constant = new byte[5];
        constant[0] = (byte) ((keyUsage >> 24) & 0xff);
        constant[1] = (byte) ((keyUsage >> 16) & 0xff);
        constant[2] = (byte) ((keyUsage >> 8) & 0xff);
        constant[3] = (byte) ((keyUsage) & 0xff);
        constant[4] = (byte) 0x99;

        final byte[] checksumKey = deriveKey(baseKey, constant);
        try {
            // Only the range from offset to offset + count is MACed, through a copy of that range.
            final byte[] result = calculateHmac(checksumKey, Arrays.copyOfRange(data, offset, offset + count));

            // calculateHmac in this class already returns exactly 12 bytes, so the other two
            // branches matter only if it returns a different length.
            if (result.length == getChecksumLength()) {
                return result;
            } else if (result.length > getChecksumLength()) {
                final byte[] truncated = new byte[getChecksumLength()];
                System.arraycopy(result, 0, truncated, 0, truncated.length);
                return truncated;
            } else {
                throw new GeneralSecurityException(stringTable[3] + result.length + stringTable[5] + getChecksumLength());
            }
        } finally {
            // The derived checksum key is zeroed even when the HMAC call throws.
            Arrays.fill(checksumKey, 0, checksumKey.length, (byte) 0);
        }

    }

    @Override
    public byte[] encrypt(final byte[] baseKey, final int keyUsage, final byte[] iv, final byte[] confounder, final byte[] plainText, final int offset, final int length) throws GeneralSecurityException, KrbCryptoException {
        if (!KeyUsage.isValid(keyUsage)) {
            throw new GeneralSecurityException(stringTable[11] + keyUsage);
        }

        // The flag set to true makes encryptInternal prepend a 16-byte confounder.
        return encryptInternal(baseKey, keyUsage, iv, confounder, plainText, offset, length, true);
    }

    /**
     * Decrypts the data and strips the leading confounder.
     */
    @Override
    public byte[] decrypt(final byte[] baseKey, final int keyUsage, final byte[] iv, final byte[] cipherText, final int offset, final int length) throws GeneralSecurityException, KrbCryptoException {
        if (!KeyUsage.isValid(keyUsage)) {
            throw new GeneralSecurityException(stringTable[18] + keyUsage);
        }

        return decryptInternal(baseKey, keyUsage, iv, cipherText, offset, length, true);
    }

    /**
     * Encrypts the data without adding a confounder.
     */
    @Override
    public byte[] encryptWithIv(final byte[] baseKey, final int keyUsage, final byte[] iv, final byte[] plainText, final int offset, final int length) throws GeneralSecurityException, KrbCryptoException {
        if (!KeyUsage.isValid(keyUsage)) {
            throw new GeneralSecurityException(stringTable[6] + keyUsage);
        }

        return encryptInternal(baseKey, keyUsage, iv, null, plainText, offset, length, false);
    }

    @Override
    public byte[] decryptWithIv(final byte[] baseKey, final int keyUsage, final byte[] iv, final byte[] cipherText, final int offset, final int length) throws GeneralSecurityException {
        if (!KeyUsage.isValid(keyUsage)) {
            throw new GeneralSecurityException(stringTable[0] + keyUsage);
        }

        return decryptInternal(baseKey, keyUsage, iv, cipherText, offset, length, false);
    }

    private byte[] encryptInternal(final byte[] baseKey, final int keyUsage, final byte[] iv, final byte[] confounder, final byte[] plainText, final int offset, final int length, final boolean padAndAddConfounder) throws GeneralSecurityException, KrbCryptoException {
        byte[] encryptionKey = null;
        byte[] integrityKey = null;
        try {
            // The trailing byte 0xaa selects the encryption key. The same array is reused
            // afterwards with 0x55 to derive the integrity key from the same base key and usage.
            final byte[] constant = new byte[5];
            constant[0] = (byte) ((keyUsage >> 24) & 0xff);
            constant[1] = (byte) ((keyUsage >> 16) & 0xff);
            constant[2] = (byte) ((keyUsage >> 8) & 0xff);
            constant[3] = (byte) ((keyUsage) & 0xff);
            constant[4] = (byte) 0xaa;
            encryptionKey = deriveKey(baseKey, constant);

            byte[] plainTextWithConfounder = null;
            if (padAndAddConfounder) {
                // The confounder is copied in front of the selected message slice, so the buffer
                // is 16 bytes longer than length.
                final byte[] randomConfounder = Confounder.bytes(CONFOUNDER_LENGTH);
                plainTextWithConfounder = new byte[randomConfounder.length + length];
                System.arraycopy(randomConfounder, 0, plainTextWithConfounder, 0, randomConfounder.length);
                System.arraycopy(plainText, offset, plainTextWithConfounder, randomConfounder.length, length);
            } else {
                plainTextWithConfounder = new byte[length];
                System.arraycopy(plainText, offset, plainTextWithConfounder, 0, length);
            }
            // Output layout is the ciphertext of the buffer followed by the 12-byte MAC; for a
            // 20-byte message with a confounder that is 16 + 20 + 12 = 48 bytes.
            final byte[] encryptionResult = new byte[plainTextWithConfounder.length + CHECKSUM_LENGTH];
            final String CIPHER_MODE = stringTable[12];
            final Cipher encryptCipher = Cipher.getInstance(CIPHER_MODE);
            final SecretKeySpec secretKey = new SecretKeySpec(encryptionKey, stringTable[13]);
            // Here iv must be non-null, because there is no zero-IV fallback as in createCipher.
            final IvParameterSpec ivSpec = new IvParameterSpec(iv, 0, iv.length);
            encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
            encryptCipher.doFinal(plainTextWithConfounder, 0, plainTextWithConfounder.length, encryptionResult);
            constant[4] = (byte) 0x55;
            integrityKey = deriveKey(baseKey, constant);
            // The MAC covers the plaintext buffer including the confounder, not the ciphertext, so
            // decryptInternal must decrypt before it can verify.
            final byte[] hMac = calculateHmac(integrityKey, plainTextWithConfounder);
            System.arraycopy(hMac, 0, encryptionResult, plainTextWithConfounder.length, hMac.length);
            return encryptionResult;
        } finally {
            if (encryptionKey != null) Arrays.fill(encryptionKey, 0, encryptionKey.length, (byte) 0);
            if (integrityKey != null) Arrays.fill(integrityKey, 0, integrityKey.length, (byte) 0);
        }

    }

    private byte[] decryptInternal(final byte[] baseKey, final int keyUsage, final byte[] iv, final byte[] cipherText, final int offset, final int length, final boolean unpadAndStripConfounder) throws GeneralSecurityException {
        byte[] encryptionKey = null;
        byte[] integrityKey = null;
        // The minimum is 12 bytes of MAC, plus 16 bytes of confounder when it is to be stripped:
        // 28 for decrypt and 12 for decryptWithIv. Shorter input fails with the same message as a
        // MAC mismatch.
        if (length < CHECKSUM_LENGTH + (unpadAndStripConfounder ? CONFOUNDER_LENGTH : 0)) {
            throw new GeneralSecurityException(stringTable[17]);
        }
        try {
            final byte[] constant = new byte[5];
            constant[0] = (byte) ((keyUsage >> 24) & 0xff);
            constant[1] = (byte) ((keyUsage >> 16) & 0xff);
            constant[2] = (byte) ((keyUsage >> 8) & 0xff);
            constant[3] = (byte) ((keyUsage) & 0xff);
            constant[4] = (byte) 0xaa;

            encryptionKey = deriveKey(baseKey, constant);

            final String CIPHER_MODE = stringTable[16];
            final Cipher decryptCipher = Cipher.getInstance(CIPHER_MODE);
            final SecretKeySpec secretKey = new SecretKeySpec(encryptionKey, stringTable[15]);
            final IvParameterSpec ivSpec = new IvParameterSpec(iv, 0, iv.length);
            decryptCipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);

            // Only the bytes before the trailing 12 are deciphered, because those last bytes are
            // the MAC.
            final byte[] plainTextWithConfounder = decryptCipher.doFinal(cipherText, offset, length - CHECKSUM_LENGTH);
            constant[4] = (byte) 0x55;
            integrityKey = deriveKey(baseKey, constant);
            final byte[] expected = calculateHmac(integrityKey, plainTextWithConfounder);

            final int checksumOffset = offset + length - CHECKSUM_LENGTH;

            // The loop ORs every byte difference together and tests once at the end, so all 12
            // bytes are examined whatever position a mismatch is at.
            boolean match = false;
            if (expected.length >= CHECKSUM_LENGTH) {
                int diff = 0;
                for (int i = 0; i < CHECKSUM_LENGTH; i++) {
                    diff |= expected[i] ^ cipherText[checksumOffset + i];
                }
                match = diff == 0;
            }
            if (!match) {
                throw new GeneralSecurityException(stringTable[17]);
            } else {
                final byte[] contents;
                // Drops the first 16 bytes; for a 48-byte input, 36 bytes are deciphered and 20
                // are returned.
                if (unpadAndStripConfounder) {
                    contents = new byte[plainTextWithConfounder.length - CONFOUNDER_LENGTH];
                    System.arraycopy(plainTextWithConfounder, CONFOUNDER_LENGTH, contents, 0, contents.length);
                } else {
                    contents = plainTextWithConfounder;
                }
                return contents;
            }
        } finally {
            if (encryptionKey != null) Arrays.fill(encryptionKey, 0, encryptionKey.length, (byte) 0);
            if (integrityKey != null) Arrays.fill(integrityKey, 0, integrityKey.length, (byte) 0);
        }

    }

    /**
     * Uses the key-factory algorithm named in the string table and returns the encoded form of the
     * generated secret; dkeyLen is given in bits, as PBEKeySpec expects.
     */
    private static byte[] pbkdf2(char[] passPhrase, byte[] salt, int iterations, int dkeyLen) throws GeneralSecurityException {
        final byte[] key;
        PBEKeySpec keySpec = new PBEKeySpec(passPhrase, salt, iterations, dkeyLen);
        SecretKeyFactory keyFac = SecretKeyFactory.getInstance(stringTable[7]);
        final SecretKey secretKey = keyFac.generateSecret(keySpec);
        key = secretKey.getEncoded();
        return key;
    }

    /**
     * Reads {@code len} bytes starting at {@code start} as a big-endian int.
     */
    public static final int bytesToInt(final byte[] src, int start, int len) {
        // Each byte is masked to 0..255 and then shifted into place, highest byte first. For {0,
        // 0, 0x10, 0} with len 4 the shifts are 24, 16, 8 and 0, which gives 0x1000 = 4096.
        int res = 0;
        int shift = (len - 1) * 8;
        for (int i = len; i > 0; ) {
            int bVal = (0x000000ff & (int) src[start++]);
            res += bVal << shift;
            shift -= 8;
            --i;
        }
        return res;
    }

    private static final String[] stringTable;

    static {
        // Encoded literals, decoded once at class initialization
        final String[] encoded = new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        // Each entry is decoded once into the same index, so callers rely on the positions staying
        // fixed.
        stringTable = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            stringTable[i] = decode(encoded[i]);
        }
    }

    /**
     * XORs each character with one of five masks chosen by its position modulo 5, so applying
     * decode twice gives back the input; the result is interned.
     */
    private static String decode(final String value) {
        final char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int mask;
            switch (i % 5) {
                case 0:
                    mask = 49;
                    break;
                case 1:
                    mask = 90;
                    break;
                case 2:
                    mask = 2;
                    break;
                case 3:
                    mask = 97;
                    break;
                default:
                    mask = 109;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
