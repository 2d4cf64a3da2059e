/*
 * Kerberos v5 security context for the GSS-API. The initiator calls initSecContext, which gets
 * service credentials from the JAAS Subject or the KDC and returns an AP-REQ token; if mutual
 * authentication is on, a second call consumes the AP-REP. The acceptor handles the AP-REQ in one
 * acceptSecContext call. The state field moves from INITIAL through IN_PROGRESS to ESTABLISHED and
 * finally DISPOSED, and the request methods only take effect in INITIAL. Once the context is
 * established, wrap, unwrap and MIC calls choose the Des or Rc4 token classes from the crypto
 * context's token format, 0 or 1.
 */
package com.ibm.security.jgss.mech.krb5;

import sun.security.util.HexDumpEncoder;
import com.ibm.security.jgss.AuthzData;
import sun.security.jgss.GSSCaller;
import sun.security.jgss.GSSUtil;
import com.sun.security.jgss.InquireType;
import com.ibm.security.jgss.SeqNumberGenerator;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import sun.security.krb5.Credentials;
import sun.security.krb5.EncryptionKey;
import sun.security.krb5.KrbApReq;
import sun.security.krb5.KrbException;
import sun.security.krb5.PrincipalName;
import sun.security.krb5.internal.Krb5;
import sun.security.krb5.internal.Ticket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.Provider;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.kerberos.ServicePermission;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * Implements the GSSContextSpi class for the Kerberos v5 GSS-API mechanism. 
 */
class Krb5Context implements GSSContextSpi {

    // Context states
    private static final int STATE_INITIAL = 1;
    /**
     * IN_PROGRESS lasts only between an initiator's AP-REQ and AP-REP calls, or during the single
     * acceptSecContext call.
     */
    private static final int STATE_IN_PROGRESS = 2;
    private static final int STATE_ESTABLISHED = 3;
    private static final int STATE_DISPOSED = 4;
    /**
     * Starts at INITIAL. The first init or accept call moves it to IN_PROGRESS. It reaches
     * ESTABLISHED when the exchange completes, which happens at once for the acceptor or for an
     * initiator without mutual authentication. Only ESTABLISHED lets wrap and unwrap through, and
     * dispose moves it to DISPOSED.
     */
    private int state = STATE_INITIAL;

    /**
     * Passed to credential lookups and to GSSUtil.useSubjectCredsOnly. Because it is final, each
     * constructor assigns it.
     */
    private final GSSCaller caller;
    
    /**
     * When set, establishment steps and token bytes are printed to System.out.
     */
    private static final boolean debug = Krb5.DEBUG;

    // Key types: where the context key was settled
    public static final int KEY_TYPE_NONE = 0;
    public static final int KEY_TYPE_AP_REQ = 1;
    public static final int KEY_TYPE_AP_REP = 2;

    /**
     * Initiator options. Every protection except delegation defaults to on. The request methods
     * change these only on an initiator in INITIAL, while the package setters further down change
     * them at any time.
     */
    private boolean credDelegState = false;
    private boolean mutualAuthState = true;
    private boolean replayDetState = true;
    private boolean sequenceDetState = true;
    private boolean confState = true;
    private boolean integState = true;

    /**
     * Delegation policy, off by default. It is changed the same way as the flags above.
     */
    private boolean delegPolicyState = false;

    /**
     * Set after resolveDelegCred's first attempt in IN_PROGRESS or ESTABLISHED, so a failed build
     * is not repeated.
     */
    private boolean credsResolved = false;

    /**
     * Assigned only through setSessionKey. It is also the key that inquireSecContext reports.
     */
    private EncryptionKey sessionKey;
    /**
     * Holds whatever value setSessionKey last stored. Before any such call it is 0, the same as
     * KEY_TYPE_NONE.
     */
    private int keyType;
    /**
     * Next outgoing sequence number, handed out by nextSeqNumber under seqLock.
     */
    private int seqNumber;
    /**
     * Seeds seqState, which checks incoming sequence numbers in syncSeqNumber. setInitialSeqNumber
     * replaces both together under stateLock.
     */
    private int initialSeqNumber;
    private SeqNumberGenerator seqState;
    /**
     * Created lazily by getCryptoContext or replaced by setSessionKey. The per-message methods
     * read its token format directly, so it must exist before they run.
     */
    private Krb5CryptoContext cryptoContext = null;

    /**
     * seqLock guards the outgoing counter and stateLock guards the incoming-number generator, so
     * the two are locked independently.
     */
    private Object seqLock = new Object();
    private Object stateLock = new Object();

    /**
     * For an initiator, myName comes from the credential and peerName from the constructor. For an
     * acceptor, myName comes from its credential or from the ticket's server, and peerName from
     * the AP-REQ client.
     */
    private Krb5Name myName, peerName;
    private int lifetime;

    /**
     * Fixed at construction. It decides which of initSecContext and acceptSecContext may run and
     * which name is source or target.
     */
    private boolean initiator;

    private ChannelBinding channelBinding;

    /**
     * credential is cleared once establishment succeeds. delegatedCred is built lazily on the
     * acceptor side or set through setDelegatedCred.
     */
    private Krb5Cred credential, delegatedCred;
    /**
     * Both are kept between the AP-REQ and AP-REP steps of initSecContext and cleared once the
     * AP-REP has been processed.
     */
    private Credentials krbCreds;
    private KrbApReq apReq;
    /**
     * Ticket from the accepted AP-REQ. resolveDelegCred builds the delegated credential from it.
     */
    Ticket serviceTicket;

    /**
     * Filled through setContextFlags, setAuthTime and setAuthzData, and returned by
     * inquireSecContext.
     */
    private boolean[] cflags;
    private String authTime;
    private AuthzData[] authzData;  

    /**
     * Message table for exception texts and debug output. Code throughout the class indexes it by
     * fixed positions.
     */
    private static final String[] strings;

