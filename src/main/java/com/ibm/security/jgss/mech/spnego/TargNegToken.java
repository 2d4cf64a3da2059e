/*
 * Represents the SPNEGO target's response token, holding the optional negResult, supportedMech,
 * responseToken and mechListMIC fields. One constructor builds the token from values for sending
 * and clones the byte arrays. The other parses a DER sequence whose elements are told apart by
 * their context tag numbers 0 to 3. encodeBody writes whichever fields are set back under the same
 * tags, and the inherited encode then wraps the sequence in tag [1]. When Microsoft interop mode
 * is on, a received MIC is ignored, and on output the response token can also be sent in the MIC
 * slot.
 */
package com.ibm.security.jgss.mech.spnego;

import sun.security.util.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import sun.security.jgss.GSSUtil;
import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;

import java.io.IOException;
import java.util.ArrayList;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

class TargNegToken extends SpNegoToken {
    /**
     * negResult values from the negState enumeration; SpNegoToken maps these to NegoResult and to
     * debug text.
     */
    public static final int ACCEPT_COMPLETE = 0;
    public static final int ACCEPT_INCOMPLETE = 1;
    public static final int REJECT = 2;
    /**
     * Each field is null when absent; encodeBody emits only non-null fields, and decode sets only
     * the fields present in the input.
     */
    private Integer negResult;
    private Oid mechanism;
    private byte[] responseToken;
    private byte[] mechListMIC;

    private static final String[] strings = new String[12];
    private static final Debug debug = new Debug();
    private static final HexDumpEncoder hexEncoder = new HexDumpEncoder();
    /**
     * Read once for each instance, when that instance is constructed.
     */
    private boolean debugOn = debug.on(Debug.OPTS_CAT_CONTEXT);

    public TargNegToken(Integer negResult, Oid mechanism,
                        byte[] responseToken, byte[] mechListMIC) {
        super(TOKEN_TARG);

        this.negResult = negResult;
        this.mechanism = mechanism;
        // The arrays are cloned, so later changes to the caller's arrays do not alter the token.
        if (responseToken != null)
            this.responseToken = responseToken.clone();
        if (mechListMIC != null)
            this.mechListMIC = mechListMIC.clone();
    }

    public TargNegToken(DerInputStream input) throws IOException, GSSException {
        super(TOKEN_TARG);
        // Parsing happens inside the constructor, so a malformed token surfaces as an IOException
        // or GSSException from new.
        this.decode(input);
    }

    private void decode(DerInputStream input) throws IOException, GSSException {
        // SEQUENCE {
        //     negResult     [0] ENUMERATED,
        //     supportedMech [1] MechType,
        //     responseToken [2] OCTET STRING,
        //     mechListMIC   [3] OCTET STRING }
        DerValue[] values = input.getSequence(3);
        int tag;

        if (values.length > 0) {
            // Values can be optional, process if we have any
            for (int i = 0; i < values.length; i++) {
                // The low five bits of the identifier byte give the context tag number; for
                // example, 0xA2 & 0x1F = 2 selects responseToken. Elements are accepted in any
                // order, and a repeated tag overwrites the earlier value.
                tag = values[i].getTag() & 0x1F;
                switch (tag) {
                    case 0x00:
                        this.negResult = new Integer(values[i].getData().
                                getEnumerated());
                        break;
                    case 0x01:
                        // The DER ObjectIdentifier is converted through its string form into the
                        // GSS Oid type.
                        this.mechanism = new Oid(values[i].getData().
                                getOID().toString());
                        break;
                    case 0x02:
                        this.responseToken = values[i].getData().
                                getOctetString();
                        break;
                    case 0x03:
                        // MS interop mode workaround - ignore mechListMIC
                        if (!GSSUtil.useMSInterop()) {
                            this.mechListMIC = values[i].getData().
                                    getOctetString();
                            if (this.debugOn)
                                debug.out(Debug.OPTS_CAT_CONTEXT, strings[1] +
                                        toHex(this.mechListMIC));
                        }
                        break;
                    default:
                        // Any tag number above 3 rejects the whole token.
                        throw new IOException(strings[0]);
                }
            }
        }
        return;
    }

