/*
 * Tests SAFPermission's construction rules, serialization and collection handling directly. Its
 * implies method is tested inside Subject.doAs, because the permission takes its user from the
 * current Subject's OS390UserPrincipal. It then asks the platform check whether that user holds
 * the asked access level on the entity.
 */
package com.ibm.security.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.Enumeration;
import java.util.function.Predicate;

import javax.security.auth.Subject;

import org.junit.BeforeClass;
import org.junit.Test;

public class SAFPermissionTest
{
    @BeforeClass
    public static void writeProfiles() throws Exception {
        Path profiles = Files.createTempFile("saf-profiles", ".properties");
        profiles.toFile().deleteOnExit();
        // The key is CLASS/ENTITY/USER, so this grants one user level 2 on MY.ENTITY in the JAVA
        // class. That single grant makes asked levels 1 and 2 pass and level 3 fail below.
        Files.writeString(profiles, "JAVA/MY.ENTITY/alice=2\n");
        // The platform check reads the file named by this property on each call, so it must be set
        // before any test runs.
        System.setProperty("saf.profiles", profiles.toString());
    }

    /**
     * Binds a Subject holding only the named user, so the answer depends on that user's grant and
     * not on the caller's.
     */
    private static boolean impliedFor(String user, Predicate<Permission> implies, Permission asked) {
        Subject subject = new Subject();
        subject.getPrincipals().add(new OS390UserPrincipal(user));
        return Subject.doAs(subject, (PrivilegedAction<Boolean>) () -> implies.test(asked));
    }

    @Test
    public void oneArgumentConstructorReadsJavaAndRead() {
        // The text shows class, entity and access, so this proves the defaults are JAVA and 1.
        assertEquals("(JAVA MY.ENTITY 1)", new SAFPermission("MY.ENTITY").toString());
    }

    @Test
    public void constructorRulesThrow() {
        // Each case breaks one rule: an empty entity, access 0, access 5, or a nine-character
        // class name.
        Runnable[] bad = {
            () -> new SAFPermission(""),
            () -> new SAFPermission("MY.ENTITY", 0),
            () -> new SAFPermission("MY.ENTITY", 5),
            () -> new SAFPermission("NINECHARS", "MY.ENTITY"),
        };
        for (int i = 0; i < bad.length; i++) {
            try {
                bad[i].run();
                // The index names the case that failed to throw.
                fail("rule " + i + " not enforced");
            } catch (IllegalArgumentException e) {
            }
        }
    }

    @Test
    public void serializedPermissionReadsBackEqual() throws Exception {
        SAFPermission p = new SAFPermission("FACILITY", "MY.ENTITY", 3);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(p);
        }
        Object back = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // The object read back must equal the original, not merely deserialize without error.
        assertEquals(p, back);
    }

    @Test
    public void impliesWhatThePlatformGrantsTheSubjectsUser() {
        SAFPermission p = new SAFPermission("MY.ENTITY");
        // The grant of level 2 covers asked levels 1 and 2 but not 3. A user with no grant gets
        // nothing. A FilePermission of the same name is not implied.
        assertTrue(impliedFor("alice", p::implies, new SAFPermission("MY.ENTITY", 1)));
        assertTrue(impliedFor("alice", p::implies, new SAFPermission("MY.ENTITY", 2)));
        assertFalse(impliedFor("alice", p::implies, new SAFPermission("MY.ENTITY", 3)));
        assertFalse(impliedFor("bob", p::implies, new SAFPermission("MY.ENTITY", 1)));
        assertFalse(impliedFor("alice", p::implies, new java.io.FilePermission("MY.ENTITY", "read")));
    }

    @Test
    public void impliesNeedsASubjectWithAnOS390User() {
        final SAFPermission p = new SAFPermission("MY.ENTITY");
        try {
            // Outside doAs there is no Subject to take a user from, and this surfaces as
            // InternalError.
            p.implies(p);
            fail("implied with no Subject");
        } catch (InternalError e) {
        }
        try {
            // A Subject with no OS390UserPrincipal gives UnsupportedOperationException instead.
            Subject.doAs(new Subject(), (PrivilegedAction<Boolean>) () -> p.implies(p));
            fail("implied with no OS390UserPrincipal");
        } catch (UnsupportedOperationException e) {
        }
    }

    @Test
    public void collectionKeepsOneOfEqualPermissionsAndGuardsAdd() {
        PermissionCollection c = new SAFPermission("MY.ENTITY").newPermissionCollection();
        c.add(new SAFPermission("MY.ENTITY"));
        c.add(new SAFPermission("MY.ENTITY"));
        // Adding two equal permissions leaves one element. The raw cast lets Collections.list
        // count the enumeration.
        assertEquals(1, Collections.list((Enumeration) c.elements()).size());
        try {
            // Only SAFPermission instances may be added.
            c.add(new java.io.FilePermission("MY.ENTITY", "read"));
            fail("added another type");
        } catch (IllegalArgumentException e) {
        }
        // After setReadOnly, any add must throw SecurityException.
        c.setReadOnly();
        try {
            c.add(new SAFPermission("OTHER"));
            fail("added to a read-only collection");
        } catch (SecurityException e) {
        }
    }

    @Test
    public void collectionImpliesWhatThePlatformGrants() {
        SAFPermission asked = new SAFPermission("MY.ENTITY", 2);
        PermissionCollection c = asked.newPermissionCollection();
        // An empty collection implies nothing, even for a granted user.
        assertFalse(impliedFor("alice", c::implies, asked));
        c.add(new SAFPermission("MY.ENTITY"));
        // Once a permission for the entity is added, the grant decides: asked level 2 passes, and
        // level 3 is still refused.
        assertTrue(impliedFor("alice", c::implies, asked));
        assertFalse(impliedFor("alice", c::implies, new SAFPermission("MY.ENTITY", 3)));
    }
}
