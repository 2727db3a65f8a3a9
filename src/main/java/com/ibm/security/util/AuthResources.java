package com.ibm.security.util;

/**
 * This class holds the texts of the auth classes, as MessageFormat patterns.
 *
 */
public class AuthResources extends java.util.ListResourceBundle
{
    /**
     * Each value is a MessageFormat pattern: with {0} as "alice", the second gives
     * "OS390UserPrincipal: alice".
     */
    private static final Object[][] contents = {
        {"invalid null input: value", "invalid null input: {0}"},
        {"OS390UserPrincipal: name", "OS390UserPrincipal: {0}"},
    };

    public Object[][] getContents() {
        return contents;
    }
}
