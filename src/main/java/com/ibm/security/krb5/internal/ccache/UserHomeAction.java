/*
 * Returns the user.home property, the home directory, or null when it is unset.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Reads the user.home system property.
 */
class UserHomeAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        return System.getProperty("user.home");
    }
}
