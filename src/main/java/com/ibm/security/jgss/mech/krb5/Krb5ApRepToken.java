/*
 * Builds and parses the Kerberos AP-REP reply token of a GSS context exchange. The first
 * constructor creates a reply from a received AP-REQ, optionally with a subkey, and records that
 * subkey and the reply's sequence number in the Krb5Context. encode then places the reply message
 * behind a two-byte token type. The second constructor reads a framed reply from a stream, checks
 * its type, and decodes it against the service credentials and the earlier request. It then stores
 * any subkey and the initial sequence number in the context.
 */
package com.ibm.security.jgss.mech.krb5;

import sun.security.action.GetBooleanAction;
import sun.security.krb5.Credentials;
import sun.security.krb5.EncryptionKey;
import sun.security.krb5.KrbApRep;
import sun.security.krb5.KrbApReq;
import sun.security.krb5.KrbException;
import sun.security.util.DerValue;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;

import org.ietf.jgss.GSSException;

class Krb5ApRepToken extends Krb5ChannelBindingBase {

    /**
     * The ApRep message for this token.
     */
    private KrbApRep apRep = null;

    /**
     * Creates a new token from the given request.
     */
    public Krb5ApRepToken(Krb5Context context, KrbApReq krbApReq) throws KrbException, IOException, GSSException {

        // GetBooleanAction yields true only when the system property named by messages[1] is set
        // to "true", ignoring case. Wrapping it in doPrivileged runs the lookup with this code's
        // own privileges.
        boolean useSubKey = AccessController.doPrivileged(
                new GetBooleanAction(messages[1]));

        // Stays null when the property is off, so KrbApRep is built without a subkey and the
        // context's AP-REP key is left untouched.
        EncryptionKey subKey = null;
        if (useSubKey) {
            subKey = new EncryptionKey(krbApReq.getCreds().getSessionKey());

            // store subKey
            context.setSessionKey(Krb5Context.KEY_TYPE_AP_REP, subKey);
        }

        // The sequence number stored next is read from this KrbApRep, so the context update must
        // come after its construction.
        apRep = new KrbApRep(krbApReq, true, subKey);

        // store response sequence number
        context.setSeqNumber(apRep.getSeqNumber().intValue());
    }

    /**
     * Reads a token from the given stream.
     */
    public Krb5ApRepToken(Krb5Context context, Credentials serviceCreds, KrbApReq apReq, InputStream krbInput) throws IOException, GSSException, KrbException {

        // check the token type
        int id = (krbInput.read() << 8) | krbInput.read();
        // The first two bytes form a big-endian type; for example, 0x02 then 0x00 gives 0x200. A
        // stream already at its end makes both reads return -1, so id becomes -1 and the token is
        // rejected.
        if (id != Krb5TokenConstants.TYPE_ACCEPT) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, -1, messages[0]);
        }

        byte[] bytes = new DerValue(krbInput).toByteArray();
        // Only the DER value following the type bytes is handed to KrbApRep, which checks it
        // against serviceCreds and apReq.
        KrbApRep rep = new KrbApRep(bytes, serviceCreds, apReq);

        // extract subKey and sequence number if available
        EncryptionKey subKey = rep.getSubKey();
        if (subKey != null) {
            context.setSessionKey(Krb5Context.KEY_TYPE_AP_REP, subKey);
        }

        Integer seqInteger = rep.getSeqNumber();
        // A reply that carries no sequence number starts the context's sequence at 0.
        int seq = seqInteger == null ? 0 : seqInteger.intValue();
        context.setInitialSeqNumber(seq);
    }

    @Override
    public final byte[] encode() throws IOException {
        // The token is the two type bytes followed by the reply message. For example, a 100-byte
        // message gives a 102-byte token with TYPE_ACCEPT in bytes 0 and 1.
        byte[] message = apRep.getMessage();
        byte[] token = new byte[2 + message.length];
        writeInt16(TYPE_ACCEPT, token, 0);
        System.arraycopy(message, 0, token, 2, message.length);
        return token;
    }


    private static final String[] messages;
    static {
        messages = new String[] {
            decode(""),
            decode("")
        };
    }

    // Restores an obfuscated string literal.
    private static String decode(String encoded) {
        // XORs each character with a key chosen by its position modulo 5 (positions 0 and 5 use 7,
        // positions 1 and 6 use 58, and so on), then interns the result.
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 7;
                    break;
                case 1:
                    key = 58;
                    break;
                case 2:
                    key = 120;
                    break;
                case 3:
                    key = 59;
                    break;
                default:
                    key = 37;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }
}
