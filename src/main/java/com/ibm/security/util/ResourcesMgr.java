package com.ibm.security.util;

import java.util.ResourceBundle;

/**
 * This class gives the texts of the security resource bundles.
 *
 */
public class ResourcesMgr
{
    /**
     * Returns the text for the key from the named bundle.
     *
     * @param key the key of the text.
     * @param bundleName the fully qualified name of the bundle.
     *
     * @return the text for the key.
     */
    public static String getString(String key, String bundleName) {
        // Throws MissingResourceException if the bundle or the key is not found; the default
        // locale is used.
        return ResourceBundle.getBundle(bundleName).getString(key);
    }
}
