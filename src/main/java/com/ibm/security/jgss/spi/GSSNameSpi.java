package com.ibm.security.jgss.spi;

import org.ietf.jgss.Oid;

/**
 * A mechanism's name element.
 */
public interface GSSNameSpi {

    Oid getMechanism();
}
