/*
 * Holds the two-byte GSS token type codes that the Kerberos token classes use, along with the
 * mechanism OID, and maps type codes to message text. The static initializer fills the messages
 * table before it converts the mechanism OID taken from Krb5MechFactory. If that conversion throws
 * IOException, KRB5_MECH_OID keeps its default of null.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.GSSToken;
import sun.security.util.ObjectIdentifier;

import java.io.IOException;

abstract class Krb5TokenConstants extends GSSToken {
	public static final int TYPE_INIT_OR_ACCEPT = 0x300;

	public static final int TYPE_INIT = 0x100;
	public static final int TYPE_ACCEPT = 0x200;
	public static final int TYPE_AP_REQ = 0x101;
	public static final int TYPE_AP_REP = 0x201;
	public static final int TYPE_ERROR = 0x404;
	public static final int TYPE_MIC    = 0x504;

	public static ObjectIdentifier KRB5_MECH_OID;

	private static final String[] messages;

	static {
		messages = new String[] {
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode("")
		};
		try {
			KRB5_MECH_OID = ObjectIdentifier.of(Krb5MechFactory.MECH_OID.toString());
		} catch (IOException ioe) {
		}
	}

	/**
	 * Returns the message text for the given token type.
	 */
	public static String describeType(int type) {
		// TYPE_INIT and TYPE_ACCEPT share messages[4]. Any code not listed here, including
		// TYPE_INIT_OR_ACCEPT, falls through to messages[3].
		switch (type) {
		case TYPE_MIC:
			return messages[1];
		case TYPE_ERROR:
			return messages[2];
		case TYPE_INIT:
		case TYPE_ACCEPT:
			return messages[4];
		case TYPE_AP_REQ:
			return messages[5];
		case TYPE_AP_REP:
			return messages[0];
		}

		return messages[3];
	}

	// Restores an obfuscated string literal.
	private static String decode(String encoded) {
		// XORs each character with a key chosen by its position modulo 5 (positions 0 and 5 use
		// 45, positions 1 and 6 use 1, and so on), then interns the result.
		char[] chars = encoded.toCharArray();
		int index = 0;
		while (index < chars.length) {
			int key;
			switch (index % 5) {
			case 0:
				key = 45;
				break;
			case 1:
				key = 1;
				break;
			case 2:
				key = 64;
				break;
			case 3:
				key = 74;
				break;
			default:
				key = 41;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		}
		return new String(chars).intern();
	}
}
