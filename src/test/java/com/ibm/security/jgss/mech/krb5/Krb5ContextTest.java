/*
 * Tests context setup through the mechanism factory against the realm that TestRealm starts once.
 * Each test makes an initiator for host@localhost, with default or given credentials, and an
 * acceptor with default credentials, then passes tokens between them in memory with establish. The
 * cases cover token IDs, requested flags, inquiry of session and ticket data, delegation by
 * request, by policy and by impersonation, a console login, refused inputs, the acceptor lifetime
 * check, and dispose and export. Tests that set useSubjectCredsOnly to true put it back to false
 * in finally, because the others get credentials outside any Subject.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.TestRealm;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.sun.security.jgss.InquireType;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.security.PrivilegedExceptionAction;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sun.security.jgss.GSSCaller;
import sun.security.krb5.KrbException;

/**
 * Context establishment through Krb5MechFactory against the test realm.
 */
class Krb5ContextTest {

    /**
     * One factory is shared by every test, and each call makes an independent context.
     */
    static final Krb5MechFactory FACTORY = new Krb5MechFactory();

    @BeforeAll
    static void realm() throws Exception {
        TestRealm.start();
    }

    static GSSContextSpi initiator(GSSCredentialSpi cred) throws GSSException {
        return FACTORY.getMechanismContext(
                FACTORY.getNameElement("host@localhost", GSSName.NT_HOSTBASED_SERVICE), cred, GSSContext.DEFAULT_LIFETIME);
    }

    /**
     * Hands the tokens between the two sides until both are established.
     */
    static void establish(GSSContextSpi initiator, GSSContextSpi acceptor) throws GSSException {
        // The first call has no input token. The loop ends when either side returns null, meaning
        // it has nothing more to send: after the acceptor's reply under mutual authentication, or
        // after the acceptor's null without it.
        byte[] token = initiator.initSecContext(null, 0);
        while (token != null) {
            token = acceptor.acceptSecContext(new ByteArrayInputStream(token), token.length);
            if (token != null) {
                token = initiator.initSecContext(new ByteArrayInputStream(token), token.length);
            }
        }
    }

    static GSSContextSpi[] established() throws GSSException {
        // The initiator is pair[0] and the acceptor pair[1], both established with the default
        // flags.
        GSSContextSpi[] pair = {initiator(null), FACTORY.getMechanismContext(null)};
        establish(pair[0], pair[1]);
        return pair;
    }

    @Test
    void establishesWithMutualAuthentication() throws Exception {
        GSSContextSpi initiator = initiator(null);
        GSSContextSpi acceptor = FACTORY.getMechanismContext(null);
        byte[] apReq = initiator.initSecContext(null, 0);
        // The token starts with a two-byte big-endian token ID: 01 00 for the request here, 02 00
        // for the reply below.
        assertEquals(0x0100, (apReq[0] & 0xff) << 8 | (apReq[1] & 0xff));
        assertFalse(initiator.isEstablished());
        byte[] apRep = acceptor.acceptSecContext(new ByteArrayInputStream(apReq), apReq.length);
        assertEquals(0x0200, (apRep[0] & 0xff) << 8 | (apRep[1] & 0xff));
        assertTrue(acceptor.isEstablished());
        // Processing the reply completes the initiator, which has no further token, so it returns
        // null.
        assertNull(initiator.initSecContext(new ByteArrayInputStream(apRep), apRep.length));
        assertTrue(initiator.isEstablished());

        assertEquals("user@EXAMPLE.TEST", initiator.getSrcName().toString());
        assertEquals("host/localhost@EXAMPLE.TEST", initiator.getTargName().toString());
        assertEquals("user@EXAMPLE.TEST", acceptor.getSrcName().toString());
        assertEquals("host/localhost@EXAMPLE.TEST", acceptor.getTargName().toString());
        // Mutual authentication was never requested here, so it is on by default.
        assertTrue(acceptor.getMutualAuthState());
        assertFalse(acceptor.getCredDelegState());
        assertEquals(Krb5MechFactory.MECH_OID, acceptor.getMech());
    }

