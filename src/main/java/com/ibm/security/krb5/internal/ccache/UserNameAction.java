/*
 * Returns the user.name property, the account name, or null when it is unset.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Reads the user.name system property.
 */
class UserNameAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        return System.getProperty("user.name");
    }
}
