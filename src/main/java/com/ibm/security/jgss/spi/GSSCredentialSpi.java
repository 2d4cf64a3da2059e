/*
 * Describes a mechanism credential: whose name it carries, how long it can accept, and whether it
 * serves initiating, accepting or both.
 */
package com.ibm.security.jgss.spi;

import org.ietf.jgss.GSSException;

/**
 * A mechanism's credential element.
 */
public interface GSSCredentialSpi {

    GSSNameSpi getName() throws GSSException;

    int getAcceptLifetime() throws GSSException;

    boolean isInitiatorCredential() throws GSSException;

    boolean isAcceptorCredential() throws GSSException;
}