    byte[] encodeBody() throws IOException {
        DerOutputStream out = null;
        ArrayList<DerValue> v = new ArrayList<DerValue>();
        DerValue[] values;

        // Each present field is DER-encoded on its own and placed inside an explicit constructed
        // tag [n]. The tag numbers match those decode expects, and the fields go out in the order
        // 0, 1, 2, 3.
        if (this.negResult != null) {
            out = new DerOutputStream();
            out.putEnumerated(this.negResult);
            v.add(new DerValue(DerValue.createTag((byte) 0x80, true,
                            (byte) 0x00),
                    out.toByteArray()));
        }
        if (this.mechanism != null) {
            out = new DerOutputStream();
            out.putOID(ObjectIdentifier.of(this.mechanism.toString()));
            v.add(new DerValue(DerValue.createTag((byte) 0x80, true,
                            (byte) 0x01),
                    out.toByteArray()));
        }
        if (this.responseToken != null) {
            out = new DerOutputStream();
            out.putOctetString(this.responseToken);
            v.add(new DerValue(DerValue.createTag((byte) 0x80, true,
                            (byte) 0x02),
                    out.toByteArray()));
        }
        if (this.mechListMIC != null) {
            out = new DerOutputStream();
            out.putOctetString(this.mechListMIC);
            v.add(new DerValue(DerValue.createTag((byte) 0x80, true,
                            (byte) 0x03),
                    out.toByteArray()));
            // MS interop workaround for mech list MIC
        } else if (GSSUtil.useMSInterop() && this.responseToken != null) {
            // In this branch no MIC is set, so the responseToken encoding is also placed under tag
            // [3], and the output carries the same bytes under both [2] and [3].
            if (this.debugOn)
                debug.out(Debug.OPTS_CAT_CONTEXT, strings[11]);
            out = new DerOutputStream();
            out.putOctetString(this.responseToken);
            v.add(new DerValue(DerValue.createTag((byte) 0x80, true,
                            (byte) 0x03),
                    out.toByteArray()));
        }
        if (this.debugOn) {
            debug.out(Debug.OPTS_CAT_CONTEXT, strings[9] + GSSUtil.useMSInterop());
            debug.out(Debug.OPTS_CAT_CONTEXT, strings[10] + this.toString());
        }
        if (this.mechListMIC != null) {
            System.out.println(strings[8]);
        }
        // The collected elements become one SEQUENCE; with no fields set, the result is an empty
        // sequence.
        values = new DerValue[v.size()];
        v.toArray(values);
        out = new DerOutputStream();
        out.putSequence(values);
        return out.toByteArray();
    }

    /**
     * Each getter returns null when its field was not set or was absent from the parsed token; in
     * MS interop mode, getMechListMIC stays null after decode.
     */
    public Integer getNegResult() {
        return this.negResult;
    }

    public Oid getMechanism() {
        return this.mechanism;
    }

    public byte[] getResponseToken() {
        return this.responseToken;
    }

    public byte[] getMechListMIC() {
        return this.mechListMIC;
    }

    @Override
    public String toString() {
        // Builds a debug description with fixed opening and closing texts around each present
        // field, with byte arrays shown as hex dumps.
        StringBuffer buf = new StringBuffer();

        buf.append(strings[2]);
        if (this.negResult != null)
            buf.append(strings[4] + negResult.toString());
        if (this.mechanism != null)
            buf.append(strings[5] + mechanism.toString());
        if (this.responseToken != null)
            buf.append(strings[3] + toHex(responseToken));
        if (this.mechListMIC != null)
            buf.append(strings[7] + toHex(mechListMIC));
        buf.append(strings[6]);

        return buf.toString();
    }

    // Hex dump of the bytes for debug output
    private String toHex(byte[] data) {
        // One static encoder serves all instances.
        return hexEncoder.encode(data).toString();
    }

    static {
        // Error and debug texts used by decode, encodeBody and toString, filled once when the
        // class loads.
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        strings[3] = decode("");
        strings[4] = decode("");
        strings[5] = decode("");
        strings[6] = decode("");
        strings[7] = decode("");
        strings[8] = decode("");
        strings[9] = decode("");
        strings[10] = decode("");
        strings[11] = decode("");
    }

    // Strings are stored masked with a repeating five-value XOR key
    private static String decode(String masked) {
        // Follows the same routine as SpNegoToken.decode but with its own key values; the
        // characters are copied, so the argument is not changed.
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 102;
                    break;
                case 1:
                    key = 6;
                    break;
                case 2:
                    key = 121;
                    break;
                case 3:
                    key = 22;
                    break;
                default:
                    key = 40;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
