/*
 * Builds and parses the first context token. The initiator constructor decides on delegation and
 * packs the RFC 1964 checksum (binding hash, flags, optional KRB-CRED) into a KrbApReq
 * authenticator. The acceptor constructor reverses this: it checks the token id, reads the AP-REQ
 * with the service keys, compares binding hashes, copies the flags into the context and extracts a
 * delegated TGT. Both end in setContext, which stores the key, sequence number and ticket details
 * in the shared Krb5Context. encode puts the token id before the AP-REQ bytes.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.AuthzData;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import org.ietf.jgss.GSSException;

import sun.security.krb5.Checksum;
import sun.security.krb5.Credentials;
import sun.security.krb5.EncryptionKey;
import sun.security.krb5.KrbApReq;
import sun.security.krb5.KrbCred;
import sun.security.krb5.KrbException;
import sun.security.krb5.internal.AuthorizationData;
import sun.security.krb5.internal.Krb5;
import sun.security.util.DerValue;

/**
 * The first context token: TYPE_INIT then the AP-REQ, whose authenticator
 * carries the RFC 1964 (1.1.1) checksum of type 0x8003.
 */
class Krb5ApReqToken extends Krb5ChannelBindingBase {

    private static final int FLAG_DELEG = 1;
    private static final int FLAG_MUTUAL = 2;
    private static final int FLAG_REPLAY = 4;
    private static final int FLAG_SEQUENCE = 8;
    private static final int FLAG_CONF = 16;
    private static final int FLAG_INTEG = 32;

    private final KrbApReq apReq;

    /**
     * Builds the AP-REQ for the service ticket, forwarding the TGT when it
     * is forwardable and delegation is requested, or delegation by policy
     * is requested and the service ticket is OK-AS-DELEGATE.
     */
    Krb5ApReqToken(Krb5Context context, Credentials tgt, Credentials serviceCreds)
            throws KrbException, IOException, GSSException {
        byte[] krbCred = null;
        // policy holds only when explicit delegation is off but delegation by policy is on, so an
        // explicit request always wins.
        boolean policy = !context.getCredDelegState() && context.getDelegPolicyState();
        if (context.getCredDelegState() || policy) {
            // Explicit delegation needs only a forwardable TGT, while policy delegation also needs
            // TKT_OPTS_DELEGATE on the service ticket. The KRB-CRED is encrypted with the service
            // session key, the same key the acceptor uses to open it.
            if (tgt.isForwardable() && (!policy || serviceCreds.getFlags()[Krb5.TKT_OPTS_DELEGATE])) {
                krbCred = new KrbCred(tgt, serviceCreds, serviceCreds.getSessionKey()).getMessage();
            } else if (policy) {
                context.setDelegPolicyState(false);
            } else {
                context.setCredDelegState(false);
            }
        }
        // E.g. mutual authentication, confidentiality and integrity without delegation give 2 | 16
        // | 32 = 50.
        int flags = (krbCred != null ? FLAG_DELEG : 0)
                | (context.getMutualAuthState() ? FLAG_MUTUAL : 0)
                | (context.getReplayDetState() ? FLAG_REPLAY : 0)
                | (context.getSequenceDetState() ? FLAG_SEQUENCE : 0)
                | (context.getConfState() ? FLAG_CONF : 0)
                | (context.getIntegState() ? FLAG_INTEG : 0);

        // Checksum layout: Lgth (4 bytes), the binding hash (16), flags (4), and with delegation
        // DlgOpt (2), Dlgth (2) and then the KRB-CRED. That makes 24 bytes without delegation and
        // 28 plus its length with it.
        byte[] bytes = new byte[krbCred == null ? 24 : 28 + krbCred.length];
        // Lgth is the length of the binding hash, 16, written little-endian.
        writeInt32(16, bytes, 0);
        // Without channel bindings the hash field stays all zero.
        if (context.getChannelBinding() != null) {
            byte[] hash = digestOf(this, context.getChannelBinding());
            System.arraycopy(hash, 0, bytes, 4, 16);
        }
        writeInt32(flags, bytes, 20);
        if (krbCred != null) {
            // DlgOpt 1 and Dlgth, little-endian, then the KRB-CRED
            bytes[24] = 1;
            // Dlgth keeps only 16 bits; e.g. a 1000-byte KRB-CRED is written as E8 03.
            bytes[26] = (byte) krbCred.length;
            bytes[27] = (byte) (krbCred.length >>> 8);
            System.arraycopy(krbCred, 0, bytes, 28, krbCred.length);
        }

        apReq = new KrbApReq(serviceCreds, context.getMutualAuthState(), true, true,
                new Checksum(bytes, BINDING_CHECKSUM_TYPE));
        // When the AP-REQ has a subkey, it becomes the context key in place of the ticket session
        // key; the acceptor makes the same choice.
        setContext(context, apReq.getSubKey() != null ? apReq.getSubKey() : serviceCreds.getSessionKey(),
                serviceCreds);
    }

