/*
 * Entry point of the Kerberos v5 mechanism. getNameElement parses names. The two
 * getMechanismContext overloads create Krb5Context objects: one for the initiator, bound to a peer
 * name, a credential and a lifetime, and one for the acceptor, bound only to a credential.
 * Arguments are cast to Krb5Name and Krb5Cred, so elements of another mechanism fail with
 * ClassCastException. checkAcceptCredPermission asks any installed SecurityManager for the accept
 * ServicePermission of the service's principal.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.security.Provider;

import javax.security.auth.kerberos.ServicePermission;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

import sun.security.jgss.GSSCaller;
import sun.security.jgss.GSSUtil;

/**
 * The Kerberos v5 GSS-API mechanism (RFC 1964): makes its name elements
 * and its initiator and acceptor contexts.
 */
public final class Krb5MechFactory {

    public static final Oid MECH_OID = GSSUtil.createOid("1.2.840.113554.1.2.2");
    public static final Oid GSS_KRB5_MECH_OID = MECH_OID;

    /**
     * A Provider subclass with no services, naming the mechanism.
     */
    @SuppressWarnings("serial")
    static final Provider PROVIDER = new Provider("Krb5Mech", "1.0", "Kerberos v5 GSS-API mechanism") {
    };

    /**
     * A name element: a Kerberos principal, or a host-based service
     * (service@host) when nameType is GSSName.NT_HOSTBASED_SERVICE.
     */
    public GSSNameSpi getNameElement(String name, Oid nameType) throws GSSException {
        return Krb5Name.getInstance(name, nameType);
    }

    /**
     * An initiator context for the peer; a null credential selects the
     * default initiator credential.
     */
    public GSSContextSpi getMechanismContext(GSSNameSpi peer, GSSCredentialSpi cred, int lifetime)
            throws GSSException {
        return new Krb5Context(GSSCaller.CALLER_INITIATE, (Krb5Name) peer, (Krb5Cred) cred, lifetime);
    }

    /**
     * An acceptor context; a null credential selects the default acceptor
     * credential.
     */
    public GSSContextSpi getMechanismContext(GSSCredentialSpi cred) throws GSSException {
        return new Krb5Context(GSSCaller.CALLER_ACCEPT, (Krb5Cred) cred);
    }

    static void checkAcceptCredPermission(Krb5Name name, Krb5Name peer) {
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            // Without a SecurityManager, no check is made at all.
            sm.checkPermission(new ServicePermission(name.getKrb5PrincipalName().getName(), "accept"));
        }
    }
}
