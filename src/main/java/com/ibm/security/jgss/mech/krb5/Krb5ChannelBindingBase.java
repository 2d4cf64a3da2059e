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

  private static final int TOKEN_HEADER_LENGTH = 0x04;
  private static final int LENGTH_FIELD_SIZE = 0x10;
  private static final int IPV4_ADDRESS_LENGTH_FIELD = 0x04;
  static final int BINDING_CHECKSUM_TYPE = 0x8003;
  private final byte[] emptyData = {};
  private static final int ADDRESS_FAMILY_NONE = 0x01;
  private static final int ADDRESS_FAMILY_IPV4 = 0x02;
  private static final int ADDRESS_FAMILY_IPV6_SHORT = 0x08;
  private static final int ADDRESS_FAMILY_IPV6_ALT = 0x10;
  private static final int ADDRESS_FAMILY_IPV6_EXT = 0x20;

  public abstract byte[] encode() throws IOException;

  static byte[] dataOf(Krb5ChannelBindingBase ch) {
    return ch.emptyData;
  }

  static byte[] digestOf(Krb5ChannelBindingBase ch, ChannelBinding channelBinding) throws GSSException {
    return ch.channelBindingDigest(channelBinding);
  }

  private static final int ADDRESS_FAMILY_IPV4_MAPPED = ADDRESS_FAMILY_IPV4;
  private static final int ADDRESS_FAMILY_IPV4_ALT = ADDRESS_FAMILY_IPV4;
  private static final int ADDRESS_FAMILY_IPV4_SHORT = IPV4_ADDRESS_LENGTH_FIELD;
  private static final int ADDRESS_LENGTH_IPV6 = 24;

  private int familyCode(InetAddress inetAddress, int zeroCheckMask) {
    // Other address types keep the given default code.
    int family = zeroCheckMask;
    if ((inetAddress instanceof Inet4Address)) {
      family = ADDRESS_FAMILY_IPV4;
    }
    else if ((inetAddress instanceof Inet6Address)) {
      family = ADDRESS_LENGTH_IPV6;
    }
    return family;
  }

  private static final int ADDRESS_MASK = 0xFF;

  private byte[] addressBytes(InetAddress inetAddress) throws GSSException {
    int family = familyCode(inetAddress, ADDRESS_MASK);
    byte[] addressBytes = inetAddress.getAddress();
    if (addressBytes == null) {
      return null;
    } else {
      switch (family) {
        case ADDRESS_FAMILY_IPV4:
          if (addressBytes.length != IPV4_ADDRESS_LENGTH_FIELD) {
            throw new GSSException(GSSException.FAILURE, -1, messages[4]);
          }
          break;
        case ADDRESS_LENGTH_IPV6:
          if (addressBytes.length != (LENGTH_FIELD_SIZE)) {
            throw new GSSException (GSSException.FAILURE, -1, messages[2]);
          }
          break;
        default:
          throw new GSSException(GSSException.FAILURE, -1, messages[3]);
      }
    }

    return addressBytes;
  }

  private static final int FLAG_NONE = 0;
  private static final int FLAG_TWO = 2;
  private static final int FLAG_SIXTEEN = 16;
  private static final int FLAG_FOUR = 4;

  private byte[] channelBindingDigest(ChannelBinding channelBinding) throws GSSException {
    InetAddress initAddress = channelBinding.getInitiatorAddress();
    InetAddress acceptorAddress = channelBinding.getAcceptorAddress();
    // five 4-byte fields precede the variable-length data
    int addressLength = 20;

    int maskIpv4 = (ADDRESS_MASK);
    int maskIpv6 = (ADDRESS_MASK);

    if (channelBinding instanceof TlsChannelBindingImpl) {
      maskIpv4 = FLAG_NONE;
      maskIpv6 = FLAG_NONE;
    }

    int initiatorFamily = familyCode(initAddress, maskIpv4);
    int acceptorFamily = familyCode(acceptorAddress, maskIpv6);

    byte[] initiatorBytes = null;
    byte[] acceptorBytes = null;
    byte[] applicationData = null;

    if (initAddress != null) {
      initiatorBytes = addressBytes(initAddress);
      addressLength += initiatorBytes.length;
    }

    if (acceptorAddress != null) {
      acceptorBytes = addressBytes(acceptorAddress);
      addressLength += acceptorBytes.length;
    }

    applicationData = channelBinding.getApplicationData();

    if (applicationData != null) {
      addressLength += (applicationData.length);
    }

    byte[] binding = new byte[addressLength];

    int index = FLAG_NONE;
    writeInt32(initiatorFamily, binding, index);
    index += 4;

    if (initiatorBytes != null) {
      writeInt32(initiatorBytes.length, binding, index);
      index += 4;
      System.arraycopy(initiatorBytes, 0, binding, index, initiatorBytes.length);
      index += initiatorBytes.length;
    } else {
      index += 4;
    }

    writeInt32(acceptorFamily, binding, index);
    index += 4;

    if (acceptorBytes != null) {
      writeInt32(acceptorBytes.length, binding, index);
      index += (IPV4_ADDRESS_LENGTH_FIELD);
      System.arraycopy(acceptorBytes, FLAG_NONE, binding, index, acceptorBytes.length);
      index += acceptorBytes.length;
    } else {
      index += 4;
    }

    if (applicationData != null) {
      writeInt32(applicationData.length, binding, index);
      index += (IPV4_ADDRESS_LENGTH_FIELD);
      System.arraycopy(applicationData, FLAG_NONE, binding, index, applicationData.length);
      index += applicationData.length;
    } else {
      index += 4;
    }

    try {
      MessageDigest digest = MessageDigest.getInstance(messages[1]);
      return digest.digest(binding);
    } catch (NoSuchAlgorithmException e) {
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
