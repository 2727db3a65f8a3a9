package com.ibm.security.auth;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * The OS390ThreadSubject class is the OS/390 ThreadSubject
 * implementation
 *
 */
public final class OS390ThreadSubject extends ThreadSubject
{
	/**
	 * Set only after the library has loaded, so a failed load leaves this false.
	 */
	private static boolean alreadyLoaded = false; 

	private static void ensureLoaded() {
		// load the native ThreadSubject library
		AccessController.doPrivileged( new PrivilegedAction() {
			public Object run() {
				System.loadLibrary( "ThreadSubject" );
				return null;
			}
		});
		alreadyLoaded = true;
	}
}
