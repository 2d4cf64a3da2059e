/*
 * Holds the SPNEGO mechanism OID, created once at class load, for code that must recognise this
 * mechanism.
 */
package com.ibm.security.jgss.mech.spnego;

import org.ietf.jgss.Oid;

import sun.security.jgss.GSSUtil;

/**
 * The SPNEGO mechanism (RFC 4178).
 */
public final class SpNegoMechFactory {

    static final Oid MECH_OID = GSSUtil.createOid("1.3.6.1.5.5.2");

    private SpNegoMechFactory() {
    }
}
