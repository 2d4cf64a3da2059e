/*
 * Holds the fields of one cached credential, which only code in this package can construct and
 * fill, and turns them into a Credentials object for the Kerberos library. The two principal
 * getters let callers choose an entry by client or server before converting it.
 */
package com.ibm.security.krb5.internal.ccache;

import sun.security.krb5.Credentials;
import sun.security.krb5.EncryptionKey;
import sun.security.krb5.PrincipalName;
import sun.security.krb5.internal.AuthorizationData;
import sun.security.krb5.internal.HostAddress;
import sun.security.krb5.internal.HostAddresses;
import sun.security.krb5.internal.KerberosTime;
import sun.security.krb5.internal.Ticket;
import sun.security.krb5.internal.TicketFlags;

/**
 * One credential of a credentials cache file.
 */
public class CredentialEntry {
    PrincipalName client;
    PrincipalName server;
    EncryptionKey key;
    KerberosTime authTime;
    KerberosTime startTime;
    KerberosTime endTime;
    KerberosTime renewTill;
    boolean isEncInSKey;
    TicketFlags flags;
    /**
     * Paired with addrs by index, so addrTypes[i] is the type of addrs[i] and must be at least as
     * long as addrs.
     */
    int[] addrTypes;
    byte[][] addrs;
    AuthorizationData authzData;
    Ticket ticket;
    byte[] secondTicket;

    CredentialEntry() {
    }

    public PrincipalName getClient() {
        return client;
    }

    public PrincipalName getServer() {
        return server;
    }

    /**
     * Requires addrs to be non-null; each address is built from addrTypes[i] and addrs[i], and an
     * empty address list is passed on as null rather than as an empty HostAddresses.
     */
    public Credentials toCredentials() {
        try {
            HostAddress[] addresses = new HostAddress[addrs.length];
            for (int i = 0; i < addrs.length; i++) {
                addresses[i] = new HostAddress(addrTypes[i], addrs[i]);
            }
            return new Credentials(ticket, client, null, server, null, key, flags, authTime,
                    startTime, endTime, renewTill,
                    addrs.length == 0 ? null : new HostAddresses(addresses), authzData);
        } catch (java.io.IOException | sun.security.krb5.KrbException e) {
            throw new IllegalStateException(e);
        }
    }
}
