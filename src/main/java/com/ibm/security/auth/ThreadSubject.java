package com.ibm.security.auth;

import java.util.Set;

/**
 * The ThreadSubject class enables thread-based Subject's to
 * be associated with Threads.
 *
 * <p> ThreadSubject implementations can be aligned with Thread
 *         and Security interfaces.<em>Caution<em>: While ThreadSubject
 *         associates Subject to Threads for modularity reasons,
 *         and general trust factoring, a server application should be 
 *         vigilant about understanding the full set of side-effects of this
 *         concept of thread-based Subjects. 
 */

public abstract class ThreadSubject
{
	/**
	 * Package-visible flag guarding the one-time native library load done by ensureLoaded.
	 */
	static boolean alreadyLoaded = false;

    /**
     * This method creates a call specific subject based on the 
     * associated input subject parameter, and treats its as the private
     * subject for the scope of this call.
     *
     * @param subject the subject associated with the calling thread for this method call.
     * @param action the action to be performed with this thread specific subject. 
     * that is, for the duration of this call, the PrivilegedAction will be run with this
     * thread-specific security authorization context.
     *
     * @return The action.run() result.
     */
	public static Object doAs(javax.security.auth.Subject subject, java.security.PrivilegedAction action) {
		// The non-privileged form passes no access control context; the null acc is never used on
		// this path.
		return privateDoAs( subject, action, null, false );
	}

    /**
     * This method creates a call specific subject based on the 
     * associated input subject parameter, and treats its as the private
     * subject for the scope of this call.
     *
     * @param subject the subject associated with the calling thread for this method call.
     *
     * @param action the action to be performed with this thread specific subject. 
	 * that is, for the duration of this call, the PrivilegedExceptionAction will be run with this
 	 * thread-specific security authorization context.
     *
     * @return The action.run() result.
     */

	public static Object doAs(javax.security.auth.Subject subject, java.security.PrivilegedExceptionAction action)
	throws java.security.PrivilegedActionException {
		return privateDoAs( subject, action, null, false );
	}

    /**
     * This method creates a call specific subject based on the 
     * associated input subject parameter, and treats its as the private
     * subject for the scope of this call.
     *
     * @param subject the subject associated with the calling thread for this method call.
     * @param action the action to be performed with this thread specific subject. 
     * @param acc an access control context to be evaluated with the input action (privileged action).
     * that is, for the duration of this call, the PrivilegedAction will be run with this
     * thread-specific security authorization context.
     *
     * @return The action.run() result.
     */
	public static Object doAsPrivileged(javax.security.auth.Subject subject
                                       , java.security.PrivilegedAction action
									   , java.security.AccessControlContext acc) {
		return privateDoAs( subject, action, acc, true );
	}

    /**
     * This method creates a call specific subject based on the 
     * associated input subject parameter, and treats its as the private
     * subject for the scope of this call.
     *
     * @param subject the subject associated with the calling thread for this method call.
     * @param action the action to be performed with this thread specific subject. 
     * @param acc an access control context to be evaluated with the input action (privileged action).
     * that is, for the duration of this call, the PrivilegedExceptionAction will be run with this
     * thread-specific security authorization context.
     *
     * @return The action.run() result.
     */
	public static Object doAsPrivileged(javax.security.auth.Subject subject, java.security.PrivilegedExceptionAction action
                                       , java.security.AccessControlContext acc)
	throws java.security.PrivilegedActionException {
		return privateDoAs( subject, action, acc, true );
	}

