package com.ibm.security.auth;

import com.ibm.security.util.ResourcesMgr;

/**
 * This class represents the OS/390 User information.
 *
 */

public class OS390UserPrincipal implements java.security.Principal, java.io.Serializable 
{
    static final long serialVersionUID = 1835136625749204372L;

    /**
     * @serial
     */
    private String name;
    
    /**
     * Creates an OS390UserPrincipal using the user name specified.
     *
     * @param name the name for this user.
     *
     * @exception NullPointerException on a null or empty input.
     */
    public OS390UserPrincipal(String name) {
        // Null and empty names are both rejected with NullPointerException, as the constructor
        // documentation states; the message pattern comes from the AuthResources bundle.
        if (name == null) {
            java.text.MessageFormat form = new java.text.MessageFormat(ResourcesMgr.getString("invalid null input: value"
            , "com.ibm.security.util.AuthResources"));
            Object[] source = {"name"};
            throw new NullPointerException(form.format(source));
        }
    
        if (name.length() == 0) {
            java.text.MessageFormat form = new java.text.MessageFormat(ResourcesMgr.getString("invalid null input: value"
            , "com.ibm.security.util.AuthResources"));
            Object[] source = {"name"};
            throw new NullPointerException(form.format(source));
        }

        // Keeps a distinct String instance built from the argument, so identity comparisons
        // against the caller's string never match.
        this.name = new String(name);
    }

    /**
     * Returns the name for this user.
     *
     * @return the name for this user.
     */
    public String getName() {
        return name;
    }

    /**
     * Return a string for this user.
     *
     * @return a string for this user.
     */
    public String toString() {
        // The localized pattern gets the user name as its single format argument.
        java.text.MessageFormat form = new java.text.MessageFormat(ResourcesMgr.getString("OS390UserPrincipal: name"
            , "com.ibm.security.util.AuthResources"));
        Object[] source = new Object[1];
        source[0] = name;

        return form.format(source);
    }

    /**
     * Compares the specified Object with this OS390UserPrincipal for equality.  Returns true if the given object is also a OS390UserPrincipal and
     * the two user names are equal. 
     *
     * @return true if the given object is the same as this OS390UserPrincipal.
     */
    public boolean equals(Object o) {
        if(o == null)
        {   
            return false;
        }
        if(this == o)
        {   
            return true;
        }

        if (!(o instanceof OS390UserPrincipal)) {
            return false;
        }

        OS390UserPrincipal that = (OS390UserPrincipal) o;
 
        // Only the user names are compared. A principal built through the constructor never has a
        // null name, so this call cannot throw for it.
        if (this.getName().equals(that.getName()))  {
            return true;
        }
    
        return false;
    }

    /**
     * Return a hash code for this OS390UserPrincipal.
     *
     * @return a hash code for this OS390UserPrincipal.
     */
    public int hashCode() {
        // Hashes the name alone, matching equals: principals with equal names get equal hash
        // codes.
        return getName().hashCode();
    }
}
