/*
 * Holds the SPNEGO debug switch, read once from the context debug category when the class loads.
 */
package com.ibm.security.jgss.mech.spnego;

import com.ibm.security.jgss.Debug;

/**
 * SPNEGO context settings.
 */
final class SpNegoContext {

    static final boolean DEBUG = new Debug().on(Debug.OPTS_CAT_CONTEXT);

    private SpNegoContext() {
    }
}
