/*
 * Returns the user.dir property, the working directory, or null when it is unset.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Reads the user.dir system property.
 */
class DefaultHomeAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        return System.getProperty("user.dir");
    }
}
