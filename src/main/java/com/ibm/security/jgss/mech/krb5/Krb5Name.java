/*
 * Wraps a Kerberos PrincipalName as a GSS name element, built either from an existing principal or
 * by parsing a string by its GSS name type; toString gives the principal's text form, and
 * getKrb5PrincipalName hands the principal to the rest of the mechanism.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.spi.GSSNameSpi;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

import sun.security.krb5.KrbException;
import sun.security.krb5.PrincipalName;

/**
 * A Kerberos principal as a name element.
 */
class Krb5Name implements GSSNameSpi {

    private final PrincipalName principal;

    private Krb5Name(PrincipalName principal) {
        this.principal = principal;
    }

    static Krb5Name getInstance(PrincipalName principal) {
        return new Krb5Name(principal);
    }

    static Krb5Name getInstance(String name, Oid nameType) throws GSSException {
        try {
            if (GSSName.NT_HOSTBASED_SERVICE.equals(nameType)) {
                // A host-based service name such as "host@server1" becomes "host/server1" and is
                // parsed as a service-host principal; every '@' is replaced, not only the first.
                return new Krb5Name(new PrincipalName(name.replace('@', '/'), PrincipalName.KRB_NT_SRV_HST));
            }
            // Any other name type, including null, is parsed as a plain user principal.
            return new Krb5Name(new PrincipalName(name, PrincipalName.KRB_NT_PRINCIPAL));
        } catch (KrbException e) {
            // Parse failures surface as BAD_NAME with minor status -1, and the Kerberos exception
            // is kept as the cause.
            GSSException ge = new GSSException(GSSException.BAD_NAME, -1, e.getMessage());
            ge.initCause(e);
            throw ge;
        }
    }

    PrincipalName getKrb5PrincipalName() {
        return principal;
    }

    @Override
    public String toString() {
        return principal.toString();
    }
}