    /**
     * Reads the AP-REQ with the acceptor's keys and takes the initiator's
     * requests and delegated TGT from its checksum.
     */
    Krb5ApReqToken(Krb5Context context, AcceptorCred cred, InputStream is)
            throws KrbException, IOException, GSSException {
        // The token id is read big-endian, matching writeInt16 in encode.
        int id = (is.read() << 8) | is.read();
        if (id != TYPE_INIT) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, -1, "Token id " + Integer.toHexString(id));
        }
        // The AP-REQ is the next DER value in the stream, parsed and checked with the acceptor's
        // keys.
        apReq = new KrbApReq(new DerValue(is).toByteArray(), cred.getKeys(), null);
        Checksum checksum = apReq.getChecksum();
        // Without a checksum of the GSS binding type, there are no flags or delegation data to
        // read.
        if (checksum == null || checksum.getType() != BINDING_CHECKSUM_TYPE) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, -1, "No GSS checksum in the AP-REQ");
        }
        byte[] bytes = checksum.getBytes();
        // Hashes are compared only when the acceptor has its own channel binding; the sent hash is
        // in bytes 4 to 20.
        if (context.getChannelBinding() != null && !MessageDigest.isEqual(
                digestOf(this, context.getChannelBinding()), Arrays.copyOfRange(bytes, 4, 20))) {
            throw new GSSException(GSSException.BAD_BINDINGS);
        }
        int flags = readInt32(bytes, 20);
        // The acceptor adopts the services the initiator requested.
        context.setMutualAuthState((flags & FLAG_MUTUAL) != 0);
        context.setReplayDetState((flags & FLAG_REPLAY) != 0);
        context.setSequenceDetState((flags & FLAG_SEQUENCE) != 0);
        context.setConfState((flags & FLAG_CONF) != 0);
        context.setIntegState((flags & FLAG_INTEG) != 0);
        context.setCredDelegState((flags & FLAG_DELEG) != 0);
        Credentials creds = apReq.getCreds();
        // Delegation data is read only when the flag is set and bytes follow the 28-byte prefix.
        // Dlgth is little-endian, so E8 03 gives 1000.
        if ((flags & FLAG_DELEG) != 0 && bytes.length > 28) {
            int length = (bytes[26] & 0xff) | (bytes[27] & 0xff) << 8;
            // The KRB-CRED is opened with the ticket session key, and its first delegated ticket
            // becomes the context's delegated credential.
            Credentials tgt = new KrbCred(Arrays.copyOfRange(bytes, 28, 28 + length),
                    creds.getSessionKey()).getDelegatedCreds()[0];
            context.setDelegatedCred(new Krb5CredImpl(Krb5Name.getInstance(tgt.getClient()), tgt));
        }
        setContext(context, apReq.getSubKey() != null ? apReq.getSubKey() : creds.getSessionKey(), creds);

        AuthorizationData ad = creds.getAuthzData();
        if (ad != null) {
            // Each element is copied into an AuthzData, which clones its bytes.
            AuthzData[] authzData = new AuthzData[ad.count()];
            for (int i = 0; i < authzData.length; i++) {
                authzData[i] = new AuthzData(ad.item(i).adType, ad.item(i).adData);
            }
            context.setAuthzData(authzData);
        }
    }

    // the key, the sequence numbers both ways, ticket flags and auth time
    private void setContext(Krb5Context context, EncryptionKey key, Credentials creds) throws GSSException {
        // Both directions start numbering from the AP-REQ's sequence number, or from 0 when it has
        // none.
        context.setSessionKey(Krb5Context.KEY_TYPE_AP_REQ, key);
        Integer seq = apReq.getSeqNumber();
        int seqNumber = seq == null ? 0 : seq.intValue();
        context.setSeqNumber(seqNumber);
        context.setInitialSeqNumber(seqNumber);
        context.setContextFlags(creds.getFlags());
        java.util.Date authTime = creds.getAuthTime();
        // The auth time is stored as a GeneralizedTime string, or null when the ticket has none.
        context.setAuthTime(authTime == null ? null
                : new sun.security.krb5.internal.KerberosTime(authTime).toGeneralizedTimeString());
    }

    /**
     * Little-endian, the reverse of writeInt32; e.g. 32 00 00 00 reads as 50.
     */
    private static int readInt32(byte[] bytes, int pos) {
        return (bytes[pos] & 0xff) | (bytes[pos + 1] & 0xff) << 8 | (bytes[pos + 2] & 0xff) << 16
                | (bytes[pos + 3] & 0xff) << 24;
    }

    KrbApReq getKrbApReq() {
        return apReq;
    }

    @Override
    public byte[] encode() throws IOException {
        // encode adds nothing before the AP-REQ but the two-byte TYPE_INIT id, which the acceptor
        // constructor reads back first.
        byte[] message = apReq.getMessage();
        byte[] token = new byte[2 + message.length];
        writeInt16(TYPE_INIT, token, 0);
        System.arraycopy(message, 0, token, 2, message.length);
        return token;
    }
}
