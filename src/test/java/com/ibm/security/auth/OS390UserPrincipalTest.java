/*
 * Checks the principal's text form, equality and input checks: toString renders the bundle pattern
 * with the name, and two principals of one name are equal with equal hash codes.
 */
package com.ibm.security.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class OS390UserPrincipalTest
{
    @Test
    public void toStringReadsTheBundlePattern() {
        assertEquals("OS390UserPrincipal: alice", new OS390UserPrincipal("alice").toString());
    }

    @Test
    public void equalNamesAreEqualWithEqualHashCodes() {
        OS390UserPrincipal a = new OS390UserPrincipal("alice");
        OS390UserPrincipal b = new OS390UserPrincipal("alice");
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
    }

    @Test
    public void nullAndEmptyNamesAreRejected() {
        // Both a null and an empty name must fail with the same null-input message, so one
        // assertion covers both cases.
        for (String name : new String[] {null, ""}) {
            try {
                new OS390UserPrincipal(name);
                fail("accepted " + name);
            } catch (NullPointerException e) {
                assertEquals("invalid null input: name", e.getMessage());
            }
        }
    }
}
