/*
 * Wraps the JDK's Krb5AcceptCredential for the acceptor side. getInstance asks the JDK mechanism
 * factory for accept-only keys of the given service principal, or of whatever service the keytab
 * offers when no name is given, and records the resulting name. Contexts reach the keys through
 * getKeys to read an AP-REQ, and the accept lifetime comes from the JDK credential.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.spi.GSSNameSpi;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;

import sun.security.jgss.GSSCaller;
import sun.security.jgss.krb5.Krb5AcceptCredential;
import sun.security.jgss.krb5.Krb5NameElement;

/**
 * An acceptor credential: the service keys from the keytab, through the
 * JDK's acceptor credential.
 */
class AcceptorCred implements Krb5Cred {

    private final Krb5Name name;
    private final Krb5AcceptCredential keys;

    private AcceptorCred(Krb5Name name, Krb5AcceptCredential keys) {
        this.name = name;
        this.keys = keys;
    }

    /**
     * The keys of the name, or of any service in the keytab when null.
     */
    static AcceptorCred getInstance(GSSCaller caller, Krb5Name name) throws GSSException {
        // The JDK factory runs as the given caller; the result is cast, so this code depends on
        // ACCEPT_ONLY yielding a Krb5AcceptCredential.
        Krb5AcceptCredential keys = (Krb5AcceptCredential) new sun.security.jgss.krb5.Krb5MechFactory(caller)
                .getCredentialElement(name == null ? null : Krb5NameElement.getInstance(name.getKrb5PrincipalName()),
                        0, GSSCredential.INDEFINITE_LIFETIME, GSSCredential.ACCEPT_ONLY);
        Krb5NameElement keysName = (Krb5NameElement) keys.getName();
        // Only a null requested name is replaced by the keytab's name; if both are null the
        // credential keeps a null name and getName returns null.
        if (name == null && keysName != null) {
            name = Krb5Name.getInstance(keysName.getKrb5PrincipalName());
        }
        return new AcceptorCred(name, keys);
    }

    Krb5AcceptCredential getKeys() {
        return keys;
    }

    @Override
    public GSSNameSpi getName() {
        return name;
    }

    @Override
    public int getAcceptLifetime() throws GSSException {
        return keys.getAcceptLifetime();
    }

    @Override
    public boolean isInitiatorCredential() {
        return false;
    }

    @Override
    public boolean isAcceptorCredential() {
        return true;
    }
}
