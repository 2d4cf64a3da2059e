/*
 * Checks Kerberos per-message tokens between two established contexts, one initiator and one
 * acceptor, taken from Krb5ContextTest.established through contexts(). Each test builds fresh
 * contexts, so sequence-number state never carries between tests. The JDK's own Kerberos mechanism
 * serves as an outside peer: the framed helper adds the outer framing that ours leaves off, and
 * messages then flow in both directions. A single-DES key is set into established contexts to
 * reach the older token format, and a key with no token format must be refused. TestRealm.start
 * must run first, because every context needs the realm's KDC.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.TestRealm;
import com.ibm.security.jgss.spi.GSSContextSpi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sun.security.krb5.EncryptionKey;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;

/**
 * Wrap, unwrap and MIC tokens on contexts established against the realm
 * (RC4-HMAC session keys), with the JDK's own mechanism as an RFC peer.
 */
class Krb5PerMessageTest {

    /**
     * The message is 19 bytes long, which sets the padded lengths checked in the DES test.
     */
    static final byte[] MESSAGE = "The quick brown fox".getBytes(StandardCharsets.UTF_8);

    @BeforeAll
    static void realm() throws Exception {
        TestRealm.start();
    }

    /**
     * Returns nothing on success and fails the test unless the call throws a GSSException with
     * exactly this major code.
     */
    static void assertMajor(int major, org.junit.jupiter.api.function.Executable call) {
        assertEquals(major, assertThrows(GSSException.class, call).getMajor());
    }

    @Test
    void wrapsAndUnwrapsBothWaysWithAndWithoutConfidentiality() throws Exception {
        Krb5Context[] pair = contexts();
        // Index 0 is the initiator and 1 the acceptor, so the two passes cover both directions.
        for (int i = 0; i < 2; i++) {
            Krb5Context from = pair[i];
            Krb5Context to = pair[1 - i];
            for (boolean conf : new boolean[] {true, false}) {
                MessageProp prop = new MessageProp(0, conf);
                byte[] token = from.wrap(MESSAGE, 0, MESSAGE.length, prop);
                assertEquals(conf, prop.getPrivacy());
                // ISO-8859-1 maps each byte to one char, so this substring test is a byte search:
                // the plain message may appear in the token only when confidentiality is off.
                assertEquals(conf, !new String(token, StandardCharsets.ISO_8859_1).contains(new String(MESSAGE, StandardCharsets.ISO_8859_1)));
                // The receiver's prop starts with the opposite privacy flag, so the next check
                // proves unwrap overwrites it instead of leaving the caller's value.
                MessageProp received = new MessageProp(0, !conf);
                assertArrayEquals(MESSAGE, to.unwrap(token, 0, token.length, received));
                assertEquals(conf, received.getPrivacy());
                // The tokens are read in the order they were sent, so none may be flagged as
                // duplicate, gap or old.
                assertFalse(received.isDuplicateToken() || received.isGapToken() || received.isOldToken());
            }
        }
    }

    @Test
    void everyEntryPointRoundTrips() throws Exception {
        Krb5Context[] pair = contexts();
        Krb5Context initiator = pair[0];
        Krb5Context acceptor = pair[1];

        // The nonzero offsets 10 and 5 catch any entry point that ignores its offset and writes at
        // or reads from index 0.
        byte[] out = new byte[200];
        int length = initiator.wrapInto(MESSAGE, 0, MESSAGE.length, out, 10, new MessageProp(true));
        byte[] data = new byte[100];
        int n = acceptor.unwrapInto(out, 10, length, data, 5, new MessageProp(true));
        assertArrayEquals(MESSAGE, Arrays.copyOfRange(data, 5, 5 + n));

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        acceptor.wrapToStream(MESSAGE, 0, MESSAGE.length, stream, new MessageProp(true));
        n = initiator.unwrapStreamInto(new ByteArrayInputStream(stream.toByteArray()), data, 0, new MessageProp(true));
        assertArrayEquals(MESSAGE, Arrays.copyOf(data, n));

        stream.reset();
        initiator.wrap(gradually(MESSAGE), stream, new MessageProp(true));
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        acceptor.unwrap(new ByteArrayInputStream(stream.toByteArray()), plain, new MessageProp(true));
        assertArrayEquals(MESSAGE, plain.toByteArray());

        byte[] mic = acceptor.getMIC(MESSAGE, 0, MESSAGE.length, new MessageProp(false));
        initiator.verifyMIC(mic, 0, mic.length, MESSAGE, 0, MESSAGE.length, new MessageProp(false));
        stream.reset();
        initiator.getMIC(gradually(MESSAGE), stream, new MessageProp(false));
        mic = stream.toByteArray();
        acceptor.verifyMIC(mic, 0, mic.length, MESSAGE, 0, MESSAGE.length, new MessageProp(false));
        mic = initiator.getMIC(MESSAGE, 0, MESSAGE.length, new MessageProp(false));
        acceptor.verifyMIC(new ByteArrayInputStream(mic), gradually(MESSAGE), new MessageProp(false));

        // The limit is exact: limit bytes wrap to at most 200 bytes, and one byte more must go
        // over.
        int limit = initiator.getWrapSizeLimit(0, true, 200);
        assertTrue(initiator.wrap(new byte[limit], 0, limit, new MessageProp(true)).length <= 200);
        assertTrue(initiator.wrap(new byte[limit + 1], 0, limit + 1, new MessageProp(true)).length > 200);
    }

