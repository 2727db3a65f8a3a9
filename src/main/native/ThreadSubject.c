/*
 * The native ThreadSubject library: it runs an action with the calling thread's
 * OS identity switched to a user's, as the thread-level security environment does
 * on OS/390, and tells which user the calling thread runs as.
 *
 * Only the calling thread is switched: the raw setresgid/setresuid system calls act
 * on one thread, where glibc's wrappers change every thread of the process. The real
 * and saved ids are left alone (-1), so that the thread can switch back.
 */
#include <jni.h>
#include <errno.h>
#include <pwd.h>
#include <stdio.h>
#include <string.h>
#include <sys/syscall.h>
#include <unistd.h>

static void throwSecurityException(JNIEnv *env, const char *name, const char *why)
{
	char msg[512];
	snprintf(msg, sizeof msg, "Unable to run as OS user %s: %s", name, why);
	(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/SecurityException"), msg);
}

/*
 * Switches the calling thread to the OS user name, runs the action through
 * Subject.doAs, or Subject.doAsPrivileged with acc, switches the thread back
 * and returns the action's result. actionType is PrivilegedAction or
 * PrivilegedExceptionAction; for the latter, a checked exception of the action
 * comes out in Subject's PrivilegedActionException.
 */
static jobject doAsUser(JNIEnv *env, jobject subject, jstring name, jobject action
                        , jobject acc, jboolean privileged, const char *actionType)
{
	jobject result = NULL;
	const char *user;
	struct passwd *pw;
	uid_t uid = geteuid();
	gid_t gid = getegid();

	user = (*env)->GetStringUTFChars(env, name, NULL);
	if (user == NULL)
		return NULL;

	pw = getpwnam(user);
	if (pw == NULL) {
		throwSecurityException(env, user, "no such user");
	} else if (syscall(SYS_setresgid, -1, pw->pw_gid, -1) != 0) {
		throwSecurityException(env, user, strerror(errno));
	} else if (syscall(SYS_setresuid, -1, pw->pw_uid, -1) != 0) {
		throwSecurityException(env, user, strerror(errno));
		syscall(SYS_setresgid, -1, gid, -1);
	} else {
		char sig[256];
		jvalue args[3];
		jclass subjectClass = (*env)->FindClass(env, "javax/security/auth/Subject");
		jmethodID method;

		snprintf(sig, sizeof sig, "(Ljavax/security/auth/Subject;Ljava/security/%s;%s)Ljava/lang/Object;"
		         , actionType, privileged ? "Ljava/security/AccessControlContext;" : "");
		method = (*env)->GetStaticMethodID(env, subjectClass, privileged ? "doAsPrivileged" : "doAs", sig);
		args[0].l = subject;
		args[1].l = action;
		args[2].l = acc;
		result = (*env)->CallStaticObjectMethodA(env, subjectClass, method, args);

		// switch back, also when the action threw
		syscall(SYS_setresuid, -1, uid, -1);
		syscall(SYS_setresgid, -1, gid, -1);
	}
	(*env)->ReleaseStringUTFChars(env, name, user);
	return result;
}

JNIEXPORT jobject JNICALL Java_com_ibm_security_auth_ThreadSubject_doAsThreadSubject__Ljavax_security_auth_Subject_2Ljava_lang_String_2Ljava_security_PrivilegedAction_2
  (JNIEnv *env, jobject self, jobject subject, jstring name, jobject action)
{
	return doAsUser(env, subject, name, action, NULL, JNI_FALSE, "PrivilegedAction");
}

JNIEXPORT jobject JNICALL Java_com_ibm_security_auth_ThreadSubject_doAsThreadSubjectPrivileged__Ljavax_security_auth_Subject_2Ljava_lang_String_2Ljava_security_PrivilegedAction_2Ljava_security_AccessControlContext_2
  (JNIEnv *env, jobject self, jobject subject, jstring name, jobject action, jobject acc)
{
	return doAsUser(env, subject, name, action, acc, JNI_TRUE, "PrivilegedAction");
}

JNIEXPORT jobject JNICALL Java_com_ibm_security_auth_ThreadSubject_doAsThreadSubject__Ljavax_security_auth_Subject_2Ljava_lang_String_2Ljava_security_PrivilegedExceptionAction_2
  (JNIEnv *env, jobject self, jobject subject, jstring name, jobject action)
{
	return doAsUser(env, subject, name, action, NULL, JNI_FALSE, "PrivilegedExceptionAction");
}

JNIEXPORT jobject JNICALL Java_com_ibm_security_auth_ThreadSubject_doAsThreadSubjectPrivileged__Ljavax_security_auth_Subject_2Ljava_lang_String_2Ljava_security_PrivilegedExceptionAction_2Ljava_security_AccessControlContext_2
  (JNIEnv *env, jobject self, jobject subject, jstring name, jobject action, jobject acc)
{
	return doAsUser(env, subject, name, action, acc, JNI_TRUE, "PrivilegedExceptionAction");
}

/*
 * Prints the name of the user that the calling thread runs as, its effective uid,
 * on a line of its own.
 */
JNIEXPORT void JNICALL Java_com_ibm_security_auth_ThreadSubject_whoaminow0(JNIEnv *env, jclass cls)
{
	struct passwd *pw = getpwuid(geteuid());

	if (pw != NULL)
		printf("%s\n", pw->pw_name);
	else
		printf("%u\n", (unsigned) geteuid());
	fflush(stdout);
}