    static {
        // Each entry is decoded once, at class load, into the same position of strings.
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
        };
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    /*
     * The message strings are stored XOR-masked with a repeating
     * five-value key.
     */
    private static String decode(String s) {
        // XOR with the same mask undoes itself, so the same routine both masks and unmasks. Longer
        // strings reuse the five masks in turn; for example, the sixth character gets the first
        // mask again.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
            case 0:
                mask = 41;
                break;
            case 1:
                mask = 53;
                break;
            case 2:
                mask = 122;
                break;
            case 3:
                mask = 76;
                break;
            default:
                mask = 66;
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interning makes equal messages share one String instance.
        return new String(chars).intern();
    }

    /**
     * Initiator-side context constructor.
     */
    Krb5Context(GSSCaller callerParam, Krb5Name acceptorNameParam,
                Krb5Cred credentialParam, int lifetimeParam)
        throws GSSException {

        // A target name is required because initSecContext reads it for the permission check and
        // the ticket request.
        if (acceptorNameParam == null)
            throw new IllegalArgumentException(strings[16]);

        caller = callerParam;
        peerName = acceptorNameParam;
        credential = credentialParam;
        lifetime = lifetimeParam;
        
        // Only this constructor creates an initiator.
        initiator = true;
    }

    /**
     * Acceptor-side context constructor.
     */
    Krb5Context(GSSCaller callerParam, Krb5Cred credentialParam)
        throws GSSException {

        // The credential may be null. acceptSecContext then fetches the default acceptor
        // credential.
        caller = callerParam;
        credential = credentialParam;
        initiator = false;
    }

    /**
     * Importing an interprocess context is not supported; always throws.
     */
    public Krb5Context(GSSCaller callerParam, byte[] interProcessToken) 
        throws GSSException {
        caller = GSSCaller.CALLER_UNKNOWN;
        throw new GSSException(GSSException.UNAVAILABLE, -1,
                               strings[18]);
    }

    @Override
    public final boolean isTransferable() throws GSSException {
        // Consistent with export, which always throws.
        return false;
    }

    @Override
    public final int getLifetime() {
        // The stored lifetime is never reported; callers always see INDEFINITE_LIFETIME.
        return GSSContext.INDEFINITE_LIFETIME;
    }

    @Override
    public void requestLifetime(int new_lifetime)
        throws GSSException {
        
        // Only an initiator in INITIAL keeps the value. Other calls are silently ignored.
        if (state == STATE_INITIAL) {
            if (isInitiator()) {
                lifetime = new_lifetime;
            }
        }
    }

    @Override
    public final void requestConf(boolean new_conf_req_state)
        throws GSSException {

        // Like every request method here, this is silently ignored once establishment has started
        // or when called on the acceptor.
        if (state == STATE_INITIAL) {
            if (isInitiator()) {
                confState = new_conf_req_state;
            }
        }
    }

    @Override
    public final boolean getConfState() {
        return confState;
    }

    @Override
    public final void requestInteg(boolean new_integ_req_state)
        throws GSSException {

        if (state == STATE_INITIAL) {
            if (isInitiator()) {
                integState = new_integ_req_state;
            }
        }
    }

    @Override
    public final boolean getIntegState() {
        return integState;
    }

    @Override
    public final void requestCredDeleg(boolean new_cred_deleg_state)
        throws GSSException {

        if (state == STATE_INITIAL) {
            if (isInitiator()) {
                // the request is ignored for an InitiatorCred credential
                if (credential != null && credential instanceof InitiatorCred)
                    return;
                credDelegState = new_cred_deleg_state;
            }
        } 
    }

    @Override
    public final boolean getCredDelegState() {
        // The acceptor answers by checking whether a delegated credential could be built. This
        // triggers the one-time resolveDelegCred.
        if (isInitiator())
            return credDelegState;
        else {
            resolveDelegCred();
            return delegatedCred != null;
        }
    }

    @Override
    public final void requestMutualAuth(boolean new_mutual_auth_state)
        throws GSSException {

        if (state == STATE_INITIAL) {
            if (isInitiator()) {
                mutualAuthState = new_mutual_auth_state;
            }
        }
    }

    @Override
    public final boolean getMutualAuthState() {
        return mutualAuthState;
    }

    @Override
    public final void requestReplayDet(boolean new_replay_det_state)
        throws GSSException {

        if (state == STATE_INITIAL) {
            if (isInitiator()) {
                replayDetState = new_replay_det_state;
            }
        }
    }

    @Override
    public final boolean getReplayDetState() {
        // Replay and sequence detection share one answer: if either flag is on, both report on.
        // syncSeqNumber tests the same condition.
        if (replayDetState == true || sequenceDetState == true)
            return true;
        else 
            return false;
    }

    @Override
    public final void requestSequenceDet(boolean new_sequence_det_state)
        throws GSSException {

        if (state == STATE_INITIAL) {
            if (isInitiator()) {
                sequenceDetState = new_sequence_det_state;
            }
        }
    }

    @Override
    public final boolean getSequenceDetState() {
        // Uses the same combined test as getReplayDetState.
        if (sequenceDetState == true || replayDetState == true)
            return true;
        else 
            return false;
    }

    /**
     * Sets the delegation policy state for this context. The request is
     * only taken by an initiator before context establishment starts.
     *
     * @param state boolean indicating the desired delegation policy state.
     */
    @Override
    public final void requestDelegPolicy(boolean state) {
        // this.state is the context state here, because the parameter shadows the field name.
        if (this.state == STATE_INITIAL) {
            if (isInitiator()) {
                delegPolicyState = state;
            }
        }
    }
    
    /**
     * Queries the delegation policy state for this context.
     *
     * @return the delegation policy state.
     * @see #requestDelegPolicy
     */
    @Override
    public final boolean getDelegPolicyState() {
        return delegPolicyState;
    }
    
    /**
     * The request is accepted and ignored.
     */
    @Override
    public final void requestAnonymity(boolean state) 
        throws GSSException {
    }

    /**
     * Anonymity is not supported; always returns false.
     */
    @Override
    public final boolean getAnonymityState() {
        return false;
    }

