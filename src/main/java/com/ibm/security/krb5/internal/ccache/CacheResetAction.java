/*
 * Builds the typed cache name "FILE:" plus the cache's path, reading the path when run rather than
 * when constructed; gives null when the path is null.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * The typed name (FILE:path) of the cache being reset.
 */
class CacheResetAction implements PrivilegedAction<String> {

    private final BaseCredentialCache cache;

    CacheResetAction(BaseCredentialCache cache) {
        this.cache = cache;
    }

    @Override
    public String run() {
        return cache.path == null ? null : "FILE:" + cache.path;
    }
}
