/*
 * Searches the Subject of an access control context for a ticket from the context's client to its
 * peer, comparing principal names as strings and skipping tickets that are not current.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.AccessControlContext;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;

/**
 * Looks in the JAAS Subject for a current ticket from the context's
 * initiator to its target.
 */
class TicketFetchAction implements PrivilegedExceptionAction<KerberosTicket> {

    private final Krb5Context context;
    private final InitiatorCred iCred;
    private final AccessControlContext acc;

    TicketFetchAction(Krb5Context context, InitiatorCred iCred, AccessControlContext acc) {
        this.context = context;
        this.iCred = iCred;
        this.acc = acc;
    }

    @Override
    public KerberosTicket run() throws Exception {
        Subject subject = Subject.getSubject(acc);
        // With no Subject bound to the context there is nothing to search.
        if (subject == null) {
            return null;
        }
        // The client is the initiator credential's name when one is given, otherwise the context's
        // own name.
        String client = (iCred != null ? iCred.getName() : Krb5Context.getMyName(context)).toString();
        String server = Krb5Context.getPeerName(context).toString();
        // The first current ticket whose client and server names both match is returned; if none
        // matches, null is returned.
        for (KerberosTicket t : subject.getPrivateCredentials(KerberosTicket.class)) {
            if (t.isCurrent() && t.getClient().getName().equals(client) && t.getServer().getName().equals(server)) {
                return t;
            }
        }
        return null;
    }
}