    /**
     * Returns the crypto context used by the per-message calls, creating
     * it on first use from the session key, or from subKey when no
     * session key has been set.
     */
    final Krb5CryptoContext getCryptoContext(EncryptionKey subKey) 
        throws GSSException {
      
      EncryptionKey key;

      // A cached context always wins, so subKey matters only on the first call and only when no
      // session key is set. A later setSessionKey replaces the cached context.
      if (cryptoContext != null) {
         return cryptoContext;
      }
         
      // prefer the session key, fall back to the given key
      if (getSessionKey() == null) {
         key = subKey;
      }
      
      else {
         key = getSessionKey();
      }
      cryptoContext = new Krb5CryptoContext(key);

      return cryptoContext;
    }

    /**
     * Returns the current sequence number and increments it.
     *
     * @return the sequence number to be used
     */
    final int nextSeqNumber() {
        int ret = 0;
        // Post-increment under seqLock so concurrent senders get distinct numbers. For example,
        // with seqNumber 7 this call returns 7 and the next returns 8. Past Integer.MAX_VALUE the
        // counter wraps to Integer.MIN_VALUE.
        synchronized(seqLock) {
            ret = seqNumber;
            seqNumber++;
        }

        return ret;
    }

    /**
     * Sets the sequence number to be used for per-msg calls on context. 
     *
     * @param new_seq_number the new seq number to be used for per-message 
     *        calls on this context.
     */
    final void setSeqNumber(int new_seq_number) {

        if (debug) {
            System.out.println(strings[22] + new_seq_number);
        }

        synchronized(seqLock) {
            // Uses the same lock as nextSeqNumber, so a reset never interleaves with a hand-out.
            seqNumber = new_seq_number;
        }
    }

    final void setInitialSeqNumber(int new_initial_seq_number) {

        if (debug) {
            System.out.println(strings[6] + new_initial_seq_number);
        }

        // A new generator restarts checking from the given number. This must run before any unwrap
        // or verifyMIC while replay or sequence detection is on, because syncSeqNumber calls
        // seqState directly.
        synchronized(stateLock) {
            initialSeqNumber = new_initial_seq_number;
            seqState = new SeqNumberGenerator(initialSeqNumber);
        }
    }

    final void setSessionKey(int keyType, EncryptionKey new_session_key) 
        throws GSSException {
        // The crypto context is rebuilt on every call, so a key set after getCryptoContext cached
        // one takes over for later messages.
        sessionKey = new_session_key;
        this.keyType = keyType;
        cryptoContext = new Krb5CryptoContext(new_session_key);
    }

    public final int getKeyType() {
        return keyType;
    }

    private final EncryptionKey getSessionKey() {
        return sessionKey;
    }

    final void setDelegatedCred(Krb5Cred cred) {
        delegatedCred = cred;
    }

    /**
     * These package setters have no role or state check, unlike the public request methods.
     */
    final void setCredDelegState(boolean state) {
        credDelegState = state;
    }

    final void setMutualAuthState(boolean state) {
        mutualAuthState = state;
    }

    final void setReplayDetState(boolean state) {
        replayDetState = state;
    }

    final void setSequenceDetState(boolean state) {
        sequenceDetState = state;
    }

    final void setConfState(boolean state) {
        confState = state;
    }

    final void setIntegState(boolean state) {
        integState = state;
    }

    final void setDelegPolicyState(boolean state) {
        delegPolicyState = state;
    }

    @Override
    public final void setChannelBinding(ChannelBinding cb)
        throws GSSException {
        // Stored only; getChannelBinding hands it back within the package.
        channelBinding = cb;
    }

    final ChannelBinding getChannelBinding() {
        return channelBinding;
    }

    @Override
    public final Oid getMech() {
        return Krb5MechFactory.GSS_KRB5_MECH_OID;
    }

    @Override
    public final GSSNameSpi getSrcName() throws GSSException {
        // For an initiator, the source is myName and the target is peerName; the acceptor swaps
        // them. On an initiator, myName stays null until the first initSecContext call.
        return isInitiator() ? myName : peerName;
    }

    @Override
    public final GSSNameSpi getTargName() throws GSSException {
        return !isInitiator() ? myName : peerName;
    }

    @Override
    public final GSSCredentialSpi getDelegCred() throws GSSException {
        // Only an acceptor whose establishment is under way or done can have a delegated
        // credential. If none could be built, NO_CRED is thrown.
        if (state != STATE_IN_PROGRESS  && state != STATE_ESTABLISHED) {
            throw new GSSException(GSSException.NO_CONTEXT);
        }
        if (isInitiator()) {
            throw new GSSException(GSSException.NO_CRED);
        }

        resolveDelegCred();

        if (delegatedCred == null)
            throw new GSSException(GSSException.NO_CRED);
        return delegatedCred;
    }

    /*
     * Builds the delegated credential once, from this service's own
     * credential, the peer name and the received service ticket.
     */
    private void resolveDelegCred() {
        // Skipped in INITIAL and DISPOSED.
        if (state != STATE_IN_PROGRESS && state != STATE_ESTABLISHED) {
            return;
        }
        if (credsResolved) {
            return;
        }
        // A credential already set through setDelegatedCred is kept as is.
        if (delegatedCred == null) {
            if (debug) {
                System.out.println(strings[5] + caller);
            }
            try {
                // Wraps the acceptor's own credential with the client name and the received
                // ticket. When this is later used in initSecContext, it takes the InitiatorCred
                // path and requests S4U2proxy credentials. lifetime is only ever set for
                // initiators, so 0 is passed here.
                delegatedCred = new InitiatorCred(
                    Krb5CredImpl.getInstance(GSSCaller.CALLER_ACCEPT,
                                             myName, lifetime),
                    peerName, serviceTicket);
            } catch (GSSException e) {
                // no delegated credential available
            }
        }
        // Marked resolved even when the build failed, so it is attempted once.
        credsResolved = true;
    }

    @Override
    public final boolean isInitiator() {
        return initiator;
    }

    @Override
    public final boolean isProtReady() {
        return (state == STATE_ESTABLISHED);
    }

