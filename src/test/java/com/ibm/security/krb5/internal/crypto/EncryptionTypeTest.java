/*
 * Checks two encryption types up to the point where they ask the provider for their algorithms.
 * Each call has to get past its own argument and key-usage checks first, and the exception type
 * shows which step stopped it. It also checks n-fold against the published RFC 3961 vectors, a
 * big-endian int helper, and DES odd parity.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.KrbCryptoException;
import com.ibm.security.krb5.internal.crypto.etype.AesHmacSha1Etype;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import org.junit.jupiter.api.Test;

/**
 * The two encryption types run up to their hidden algorithm names; n-fold
 * meets the RFC 3961 vectors.
 */
class EncryptionTypeTest {

    /**
     * 24 bytes is the key length the triple-DES type accepts. A 16-byte key and an 8-byte key to
     * deriveKey are both refused.
     */
    static final byte[] KEY24 = new byte[24];

    @Test
    void des3StopsAtTheHiddenCipherNameWithItsOwnException() {
        Des3EType des3 = new Des3EType();
        // Every valid call fails at the algorithm lookup, so the type's own exception must wrap
        // that failure.
        assertEquals(16, des3.eType());
        assertThrows(KrbCryptoException.class, () -> des3.encrypt(new byte[5], KEY24, 2));
        assertThrows(KrbCryptoException.class, () -> des3.decrypt(new byte[28], KEY24, 2));
        assertThrows(KrbCryptoException.class, () -> Des3EType.stringToKey("password", "EXAMPLE.TESTuser"));
    }

    @Test
    void des3ChecksItsInputs() {
        Des3EType des3 = new Des3EType();
        assertThrows(IllegalArgumentException.class, () -> des3.encrypt(null, KEY24, 2));
        assertThrows(IllegalArgumentException.class, () -> des3.encrypt(new byte[8], null, 2));
        assertThrows(IllegalArgumentException.class, () -> des3.encrypt(new byte[8], new byte[16], 2));
        assertThrows(IllegalArgumentException.class, () -> des3.encrypt(new byte[8], KEY24, new byte[4], 2));
        // A 19-byte ciphertext fails the argument checks, while 28 bytes gets past them to the
        // algorithm lookup.
        assertThrows(IllegalArgumentException.class, () -> des3.decrypt(new byte[19], KEY24, 2));
        assertThrows(IllegalArgumentException.class, () -> Des3EType.stringToKey(null));
        assertThrows(IllegalArgumentException.class, () -> Des3EType.deriveKey(KEY24, (String) null));
        assertThrows(IllegalArgumentException.class, () -> Des3EType.deriveKey(new byte[8], 2));
        // These two overloads are not supported at all.
        assertThrows(UnsupportedOperationException.class, () -> des3.encrypt(new byte[8], KEY24));
        assertThrows(UnsupportedOperationException.class, () -> des3.decrypt(new byte[8], KEY24, new byte[8]));
    }

    @Test
    void aesStopsAtTheHiddenCipherNameAndChecksKeyUsages() throws Exception {
        AesHmacSha1Etype aes = new AesHmacSha1Etype(256);
        byte[] key = new byte[32];
        byte[] iv = new byte[16];
        assertThrows(NoSuchAlgorithmException.class, () -> aes.encrypt(key, 2, iv, null, new byte[5], 0, 5));
        assertThrows(NoSuchAlgorithmException.class, () -> aes.decrypt(key, 2, iv, new byte[40], 0, 40));
        assertThrows(NoSuchAlgorithmException.class, () -> aes.encryptWithIv(key, 2, iv, new byte[5], 0, 5));
        assertThrows(NoSuchAlgorithmException.class, () -> aes.decryptWithIv(key, 2, iv, new byte[40], 0, 40));
        assertThrows(NoSuchAlgorithmException.class, () -> aes.calculateChecksum(key, 2, new byte[5], 0, 5));
        // stringToKey fails with a GeneralSecurityException, not specifically
        // NoSuchAlgorithmException.
        assertThrows(GeneralSecurityException.class, () -> aes.stringToKey("password".toCharArray(), "EXAMPLE.TESTuser", null));

        // Key usage -1 must fail as a GeneralSecurityException of exactly that class, not the
        // NoSuchAlgorithmException above, so each method checks the usage before it looks up the
        // algorithm.
        for (org.junit.jupiter.api.function.Executable call : new org.junit.jupiter.api.function.Executable[] {
            () -> aes.encrypt(key, -1, iv, null, new byte[5], 0, 5),
            () -> aes.decrypt(key, -1, iv, new byte[40], 0, 40),
            () -> aes.encryptWithIv(key, -1, iv, new byte[5], 0, 5),
            () -> aes.decryptWithIv(key, -1, iv, new byte[40], 0, 40),
            () -> aes.calculateChecksum(key, -1, new byte[5], 0, 5)}) {
            assertEquals(GeneralSecurityException.class, assertThrows(GeneralSecurityException.class, call).getClass());
        }
        // It reads four bytes from offset 1 in big-endian order: 0x00, 0x00, 0x10, 0x00 gives
        // 0x1000 = 4096.
        assertEquals(4096, AesHmacSha1Etype.bytesToInt(new byte[] {9, 0, 0, 0x10, 0}, 1, 4));
    }

    @Test
    void nFoldMeetsTheRfc3961Vectors() {
        // Sizes are in bytes, so 8 is a 64-bit fold. "kerberos" is already 8 bytes, so folding it
        // to 8 returns the input unchanged.
        assertFold("012345", 8, "be072631276b1955");
        assertFold("password", 7, "78a07b6caf85fa");
        assertFold("Rough Consensus, and Running Code", 8, "bb6ed30870b7f0e0");
        assertFold("password", 21, "59429585e66c284b061919421d2cd1ba90a53a4477");
        assertFold("MASSACHVSETTS INSTITVTE OF TECHNOLOGY", 24, "db3b0d8f0b061e603282b308a50841229ad798fab9540c1b");
        assertFold("Q", 21, "518a54a215a8452a518a54a215a8452a518a54a215");
        assertFold("ba", 21, "fb25d531ae8974499f52fd92ea9857c4ba24cf297e");
        assertFold("kerberos", 8, "6b65726265726f73");
        assertFold("kerberos", 21, "8372c236344e5f1550cd0747e15d62ca7a5a3bcea4");
        assertFold("kerberos", 32, "6b65726265726f737b9b5b2b93132b935c9bdcdad95c9899c4cae4dee6d6cae4");
    }

    /**
     * Each output byte is written as two lowercase hex digits, matching the form of the expected
     * strings. The input is reused as the failure message.
     */
    static void assertFold(String input, int size, String expected) {
        StringBuilder hex = new StringBuilder();
        for (byte b : new NFold(input).fold(size)) {
            hex.append(String.format("%02x", b));
        }
        assertEquals(expected, hex.toString(), input);
    }

    @Test
    void desKeyParityIsOdd() {
        byte[] key = {0, 1, 2, 3, (byte) 0xfe, (byte) 0xff, 0x10, 0x11, 42};
        DesKeyParity.setParity(key, 0);
        // Each byte's low bit is set so that the byte has an odd number of one bits: 0 becomes 1,
        // 3 becomes 2 and 0xff becomes 0xfe, while 1, 2, 0xfe and 0x10 stay. 42 has three one
        // bits, so it is unchanged whether or not the ninth byte is processed.
        assertArrayEquals(new byte[] {1, 1, 2, 2, (byte) 0xfe, (byte) 0xfe, 0x10, 0x10, 42}, key);
    }
}