    @Test
    void detectsChangedReplayedAndEarlyTokens() throws Exception {
        Krb5Context[] pair = contexts();
        byte[] token = pair[0].wrap(MESSAGE, 0, MESSAGE.length, new MessageProp(true));
        byte[] changed = token.clone();
        // One flipped bit near the end of the token must fail the integrity check, not decoding.
        changed[changed.length - 3] ^= 1;
        assertMajor(GSSException.BAD_MIC, () -> pair[1].unwrap(changed, 0, changed.length, new MessageProp(true)));
        byte[] mic = pair[0].getMIC(MESSAGE, 0, MESSAGE.length, new MessageProp(false));
        byte[] other = MESSAGE.clone();
        other[0] ^= 1;
        assertMajor(GSSException.BAD_MIC,
                () -> pair[1].verifyMIC(mic, 0, mic.length, other, 0, other.length, new MessageProp(false)));
        // a token sent back to its own side comes from the wrong direction
        assertMajor(GSSException.BAD_MIC, () -> pair[0].unwrap(token, 0, token.length, new MessageProp(true)));
        // Cutting the token to 30 bytes makes it too short to parse, which is reported as
        // DEFECTIVE_TOKEN rather than BAD_MIC.
        byte[] truncated = Arrays.copyOf(token, 30);
        assertMajor(GSSException.DEFECTIVE_TOKEN, () -> pair[1].unwrap(truncated, 0, 30, new MessageProp(true)));

        MessageProp first = new MessageProp(true);
        // The rejected attempts above did not record this token, so its first good unwrap is not a
        // duplicate.
        pair[1].unwrap(token, 0, token.length, first);
        assertFalse(first.isDuplicateToken());
        MessageProp replay = new MessageProp(true);
        pair[1].unwrap(token, 0, token.length, replay);
        assertTrue(replay.isDuplicateToken());
        // This token is wrapped and dropped, so the next one arrives past a skipped sequence
        // number and is flagged as a gap.
        pair[0].wrap(MESSAGE, 0, MESSAGE.length, new MessageProp(true));
        byte[] later = pair[0].wrap(MESSAGE, 0, MESSAGE.length, new MessageProp(true));
        MessageProp gap = new MessageProp(true);
        pair[1].unwrap(later, 0, later.length, gap);
        assertTrue(gap.isGapToken());

        // The initiator has not run its handshake, so both calls must fail with NO_CONTEXT.
        GSSContextSpi fresh = Krb5ContextTest.initiator(null);
        assertMajor(GSSException.NO_CONTEXT, () -> fresh.wrap(MESSAGE, 0, 1, new MessageProp(true)));
        assertMajor(GSSException.NO_CONTEXT, () -> fresh.unwrap(token, 0, token.length, new MessageProp(true)));
    }

    /**
     * The JDK's mechanism accepts our context and reads and writes the
     * RFC 4757 tokens that ours write and read.
     */
    @Test
    void interoperatesWithTheJdkMechanism() throws Exception {
        Oid krb5 = new Oid("1.2.840.113554.1.2.2");
        GSSManager manager = GSSManager.getInstance();
        // The JDK acceptor takes a null name with ACCEPT_ONLY, so its credential comes from its
        // own configuration.
        GSSContext jdk = manager.createContext(manager.createCredential(null, GSSCredential.INDEFINITE_LIFETIME,
                krb5, GSSCredential.ACCEPT_ONLY));
        GSSContextSpi ours = Krb5ContextTest.initiator(null);
        // Our first token is unframed, so framed wraps it before the JDK sees it. The JDK's reply
        // comes back framed, and DerValue removes its outer tag before our initiator reads on from
        // offset 11 of the content.
        byte[] apReq = ours.initSecContext(null, 0);
        byte[] apRep = jdk.acceptSecContext(framed(apReq), 0, framed(apReq).length);
        DerValue reply = new DerValue(apRep);
        byte[] inner = reply.getDataBytes();
        ours.initSecContext(new ByteArrayInputStream(inner, 11, inner.length - 11), 0);
        assertTrue(ours.isEstablished() && jdk.isEstablished());
        assertEquals("user@EXAMPLE.TEST", jdk.getSrcName().toString());

        for (boolean conf : new boolean[] {true, false}) {
            byte[] token = ours.wrap(MESSAGE, 0, MESSAGE.length, new MessageProp(0, conf));
            MessageProp prop = new MessageProp(0, !conf);
            assertArrayEquals(MESSAGE, jdk.unwrap(token, 0, token.length, prop));
            assertEquals(conf, prop.getPrivacy());
            token = jdk.wrap(MESSAGE, 0, MESSAGE.length, new MessageProp(0, conf));
            prop = new MessageProp(0, !conf);
            assertArrayEquals(MESSAGE, ours.unwrap(token, 0, token.length, prop));
            assertEquals(conf, prop.getPrivacy());
        }
        byte[] mic = ours.getMIC(MESSAGE, 0, MESSAGE.length, new MessageProp(false));
        jdk.verifyMIC(mic, 0, mic.length, MESSAGE, 0, MESSAGE.length, new MessageProp(false));
        mic = jdk.getMIC(MESSAGE, 0, MESSAGE.length, new MessageProp(false));
        ours.verifyMIC(mic, 0, mic.length, MESSAGE, 0, MESSAGE.length, new MessageProp(false));
    }