    /**
     * Two-step initiator. The first call returns the AP-REQ token; the second reads the AP-REP
     * from is. With mutual authentication off, the first call already establishes the context. In
     * any other state nothing happens and null is returned. channelBindingLength is not read here.
     */
    @Override
    public final byte[] initSecContext(InputStream is, int channelBindingLength) throws GSSException {
        byte[] outToken = null;
        // majorCode tracks the phase: a KrbException or IOException is reported as NO_CRED while
        // credentials are gathered, and as FAILURE once token building starts.
        int majorCode = GSSException.FAILURE;

        if (debug) {
            System.out.println(strings[31] + stateName(state));
        }

        if (!isInitiator()) {
            throw new GSSException(GSSException.FAILURE, -1,
                                   strings[35]); 
        }

        try {
            if (state == STATE_INITIAL) {
                state = STATE_IN_PROGRESS;
                majorCode = GSSException.NO_CRED;

                // Obtain a TGT 
                if (credential == null) {
                    // With no credential, the default Kerberos credential for caller is fetched
                    // and wrapped as an InitiatorCred, so it takes the iCred branch below.
                    credential = Krb5CredImpl.getInstance(caller,
                                                         myName, 0);
                    credential = InitiatorCred.getInstance(caller, (Krb5CredImpl)credential);
                } else 
                if (!credential.isInitiatorCredential()) {
                    throw new GSSException(majorCode, -1, 
                       strings[34]);
                }

                // Obtain a krb5 TGT and krb5 service cred
                myName = (Krb5Name)credential.getName();
                InitiatorCred iCred;
                Credentials ticket;
                // A plain Krb5CredImpl supplies its own TGT. An InitiatorCred supplies the TGT of
                // its selfCred and, kept in iCred, the client ticket needed for an S4U2proxy
                // request.
                if (credential instanceof Krb5CredImpl) {
                    iCred = null;
                    ticket = ((Krb5CredImpl)credential).getKrbCreds();
                } else {
                    iCred = (InitiatorCred) credential;
                    ticket = iCred.selfCred.getKrbCreds();
                }
                // With a SecurityManager installed, this throws SecurityException if the caller
                // lacks the ServicePermission for the target principal. Without a manager, nothing
                // is checked.
                checkServicePermission(peerName.getKrb5PrincipalName().getName(), strings[37]);

                // look for a service ticket in the JAAS Subject first
                final AccessControlContext acc = AccessController.getContext();
                // In useSubjectCredsOnly mode, a service ticket already held in the current
                // Subject is reused. A PrivilegedActionException is logged and treated as finding
                // no ticket.
                if (GSSUtil.useSubjectCredsOnly(caller)) {
                    KerberosTicket tgt = null;
                    try {
                        tgt = AccessController.doPrivileged
                            (new TicketFetchAction(this, iCred, acc));
                    } catch (PrivilegedActionException e) {
                        if (debug) {
                            System.out.println(strings[32]);
                        }
                    }

                    // turn tgt in to credentials
                    if (tgt != null) {
                        if (debug) {
                            System.out.println(strings[39] +
                                               tgt); 
                        }
                        this.krbCreds = Krb5Util.ticketToCreds(tgt);
                    }
                }

                // If we did not get credentials from the Subject,
                // acquire them from the KDC.
                if (this.krbCreds == null) {
                    if (debug) {
                        System.out.println(strings[33]);
                    }
                    if (iCred == null) {
                        this.krbCreds = 
                            Credentials.acquireServiceCreds(peerName.getKrb5PrincipalName().getName(), 
                                                            ticket);
                    } else {
                        this.krbCreds = 
                            Credentials.acquireS4U2proxyCreds(peerName.getKrb5PrincipalName().getName(), 
                                                              iCred.clientTicket,
                                                              iCred.getName().getKrb5PrincipalName(), // clientPrincipal
                                                              ticket);
                    }

                    if (GSSUtil.useSubjectCredsOnly(caller)) {
                        Subject s = AccessController.doPrivileged
                            (new SubjectFetchAction(this, acc));
                        // A freshly acquired ticket is stored in a writable Subject so later
                        // contexts there can reuse it. A missing or read-only Subject is left
                        // alone.
                        if (s != null && !s.isReadOnly()) {
                            final KerberosTicket tktToSave = 
                            Krb5Util.credsToTicket(this.krbCreds);
                            AccessController.doPrivileged
                                (new SubjectUpdateAction(this, s, tktToSave));
                        } else {
                            if (debug) {
                                System.out.println(strings[38]);
                            }
                        }
                    }
                }

                // build AP_REQ message
                majorCode = GSSException.FAILURE;
                // The AP-REQ is built from the TGT credentials and the service credentials. apReq
                // is kept so the AP-REP can be checked against it.
                Krb5ApReqToken cb = new Krb5ApReqToken(this, ticket, this.krbCreds);
                apReq = cb.getKrbApReq();
                // build AP_REQ token
                outToken = cb.encode();

                // The credential is no longer needed once the token exists.
                credential = null;
                // Without mutual authentication no reply comes, so the context is usable right
                // after the AP-REQ is sent.
                if (getMutualAuthState() == false) {
                    state = STATE_ESTABLISHED;
                }

                if (debug) {
                    System.out.println
                        (strings[36] + new HexDumpEncoder().encodeBuffer(outToken));
                }

            } else if (state == STATE_IN_PROGRESS) {
                // process the AP_REP token from the acceptor
                new Krb5ApRepToken(this, this.krbCreds,
                                   this.apReq,
                                   is);
                // The token constructor above processed the AP-REP. The intermediate credentials
                // and request are then dropped.
                this.krbCreds = null;
                this.apReq = null;
                state = STATE_ESTABLISHED;

            } else {
                // nothing to do in any other state
                if (debug) {
                    System.out.println(state);
                }
            }
        }  catch (KrbException e) {
            if (debug) {
                e.printStackTrace();
            }

            // The Kerberos error text becomes the message, and the original exception becomes the
            // cause.
            GSSException t = new GSSException(majorCode, -1,
                                              e.getMessage());
            t.initCause(e);
            throw t;
        } catch (IOException e) {
            GSSException t = new GSSException(majorCode, -1, e.getMessage());
            t.initCause(e);
            throw t;
        }
        
        
        return outToken;
    }

