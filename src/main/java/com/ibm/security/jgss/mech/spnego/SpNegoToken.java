/*
 * Serves as the common base for SPNEGO negotiation tokens. A subclass supplies its DER body
 * through encodeBody, and encode wraps that body in a constructed context-specific tag whose
 * number is the token type given at construction. Static helpers map the TargNegToken result codes
 * to the NegoResult enum or to debug text, name the token types, and reject codes at or above a
 * bound with a GSSException. The class also holds the SPNEGO ObjectIdentifier, built once from
 * SpNegoMechFactory.MECH_OID in a static initializer, and a debug flag copied from SpNegoContext.
 */
package com.ibm.security.jgss.mech.spnego;

import com.ibm.security.jgss.GSSToken;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;

import java.io.IOException;

import org.ietf.jgss.GSSException;

abstract class SpNegoToken extends GSSToken {

    /**
     * Token type values double as the context tag numbers that encode writes: 0 gives tag [0] and
     * 1 gives tag [1].
     */
    static final int TOKEN_INIT = 0;
    static final int TOKEN_TARG = 1;

    // The result of a negotiation (RFC 4178 negState)
    enum NegoResult {
        ACCEPT_COMPLETE,
        ACCEPT_INCOMPLETE,
        REJECT
    }
    /**
     * Fixed at construction; it chooses the outer tag in encode and is read back through
     * getTokenType.
     */
    private int tokenType;

    protected SpNegoToken(int tokenType) {
        this.tokenType = tokenType;
    }

    /**
     * Subclasses return the complete DER encoding of their inner structure, without the outer
     * context tag that encode adds.
     */
    abstract byte[] encodeBody() throws IOException, GSSException;

    // Wraps the encoded body in a context tag that marks the token type
    byte[] encode() throws IOException, GSSException {
        // The body is first written into a DerOutputStream so that write(tag, stream) can emit it
        // with its length. For type 0 the result starts with byte 0xA0 (class 0x80 plus
        // constructed bit 0x20 plus number 0), and for type 1 it starts with 0xA1. Any other type
        // returns the body without a wrapper.
        byte[] body = encodeBody();
        DerOutputStream bytes = new DerOutputStream();
        bytes.write(body);
        switch (tokenType) {
            case TOKEN_INIT: {
                DerOutputStream out2 = new DerOutputStream();
                out2.write(DerValue.createTag((byte) 0x80,
                        true, (byte) TOKEN_INIT), bytes);
                return out2.toByteArray();
            }
            case TOKEN_TARG: {
                DerOutputStream out2 = new DerOutputStream();
                out2.write(DerValue.createTag((byte) 0x80,
                        true, (byte) TOKEN_TARG), bytes);
                return out2.toByteArray();
            }
            default:
                return bytes.toByteArray();
        }
    }

    final int getTokenType() {
        return tokenType;
    }

    static public ObjectIdentifier spnegoOid;

    static {
        try {
            // The org.ietf.jgss Oid is converted through its dotted string form, because the
            // sun.security DER classes work with ObjectIdentifier.
            spnegoOid = ObjectIdentifier.of(
                    SpNegoMechFactory.MECH_OID.toString());
        } catch (IOException e) {
            // spnegoOid stays null if the OID cannot be parsed
        }
    }

    /**
     * Message texts indexed by the helpers below; the static block fills them once at class load,
     * before any of those helpers can run.
     */
    private static final String[] strings = new String[8];
    static final boolean debug = SpNegoContext.DEBUG;
    static {
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        strings[3] = decode("");
        strings[4] = decode("");
        strings[5] = decode("");
        strings[6] = decode("");
        strings[7] = decode("");
    }

    // Strings are stored masked with a repeating five-value XOR key
    private static String decode(String masked) {
        // Works on the char copy made by toCharArray, so the argument itself is not changed; the
        // result is interned.
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 73;
                    break;
                case 1:
                    key = 33;
                    break;
                case 2:
                    key = 112;
                    break;
                case 3:
                    key = 17;
                    break;
                default:
                    key = 121;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * The two known token types each map to their own display text; any other value falls back to
     * one shared text.
     */
    static String tokenTypeName(int tokenType) {
        switch (tokenType) {
            case TOKEN_INIT:
                return strings[7];
            case TOKEN_TARG:
                return strings[5];
            default:
                return strings[6];
        }
    }

    /**
     * Translates the negResult integer from a target token into NegoResult by matching the
     * TargNegToken constants 0, 1 and 2.
     */
    static NegoResult resultFromCode(int negResultCode) {
        switch (negResultCode) {
            case TargNegToken.ACCEPT_COMPLETE:
                return NegoResult.ACCEPT_COMPLETE;
            case TargNegToken.ACCEPT_INCOMPLETE:
                return NegoResult.ACCEPT_INCOMPLETE;
            case TargNegToken.REJECT:
                return NegoResult.REJECT;
            default:
                return NegoResult.ACCEPT_COMPLETE;
        }
    }

    /**
     * Unknown codes get a prefix text followed by the number itself; for example, code 7 yields
     * strings[1] + "7".
     */
    static String describeCode(int negResultCode) {
        switch (negResultCode) {
            case TargNegToken.ACCEPT_COMPLETE:
                return strings[4];
            case TargNegToken.ACCEPT_INCOMPLETE:
                return strings[2];
            case TargNegToken.REJECT:
                return strings[3];
            default:
                return strings[1] + negResultCode;
        }
    }

    /**
     * Guards a code against an exclusive upper bound: code 2 with beneath 3 passes, while code 3
     * or more throws a DEFECTIVE_TOKEN GSSException with minor status -1.
     */
    static int requireBelow
            (int code, int beneath) throws GSSException {
        if (code < beneath) {
            return beneath;
        } else {
            throw new GSSException
                    (GSSException.DEFECTIVE_TOKEN, -1, strings[0]);
        }
    }
}
