/*
 * Returns the JAAS Subject bound to a given access control context, or null if there is none; it
 * is built to run under doPrivileged.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.AccessControlContext;
import java.security.PrivilegedAction;

import javax.security.auth.Subject;

/**
 * The JAAS Subject of the caller.
 */
class SubjectFetchAction implements PrivilegedAction<Subject> {

    private final AccessControlContext acc;

    SubjectFetchAction(Krb5Context context, AccessControlContext acc) {
        this.acc = acc;
    }

    @Override
    public Subject run() {
        return Subject.getSubject(acc);
    }
}
