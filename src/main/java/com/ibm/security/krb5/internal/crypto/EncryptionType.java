/*
 * Declares what each concrete encryption type supplies. It gives the numbers that identify the
 * type and its checksum and key types, and the sizes that lay out a message: confounder, minimum
 * padding, block, checksum and key. It also gives encrypt and decrypt under a key usage number,
 * each with an overload that takes an initial vector. Decrypt can also fail with
 * KrbApErrException, a protocol error separate from crypto failure.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbCryptoException;

import sun.security.krb5.internal.KrbApErrException;

/**
 * A Kerberos encryption type: its numbers and its encrypt and decrypt
 * operations with key usages.
 */
public abstract class EncryptionType {

    public abstract int eType();

    public abstract byte[] decryptedData(byte[] data);

    public abstract int confounderSize();

    public abstract int minimumPadSize();

    public abstract int blockSize();

    public abstract int checksumSize();

    public abstract int checksumType();

    public abstract int keyType();

    public abstract int keySize();

    public abstract byte[] encrypt(byte[] plain, byte[] key, int usage) throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] plain, byte[] key, byte[] ivec, int usage) throws KrbCryptoException;

    public abstract byte[] decrypt(byte[] cipher, byte[] key, int usage)
            throws KrbApErrException, KrbCryptoException;

    public abstract byte[] decrypt(byte[] cipher, byte[] key, byte[] ivec, int usage)
            throws KrbApErrException, KrbCryptoException;
}