    @Override
    public final boolean isEstablished() {

        return (state == STATE_ESTABLISHED);
    }

    /**
     * One call completes the acceptor side. It reads the AP-REQ from is and returns the AP-REP
     * token, or null when mutual authentication is off. Later calls do nothing and return null.
     */
    @Override
    public final byte[] acceptSecContext(InputStream is, int channelBindingLength)
        throws GSSException {

        byte[] outToken = null;

        if (debug) {
            System.out.println(strings[9] + stateName(state));
        }

        if (isInitiator()) 
            throw new GSSException(GSSException.FAILURE, -1, 
                   strings[11]);

        try {            
            if (state == STATE_INITIAL) {
                state = STATE_IN_PROGRESS;
                // obtain acceptor cred for JGSS
                if (credential == null) {
                    // myName is still null at this point, so the default acceptor credential is
                    // requested without a specific name.
                    credential = AcceptorCred.getInstance
                        (caller,
                         myName); 
                } else 
                if (!credential.isAcceptorCredential())
                    throw new GSSException(GSSException.NO_CRED, -1,
                                           strings[10]);

                // check for permission to access this acceptor name
                myName = (Krb5Name)credential.getName();
                // A credential without a name can accept for any service, so its permission check
                // waits until the ticket's server is known below.
                if (myName != null) {
                    Krb5MechFactory.checkAcceptCredPermission(myName, 
                                                              myName);
                }
                

                // we expect an AP-REQ message
                Krb5ApReqToken cb = new Krb5ApReqToken(this, (AcceptorCred)credential,
                                                       is);
                // The token class reads the AP-REQ using the acceptor credential. The client
                // principal it carries becomes peerName.
                PrincipalName client = cb.getKrbApReq().getClient();
                peerName = Krb5Name.getInstance(client);
                // without an acceptor name, use the server from the ticket
                if (myName == null) {
                    myName = 
                        Krb5Name.getInstance(cb.getKrbApReq().getCreds().getServer());
                    Krb5MechFactory.checkAcceptCredPermission(myName, 
                                         myName);
                }
                // build AP_REP token, if mutual authentication is called for
                if (getMutualAuthState() == true) {
                    Krb5ApRepToken k5ApRep = new Krb5ApRepToken(this, cb.getKrbApReq());
                    outToken = k5ApRep.encode();

                }  
                // Kept for resolveDelegCred, which builds a delegated credential from it on
                // demand.
                serviceTicket = cb.getKrbApReq().getCreds().getTicket();
                // finish up
                credential = null;
                state = STATE_ESTABLISHED;

            } else {
                // nothing to do in any other state
                if (debug) {
                    System.out.println(state);
                }
            }            
        } catch (KrbException e) {
            // Every Kerberos or IO error here is reported as FAILURE, with the original exception
            // as the cause.
            GSSException t  = new GSSException(GSSException.FAILURE, -1,
                                               e.getMessage());
            t.initCause(e);
            throw t;
        } catch (IOException e) {
            if (debug) {
                e.printStackTrace();
            }
            GSSException t  = new GSSException(GSSException.FAILURE, -1,
                                               e.getMessage());
            t.initCause(e);
            throw t;
        }
        return outToken;
    }

    @Override
    public final int getWrapSizeLimit(int qop,
                                      boolean confReq,
                                      int maxTokenSize)
        throws GSSException {
        int retVal = 0;
        // Here getCryptoContext(null) returns the context already read on this line, so the null
        // key is never used. Any format other than 0 or 1 gives a limit of 0.
        if (cryptoContext.getTokenFormat() == 0) {
            retVal = DesWrapToken.getSizeLimit(qop, confReq, 
                         maxTokenSize, getCryptoContext(null));
        } else
        if (cryptoContext.getTokenFormat() == 1) {
            retVal = Rc4WrapToken.getSizeLimit(qop, confReq, 
                         maxTokenSize, getCryptoContext(null));
        }

        return retVal;
    }

    @Override
    public final byte[] wrap(byte[] inBuf, int offset, int len,
                             MessageProp msgProp) throws GSSException {
        byte[] retVal = null;

        if (debug) {
            System.out.println(strings[26] +
                               hexDump(inBuf,offset,len) + "");
        }

        // Only an established context wraps. Token format 0 builds a DesWrapToken and format 1 an
        // Rc4WrapToken.
        if (state != STATE_ESTABLISHED)
            throw new GSSException(GSSException.NO_CONTEXT, -1,
                                   strings[28]);
        try {
	        if (cryptoContext.getTokenFormat() == 0) {
	            DesWrapToken wt = new DesWrapToken(this, msgProp, inBuf, offset, len);
	            retVal = wt.encode();
	        } else
	        if (cryptoContext.getTokenFormat() == 1) {
	            Rc4WrapToken wt = new Rc4WrapToken(this, msgProp, inBuf, offset, len);
	            retVal = wt.encode();
	        }
            if (debug) {
                System.out.println(strings[27] +
                               hexDump(retVal,0,retVal.length) + "");
            }
        } catch (IOException e) {
            retVal = null;
            GSSException t  = new GSSException(GSSException.FAILURE, -1,
                                               e.getMessage());
            t.initCause(e);
            throw t;
        }
        return retVal;
    }

