package com.ibm.security.jgss.spi;

/**
 * A mechanism's name element; its toString() gives the name.
 */
public interface GSSNameSpi {
}
