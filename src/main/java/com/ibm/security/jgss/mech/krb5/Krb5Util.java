/*
 * Converts between a JAAS KerberosTicket and an internal Kerberos Credentials object by handing
 * each call straight to the same-named JDK helper class, so both directions behave exactly as that
 * helper does.
 */
package com.ibm.security.jgss.mech.krb5;

import java.io.IOException;

import javax.security.auth.kerberos.KerberosTicket;

import sun.security.krb5.Credentials;
import sun.security.krb5.KrbException;

/**
 * Turns JAAS Kerberos tickets into Kerberos credentials and back, through
 * the JDK.
 */
final class Krb5Util {

    /**
     * Holds only static helpers, so no instance is ever made.
     */
    private Krb5Util() {
    }

    static Credentials ticketToCreds(KerberosTicket ticket) throws KrbException, IOException {
        return sun.security.jgss.krb5.Krb5Util.ticketToCreds(ticket);
    }

    static KerberosTicket credsToTicket(Credentials creds) {
        return sun.security.jgss.krb5.Krb5Util.credsToTicket(creds);
    }
}