    /**
     * This method creates the ThreadSubject implementation named by the
     * "thread.subject.provider" security property.
     *
     * @return the ThreadSubject implementation, or null if it cannot be created.
     */
	static ThreadSubject getThreadSubject() {
		// Returns null whenever the provider class cannot be loaded, instantiated or cast;
		// privateDoAs turns that into UnsupportedOperationException.
		ThreadSubject ts = null;
		ClassLoader cl = null;
		String thrSubImpl = null;

		// get the implementation class name from the security property
		thrSubImpl = (String) java.security.AccessController.doPrivileged( new java.security.PrivilegedAction() {
			public Object run() {
				return java.security.Security.getProperty( "thread.subject.provider" );
			}
		});

		// If the security property is unset, the OS/390 implementation is used.
		if ( thrSubImpl == null ) {
			thrSubImpl = "com.ibm.security.auth.OS390ThreadSubject";
		}

		/*
		 * Privileged Block
		 * Obtain the System ClassLoader
		 */
		cl = (ClassLoader) java.security.AccessController.doPrivileged( new java.security.PrivilegedAction() {
			public Object run() {
				return java.lang.ClassLoader.getSystemClassLoader();
			}
		});


		//
		// create a new instance of this class name
		//
		try {
			// The provider class is loaded and initialized through the system class loader. It
			// must have an accessible no-argument constructor and extend ThreadSubject, or the
			// catch below yields null.
			ts = (ThreadSubject) Class.forName( thrSubImpl, true, cl ).newInstance();
		} catch ( Exception e ) {}

		return ts;
	}

    /**
     * This native method creates a call specific subject based on the 
     * associated input subject parameter, and treats its as the private
     * subject for the scope of this call.
     *
     * @param subject the subject associated with the calling thread for this method call.
     * @param name name of the OS390 principal which should represent the public Subject ID
     * @param action the action to be performed with this thread specific subject. 
     * that is, for the duration of this call, the PrivilegedAction will be run with this
     * thread-specific security authorization context.
     *
     * @return The action.run() result.
     */
	private native Object doAsThreadSubject( javax.security.auth.Subject subject, String name, java.security.PrivilegedAction action );
	private native Object doAsThreadSubjectPrivileged( javax.security.auth.Subject subject, String name, java.security.PrivilegedAction action
                                       , java.security.AccessControlContext acc );
	private native Object doAsThreadSubject( javax.security.auth.Subject subject, String name, java.security.PrivilegedExceptionAction action )
                                                                                      throws java.security.PrivilegedActionException;
        
        private native Object doAsThreadSubjectPrivileged( javax.security.auth.Subject subject, String name, java.security.PrivilegedExceptionAction action
                                                         , java.security.AccessControlContext acc )
                                                                                      throws java.security.PrivilegedActionException;

	/**
	 * Native; the library must be loaded before this is called, as whoaminow does.
	 */
	private native static void whoaminow0();

    /**
     * This method creates a call specific subject based on the 
     * associated input subject parameter, and treats its as the private
     * subject for the scope of this call.
     *
     * @param subject the subject associated with the calling thread for this method call.
     * @param action the action to be performed with this thread specific subject. 
     * that is, for the duration of this call, the PrivilegedAction will be run with this
     * thread-specific security authorization context.
     *
     * @return The action.run() result.
     */
	private static Object privateDoAs( javax.security.auth.Subject subject, java.security.PrivilegedAction action
                                      , java.security.AccessControlContext acc, boolean isPrivileged ) {
   		ThreadSubject ts;

		// The AuthPermission check comes before the null-action check, so a caller without
		// permission gets SecurityException even when passing a null action.
		SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			if ( isPrivileged )
				sm.checkPermission( new javax.security.auth.AuthPermission( "threadSubjectDoAsPrivileged" ) );
			else
				sm.checkPermission( new javax.security.auth.AuthPermission( "threadSubjectDoAs" ) );
		}


		if ( action == null ) {
			throw new NullPointerException( "Invalid null action." );
		}

		//
		// obtain implementation class and initialize it
		//
		ts = getThreadSubject();


