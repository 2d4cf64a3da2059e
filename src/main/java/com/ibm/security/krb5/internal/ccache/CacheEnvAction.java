/*
 * Returns the credentials cache path from the KRB5CCNAME environment variable, dropping a leading
 * "FILE:" prefix in any letter case, or null when the variable is unset.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * The cache file named by KRB5CCNAME, without its FILE: prefix.
 */
class CacheEnvAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        String name = System.getenv("KRB5CCNAME");
        // The prefix test ignores case, so "file:/tmp/cc" also becomes "/tmp/cc"; a name with any
        // other prefix comes back unchanged.
        if (name != null && name.regionMatches(true, 0, "FILE:", 0, 5)) {
            name = name.substring(5);
        }
        return name;
    }
}
