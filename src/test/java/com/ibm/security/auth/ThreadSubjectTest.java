/*
 * Tests ThreadSubject's doAs and doAsPrivileged, which run an action with the calling thread
 * switched to the OS user of the Subject's OS390UserPrincipal. Each test reads the effective uid
 * from the kernel's per-thread status. This confirms the action ran as nobody and that the thread
 * is root again afterwards, including when the action throws. The error cases check that an
 * unknown user, a missing principal, a null argument or a missing provider stop the call without
 * running the action. The last test runs the example program in a separate JVM and compares its
 * printed output.
 */
package com.ibm.security.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.Security;
import java.util.stream.Stream;

import javax.security.auth.Subject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * These tests run as root, which may switch a thread to the user nobody (uid 65534).
 */
public class ThreadSubjectTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * ThreadSubject takes the user to switch to from this principal.
     */
    private static Subject subjectOf(String user) {
        Subject subject = new Subject();
        subject.getPrincipals().add(new OS390UserPrincipal(user));
        return subject;
    }

    /** The calling thread's effective uid, as the kernel tells it. */
    private static String effectiveUid() {
        try {
            // Reads this thread's own status rather than the process's, since the check concerns
            // the calling thread.
            for (String line : Files.readAllLines(Paths.get("/proc/thread-self/status"))) {
                if (line.startsWith("Uid:")) {
                    // The Uid line holds the label, then the real, effective, saved and filesystem
                    // uids, so index 2 after splitting on whitespace is the effective uid.
                    return line.split("\\s+")[2];
                }
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        // Reached only if the status has no Uid line.
        return null;
    }

    @Test
    public void everyFormRunsTheActionAsTheSubjectsUser() throws Exception {
        Subject subject = subjectOf("nobody");
        // The action reports what it sees inside: the thread's effective uid and the Subject bound
        // to the current access control context.
        PrivilegedAction action = () -> new Object[] {effectiveUid(), Subject.getSubject(AccessController.getContext())};
        // Wrapping the same action lets all four overloads run identical code.
        PrivilegedExceptionAction exceptionAction = action::run;
        AccessControlContext acc = AccessController.getContext();
        Object[][] seen = {
            (Object[]) ThreadSubject.doAs(subject, action),
            (Object[]) ThreadSubject.doAsPrivileged(subject, action, acc),
            (Object[]) ThreadSubject.doAs(subject, exceptionAction),
            (Object[]) ThreadSubject.doAsPrivileged(subject, exceptionAction, null),
        };
        for (Object[] inside : seen) {
            assertEquals("65534", inside[0]);
            // The action must see the very Subject passed in.
            assertSame(subject, inside[1]);
        }
        // After all four calls the thread must be back at root.
        assertEquals("0", effectiveUid());
    }

    @Test
    public void checkedExceptionOfTheActionIsWrappedOnce() {
        Subject subject = subjectOf("nobody");
        final Exception thrown = new Exception("refused");
        // Both forms must wrap the checked exception in one PrivilegedActionException whose
        // getException is the thrown object itself.
        PrivilegedExceptionAction action = () -> { throw thrown; };
        for (boolean privileged : new boolean[] {false, true}) {
            try {
                if (privileged) {
                    ThreadSubject.doAsPrivileged(subject, action, null);
                } else {
                    ThreadSubject.doAs(subject, action);
                }
                fail("no exception");
            } catch (PrivilegedActionException e) {
                assertSame(thrown, e.getException());
            }
            // The thread returns to root even though the action threw.
            assertEquals("0", effectiveUid());
        }
    }

    @Test
    public void errorsStopTheAction() {
        final boolean[] ran = {false};
        // The flag stays false only if none of the failing calls below reached the action.
        PrivilegedAction action = () -> ran[0] = true;
        try {
            // An unknown user must fail with SecurityException before the action runs.
            ThreadSubject.doAs(subjectOf("no-such-user"), action);
            fail("ran as an unknown user");
        } catch (SecurityException e) {
            assertFalse(ran[0]);
        }
        try {
            ThreadSubject.doAs(new Subject(), action);
            fail("ran without an OS390UserPrincipal");
        } catch (UnsupportedOperationException e) {
        }
        try {
            ThreadSubject.doAs(subjectOf("nobody"), (PrivilegedAction) null);
            fail("ran a null action");
        } catch (NullPointerException e) {
        }
        try {
            ThreadSubject.doAs(null, action);
            fail("ran without a subject");
        } catch (NullPointerException e) {
        }
        // Naming a provider class that does not exist makes doAs throw
        // UnsupportedOperationException. The finally block sets the property back so later tests
        // still find OS390ThreadSubject.
        Security.setProperty("thread.subject.provider", "com.ibm.security.auth.NoSuchThreadSubject");
        try {
            ThreadSubject.doAs(subjectOf("nobody"), action);
            fail("ran with no provider");
        } catch (UnsupportedOperationException e) {
        } finally {
            Security.setProperty("thread.subject.provider", "com.ibm.security.auth.OS390ThreadSubject");
        }
        assertFalse(ran[0]);
    }

    /**
     * Runs the README's example. The user nobody must reach the classes and the profiles
     * inside the action, so they are copied to a folder that everyone can read.
     */
    @Test
    public void whoaminowTellsTheThreadsUserInTheReadmeExample() throws Exception {
        Path dir = folder.getRoot().toPath();
        // The child process switches to nobody inside the action and must still load classes and
        // read profiles there, so the folder is made readable and searchable by everyone.
        Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwxr-xr-x"));
        Path classes = Paths.get("target/classes");
        try (Stream<Path> files = Files.walk(classes)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                // Files.walk lists each directory before its contents. Copying a directory creates
                // it empty, so every target folder exists before its files arrive, starting with
                // the classes root itself.
                Files.copy(f, dir.resolve("classes").resolve(classes.relativize(f).toString()));
            }
        }
        // The child runs with this folder as its working directory, so the relative profile path
        // given below finds this copy.
        Files.copy(Paths.get("stubs/saf-profiles.properties"), dir.resolve("saf-profiles.properties"));

        // Launches the example source file directly, loading native code from target and asking
        // level 2 on MY.ENTITY as nobody.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "classes"
            , "-Djava.library.path=" + new File("target").getAbsolutePath(), "-Dsaf.profiles=saf-profiles.properties"
            , new File("example/WhoAmI.java").getAbsolutePath(), "nobody", "MY.ENTITY", "2")
            .directory(dir.toFile()).redirectErrorStream(true).start();
        // Error output is merged into this stream, so any error text would break the comparison
        // below.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor());
        // Expected output: the principal's text, root before the switch, nobody inside the action,
        // true from the permission check made there, and root again after.
        assertEquals("OS390UserPrincipal: nobody\nroot\nnobody\ntrue\nroot\n", out);
    }
}