    @Test
    void establishesAfterOneTokenWithoutMutualAuthenticationAndTakesTheRequestedFlags() throws Exception {
        GSSContextSpi initiator = initiator(null);
        GSSContextSpi acceptor = FACTORY.getMechanismContext(null);
        // Flags must be requested before the first initSecContext; the request made after setup
        // shows later calls are ignored.
        initiator.requestMutualAuth(false);
        initiator.requestReplayDet(false);
        initiator.requestSequenceDet(false);
        initiator.requestConf(false);
        byte[] apReq = initiator.initSecContext(null, 0);
        // Without mutual authentication, sending the request alone establishes the initiator.
        assertTrue(initiator.isEstablished());
        assertNull(acceptor.acceptSecContext(new ByteArrayInputStream(apReq), apReq.length));
        assertTrue(acceptor.isEstablished());
        assertFalse(acceptor.getMutualAuthState());
        assertFalse(acceptor.getReplayDetState());
        assertFalse(acceptor.getSequenceDetState());
        assertFalse(acceptor.getConfState());
        // Integrity is reported even with confidentiality, replay and sequence detection turned
        // off.
        assertTrue(acceptor.getIntegState());
        // requests after the start are not taken
        initiator.requestConf(true);
        assertFalse(initiator.getConfState());
    }

    @Test
    void inquiresTheEstablishedContext() throws Exception {
        GSSContextSpi initiator = initiator(null);
        GSSContextSpi acceptor = FACTORY.getMechanismContext(null);
        // Inquiry before establishment fails with NO_CONTEXT instead of returning partial data.
        GSSException e = assertThrows(GSSException.class, () -> acceptor.inquireSecContext(InquireType.KRB5_GET_SESSION_KEY));
        assertEquals(GSSException.NO_CONTEXT, e.getMajor());
        establish(initiator, acceptor);

        SessionKeyInfo key = (SessionKeyInfo) acceptor.inquireSecContext(InquireType.KRB5_GET_SESSION_KEY);
        assertEquals(23, key.getKeyType());
        // Both sides must report the same session key bytes after setup.
        assertArrayEquals(key.getEncoded(),
                ((SessionKeyInfo) initiator.inquireSecContext(InquireType.KRB5_GET_SESSION_KEY)).getEncoded());
        boolean[] flags = (boolean[]) acceptor.inquireSecContext(InquireType.KRB5_GET_TKT_FLAGS);
        assertTrue(flags[1], "forwardable, as the TGT");
        // The auth time comes back as a 14-digit time string ending in Z.
        assertTrue(((String) acceptor.inquireSecContext(InquireType.KRB5_GET_AUTHTIME)).matches("\\d{14}Z"));
        // MIT's KDC puts its PAC in an AD-IF-RELEVANT element
        assertEquals(1, ((com.ibm.security.jgss.AuthzData[]) acceptor.inquireSecContext(
                InquireType.KRB5_GET_AUTHZ_DATA))[0].getType());
        // Authorization data is available only on the acceptor, and no KRB-CRED exists when
        // nothing was delegated, so both inquiries fail with UNAVAILABLE.
        assertEquals(GSSException.UNAVAILABLE, assertThrows(GSSException.class,
                () -> initiator.inquireSecContext(InquireType.KRB5_GET_AUTHZ_DATA)).getMajor());
        assertEquals(GSSException.UNAVAILABLE, assertThrows(GSSException.class,
                () -> acceptor.inquireSecContext(InquireType.KRB5_GET_KRB_CRED)).getMajor());
    }

    @Test
    void delegatesTheTgtToTheAcceptor() throws Exception {
        GSSContextSpi initiator = initiator(null);
        GSSContextSpi acceptor = FACTORY.getMechanismContext(null);
        // Must come before the first token, which carries the forwarded TGT.
        initiator.requestCredDeleg(true);
        establish(initiator, acceptor);
        assertTrue(acceptor.getCredDelegState());

        // Using the delegated credential to start a second context shows it holds a usable TGT for
        // the client, not only a name.
        GSSCredentialSpi delegated = acceptor.getDelegCred();
        assertEquals("user@EXAMPLE.TEST", delegated.getName().toString());
        GSSContextSpi second = initiator(delegated);
        GSSContextSpi secondAcceptor = FACTORY.getMechanismContext(null);
        establish(second, secondAcceptor);
        assertEquals("user@EXAMPLE.TEST", secondAcceptor.getSrcName().toString());
        // The initiator side never has a delegated credential.
        assertEquals(GSSException.NO_CRED, assertThrows(GSSException.class, initiator::getDelegCred).getMajor());
    }

    /**
     * Delegation by policy forwards the TGT only when the realm marks the
     * service ticket OK-AS-DELEGATE (kadmin toggles the flag).
     */
    @Test
    void delegatesByPolicyOnlyToOkAsDelegateServices() throws Exception {
        // The order matters: it sets the flag, then clears it, leaving host/localhost without
        // ok_as_delegate for the later tests, since kadmin changes shared realm state.
        for (boolean okAsDelegate : new boolean[] {true, false}) {
            TestRealm.run("kadmin.local", "-q", "modprinc " + (okAsDelegate ? "+" : "-") + "ok_as_delegate host/localhost");
            GSSContextSpi initiator = initiator(null);
            GSSContextSpi acceptor = FACTORY.getMechanismContext(null);
            initiator.requestDelegPolicy(true);
            establish(initiator, acceptor);
            // The initiator reports the policy as applied exactly when the ticket carried the
            // flag, and the acceptor receives delegation in the same cases.
            assertEquals(okAsDelegate, initiator.getDelegPolicyState());
            assertEquals(okAsDelegate, acceptor.getCredDelegState());
            if (okAsDelegate) {
                assertTrue(acceptor.getDelegCred() instanceof Krb5CredImpl, "the forwarded TGT");
            }
        }
    }

