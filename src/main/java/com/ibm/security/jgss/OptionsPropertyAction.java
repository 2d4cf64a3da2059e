/*
 * Wraps the read of the debug system property in a PrivilegedAction; run returns null when the
 * property is unset.
 */
package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Reads the debug options property.
 */
class OptionsPropertyAction implements PrivilegedAction<String> {

    static final String PROPERTY = "com.ibm.security.jgss.debug";

    @Override
    public String run() {
        return System.getProperty(PROPERTY);
    }
}