		if ( ts != null ) {
			// The native library must be loaded before any native doAsThreadSubject call below.
			if (!alreadyLoaded)
				ensureLoaded();

			String name;
			// find the OS390 public ID, from the set of principals
			// Only the first OS390UserPrincipal returned by the set's iterator supplies the
			// name passed to the native call.
			Set s = subject.getPrincipals( OS390UserPrincipal.class );

			if ( s.isEmpty() ) {
				throw new UnsupportedOperationException( "No OS390 public principal exist for this subject." );
			}
			else {
				name = ((OS390UserPrincipal)(s.iterator().next())).getName();
			}
			// call native implementation class
			if ( isPrivileged ) 
				return ts.doAsThreadSubjectPrivileged( subject, name, action, acc );
			else 
				return ts.doAsThreadSubject( subject, name, action );
		} else {
			 throw new UnsupportedOperationException( "No ThreadSubject implementation found." );
		}
	}

    /**
     * This method creates a call specific subject based on the 
     * associated input subject parameter, and treats its as the private
     * subject for the scope of this call.
     *
     * @param subject the subject associated with the calling thread for this method call.
     * @param action the action to be performed with this thread specific subject. 
     * that is, for the duration of this call, the PrivilegedExceptionAction will be run with this
     * thread-specific security authorization context.
     *
     * @return The action.run() result.
     */
	private static Object privateDoAs( javax.security.auth.Subject subject, java.security.PrivilegedExceptionAction action
                                      , java.security.AccessControlContext acc, boolean isPrivileged) 
	                                  throws java.security.PrivilegedActionException {
   		ThreadSubject ts;

		// Same permission rule as the PrivilegedAction form: "threadSubjectDoAsPrivileged" for the
		// privileged variants, "threadSubjectDoAs" otherwise.
		SecurityManager sm = System.getSecurityManager();
		if (sm != null)
			if ( isPrivileged )
				sm.checkPermission( new javax.security.auth.AuthPermission( "threadSubjectDoAsPrivileged" ) );
			else 
				sm.checkPermission( new javax.security.auth.AuthPermission( "threadSubjectDoAs" ) );

		if ( action == null ) {
			throw new NullPointerException( "Invalid null action." );
		}

		//
		// obtain implementation class and initialize it
		//
		ts = getThreadSubject();
		if ( ts != null ) {
			try {
				Set s = subject.getPrincipals( OS390UserPrincipal.class );  
				String name;  

				if ( s.isEmpty() ) {
					throw new UnsupportedOperationException( "No OS390 public principal exist for this subject." );
				}
				else {
					name = ((OS390UserPrincipal)(s.iterator().next())).getName();
				}

				if (!alreadyLoaded)
					ensureLoaded();

				// call native Thread Subject implementation
				if ( isPrivileged ) 
					return ts.doAsThreadSubjectPrivileged( subject, name, action, acc);
				else
					return ts.doAsThreadSubject( subject, name, action);
			} catch (Exception e) {
				// Runtime exceptions, including the UnsupportedOperationException thrown above for
				// a missing principal, propagate unchanged, as does the PrivilegedActionException of
				// the native call. Other checked exceptions are wrapped in PrivilegedActionException.
				if (e instanceof RuntimeException) {
					throw (RuntimeException) e;
				} else if (e instanceof java.security.PrivilegedActionException) {
					throw (java.security.PrivilegedActionException) e;
				} else { 
					throw new java.security.PrivilegedActionException(e);
				}
			}
		} else {
			 throw new UnsupportedOperationException( "No ThreadSubject implementation found." );
		}
	}

	/**
	 * Loads the library inside a privileged block, so the caller's own protection domain does not
	 * need loadLibrary permission.
	 */
	private static void ensureLoaded() {
		// load the native ThreadSubject library
		java.security.AccessController.doPrivileged( new java.security.PrivilegedAction() {
			public Object run() {
				System.loadLibrary( "ThreadSubject" );
				return null;
			}
		});
		alreadyLoaded = true;
	}

	/**
	 * Ensures the native library is present before the native call, which would otherwise fail
	 * with UnsatisfiedLinkError.
	 */
	public static void whoaminow() { 
		if (!alreadyLoaded)
			ensureLoaded();
		whoaminow0();
	} 
}
