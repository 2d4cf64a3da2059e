/*
 * The two things the mechanism needs from a cache: its default principal and its credentials as a
 * Credentials object.
 */
package com.ibm.security.krb5.internal.ccache;

import sun.security.krb5.Credentials;
import sun.security.krb5.PrincipalName;

/**
 * A credentials cache as the Kerberos mechanism reads it.
 */
public interface CredentialsCache {

    PrincipalName getPrincipal();

    Credentials getCredentialsProxy();
}
