package com.ibm.security.auth;

import com.ibm.os390.security.PlatformAccessControl;

import java.security.AccessController;
import java.security.PermissionCollection;
import java.util.Set;

import javax.security.auth.Subject;

/**
 * The class represents SAF access rights in OS/390.
 *
 * <p>
 * A SAFPermission consists of a security class, an entity name and an
 * access value.  The name of this permission is the entity name.  If no
 * security class is given, "JAVA" is used.
 *
 * <pre>
 * (securityClass entityName access)
 * </pre>
 *
 * The <strong>access</strong> values:<br> 
 * __READ_RESOURCE    = new Integer( 1 )<br>
 * __UPDATE_RESOURCE  = new Integer( 2 )<br>
 * __CONTROL_RESOURCE = new Integer( 3 )<br>
 * __ALTER_RESOURCE   = new Integer( 4 )<br>
 *
 */

public final class SAFPermission extends java.security.Permission implements java.io.Serializable
{
    static final long serialVersionUID = -2160489397686898578L;

    private String securityClass;
    private Integer access;
    public static final Integer __READ_RESOURCE    = new Integer(1);
    public static final Integer __UPDATE_RESOURCE   = new Integer(2);
    public static final Integer __CONTROL_RESOURCE = new Integer(3);
    public static final Integer __ALTER_RESOURCE = new Integer(4);

    /**
     * Rules enforced for every constructor and for deserialization. The entity name must be
     * non-null and non-empty, and up to 246 characters are accepted. Access must lie in 1..4
     * inclusive. A null or empty security class becomes "JAVA"; otherwise up to 8 characters are
     * accepted.
     */
    private void init(String i_securityClass, String i_entityName, Integer i_access) {
        // check to make sure that the input name is OK
        if(i_entityName == null)
        {
            throw new NullPointerException("entityName can't be null");
        }
        else if(i_entityName.equals(""))
        {
            throw new IllegalArgumentException("entityName can't be empty");
        }
        else if(i_entityName.length() > 246)  // upmost name length for SAF
        {
            throw new IllegalArgumentException("entityName must be shorter than 246 characters.");
        }
        // A null access value throws NullPointerException here, because compareTo is called on it.
        if(i_access.compareTo(__READ_RESOURCE) < 0
        || i_access.compareTo(__ALTER_RESOURCE) > 0) {     
            throw new IllegalArgumentException("Access value is not valid");
        }
        if(i_securityClass == null || i_securityClass.equals(""))  { 
            i_securityClass = new String("JAVA");               // set the "class" to JAVA in case none is passed in
        }
        else if( i_securityClass.length() > 8) { 
            throw new IllegalArgumentException("securityClass must be shorter than 8 characters.");
        }
        this.securityClass = i_securityClass;
        this.access = i_access;  
    } 

    public SAFPermission(String i_securityClass, String i_entityName, Integer i_access)
    {
        // The entity name goes to Permission, where getName() returns it. This call must come
        // first, so the check in init runs only after it.
        super(i_entityName);
        init(i_securityClass, i_entityName, i_access);
    } 

    public SAFPermission(String i_securityClass, String i_entityName)
    {
        super(i_entityName);
        init(i_securityClass, i_entityName, __READ_RESOURCE);
    }

    public SAFPermission(String i_entityName, Integer i_access)
    {
        super(i_entityName);
        init("JAVA", i_entityName, i_access);
    }

    public SAFPermission(String i_entityName)
    {
        super(i_entityName);
        init("JAVA", i_entityName, __READ_RESOURCE);
    }

    /**
     * Checks the given SAFPermission against the platform access control
     * for the OS390 user principal of the current Subject.
     *
     * @param i_permission the permission to check.
     * @return true if i_permission is a SAFPermission and the platform
     * grants it to the current OS390 user.
     */
    public boolean implies(final java.security.Permission i_permission) { 
        // Requires the exact class, so a permission of any other type is never implied.
        if (i_permission == null || i_permission.getClass() != getClass()) {
            return false;
        }
    
        Set s;
        try { 
            // Subject.getSubject returns null when no Subject is bound to the current context. The
            // resulting NullPointerException is reported as an InternalError.
            s = Subject.getSubject( AccessController.getContext() ).getPrincipals( OS390UserPrincipal.class );
        }
        catch (NullPointerException e) { 
            throw new InternalError("Unable to find OS390 User principal");
        }

        // only the first OS390 user principal is used
        if(s.isEmpty()) {
            throw new UnsupportedOperationException("No OS390 public user principal found."); 
        }

	    // The platform is asked about the argument's class, name and access, never this
	    // instance's. A null result from checkPermission means access is granted. Only the first
	    // principal returned by the set's iterator is used.
	    if (  PlatformAccessControl.checkPermission( ((OS390UserPrincipal)(s.iterator().next()) ).getName()
                                                   , ((SAFPermission)i_permission).securityClass
                                                   , i_permission.getName()
                                                   , (((SAFPermission)i_permission).access)) == null
        ) {
            return true; 
        }

        return false;
    }

    public boolean equals(Object obj) { 
        if (obj == this) {
            return true;
        }

        if ((obj == null) || (obj.getClass() != getClass())) {
            return false;
        }

        SAFPermission p = (SAFPermission) obj;
        // All three fields must match, so the same entity with a different access or class is a
        // different permission.
        if (getName().equals(p.getName())
            && this.securityClass.equals(p.getSecurityClass())
            && this.access.equals(p.getAccess()))   {
            return true;
        }

        return false;
    }
  
    /**
     * Return the hash code for this SAFPermission object.
     * @return a hash code for this SAFPermission object.
     */
    public int hashCode() { 
        // toString contains all three fields, so equal permissions hash equally. For example,
        // entity MY.ENTITY with access 2 and no class gives "(JAVA MY.ENTITY 2)".
        return this.toString().hashCode();
    }
      
    /**
     * Returns the actions of this permission.
     *
     * @return This method always returns null. 
     */
    public String getActions() { 
        return null;
    }
      
    /**
     * Returns the SAF security class
     *
     * @return a security class 
     */
    public String getSecurityClass() {
        return this.securityClass;
    }

    /**
     * Returns a SAF Access value
     *
     * @return an access value 
     */
    public Integer getAccess() {
        return this.access;
    }
      
    /**
     * To string for this SAF Permission.
     *
     * @return a string for this SAF Permission.
     */
    public String toString() {
        return "(" + this.securityClass + " " + this.getName() + " " + this.access.toString() + ")";
    }

    /**
     * Returns a special SAFPermission collection, so the correct
     * hashtable is used for storage.
     */
    public PermissionCollection newPermissionCollection() { 
        // Supplies the collection keyed by toString, so duplicate permissions collapse to one
        // entry.
        return new SAFPermissionCollection();
    }

    private synchronized void readObject(java.io.ObjectInputStream s)
         throws java.io.IOException, ClassNotFoundException 
    {
        s.defaultReadObject();
        // Runs the constructor checks again on the stream's values. A stream carrying an empty
        // class therefore comes back as "JAVA", and a null access throws NullPointerException.
        init(getSecurityClass(), this.getName(), getAccess());  // validate the deserialized fields
    }

    private synchronized void writeObject(java.io.ObjectOutputStream s)
         throws java.io.IOException
    {
        s.defaultWriteObject();
    }
}
