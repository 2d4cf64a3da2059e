/*
 * Represents a credential for S4U2proxy. It pairs the service's own TGT with a client's ticket to
 * that service, and reports the client as its name so the context acts for the client. getInstance
 * builds one only when the TGT's Credentials carry a proxy entry; otherwise it returns the plain
 * TGT credential unchanged.
 */
package com.ibm.security.jgss.mech.krb5;

import sun.security.jgss.GSSCaller;
import sun.security.krb5.Credentials;
import sun.security.krb5.internal.Ticket;

/**
 * An impersonating credential: a service's own TGT (selfCred) and a
 * client's ticket to that service (clientTicket), for S4U2proxy.
 */
class InitiatorCred implements Krb5Cred {

    final Krb5CredImpl selfCred;
    final Ticket clientTicket;
    private final Krb5Name client;

    InitiatorCred(Krb5CredImpl selfCred, Krb5Name client, Ticket clientTicket) {
        this.selfCred = selfCred;
        this.client = client;
        this.clientTicket = clientTicket;
    }

    /**
     * The impersonating credential when the TGT carries a proxy ticket,
     * else the credential itself.
     */
    static Krb5Cred getInstance(GSSCaller caller, Krb5CredImpl cred) {
        Credentials proxy = cred.getKrbCreds().getProxy();
        if (proxy == null) {
            return cred;
        }
        return new InitiatorCred(cred, Krb5Name.getInstance(proxy.getClient()), proxy.getTicket());
    }

    @Override
    public Krb5Name getName() {
        return client;
    }

    @Override
    public int getAcceptLifetime() {
        // This credential is initiator-only, so its accept lifetime is 0.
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