    public final int wrapInto(byte[] inBuf, int offset, int len, 
                              byte[] outBuf, int outOffset,
                             MessageProp msgProp) throws GSSException {
        int retVal = 0;
        
        // Returns the number of bytes encode wrote into outBuf starting at outOffset.
        if (state != STATE_ESTABLISHED)
            throw new GSSException(GSSException.NO_CONTEXT, -1,
                                   strings[19]);
        try {
	        if (cryptoContext.getTokenFormat() == 0) {
	            DesWrapToken wt = new DesWrapToken(this, msgProp, inBuf, offset, len);
	            retVal = wt.encode(outBuf, outOffset);
	        } else
	        if (cryptoContext.getTokenFormat() == 1) {
	            Rc4WrapToken wt = new Rc4WrapToken(this, msgProp, inBuf, offset, len);
	            retVal = wt.encode(outBuf, outOffset);
	        }

            if (debug) {
                System.out.println(strings[20] +
                               hexDump(outBuf,outOffset,retVal) + "");
            }
        } catch (IOException e) {
            retVal = 0;
            GSSException t  = new GSSException(GSSException.FAILURE, -1,
                                               e.getMessage());
            t.initCause(e);
            throw t;
        }
        return retVal;
    }

    public final void wrapToStream(byte[] inBuf, int offset, int len, 
                             OutputStream os, MessageProp msgProp) throws GSSException {
        byte[] retVal = null;
        
        // Same dispatch as wrap, but the token goes straight to os.
        if (state != STATE_ESTABLISHED)
            throw new GSSException(GSSException.NO_CONTEXT, -1,
                                   strings[8]);
        try {
	        if (cryptoContext.getTokenFormat() == 0) {
	            DesWrapToken wt = new DesWrapToken(this, msgProp, inBuf, offset, len);
                    wt.encode(os);
                    // In debug mode the token is encoded a second time into a byte array, only for
                    // the log line.
                    if (debug) {
                        retVal = wt.encode();
                    }
	        } else
	        if (cryptoContext.getTokenFormat() == 1) {
	            Rc4WrapToken wt = new Rc4WrapToken(this, msgProp, inBuf, offset, len);
                    wt.encode(os);
                    if (debug) {
                        retVal = wt.encode();
                    }
	        }

            if (debug) {
                System.out.println(strings[7] +
                               hexDump(retVal,0,retVal.length) + "");
            }
        } catch (IOException e) {
            retVal = null;
            GSSException t  = new GSSException(GSSException.FAILURE, -1,
                                               e.getMessage());
            t.initCause(e);
            throw t;
        }
    }

    @Override
    public final void wrap(InputStream is, OutputStream os, MessageProp msgProp)
        throws GSSException {
        
        // The whole input is read into memory before wrapping, so one token covers the full
        // stream.
        byte[] inputBytes = null;
        try {
            inputBytes = is.readAllBytes();
        } catch (IOException e) {
            GSSException t  = new GSSException(GSSException.FAILURE, -1,
                                               e.getMessage());
            t.initCause(e);
            throw t;      
        }

        wrapToStream(inputBytes, 0, inputBytes.length, os, msgProp);
    }    
    
    @Override
    public final byte[] unwrap(byte[] inBuf, int offset, int len,
                               MessageProp msgProp) throws GSSException {
        
        // The token constructor parses the token and receives msgProp. Afterwards its sequence
        // number goes through syncSeqNumber, which acts only if replay or sequence detection is
        // on.
        byte[] outToken = null;

        if (debug) {
            System.out.println(strings[14] + 
                       hexDump(inBuf, offset, len) + "");
        }

        if (state != STATE_ESTABLISHED)
            throw new GSSException(GSSException.NO_CONTEXT, -1, 
                                    strings[15]);

        if (cryptoContext.getTokenFormat() == 0) {
           
	    DesWrapToken wt = new DesWrapToken(this, inBuf, offset, len, msgProp);
	    outToken = wt.getData();
            syncSeqNumber(wt, msgProp);
        } else
        if (cryptoContext.getTokenFormat() == 1) {
            Rc4WrapToken wt = new Rc4WrapToken(this, inBuf, offset, len, msgProp);
            outToken = wt.getData();
            syncSeqNumber(wt, msgProp);
        } 
        return outToken;
    }

    public final int unwrapInto(byte[] inBuf, int offset, int len, 
                                byte[] outBuf, int outOffset,
                                MessageProp msgProp) throws GSSException {
        
        // Returns the number of data bytes getData placed in outBuf at outOffset.
        int outLen = len;

        if (state != STATE_ESTABLISHED)
            throw new GSSException(GSSException.NO_CONTEXT, -1,
                                   strings[21]);

        if (cryptoContext.getTokenFormat() == 0) {
            
	    DesWrapToken wt = new DesWrapToken(this, inBuf, offset, len, msgProp);
	    outLen = wt.getData(outBuf, outOffset);
            syncSeqNumber(wt, msgProp);
        } else
        if (cryptoContext.getTokenFormat() == 1) {
            Rc4WrapToken wt = new Rc4WrapToken(this, inBuf, offset, len, msgProp);
            outLen = wt.getData(outBuf, outOffset);
            syncSeqNumber(wt, msgProp);
        } 
        return outLen;
    }

    public final int unwrapStreamInto(InputStream is, 
                                byte[] outBuf, int outOffset,
                                MessageProp msgProp) throws GSSException {
        
        int outLen = 0;

        if (state != STATE_ESTABLISHED)
            throw new GSSException(GSSException.NO_CONTEXT, -1,
                                   strings[29]);

        // The token is read directly from is instead of from a byte array.
        if (cryptoContext.getTokenFormat() == 0) {
            
	    DesWrapToken wt = new DesWrapToken(this, is, msgProp);
	    outLen = wt.getData(outBuf, outOffset);
            syncSeqNumber(wt, msgProp);
        } else
        if (cryptoContext.getTokenFormat() == 1) {
            Rc4WrapToken wt = new Rc4WrapToken(this, is, msgProp);
            outLen = wt.getData(outBuf, outOffset);
            syncSeqNumber(wt, msgProp);
        } 
        return outLen;
    }

