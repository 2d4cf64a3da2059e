/*
 * Builds Kerberos crypto exceptions whose message is either given text or looked up in the general
 * message resources, optionally formatted with integer arguments.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.PropertyResource;

/**
 * A cryptographic failure whose message is either given as it is or the
 * text for a message key with its arguments.
 */
public class KrbCryptoException extends sun.security.krb5.KrbCryptoException {

    private static final long serialVersionUID = 1L;

    public KrbCryptoException(String message, boolean literal) {
        // With literal false, the message argument is treated as a resource key rather than as
        // text.
        super(literal ? message : PropertyResource.getGeneralInstance().getString(message));
    }

    public KrbCryptoException(String key, Integer[] args) {
        super(PropertyResource.getGeneralInstance().getFormattedString(key, args));
    }
}
