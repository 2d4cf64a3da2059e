package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.spi.GSSCredentialSpi;

/**
 * A Kerberos credential element: a TGT (Krb5CredImpl), an impersonating
 * credential (InitiatorCred) or service keys (AcceptorCred).
 */
interface Krb5Cred extends GSSCredentialSpi {
}
