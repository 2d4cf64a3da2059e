/*
 * Supplies token classes with a digest of a GSS channel binding and with a shared empty data
 * array. channelBindingDigest first writes the initiator address family, length and bytes, then
 * the acceptor family, length and bytes, then the application data length and bytes. Each family
 * and length takes a 4-byte field, and the buffer is hashed with the MessageDigest algorithm named
 * by messages[1]. familyCode maps an address to an IPv4 or IPv6 code, or to a default the caller
 * gives, and addressBytes checks that the raw address length fits that family. The static dataOf
 * and digestOf let other classes reach these per-instance members.
 */
package com.ibm.security.jgss.mech.krb5;

import sun.security.jgss.krb5.internal.TlsChannelBindingImpl;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;

abstract class Krb5ChannelBindingBase extends Krb5TokenConstants {

  private static final int IPV6_ADDRESS_LENGTH = 0x10;
  private static final int IPV4_ADDRESS_LENGTH = 0x04;
  static final int BINDING_CHECKSUM_TYPE = 0x8003;
  private final byte[] emptyData = {};
  private static final int ADDRESS_FAMILY_IPV4 = 0x02;

  public abstract byte[] encode() throws IOException;

  /**
   * Returns this instance's own zero-length array rather than a new array on each call.
   */
  static byte[] dataOf(Krb5ChannelBindingBase ch) {
    return ch.emptyData;
  }

  static byte[] digestOf(Krb5ChannelBindingBase ch, ChannelBinding channelBinding) throws GSSException {
    return ch.channelBindingDigest(channelBinding);
  }

  private static final int ADDRESS_FAMILY_IPV6 = 24;

  /**
   * A null address matches neither instanceof test, so it also gets the default;
   * channelBindingDigest relies on this for absent addresses.
   */
  private int familyCode(InetAddress inetAddress, int defaultFamily) {
    // Other address types keep the given default code.
    int family = defaultFamily;
    if ((inetAddress instanceof Inet4Address)) {
      family = ADDRESS_FAMILY_IPV4;
    }
    else if ((inetAddress instanceof Inet6Address)) {
      family = ADDRESS_FAMILY_IPV6;
    }
    return family;
  }

  private static final int ADDRESS_FAMILY_NULL = 0xFF;

  /**
   * Passing ADDRESS_FAMILY_NULL as the default sends any address that is neither Inet4Address nor
   * Inet6Address to the default branch, which throws. Callers must pass a non-null address,
   * because getAddress is called without a check.
   */
  private byte[] addressBytes(InetAddress inetAddress) throws GSSException {
    int family = familyCode(inetAddress, ADDRESS_FAMILY_NULL);
    byte[] addressBytes = inetAddress.getAddress();
    if (addressBytes == null) {
      return null;
    } else {
      switch (family) {
        case ADDRESS_FAMILY_IPV4:
          // IPv4 addresses must be exactly 4 bytes and IPv6 addresses exactly 16; a mismatch fails
          // the whole digest.
          if (addressBytes.length != IPV4_ADDRESS_LENGTH) {
            throw new GSSException(GSSException.FAILURE, -1, messages[4]);
          }
          break;
        case ADDRESS_FAMILY_IPV6:
          if (addressBytes.length != IPV6_ADDRESS_LENGTH) {
            throw new GSSException (GSSException.FAILURE, -1, messages[2]);
          }
          break;
        default:
          throw new GSSException(GSSException.FAILURE, -1, messages[3]);
      }
    }

    return addressBytes;
  }

  private static final int ADDRESS_FAMILY_UNSPECIFIED = 0;

  private byte[] channelBindingDigest(ChannelBinding channelBinding) throws GSSException {
    InetAddress initAddress = channelBinding.getInitiatorAddress();
    InetAddress acceptorAddress = channelBinding.getAcceptorAddress();
    // five 4-byte fields precede the variable-length data
    int bindingLength = 20;

    // When an address is absent, a plain binding records family 0xFF while a TLS binding records
    // 0.
    int initiatorDefaultFamily = ADDRESS_FAMILY_NULL;
    int acceptorDefaultFamily = ADDRESS_FAMILY_NULL;

    if (channelBinding instanceof TlsChannelBindingImpl) {
      initiatorDefaultFamily = ADDRESS_FAMILY_UNSPECIFIED;
      acceptorDefaultFamily = ADDRESS_FAMILY_UNSPECIFIED;
    }

    int initiatorFamily = familyCode(initAddress, initiatorDefaultFamily);
    int acceptorFamily = familyCode(acceptorAddress, acceptorDefaultFamily);

    byte[] initiatorBytes = null;
    byte[] acceptorBytes = null;
    byte[] applicationData = null;

    if (initAddress != null) {
      initiatorBytes = addressBytes(initAddress);
      bindingLength += initiatorBytes.length;
    }

    if (acceptorAddress != null) {
      acceptorBytes = addressBytes(acceptorAddress);
      bindingLength += acceptorBytes.length;
    }

    applicationData = channelBinding.getApplicationData();

    if (applicationData != null) {
      bindingLength += (applicationData.length);
    }

    // For example, an IPv4 initiator and an IPv4 acceptor with 8 bytes of application data give 20
    // + 4 + 4 + 8 = 36 bytes.
    byte[] binding = new byte[bindingLength];

    int index = 0;
    writeInt32(initiatorFamily, binding, index);
    index += 4;

    if (initiatorBytes != null) {
      writeInt32(initiatorBytes.length, binding, index);
      index += 4;
      System.arraycopy(initiatorBytes, 0, binding, index, initiatorBytes.length);
      index += initiatorBytes.length;
    } else {
      // An absent address leaves its length field at zero, since new arrays are zero-filled. The
      // index still moves past that field so the later fields keep their offsets.
      index += 4;
    }

    writeInt32(acceptorFamily, binding, index);
    index += 4;

    if (acceptorBytes != null) {
      writeInt32(acceptorBytes.length, binding, index);
      index += 4;
      System.arraycopy(acceptorBytes, 0, binding, index, acceptorBytes.length);
      index += acceptorBytes.length;
    } else {
      index += 4;
    }

    if (applicationData != null) {
      writeInt32(applicationData.length, binding, index);
      index += 4;
      System.arraycopy(applicationData, 0, binding, index, applicationData.length);
      index += applicationData.length;
    } else {
      // Null application data is encoded the same as empty data: a zero length followed by no
      // bytes.
      index += 4;
    }

    try {
      MessageDigest digest = MessageDigest.getInstance(messages[1]);
      return digest.digest(binding);
    } catch (NoSuchAlgorithmException e) {
      // A missing digest algorithm becomes a GSSException whose text is messages[0] followed by
      // the caught exception's message.
      throw new GSSException(GSSException.FAILURE, -1, messages[0] +  e.getMessage());
    }
  }

  private static final String[] messages;
  static {
    messages = new String[] {
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode("")
    };
  }

  // Restores an obfuscated string literal.
  private static String decode(String encoded) {
    // XORs each character with a key chosen by its position modulo 5 (positions 0 and 5 use 52,
    // positions 1 and 6 use 108, and so on), then interns the result.
    char[] chars = encoded.toCharArray();
    int index = 0;
    while (index < chars.length) {
      int key;
      switch (index % 5) {
        case 0:
          key = 52;
          break;
        case 1:
          key = 108;
          break;
        case 2:
          key = 77;
          break;
        case 3:
          key = 61;
          break;
        default:
          key = 81;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
      index++;
    }
    return new String(chars).intern();
  }
}
