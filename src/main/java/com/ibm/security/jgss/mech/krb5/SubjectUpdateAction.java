/*
 * Adds a Kerberos ticket to a Subject's private credentials when run under doPrivileged, so that a
 * later context can find it there.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;

/**
 * Keeps a service ticket in the JAAS Subject for the next context.
 */
class SubjectUpdateAction implements PrivilegedAction<Void> {

    private final Subject subject;
    private final KerberosTicket ticket;

    SubjectUpdateAction(Krb5Context context, Subject subject, KerberosTicket ticket) {
        this.subject = subject;
        this.ticket = ticket;
    }

    @Override
    public Void run() {
        // The credential set ignores a ticket that is already present; a read-only Subject makes
        // this throw IllegalStateException.
        subject.getPrivateCredentials().add(ticket);
        return null;
    }
}
