/*
 * Looks up message text in the general resource bundle, which is loaded once when the class
 * initialises. It falls back to the key itself when the bundle, the key or its entry is missing.
 * getFormattedString fills MessageFormat placeholders only when args are given.
 */
package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Gives the text for a message key from the general bundle, or the key itself.
 */
public final class PropertyResource {

    private static final String GENERAL = "com.ibm.security.jgss.i18n.general";
    private static final PropertyResource GENERAL_INSTANCE = new PropertyResource(GENERAL);

    private ResourceBundle bundle;

    private PropertyResource(String name) {
        try {
            bundle = ResourceBundle.getBundle(name);
        } catch (MissingResourceException e) {
            // A missing bundle is kept as null, so every later lookup returns the key instead of
            // failing.
            bundle = null;
        }
    }

    public static PropertyResource getGeneralInstance() {
        return GENERAL_INSTANCE;
    }

    public String getString(String key) {
        if (bundle != null && key != null && bundle.containsKey(key)) {
            return bundle.getString(key);
        }
        return key;
    }

    public String getFormattedString(String key, Object[] args) {
        // With null args the text is returned unformatted, so apostrophes and braces in it stay as
        // written.
        return args == null ? getString(key) : MessageFormat.format(getString(key), args);
    }
}
