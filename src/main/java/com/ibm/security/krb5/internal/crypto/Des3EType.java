/*
 * Implements a Triple-DES Kerberos encryption type that encrypts with a key derived from the base
 * key and usage number, then appends an HMAC-SHA1 made with a second derived key. encrypt prefixes
 * a random 8-byte confounder, zero-pads to the 8-byte block, encrypts, and appends the 20-byte MAC
 * of that padded plaintext. decrypt reverses these steps, checks the MAC and drops the confounder.
 * Both paths get their keys from deriveKey, which chains block encryptions of an n-folded constant
 * and expands 21 bytes into a key with makeKey; stringToKey reuses the same pieces. The last
 * decrypted plaintext is kept per instance.
 */
package com.ibm.security.krb5.internal.crypto;

import sun.security.util.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.KrbCryptoException;
import sun.security.krb5.internal.Krb5;
import sun.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.util.EncodingSelector;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Des3EType extends EncryptionType {
   public static final int KD_AS_REQ_PA_ENC_TS = 1;
   public static final int KD_KDC_REP_TICKET = 2;
   public static final int KD_AS_REP_ENCPART = 3;
   public static final int KD_TGS_REQ_AD_SESSKEY = 4;
   public static final int KD_TGS_REQ_AD_SUBKEY = 5;
   public static final int KD_TGS_REQ_AUTH_CKSUM = 6;
   public static final int KD_TGS_REQ_AUTH = 7;
   public static final int KD_TGS_REP_ENCPART_SESSKEY = 8;
   public static final int KD_TGS_REP_ENCPART_SUBKEY = 9;
   public static final int KD_AP_REQ_AUTH_CKSUM = 10;
   public static final int KD_AP_REQ_AUTH = 11;
   public static final int KD_AP_REP_ENCPART = 12;
   public static final int KD_KRB_PRIV_ENCPART = 13;
   public static final int KD_KRB_CRED_ENCPART = 14;
   public static final int KD_KRB_SAFE_CKSUM = 15;
   public static final int KD_APP_DATA_ENCRYPT = 16;
   public static final int KD_APP_DATA_CKSUM = 17;
   public static final int KD_KRB_ERROR_CKSUM = 18;
   public static final int KD_AD_KDCISSUED_CKSUM = 19;
   public static final int KD_AD_MTE = 20;
   public static final int KD_AD_ITE = 21;
   public static final int KD_GSS_DES_WRAP = 22;
   public static final int KD_GSS_DES_MIC = 23;
   public static final int KD_GSS_DES_SEQ = 24;
   /**
    * Fifth byte of the five-byte derivation constant: encrypt and decrypt use 0xAA (-86) for the
    * encryption key and 0x55 (85) for the integrity key.
    */
   public static final byte KD_CHECKSUM = -103;
   public static final byte KD_ENCRYPTION = -86;
   public static final byte KD_INTEGRITY = 85;
   /**
    * The 24 key bytes are three 8-byte DES keys built from 21 bytes of material, 7 per key (see
    * makeKey). A 20-byte HMAC-SHA1 value trails each ciphertext.
    */
   public static final int KEY_SIZE = 24;
   public static final int NFOLD_SIZE = 21;
   public static final int BLOCK_SIZE = 8;
   public static final int SHA1_DIGEST_SIZE = 20;
   private static final byte[] KERBEROS;
   /**
    * Eight zero bytes, used wherever a caller passes no IV.
    */
   private static final byte[] ZERO_IV;
   private static String DES3;
   /**
    * Plaintext from the most recent successful four-argument decrypt on this instance, overwritten
    * on each success and read back by decryptedData.
    */
   private byte[] decrypted = null;
   private static final boolean DEBUG;
   /**
    * Message and algorithm-name table filled by the static initializer; each method reads it at
    * fixed indexes.
    */
   private static final String[] strings;

   @Override
   public int eType() {
      return 16;
   }

   @Override
   public final byte[] decryptedData(byte[] data) {
      // Ignores its argument and returns whatever decrypt last stored, or null before any
      // successful decrypt on this instance.
      return this.decrypted;
   }

   @Override
   public int confounderSize() {
      return 8;
   }

   @Override
   public int minimumPadSize() {
      return 0;
   }

   @Override
   public int blockSize() {
      return BLOCK_SIZE;
   }

   public byte[] calculateChecksum(byte[] data, int usage) throws KrbCryptoException {
      return null;
   }

   @Override
   public int checksumSize() {
      return -1;
   }

   @Override
   public int checksumType() {
      return -1;
   }

   @Override
   public int keyType() {
      return 16;
   }

   @Override
   public int keySize() {
      return KEY_SIZE;
   }

   public final byte[] encrypt(byte[] data, byte[] key, byte[] ivec) throws KrbCryptoException {
      I18NException.throwUnsupportedOperationException(strings[30]);
      return null;
   }

   public final void decrypt(byte[] data, byte[] key, byte[] ivec) throws KrbApErrException, KrbCryptoException {
      I18NException.throwUnsupportedOperationException(strings[4]);
   }

   public final byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException {
      I18NException.throwUnsupportedOperationException(strings[9]);
      return null;
   }

   public final void decrypt(byte[] data, byte[] key) throws KrbApErrException, KrbCryptoException {
      I18NException.throwUnsupportedOperationException(strings[5]);
   }

   @Override
   public final byte[] decrypt(byte[] cipher, byte[] baseKey, int usage) throws KrbApErrException, KrbCryptoException {
      // Passes a null IV, which the four-argument form replaces with ZERO_IV.
      return this.decrypt(cipher, baseKey, null, usage);
   }

   @Override
   public final byte[] decrypt(byte[] cipher, byte[] baseKey, byte[] ivec, int usage) throws KrbApErrException, KrbCryptoException {
      debug(DES3 + strings[29] + usage);
      this.checkInputs(cipher, baseKey, ivec, usage);
      // A ciphertext shorter than the 20-byte MAC cannot be split into data and MAC.
      if (cipher.length < SHA1_DIGEST_SIZE) {
         I18NException.throwIllegalArgumentException(strings[25]);
      }

      if (ivec == null) {
         ivec = ZERO_IV;
      }

      byte[] encKey = null;
      byte[] intKey = null;

      byte[] result;
      try {
         // Bytes 0-3 hold the usage big-endian and byte 4 is set per key below, so usage 3 yields
         // {0,0,0,3,0xAA} for the encryption key and {0,0,0,3,0x55} for the integrity key.
         byte[] constant = new byte[5];
         intToBytesMSBF(usage, constant);
         // The last 20 bytes are the MAC and everything before them is the encrypted block, so a
         // 44-byte input splits into 24 and 20.
         int dataLength = cipher.length - SHA1_DIGEST_SIZE;
         byte[] data = new byte[dataLength];
         System.arraycopy(cipher, 0, data, 0, dataLength);
         constant[4] = KD_ENCRYPTION;
         encKey = deriveKey(baseKey, constant);
         data = des3encrypt(data, ivec, encKey, Cipher.DECRYPT_MODE);
         byte[] checksum = new byte[SHA1_DIGEST_SIZE];
         System.arraycopy(cipher, dataLength, checksum, 0, SHA1_DIGEST_SIZE);
         constant[4] = KD_INTEGRITY;
         intKey = deriveKey(baseKey, constant);
         // The MAC covers the decrypted confounder, plaintext and padding, so it can only be
         // checked after decryption.
         byte[] computed = hmacSha1(data, intKey);
         // MessageDigest.isEqual compares the whole arrays rather than stopping at the first
         // differing byte.
         if (!MessageDigest.isEqual(computed, checksum)) {
            debug(DES3 + strings[24]);
            debug(DES3 + strings[27] + (new HexDumpEncoder()).encodeBuffer(checksum));
            throw new KrbApErrException(Krb5.KRB_AP_ERR_BAD_INTEGRITY);
         }

         // Even with a valid MAC, fewer than 8 decrypted bytes leave no room for the confounder.
         if (data.length < 8) {
            throw new KrbApErrException(Krb5.KRB_AP_ERR_BAD_INTEGRITY, strings[26]);
         }

         // strip the confounder
         result = new byte[data.length - 8];
         System.arraycopy(data, 8, result, 0, result.length);
         this.decrypted = result;
         debug(DES3 + strings[28]);
         return result;
      } catch (KrbCryptoException e) {
         throw e;
      } catch (Exception e) {
         // Any other failure, such as a cipher or MAC provider error, is wrapped in
         // KrbCryptoException.
         throw new KrbCryptoException(e.toString(), true);
      } finally {
         // Derived keys are zeroed on every exit path, including a MAC mismatch.
         if (encKey != null) {
            Arrays.fill(encKey, (byte)0);
         }

         if (intKey != null) {
            Arrays.fill(intKey, (byte)0);
         }

      }
   }

   @Override
   public final byte[] encrypt(byte[] plain, byte[] baseKey, int usage) throws KrbCryptoException {
      return this.encrypt(plain, baseKey, null, usage);
   }

   @Override
   public final byte[] encrypt(byte[] plain, byte[] baseKey, byte[] ivec, int usage) throws KrbCryptoException {
      debug(DES3 + strings[32] + usage);
      this.checkInputs(plain, baseKey, ivec, usage);
      if (ivec == null) {
         ivec = ZERO_IV;
      }

      byte[] encKey = null;
      byte[] intKey = null;

      byte[] output;
      try {
         byte[] constant = new byte[5];
         intToBytesMSBF(usage, constant);
         constant[4] = KD_ENCRYPTION;
         encKey = deriveKey(baseKey, constant);
         constant[4] = KD_INTEGRITY;
         intKey = deriveKey(baseKey, constant);
         int padLength = 0;
         int remainder;
         // Pads the plaintext to a multiple of 8: 13 bytes leave remainder 5, so 3 bytes are
         // added, while 16 bytes need none. The 8-byte confounder keeps the whole block aligned.
         if ((remainder = plain.length % BLOCK_SIZE) != 0) {
            padLength = BLOCK_SIZE - remainder;
         }

         // confounder + plaintext + zero padding to the block size
         byte[] confounder = RandomGenerator.generate(8);
         // For 13 plaintext bytes this is 8 + 13 + 3 = 24 bytes, giving 24 + 20 = 44 bytes of
         // output.
         byte[] toEncrypt = new byte[confounder.length + plain.length + padLength];
         System.arraycopy(confounder, 0, toEncrypt, 0, confounder.length);
         System.arraycopy(plain, 0, toEncrypt, confounder.length, plain.length);
         if (padLength != 0) {
            Arrays.fill(toEncrypt, confounder.length + plain.length, toEncrypt.length, (byte)0);
         }

         byte[] encrypted = des3encrypt(toEncrypt, ivec, encKey, Cipher.ENCRYPT_MODE);
         // The MAC is taken over the plaintext block, not the ciphertext, matching the check in
         // decrypt.
         byte[] hmac = hmacSha1(toEncrypt, intKey);
         output = new byte[encrypted.length + hmac.length];
         System.arraycopy(encrypted, 0, output, 0, encrypted.length);
         System.arraycopy(hmac, 0, output, encrypted.length, hmac.length);
         debug(DES3 + strings[31]);
         debug((new HexDumpEncoder()).encode(output));
      } catch (KrbCryptoException e) {
         throw e;
      } catch (Exception e) {
         throw new KrbCryptoException(e.toString(), true);
      } finally {
         if (encKey != null) {
            Arrays.fill(encKey, (byte)0);
         }

         if (intKey != null) {
            Arrays.fill(intKey, (byte)0);
         }

      }

      return output;
   }

   /**
    * Requires non-null data and key, a key of exactly 24 bytes, and an IV that is either absent or
    * 8 bytes. Each violation goes to I18NException's IllegalArgumentException helper with the
    * expected and actual sizes.
    */
   private void checkInputs(byte[] data, byte[] key, byte[] ivec, int usage) {
      if (data == null) {
         I18NException.throwIllegalArgumentException(strings[19]);
      }

      if (key == null) {
         I18NException.throwIllegalArgumentException(strings[20]);
      }

      if (key.length != KEY_SIZE) {
         I18NException.throwIllegalArgumentException(strings[18], new Integer[]{KEY_SIZE, key.length});
      }

      if (ivec != null && ivec.length != BLOCK_SIZE) {
         I18NException.throwIllegalArgumentException(strings[21], new Integer[]{BLOCK_SIZE, ivec.length});
      }

   }

   /**
    * Runs one Cipher doFinal in the given mode over the whole input, so it serves for decryption
    * as well. The transformation and key algorithm names come from the string table, and a null IV
    * becomes eight zero bytes.
    */
   public static final byte[] des3encrypt(byte[] input, byte[] ivec, byte[] key, int mode) throws KrbCryptoException {
      try {
         Cipher cipher = Cipher.getInstance(strings[8]);
         SecretKeySpec spec = new SecretKeySpec(key, strings[7]);
         if (ivec == null) {
            ivec = ZERO_IV;
         }

         // A fresh SecureRandom is passed along with the explicit IV on every call.
         cipher.init(mode, spec, new IvParameterSpec(ivec), new SecureRandom());
         byte[] result = cipher.doFinal(input);
         debug(DES3 + strings[6]);
         return result;
      } catch (Exception e) {
         throw new KrbCryptoException(e.toString(), true);
      }
   }

   /**
    * Computes the MAC in one update/doFinal pass with the algorithm named in the string table.
    * Provider errors are wrapped in KrbCryptoException.
    */
   static final byte[] hmacSha1(byte[] data, byte[] key) throws KrbCryptoException {
      byte[] result;
      try {
         Mac mac = Mac.getInstance(strings[1]);
         mac.init(new SecretKeySpec(key, strings[2]));
         mac.update(data);
         result = mac.doFinal();
      } catch (Exception e) {
         throw new KrbCryptoException(e.toString(), true);
      }

      // Guards the 20-byte split that decrypt relies on when it separates the MAC.
      if (result.length != SHA1_DIGEST_SIZE) {
         throw new KrbCryptoException(strings[0], new Integer[]{result.length, SHA1_DIGEST_SIZE});
      }

      debug(DES3 + strings[3]);
      debug((new HexDumpEncoder()).encode(result));
      return result;
   }

   /**
    * Writes value big-endian into the first four bytes of out and leaves any later bytes
    * untouched, so 0x01020304 gives {1,2,3,4}. The caller's fifth byte stays free for the key
    * kind.
    */
   static final void intToBytesMSBF(int value, byte[] out) {
      out[0] = (byte)(value >>> 24);
      out[1] = (byte)(value >>> 16);
      out[2] = (byte)(value >>> 8);
      out[3] = (byte)value;
   }

   /**
    * Allocating variant used by deriveKey(byte[], int).
    */
   private static final byte[] intToBytesMSBF(int value) {
      byte[] out = new byte[4];
      out[0] = (byte)(value >>> 24);
      out[1] = (byte)(value >>> 16);
      out[2] = (byte)(value >>> 8);
      out[3] = (byte)value;
      return out;
   }

   /**
    * N-folds the password to 21 bytes, expands them into a 24-byte key with makeKey, and then
    * derives the final key from it with the KERBEROS constant.
    */
   public static final byte[] stringToKey(String password) throws KrbCryptoException {
      if (password == null) {
         I18NException.throwIllegalArgumentException(strings[10]);
      }

      NFold nfold = new NFold(password);
      byte[] key = makeKey(nfold.fold(NFOLD_SIZE));
      return deriveKey(key, KERBEROS);
   }

   public static final byte[] stringToKey(String password, String salt) throws KrbCryptoException {
      // The salt is simply appended to the password before folding; a null salt means the password
      // alone.
      return salt != null ? stringToKey(password + salt) : stringToKey(password);
   }

   /**
    * Turns the constant into bytes with one of two charsets named in the string table, chosen by
    * EncodingSelector. If that fails, it falls back to the platform default charset.
    */
   public static final byte[] deriveKey(byte[] baseKey, String constant) throws KrbCryptoException {
      if (constant == null) {
         I18NException.throwIllegalArgumentException(strings[12]);
      }

      byte[] bytes;
      try {
         if (EncodingSelector.useFirstEncoding()) {
            bytes = constant.getBytes(strings[11]);
         } else {
            bytes = constant.getBytes(strings[13]);
         }
      } catch (Exception e) {
         bytes = constant.getBytes();
      }

      return deriveKey(baseKey, bytes);
   }

   public static final byte[] deriveKey(byte[] baseKey, int usage) throws KrbCryptoException {
      // The 4-byte usage is not 8 bytes long, so the byte-array form n-folds it.
      return deriveKey(baseKey, intToBytesMSBF(usage));
   }

   /**
    * Derivation core: the key must be 24 bytes and the constant non-null. The 8-byte input block
    * is encrypted repeatedly under baseKey with a zero IV until 21 bytes are gathered, and makeKey
    * turns them into the result.
    */
   public static final byte[] deriveKey(byte[] baseKey, byte[] constant) throws KrbCryptoException {
      if (baseKey == null) {
         I18NException.throwIllegalArgumentException(strings[15]);
      }

      if (constant == null) {
         I18NException.throwIllegalArgumentException(strings[14]);
      }

      if (baseKey.length != KEY_SIZE) {
         I18NException.throwIllegalArgumentException(strings[16], new Integer[]{KEY_SIZE, baseKey.length});
      }

      byte[] block = null;
      byte[] derived = new byte[NFOLD_SIZE];
      byte[] input;
      // An 8-byte constant is used as-is; any other length is n-folded to 8 bytes, such as the
      // 5-byte usage constants from encrypt and decrypt.
      if (constant.length == BLOCK_SIZE) {
         input = new byte[BLOCK_SIZE];
         System.arraycopy(constant, 0, input, 0, BLOCK_SIZE);
      } else {
         NFold nfold = new NFold(constant);
         input = nfold.fold(BLOCK_SIZE);
      }

      // chain encryptions of the constant until 21 bytes are collected
      for(int offset = 0; offset < NFOLD_SIZE; offset += BLOCK_SIZE) {
         block = des3encrypt(input, null, baseKey, Cipher.ENCRYPT_MODE);
         // Offsets 0 and 8 take full blocks; at offset 16 only 5 bytes remain, so exactly three
         // encryptions fill the 21 bytes.
         if (NFOLD_SIZE - offset <= BLOCK_SIZE) {
            System.arraycopy(block, 0, derived, offset, NFOLD_SIZE - offset);
            break;
         }

         System.arraycopy(block, 0, derived, offset, BLOCK_SIZE);
         // Each output block becomes the next input, chaining the encryptions.
         System.arraycopy(block, 0, input, 0, BLOCK_SIZE);
      }

      // Wipes intermediate material. block is non-null here because the loop always runs at least
      // once.
      Arrays.fill(input, (byte)0);
      Arrays.fill(block, (byte)0);
      byte[] key = makeKey(derived);
      debug(DES3 + strings[17]);
      return key;
   }

   // expands 21 random bytes into a 24-byte key, building each 8th byte from the low bits of the 7 before it
   private static final byte[] makeKey(byte[] random) {
      if (random == null) {
         I18NException.throwIllegalArgumentException(strings[34]);
      }

      if (random.length != NFOLD_SIZE) {
         I18NException.throwIllegalArgumentException(strings[33], new Integer[]{random.length, NFOLD_SIZE});
      }

      byte[] key = new byte[KEY_SIZE];

      // For each 7-byte group, bit k of the eighth byte (k from 1 to 7) is the low bit of byte
      // k-1. Low bits 1,0,1,0,0,0,1 give 2 + 8 + 128 = 138 before parity handling.
      for(int i = 0; i < 3; ++i) {
         System.arraycopy(random, i * 7, key, i * 8, 7);
         key[i * 8 + 7] = (byte)((key[i * 8] & 255 & 1) << 1 | (key[i * 8 + 1] & 255 & 1) << 2 | (key[i * 8 + 2] & 255 & 1) << 3 | (key[i * 8 + 3] & 255 & 1) << 4 | (key[i * 8 + 4] & 255 & 1) << 5 | (key[i * 8 + 5] & 255 & 1) << 6 | (key[i * 8 + 6] & 255 & 1) << 7);
         // DesKeyParity.setParity is given the start offset of the group just completed, after its
         // eighth byte is set.
         DesKeyParity.setParity(key, i * 8);
      }

      return key;
   }

   private static void debug(String message) {
      if (DEBUG) {
         // Prints only when Krb5.DEBUG was set at class load, prefixed with the current thread
         // name.
         System.out.println(strings[22] + Thread.currentThread().getName() + strings[23] + message);
      }

   }

   /**
    * XORs each char with a key chosen by its index mod 5 from 37, 8, 123, 113 and 49, so index 7
    * uses 123. The result is interned.
    */
   private static String decode(String encoded) {
      char[] chars = encoded.toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int key;
         switch (i % 5) {
         case 0:
            key = 37;
            break;
         case 1:
            key = 8;
            break;
         case 2:
            key = 123;
            break;
         case 3:
            key = 113;
            break;
         default:
            key = 49;
         }

         chars[i] = (char)(chars[i] ^ key);
      }

      return new String(chars).intern();
   }

   static {
      String[] encoded = new String[]{
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", ""
      };
      String[] decoded = new String[35];
      // Fills all 35 table entries before strings is assigned, so every method that indexes it
      // sees a complete table.
      for (int i = 0; i < encoded.length; i++) {
         decoded[i] = decode(encoded[i]);
      }

      strings = decoded;
      KERBEROS = new byte[]{};
      ZERO_IV = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
      DES3 = decode("");
      // Read once at class initialization; later changes to Krb5.DEBUG have no effect here.
      DEBUG = Krb5.DEBUG;
   }
}