    @Override
    public final void unwrap(InputStream inStream, OutputStream os,
                             MessageProp msgProp) throws GSSException {
        byte [] outBuf = null;

        // One token is read from inStream, and its recovered data is written to os in one write.
        if (state != STATE_ESTABLISHED)
            throw new GSSException(GSSException.NO_CONTEXT, -1,
                                   strings[17]);

        if (cryptoContext.getTokenFormat() == 0) {

	    DesWrapToken wt = new DesWrapToken(this, inStream, msgProp);
	    outBuf = wt.getData();
            syncSeqNumber(wt, msgProp);
        } else
        if (cryptoContext.getTokenFormat() == 1) {
            Rc4WrapToken wt = new Rc4WrapToken(this, inStream, msgProp);
            outBuf = wt.getData();
            syncSeqNumber(wt, msgProp);
        } 
        
        try {
            os.write(outBuf);
        } catch (IOException e) {
            GSSException t  = new GSSException(GSSException.FAILURE, -1,
                                               e.getMessage());
            t.initCause(e);
            throw t;
        }
    }
    
    /**
     * Same format dispatch as wrap, producing a MIC token over the len bytes at offset.
     */
    @Override
    public final byte[] getMIC(byte[] inMsg, int offset, int len, 
                               MessageProp msgProp) 
        throws GSSException {
    
        byte[] micToken = null;
        try {
            if (cryptoContext.getTokenFormat() == 0) {
		DesMicToken mt = new DesMicToken(this, msgProp, inMsg, offset, len);
		micToken = mt.encode();
            } else
            if (cryptoContext.getTokenFormat() == 1) {
                Rc4MicToken mt = new Rc4MicToken(this, msgProp, inMsg, offset, len);
		micToken = mt.encode();
            } 
        } catch (IOException e) {
            micToken = null;
            GSSException t  = new GSSException(GSSException.FAILURE, -1,
                                               e.getMessage());
            t.initCause(e);
            throw t;      
        }

        return micToken;
    }
        
    /**
     * Returns the number of bytes encode placed in outBuf at outOffset.
     */
    private int getMICInto(byte[] inMsg, int offset, int len, 
                               byte[] outBuf, int outOffset,
                               MessageProp msgProp) 
        throws GSSException {
    
        int returnValue = 0;
        try {
            if (cryptoContext.getTokenFormat() == 0) {
                DesMicToken mt = new DesMicToken(this, msgProp, inMsg, offset, len);
                returnValue = mt.encode(outBuf, outOffset);
            } else
            if (cryptoContext.getTokenFormat() == 1) {
                Rc4MicToken mt = new Rc4MicToken(this, msgProp, inMsg, offset, len);
                returnValue = mt.encode(outBuf, outOffset);
            } 
        } catch (IOException e) {
            returnValue = 0;
            GSSException t  = new GSSException(GSSException.FAILURE, -1,
                                               e.getMessage());
            t.initCause(e);
            throw t;      
        }

        return returnValue;
    }
    
    /**
     * Writes the MIC token straight to os.
     */
    private void getMICToStream(byte[] inMsg, int offset, int len, 
                               OutputStream os,
                               MessageProp msgProp) 
        throws GSSException {
    
        try {
            if (cryptoContext.getTokenFormat() == 0) {
                DesMicToken mt = new DesMicToken(this, msgProp, inMsg, offset, len);
		mt.encode(os);
            } else
            if (cryptoContext.getTokenFormat() == 1) {
                Rc4MicToken mt = new Rc4MicToken(this, msgProp, inMsg, offset, len);
		mt.encode(os);
            } 
        } catch (IOException e) {
            GSSException t  = new GSSException(GSSException.FAILURE, -1,
                                               e.getMessage());
            t.initCause(e);
            throw t;      
        }
    }
        
    /**
     * The whole message is read into memory, then getMICToStream writes one token for it.
     */
    @Override
    public final void getMIC(InputStream inStream, OutputStream os, 
                                MessageProp msgProp)
        throws GSSException {
        byte[] inMsg = null;

	// reads the whole message into memory
        try {
            inMsg = inStream.readAllBytes();
        } catch (IOException e) {
            GSSException t  = new GSSException(GSSException.FAILURE, -1,
                                               e.getMessage());
            t.initCause(e);
            throw t;      
        }
        getMICToStream(inMsg, 0, inMsg.length, os, msgProp);
    }

    /**
     * verify checks the token against the message first. Only then is the token's sequence number
     * handed to syncSeqNumber.
     */
    @Override
    public final void verifyMIC(byte[] inToken, int tokenOffset,
                                int tokenLen, byte[] inMsg, int msgOffset,
                                int msgLen, MessageProp msgProp)
        throws GSSException {
    
        if (cryptoContext.getTokenFormat() == 0) {
            DesMicToken mt = new DesMicToken(this, inToken, tokenOffset, tokenLen, msgProp);
            mt.verify(inMsg, msgOffset, msgLen);
            syncSeqNumber(mt, msgProp);
        } else
        if (cryptoContext.getTokenFormat() == 1) {
	    Rc4MicToken mt = new Rc4MicToken(this, inToken, tokenOffset, tokenLen, msgProp);
            mt.verify(inMsg, msgOffset, msgLen);
            syncSeqNumber(mt, msgProp);
        } 
    }

    /**
     * The MIC token is read from is, while the message comes in as a byte range.
     */
    private void verifyMICFromStream(InputStream is, byte[] inMsg, int msgOffset,
                                     int msgLen, MessageProp msgProp)
        throws GSSException {
    
        if (cryptoContext.getTokenFormat() == 0) {
            DesMicToken mt = new DesMicToken(this, is, msgProp);
            mt.verify(inMsg, msgOffset, msgLen);
            syncSeqNumber(mt, msgProp);
        } else
        if (cryptoContext.getTokenFormat() == 1) {
            Rc4MicToken mt = new Rc4MicToken(this, is, msgProp);
            mt.verify(inMsg, msgOffset, msgLen);
            syncSeqNumber(mt, msgProp);
        } 
    }



    /**
     * The message stream is read fully into memory, and the MIC token is read from inStream by the
     * token class.
     */
    @Override
    public final void verifyMIC(InputStream inStream, InputStream inMsgStream,
                                MessageProp msgProp) throws GSSException {
	// reads the whole message into memory
        byte [] inMsg = null;
        try {
            inMsg = inMsgStream.readAllBytes();
        } catch (IOException e) {
            GSSException t  = new GSSException(GSSException.FAILURE, -1,
                                               e.getMessage());
            t.initCause(e);
            throw t;      
        }
        verifyMICFromStream(inStream, inMsg, 0, inMsg.length, msgProp);
    }

