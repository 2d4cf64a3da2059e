/*
 * Checks the SPNEGO response token against its DER form, encoding each token and then decoding it
 * again. The decode helper also checks the outer tag. The sun.security.spnego.msinterop system
 * property changes how the MIC field is handled in both directions, so the @AfterEach method
 * clears it. Each test therefore starts with the default setting, in which an incoming MIC is
 * dropped. It also checks the static maps from result codes and the SPNEGO OID.
 */
package com.ibm.security.jgss.mech.spnego;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.HexDumpEncoder;

/**
 * The SPNEGO negTokenResp (RFC 4178 4.2.2).
 */
class TargNegTokenTest {

    /**
     * The oid helper turns the checked GSSException into an unchecked one, so the OID can be built
     * in a static field initializer.
     */
    static final Oid KRB5 = oid("1.2.840.113554.1.2.2");

    static Oid oid(String s) {
        try {
            return new Oid(s);
        } catch (GSSException e) {
            throw new IllegalStateException(e);
        }
    }

    @AfterEach
    void interopDefault() {
        System.clearProperty("sun.security.spnego.msinterop");
    }

    static TargNegToken decode(byte[] encoded) throws Exception {
        DerValue outer = new DerValue(encoded);
        assertEquals((byte) 0xa1, outer.getTag(), "the [1] tag of a response token");
        // The token is built from the inner data stream, after the [1] wrapper has been checked
        // and stripped.
        return new TargNegToken(outer.getData());
    }

    @Test
    void encodesAndDecodesTheFields() throws Exception {
        // Interop mode is turned off, so the MIC goes through unchanged in both directions.
        System.setProperty("sun.security.spnego.msinterop", "false");
        byte[] response = {1, 2, 3};
        byte[] mic = {9, 8};
        TargNegToken token = new TargNegToken(TargNegToken.ACCEPT_INCOMPLETE, KRB5, response, mic);
        assertEquals(SpNegoToken.TOKEN_TARG, token.getTokenType());
        TargNegToken decoded = decode(token.encode());
        assertEquals(TargNegToken.ACCEPT_INCOMPLETE, decoded.getNegResult().intValue());
        assertEquals(KRB5, decoded.getMechanism());
        assertArrayEquals(response, decoded.getResponseToken());
        assertArrayEquals(mic, decoded.getMechListMIC());
        assertTrue(decoded.toString().contains(new HexDumpEncoder().encode(response)));

        // A token with every field null encodes to an empty sequence, and the absent fields decode
        // as null.
        TargNegToken empty = decode(new TargNegToken(null, null, null, null).encode());
        assertNull(empty.getNegResult());
        assertNull(empty.getResponseToken());
    }

    @Test
    void msInteropIgnoresAndRepeatsTheMechListMic() throws Exception {
        byte[] response = {1, 2, 3};
        // The property is unset here, so the default interop mode drops the incoming MIC when
        // decoding.
        TargNegToken withMic = decode(new TargNegToken(0, KRB5, response, new byte[] {7}).encode());
        assertNull(withMic.getMechListMIC());
        // The encode must happen before the property changes: with a null MIC, interop encoding
        // writes the response token in the MIC field, and that copy only shows up once decoding
        // keeps MICs.
        byte[] encoded = new TargNegToken(0, KRB5, response, null).encode();
        System.setProperty("sun.security.spnego.msinterop", "false");
        assertArrayEquals(response, decode(encoded).getMechListMIC(),
                "encoded in interop mode: the response token stands for the MIC");
    }

    @Test
    void refusesUnknownTags() throws Exception {
        DerOutputStream field = new DerOutputStream();
        field.putOctetString(new byte[] {1});
        DerOutputStream seq = new DerOutputStream();
        // A response token only has fields [0] to [3], so a constructed context tag [5] holding an
        // octet string must fail with an IOException.
        seq.putSequence(new DerValue[] {new DerValue(DerValue.createTag((byte) 0x80, true, (byte) 5),
                field.toByteArray())});
        assertThrows(IOException.class, () -> new TargNegToken(new DerValue(seq.toByteArray()).toDerInputStream()));
    }

    @Test
    void mapsResultCodesAndStates() throws Exception {
        assertEquals(SpNegoToken.NegoResult.ACCEPT_COMPLETE, SpNegoToken.resultFromCode(TargNegToken.ACCEPT_COMPLETE));
        assertEquals(SpNegoToken.NegoResult.ACCEPT_INCOMPLETE,
                SpNegoToken.resultFromCode(TargNegToken.ACCEPT_INCOMPLETE));
        assertEquals(SpNegoToken.NegoResult.REJECT, SpNegoToken.resultFromCode(TargNegToken.REJECT));
        // Unknown code 7 maps to ACCEPT_COMPLETE, and describeCode shows it as the bare number.
        assertEquals(SpNegoToken.NegoResult.ACCEPT_COMPLETE, SpNegoToken.resultFromCode(7));
        assertEquals("7", SpNegoToken.describeCode(7));
        // For 1 below a bound of 2 it returns 2. A value equal to the bound fails with
        // DEFECTIVE_TOKEN.
        assertEquals(2, SpNegoToken.requireBelow(1, 2));
        assertEquals(GSSException.DEFECTIVE_TOKEN,
                assertThrows(GSSException.class, () -> SpNegoToken.requireBelow(2, 2)).getMajor());
        assertEquals("1.3.6.1.5.5.2", SpNegoToken.spnegoOid.toString());
    }
}
