package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * The typed name (FILE:path) of the cache being reset.
 */
class CacheResetAction implements PrivilegedAction<String> {

    CacheResetAction(BaseCredentialCache cache) {
    }

    @Override
    public String run() {
        return BaseCredentialCache.path == null ? null : "FILE:" + BaseCredentialCache.path;
    }
}
