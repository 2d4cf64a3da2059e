package com.ibm.security.jgss.mech.krb5;

import org.ietf.jgss.Oid;

import sun.security.jgss.GSSUtil;

/**
 * The Kerberos v5 GSS-API mechanism (RFC 1964).
 */
public final class Krb5MechFactory {

    public static final Oid MECH_OID = GSSUtil.createOid("1.2.840.113554.1.2.2");
    public static final Oid GSS_KRB5_MECH_OID = MECH_OID;
}
