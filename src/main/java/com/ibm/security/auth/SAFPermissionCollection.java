package com.ibm.security.auth;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class represents how we store SAF permissions.
 */
 
final class SAFPermissionCollection extends PermissionCollection implements java.io.Serializable
{
    /**
     * 
     * @serial
     */
    private Hashtable permissions;

    static final long serialVersionUID = -3135567070971044212L;

    public SAFPermissionCollection() { 
        // Keys are SAFPermission.toString() values, so adding an equal permission replaces the
        // earlier entry instead of growing the table.
        this.permissions = new java.util.Hashtable(11);
    }

    /**
     * Adds a permission to the collection. The key for the hash is i_permission.toString().
     *
     * @param i_permission the Permission object to add.
     *
     * @exception IllegalArgumentException - if the permission is not a SAFPermission
     * @exception SecurityException - if the collection is read-only
     */
    public void add(final Permission i_permission) {
        if (! (i_permission instanceof SAFPermission)) {
            throw new IllegalArgumentException("invalid permission: "+i_permission);
        }

        if (isReadOnly()) {
            throw new SecurityException("attempt to add a Permission to a readonly PermissionCollection");
        }

        // Add the SAF permission to the Hashtable.
        // Key example: "(JAVA MY.ENTITY 1)".
        permissions.put(i_permission.toString(), i_permission);
    }

    /**
     * Checks to see if this object's collection of SAFPermission objects implies the passed in permission.
     *
     * @param i_permission the Permission object to check for implication.
     *
     * @return true if "permission" is implied by this permission collection, false if not.
     */

    public boolean implies(final Permission i_permission) {
        // Any permission other than a SAFPermission is never implied.
        if (! (i_permission instanceof SAFPermission))
            return false;

        // SAFPermission.implies checks the requested permission against the
        // platform, so the first stored entry decides.
        // Hashtable enumeration order is unspecified, but SAFPermission.implies does not use the
        // receiver's own fields. The result therefore does not depend on which entry comes first.
        // An empty collection implies nothing.
        Enumeration keys = permissions.keys();

        while (keys.hasMoreElements()) {
            Permission p = (Permission) permissions.get(keys.nextElement());
            if (p == null)
	        {	
                return false;
            }
            else 
            { 
                return p.implies(i_permission);
            }
        }
        // the collection is empty
        return false;   
    }

    /**
     * Returns an enumeration of all the SAFPermission objects in the container.
     *
     * @return an enumeration of all the SAFPermission objects.
     */
    public Enumeration elements() {
        return permissions.elements();
    }
}