    /**
     * Without a delegated TGT, the acceptor's delegated credential is an
     * impersonating one made of the service's own TGT and the client's
     * ticket; the realm's KDC refuses the S4U2proxy request made with it.
     */
    @Test
    void impersonatesTheClientThroughS4U2proxyUntilTheKdcRefuses() throws Exception {
        // Established without delegation, so the acceptor has no forwarded TGT.
        GSSContextSpi[] pair = established();
        Subject service = new Subject();
        // Logs the service in from its keytab with storeKey, so the Subject holds the service's
        // keys and TGT for the doAs below.
        new LoginContext("service", service, null, new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] {new AppConfigurationEntry(
                        "com.sun.security.auth.module.Krb5LoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
                        Map.of("useKeyTab", "true", "keyTab", TestRealm.DIR + "/service.keytab", "principal",
                                "host/localhost@EXAMPLE.TEST", "storeKey", "true", "doNotPrompt", "true"))};
            }
        }).login();
        // With this property on, credentials inside doAs come only from the service Subject.
        System.setProperty("javax.security.auth.useSubjectCredsOnly", "true");
        try {
            // doAs wraps the checked exception in PrivilegedActionException, so the GSSException
            // is its cause.
            Exception thrown = assertThrows(java.security.PrivilegedActionException.class, () -> Subject.doAs(service,
                    (PrivilegedExceptionAction<Object>) () -> {
                        GSSCredentialSpi cred = pair[1].getDelegCred();
                        assertTrue(cred instanceof InitiatorCred);
                        assertEquals("user@EXAMPLE.TEST", cred.getName().toString());
                        GSSContextSpi proxy = initiator(cred);
                        proxy.requestCredDeleg(true);
                        // Requesting delegation does not make the state read true before any token
                        // is sent.
                        assertFalse(proxy.getCredDelegState());
                        return proxy.initSecContext(null, 0);
                    }));
            GSSException e = (GSSException) thrown.getCause();
            // The KDC's refusal surfaces as NO_CRED, with the KrbException kept as the cause.
            assertEquals(GSSException.NO_CRED, e.getMajor());
            assertTrue(e.getCause() instanceof KrbException);
        } finally {
            System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
        }
    }

    /**
     * After a JAAS login that the console handler answers, the initiator
     * takes the TGT from the Subject and keeps the service ticket there for
     * the next context.
     */
    @Test
    void initiatesFromTheSubjectOfAConsoleLogin() throws Exception {
        java.io.InputStream in = System.in;
        // a terminal hands out one line a read
        System.setIn(new ByteArrayInputStream("user\npassword\n".getBytes()) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                int n = 0;
                while (n < len && (n == 0 || b[off + n - 1] != '\n')) {
                    int c = read();
                    if (c < 0) {
                        // Returns -1 only at end of input with nothing copied; a partial last line
                        // is still returned.
                        return n == 0 ? -1 : n;
                    }
                    b[off + n++] = (byte) c;
                }
                return n;
            }

            @Override
            public synchronized int available() {
                // Reports nothing buffered, so a reader cannot pull ahead past the current line.
                return 0;
            }
        });
        // "Krb5Example" must be an entry in the JAAS configuration the build points to; System.in
        // is restored in finally even when login fails.
        LoginContext login = new LoginContext("Krb5Example", new com.ibm.security.auth.callback.Krb5CallbackHandler());
        try {
            login.login();
        } finally {
            System.setIn(in);
        }
        Subject user = login.getSubject();
        System.setProperty("javax.security.auth.useSubjectCredsOnly", "true");
        try {
            // Two rounds: the first stores a service ticket in the Subject, and the second must
            // reuse it, so the ticket count stays at two both times.
            for (int i = 0; i < 2; i++) {
                GSSContextSpi initiator = initiator(null);
                byte[] apReq = Subject.doAs(user, (PrivilegedExceptionAction<byte[]>) () -> initiator.initSecContext(null, 0));
                // The acceptor has no Subject, so the property goes off around acceptSecContext
                // and back on before the count is checked.
                System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
                FACTORY.getMechanismContext(null).acceptSecContext(new ByteArrayInputStream(apReq), apReq.length);
                System.setProperty("javax.security.auth.useSubjectCredsOnly", "true");
                assertEquals(2, user.getPrivateCredentials(javax.security.auth.kerberos.KerberosTicket.class).size(),
                        "the TGT and one service ticket");
            }
            // Outside doAs, with Subject-only credentials on, there is no Subject to hold a TGT.
            assertEquals(GSSException.NO_CRED, assertThrows(GSSException.class,
                    () -> initiator(null).initSecContext(null, 0)).getMajor(), "no Subject, no TGT");
        } finally {
            System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
        }
    }

    @Test
    void refusesWrongTokensCredentialsAndSides() throws Exception {
        GSSContextSpi acceptor = FACTORY.getMechanismContext(null);
        // Starts with the reply token ID, so the acceptor rejects it as defective before using any
        // key.
        byte[] bad = {0x02, 0x00, 0x30, 0x00};
        assertEquals(GSSException.DEFECTIVE_TOKEN, assertThrows(GSSException.class,
                () -> acceptor.acceptSecContext(new ByteArrayInputStream(bad), bad.length)).getMajor());

        GSSContextSpi initiator = initiator(null);
        // An initiator context cannot accept, so this fails with FAILURE, not a token error.
        assertEquals(GSSException.FAILURE, assertThrows(GSSException.class,
                () -> initiator.acceptSecContext(new ByteArrayInputStream(bad), bad.length)).getMajor());

        // Acceptor keys cannot start a context, and an initiator TGT cannot accept one; both fail
        // with NO_CRED, checked before the token is read.
        AcceptorCred keys = AcceptorCred.getInstance(GSSCaller.CALLER_ACCEPT, null);
        assertEquals(GSSException.NO_CRED, assertThrows(GSSException.class,
                () -> initiator(keys).initSecContext(null, 0)).getMajor());
        Krb5CredImpl tgt = Krb5CredImpl.getInstance(GSSCaller.CALLER_INITIATE, null, 0);
        assertEquals(GSSException.NO_CRED, assertThrows(GSSException.class,
                () -> FACTORY.getMechanismContext(tgt).acceptSecContext(new ByteArrayInputStream(bad), 4)).getMajor());
        assertEquals(GSSException.NO_CRED, assertThrows(GSSException.class,
                () -> new Krb5Context(tgt, null)).getMajor());
    }

    @Test
    void publicAcceptorConstructorChecksTheCredentialLifetime() throws Exception {
        // A null credential makes the public constructor use the default acceptor keys, and setup
        // still succeeds.
        GSSContextSpi acceptor = new Krb5Context((Krb5Cred) null, null);
        GSSContextSpi initiator = initiator(null);
        establish(initiator, acceptor);
        assertTrue(acceptor.isEstablished());

        // A stub acceptor credential whose accept lifetime is zero, so the constructor treats it
        // as expired.
        Krb5Cred expired = new Krb5Cred() {
            public Krb5Name getName() {
                return null;
            }

            public int getAcceptLifetime() {
                return 0;
            }

            public boolean isInitiatorCredential() {
                return false;
            }

            public boolean isAcceptorCredential() {
                return true;
            }
        };
        assertEquals(GSSException.CREDENTIALS_EXPIRED,
                assertThrows(GSSException.class, () -> new Krb5Context(expired, null)).getMajor());
    }

    @Test
    void disposeExportAndImportEndTheContext() throws Exception {
        GSSContextSpi[] pair = established();
        // Export is not supported, and importing any token through the constructor fails the same
        // way.
        assertEquals(GSSException.UNAVAILABLE, assertThrows(GSSException.class, pair[0]::export).getMajor());
        assertEquals(GSSException.UNAVAILABLE, assertThrows(GSSException.class,
                () -> new Krb5Context(GSSCaller.CALLER_ACCEPT, new byte[4])).getMajor());
        // After dispose the context is no longer established, and per-message calls fail with
        // NO_CONTEXT.
        pair[0].dispose();
        assertFalse(pair[0].isEstablished());
        assertEquals(GSSException.NO_CONTEXT, assertThrows(GSSException.class,
                () -> pair[0].wrap(new byte[1], 0, 1, new org.ietf.jgss.MessageProp(true))).getMajor());
    }

    @Test
    void channelBindingStopsAtTheHiddenDigestName() throws Exception {
        GSSContextSpi initiator = initiator(null);
        // Once channel bindings are set, the first initSecContext fails with FAILURE, so no token
        // is produced.
        initiator.setChannelBinding(new ChannelBinding(InetAddress.getLoopbackAddress(), null, new byte[] {1}));
        assertEquals(GSSException.FAILURE,
                assertThrows(GSSException.class, () -> initiator.initSecContext(null, 0)).getMajor());
    }
}