    /**
     * Context export is not supported.
     */
    @Override
    public final byte[] export() throws GSSException {
        throw new GSSException(GSSException.UNAVAILABLE, -1,
                               strings[30]);
    } 

    /**
     * After this, each method that requires ESTABLISHED throws NO_CONTEXT. Besides the state, only
     * the delegated credential reference is dropped.
     */
    @Override
    public final void dispose() throws GSSException {
        state = STATE_DISPOSED;
        delegatedCred = null;
    }    

    @Override
    public final Provider getProvider() {
        return Krb5MechFactory.PROVIDER;
    }

    /**
     * Runs only when replay or sequence detection is on. The generator from setInitialSeqNumber is
     * given the number together with msgProp.
     */
    private void syncSeqNumber(Krb5WrapToken wt, MessageProp msgProp)
    {
        if (replayDetState == true || sequenceDetState == true) {
            int sn = wt.getSequenceNumber();
            seqState.checkSeqNumber(sn, msgProp);
        } 
    }

    private void syncSeqNumber(Krb5MicToken mt, MessageProp msgProp)
    {
        if (replayDetState == true || sequenceDetState == true) {
            int sn = mt.getSequenceNumber();
            seqState.checkSeqNumber(sn, msgProp);
        }
    }


    /**
     * Without a SecurityManager no check is made. With one, a missing ServicePermission for
     * serviceName and action throws SecurityException.
     */
    private void checkServicePermission(String serviceName, String action) {
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            ServicePermission p = new ServicePermission(serviceName, action);
            sm.checkPermission(p);
        }
    }


    /*
     * Used for debugging the token IO
     */
    private static String hexDump(byte [] bytes, int offset, int len) {
        // Each byte becomes two lowercase hex digits and a space. Masking with 0x0F undoes sign
        // extension; for example, byte 0xAB is -85, -85 >> 4 is -6, and -6 & 0x0F is 0xA, so the
        // output is "ab ".
        int value;
        int valueHigh;
        int valueLow;
        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < len; i++) {
            value = bytes[offset + i];
            valueHigh = (value >> 4) & 0x0F;
            valueLow = value & 0x0F;
            buf.append(Integer.toHexString(valueHigh));
            buf.append(Integer.toHexString(valueLow));
            buf.append(' ');
        }
        return buf.toString();
    }

    private static String stateName(int state) {

        // Maps each state constant to its message. An unknown value gets a fallback message
        // followed by the number.
        switch (state) {
        case STATE_INITIAL:
            return strings[2];
        case STATE_IN_PROGRESS:
            return strings[3];
        case STATE_ESTABLISHED:
            return strings[1];
        case STATE_DISPOSED:
            return strings[0];
        default:
            return strings[4] + state;
        }
    }       


    GSSCaller getCaller() {
        return caller;
    }


    /**
     * Only valid once the context is established. Flags and authorization data are returned as
     * array clones, which are shallow copies, so callers cannot change this context's arrays.
     */
    @Override
    public Object inquireSecContext(InquireType type) throws GSSException {

        if (!isEstablished())
            throw new GSSException(GSSException.NO_CONTEXT, -1, strings[25]);
        switch(type) {
        case KRB5_GET_SESSION_KEY:
           return new SessionKeyInfo(sessionKey);
        case KRB5_GET_TKT_FLAGS:
            return cflags.clone();
        case KRB5_GET_AUTHZ_DATA:
            // Authorization data is only offered to the acceptor. If none was set, the result is
            // null.
            if (isInitiator())
                throw new GSSException(GSSException.UNAVAILABLE, -1,
                                   strings[23]);
            if (authzData == null)
                return null;
            return authzData.clone();
        case KRB5_GET_AUTHTIME:
            return authTime;
        default:
            // other inquiry types are not supported
            throw new GSSException(GSSException.UNAVAILABLE, -1,
                                   strings[24]);
        }

    }

    /**
     * These three setters store the caller's objects as given and read them back only in
     * inquireSecContext.
     */
    public void setContextFlags(boolean[] flags) {
        this.cflags = flags;
    }

    public void setAuthTime(String authTime) {
        this.authTime = authTime;
    }

    public void setAuthzData(AuthzData[] authzData) {
        this.authzData = authzData;
    }


    /**
     * Acceptor-side context constructor taking the acceptor's credential.
     * A null credential selects the default acceptor credential.
     *
     * @param cred the acceptor's credential.
     * @param peer not used.
     */
    public Krb5Context(Krb5Cred cred, 
                       GSSContext peer) 
        throws GSSException 
    {
        int minLifetime;

        // Always an acceptor. A null cred fetches the default acceptor credential, and myName is
        // still null at that point.
        caller = GSSCaller.CALLER_ACCEPT;

        if (cred == null) {
            cred = AcceptorCred.getInstance(caller,
                                            myName);
        } else {
            if (!cred.isAcceptorCredential()) {
                I18NException.
                    throwGSSException(GSSException.NO_CRED, 0,
                                       strings[13]);
            }
        }

        // An acceptance lifetime of 0 or less, for example 0, raises CREDENTIALS_EXPIRED through
        // the I18NException helper.
        minLifetime = cred.getAcceptLifetime();

        if (minLifetime <= 0) {
            I18NException.
                throwGSSException 
                (GSSException.CREDENTIALS_EXPIRED, 0,
                 strings[12]);
        }

        credential = cred;
        initiator = false;
        // credential stays set, so acceptSecContext uses it instead of fetching a default.
        state = STATE_INITIAL;
    }
    
    /**
     * Access method for the myName field.
     */
    static Krb5Name getMyName(Krb5Context k)
    {
        return k.myName;
    }

    /**
     * Access method for the peerName field.
     */
    static Krb5Name getPeerName(Krb5Context k)
    {
        return k.peerName;
    }

}