    /**
     * No KDC here issues single-DES keys: the RFC 1964 tokens run on an
     * established context given a DES session key through its setters.
     */
    @Test
    void desKeysUseTheRfc1964Tokens() throws Exception {
        Krb5Context[] pair = contexts();
        // Key type 3 is set on both sides with the same key, and token format 0 confirms that the
        // older format was selected.
        EncryptionKey des = new EncryptionKey(new byte[] {1, 35, 69, 103, -119, -85, -51, -17}, 3, null);
        pair[0].setSessionKey(1, des);
        pair[1].setSessionKey(1, des);
        assertEquals(0, pair[0].getCryptoContext(null).getTokenFormat());

        for (boolean conf : new boolean[] {true, false}) {
            byte[] token = pair[0].wrap(MESSAGE, 0, MESSAGE.length, new MessageProp(0, conf));
            // TOK_ID 02 01, SGN_ALG DES MAC MD5, SEAL_ALG DES or none, filler
            byte[] header = {2, 1, 0, 0, (byte) (conf ? 0 : 0xff), (byte) (conf ? 0 : 0xff), -1, -1};
            assertArrayEquals(header, Arrays.copyOfRange(token, 13, 21));
            // 13 bytes come before the token ID, then a 24-byte header, an 8-byte confounder, and
            // the 19-byte message padded to 24.
            assertEquals(13 + 24 + 8 + 24, token.length, "confounder and data padded to 8 bytes");
            MessageProp prop = new MessageProp(0, !conf);
            assertArrayEquals(MESSAGE, pair[1].unwrap(token, 0, token.length, prop));
            assertEquals(conf, prop.getPrivacy());
        }
        byte[] mic = pair[1].getMIC(MESSAGE, 0, MESSAGE.length, new MessageProp(false));
        // A MIC token has ID 01 01 and no sealing, so its seal field is ff ff like the filler.
        assertArrayEquals(new byte[] {1, 1, 0, 0, -1, -1, -1, -1}, Arrays.copyOfRange(mic, 13, 21));
        pair[0].verifyMIC(mic, 0, mic.length, MESSAGE, 0, MESSAGE.length, new MessageProp(false));
        // Changing the last checksum byte must make the same verification fail.
        mic[mic.length - 1] ^= 1;
        assertMajor(GSSException.BAD_MIC,
                () -> pair[0].verifyMIC(mic, 0, mic.length, MESSAGE, 0, MESSAGE.length, new MessageProp(false)));
    }

    @Test
    void refusesSessionKeysWithoutTokenFormat() throws Exception {
        Krb5Context context = contexts()[0];
        // The rejection depends only on the key type, 18; the key bytes play no part.
        EncryptionKey aes256 = new EncryptionKey(new byte[32], 18, null);
        assertMajor(GSSException.FAILURE, () -> context.setSessionKey(1, aes256));
    }

    // a message whose stream reports only its first part as available
    static InputStream gradually(byte[] message) {
        // SequenceInputStream.available reports only the current part, 4 bytes here, so a reader
        // that takes available as the total length would get only "The ".
        return new SequenceInputStream(new ByteArrayInputStream(message, 0, 4),
                new ByteArrayInputStream(message, 4, message.length - 4));
    }

    /**
     * Each element is cast to Krb5Context. The order is initiator, then acceptor.
     */
    static Krb5Context[] contexts() throws GSSException {
        GSSContextSpi[] pair = Krb5ContextTest.established();
        return new Krb5Context[] {(Krb5Context) pair[0], (Krb5Context) pair[1]};
    }

    // the RFC 2743 framing that the GSS framework adds to context tokens
    static byte[] framed(byte[] token) throws Exception {
        // The content is the mechanism OID followed by the token. DerOutputStream.write with tag
        // 0x60 adds the length in front of it.
        DerOutputStream oid = new DerOutputStream();
        oid.putOID(Krb5TokenConstants.KRB5_MECH_OID);
        DerOutputStream out = new DerOutputStream();
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        content.write(oid.toByteArray());
        content.write(token);
        out.write((byte) 0x60, content.toByteArray());
        return out.toByteArray();
    }
}
