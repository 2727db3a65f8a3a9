import com.ibm.security.auth.OS390UserPrincipal;
import com.ibm.security.auth.SAFPermission;
import com.ibm.security.auth.ThreadSubject;

import java.security.PrivilegedAction;

import javax.security.auth.Subject;

/**
 * Runs as the user given, and tells who the thread is before, inside and after, and
 * whether that user has the access given to the entity given.
 *
 * Usage: WhoAmI user entity access
 */
public class WhoAmI
{
    public static void main(String[] args) {
        OS390UserPrincipal user = new OS390UserPrincipal(args[0]);
        // args[2] must be a whole number, or Integer.valueOf throws NumberFormatException.
        final SAFPermission permission = new SAFPermission(args[1], Integer.valueOf(args[2]));
        Subject subject = new Subject();
        subject.getPrincipals().add(user);
        System.out.println(user);

        ThreadSubject.whoaminow();
        ThreadSubject.doAs(subject, new PrivilegedAction() {
            public Object run() {
                ThreadSubject.whoaminow();
                // This must run inside doAs: implies asks the platform about the current Subject's
                // user, and with no Subject it fails.
                System.out.println(permission.implies(permission));
                return null;
            }
        });
        ThreadSubject.whoaminow();
    }
}
