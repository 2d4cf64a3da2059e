/*
 * Holds a principal's TGT as JDK Credentials for the initiator side. getInstance takes the TGT
 * either from the KerberosTickets of the Subject bound to the current access-control context, or
 * from the default credentials cache, depending on useSubjectCredsOnly for the caller. It names
 * the credential after the ticket's client. InitiatorCred and the contexts read the ticket back
 * through getKrbCreds.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.internal.ccache.FileCredentialsCache;

import java.security.AccessController;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;

import org.ietf.jgss.GSSException;

import sun.security.jgss.GSSCaller;
import sun.security.jgss.GSSUtil;
import sun.security.krb5.Credentials;

/**
 * An initiator credential: a principal's TGT.
 */
class Krb5CredImpl implements Krb5Cred {

    private final Krb5Name name;
    private final Credentials krbCreds;

    Krb5CredImpl(Krb5Name name, Credentials krbCreds) {
        this.name = name;
        this.krbCreds = krbCreds;
    }

    /**
     * The TGT of the name (any principal's when null): from the JAAS Subject
     * while useSubjectCredsOnly holds, else from the credentials cache
     * (KRB5CCNAME or the default path).
     */
    static Krb5CredImpl getInstance(GSSCaller caller, Krb5Name name, int lifetime) throws GSSException {
        Credentials tgt = null;
        try {
            if (GSSUtil.useSubjectCredsOnly(caller)) {
                // With no Subject bound, e.g. outside Subject.doAs, tgt stays null and the call
                // ends in NO_CRED below.
                Subject subject = Subject.getSubject(AccessController.getContext());
                if (subject != null) {
                    for (KerberosTicket t : subject.getPrivateCredentials(KerberosTicket.class)) {
                        // The first ticket whose server starts with krbtgt/, and whose client
                        // matches the name when one is given, is taken; later matches are ignored.
                        if (t.getServer().getName().startsWith("krbtgt/")
                                && (name == null || t.getClient().getName().equals(name.toString()))) {
                            tgt = Krb5Util.ticketToCreds(t);
                            break;
                        }
                    }
                }
            } else {
                FileCredentialsCache cache = FileCredentialsCache.loadDefault();
                // The cache is used only when its principal equals the requested name; a mismatch
                // also ends in NO_CRED.
                if (cache != null && (name == null
                        || cache.getPrincipal().equals(name.getKrb5PrincipalName()))) {
                    tgt = cache.getCredentialsProxy();
                }
            }
        } catch (Exception e) {
            // Any failure while reading the Subject or the cache is reported as NO_CRED, with the
            // original exception kept as the cause.
            GSSException ge = new GSSException(GSSException.NO_CRED, -1, e.getMessage());
            ge.initCause(e);
            throw ge;
        }
        if (tgt == null) {
            throw new GSSException(GSSException.NO_CRED, -1, "No Kerberos TGT for " + name);
        }
        // The name comes from the ticket's client, so a null request yields the principal of the
        // Subject's ticket or of the cache.
        return new Krb5CredImpl(Krb5Name.getInstance(tgt.getClient()), tgt);
    }

    Credentials getKrbCreds() {
        return krbCreds;
    }

    @Override
    public GSSNameSpi getName() {
        return name;
    }

    @Override
    public int getAcceptLifetime() {
        return 0;
    }

    @Override
    public boolean isInitiatorCredential() {
        return true;
    }

    @Override
    public boolean isAcceptorCredential() {
        return false;
    }
}
