/*
 * Stand-in for the mainframe platform's access control (the SAF security server), which
 * can't be had here. It checks a request against the profile file named by the system
 * property "saf.profiles": Java properties, one key CLASS/ENTITY/USER a grant, its value
 * the access level granted (1 read .. 4 alter).
 */
package com.ibm.os390.security;

public final class PlatformAccessControl
{
    /**
     * Checks whether the user has at least the asked access to the entity in the class.
     *
     * @return null when the access is granted, else the reason it is not.
     */
    public static String checkPermission(String user, String securityClass, String entityName, Integer access) {
        String file = System.getProperty("saf.profiles");
        if (file == null) {
            return "no profile file: the system property saf.profiles is not set";
        }
        java.util.Properties profiles = new java.util.Properties();
        try (java.io.InputStream in = new java.io.FileInputStream(file)) {
            profiles.load(in);
        } catch (java.io.IOException e) {
            return "profile file can't be read: " + e;
        }
        String granted = profiles.getProperty(securityClass + "/" + entityName + "/" + user);
        if (granted == null) {
            return "no grant for " + user + " on " + securityClass + " " + entityName;
        }
        if (Integer.parseInt(granted.trim()) < access.intValue()) {
            return user + " is granted " + granted.trim() + " on " + securityClass + " " + entityName + ", not " + access;
        }
        return null;
    }
}
