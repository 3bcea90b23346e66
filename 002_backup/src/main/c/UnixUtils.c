/*
 *  UnixUtils.so: the native side of uk.co.solvifen.backup.UnixUtils and
 *  uk.co.solvifen.backup.Stat. Each failure is thrown as a java.io.IOException
 *  carrying the system's error text.
 */
#include <errno.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#include <jni.h>

static void
throwIOException(JNIEnv *env, int err)
{
	jclass cls = (*env)->FindClass(env, "java/io/IOException");
	if (cls != NULL) {
		(*env)->ThrowNew(env, cls, strerror(err));
	}
}

/*
 *  Returns the bytes of a Java string in the platform's charset, as java.io.File
 *  names files, NUL terminated and malloc'ed; NULL with an exception pending on failure.
 */
static char *
toPath(JNIEnv *env, jstring s)
{
	jclass cls;
	jmethodID getBytes;
	jbyteArray bytes;
	jsize len;
	char *path;

	if (s == NULL) {
		throwIOException(env, EFAULT);
		return NULL;
	}
	cls = (*env)->FindClass(env, "java/lang/String");
	if (cls == NULL) {
		return NULL;
	}
	getBytes = (*env)->GetMethodID(env, cls, "getBytes", "()[B");
	if (getBytes == NULL) {
		return NULL;
	}
	bytes = (jbyteArray) (*env)->CallObjectMethod(env, s, getBytes);
	if (bytes == NULL) {
		return NULL;
	}
	len = (*env)->GetArrayLength(env, bytes);
	path = malloc(len + 1);
	if (path == NULL) {
		throwIOException(env, ENOMEM);
		return NULL;
	}
	(*env)->GetByteArrayRegion(env, bytes, 0, len, (jbyte *) path);
	path[len] = '\0';
	return path;
}

/*
 *  Returns a Java string made from len bytes in the platform's charset, or NULL
 *  with an exception pending.
 */
static jstring
fromPath(JNIEnv *env, const char *path, size_t len)
{
	jclass cls = (*env)->FindClass(env, "java/lang/String");
	jmethodID init;
	jbyteArray bytes;

	if (cls == NULL) {
		return NULL;
	}
	init = (*env)->GetMethodID(env, cls, "<init>", "([B)V");
	if (init == NULL) {
		return NULL;
	}
	bytes = (*env)->NewByteArray(env, (jsize) len);
	if (bytes == NULL) {
		return NULL;
	}
	(*env)->SetByteArrayRegion(env, bytes, 0, (jsize) len, (const jbyte *) path);
	return (jstring) (*env)->NewObject(env, cls, init, bytes);
}

/*
 *  Returns the target of the link at path, or NULL with an exception pending.
 */
static jstring
readLink(JNIEnv *env, const char *path)
{
	size_t size = 256;
	jstring link;

	for (;;) {
		char *buf = malloc(size);
		ssize_t n;

		if (buf == NULL) {
			throwIOException(env, ENOMEM);
			return NULL;
		}
		n = readlink(path, buf, size);
		if (n < 0) {
			int err = errno;
			free(buf);
			throwIOException(env, err);
			return NULL;
		}
		if ((size_t) n < size) {
			link = fromPath(env, buf, (size_t) n);
			free(buf);
			return link;
		}
		/* The target may have been cut short: try again with more room. */
		free(buf);
		size *= 2;
	}
}

JNIEXPORT void JNICALL
Java_uk_co_solvifen_backup_UnixUtils_chown(JNIEnv *env, jclass cls, jstring path, jint uid, jint gid)
{
	char *p = toPath(env, path);

	if (p != NULL) {
		if (chown(p, (uid_t) uid, (gid_t) gid) != 0) {
			throwIOException(env, errno);
		}
		free(p);
	}
}

JNIEXPORT void JNICALL
Java_uk_co_solvifen_backup_UnixUtils_lchown(JNIEnv *env, jclass cls, jstring path, jint uid, jint gid)
{
	char *p = toPath(env, path);

	if (p != NULL) {
		if (lchown(p, (uid_t) uid, (gid_t) gid) != 0) {
			throwIOException(env, errno);
		}
		free(p);
	}
}

JNIEXPORT void JNICALL
Java_uk_co_solvifen_backup_UnixUtils_chmod(JNIEnv *env, jclass cls, jstring path, jint permissions)
{
	char *p = toPath(env, path);

	if (p != NULL) {
		if (chmod(p, (mode_t) permissions) != 0) {
			throwIOException(env, errno);
		}
		free(p);
	}
}

JNIEXPORT void JNICALL
Java_uk_co_solvifen_backup_UnixUtils_symlink(JNIEnv *env, jclass cls, jstring target, jstring linkPath)
{
	char *t = toPath(env, target);
	char *l;

	if (t == NULL) {
		return;
	}
	l = toPath(env, linkPath);
	if (l != NULL) {
		if (symlink(t, l) != 0) {
			throwIOException(env, errno);
		}
		free(l);
	}
	free(t);
}

/*
 *  Fills the Stat's fields from stat (followLinks) or lstat. _mode holds the
 *  permission bits (as chmod takes them back); the type is in _isReg, _isDir and
 *  _isLnk; _link holds a link's target and is null for anything else.
 */
JNIEXPORT void JNICALL
Java_uk_co_solvifen_backup_Stat_stat(JNIEnv *env, jobject obj, jstring path, jboolean followLinks)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	char *p = toPath(env, path);
	struct stat st;
	jstring link = NULL;
	int ret;

	if (p == NULL) {
		return;
	}
	ret = followLinks ? stat(p, &st) : lstat(p, &st);
	if (ret != 0) {
		throwIOException(env, errno);
		free(p);
		return;
	}
	if (S_ISLNK(st.st_mode)) {
		link = readLink(env, p);
	}
	free(p);
	if ((*env)->ExceptionCheck(env)) {
		return;
	}

	(*env)->SetIntField(env, obj, (*env)->GetFieldID(env, cls, "_mode", "I"), (jint) (st.st_mode & 07777));
	(*env)->SetIntField(env, obj, (*env)->GetFieldID(env, cls, "_uid", "I"), (jint) st.st_uid);
	(*env)->SetIntField(env, obj, (*env)->GetFieldID(env, cls, "_gid", "I"), (jint) st.st_gid);
	(*env)->SetBooleanField(env, obj, (*env)->GetFieldID(env, cls, "_isReg", "Z"), S_ISREG(st.st_mode) ? JNI_TRUE : JNI_FALSE);
	(*env)->SetBooleanField(env, obj, (*env)->GetFieldID(env, cls, "_isDir", "Z"), S_ISDIR(st.st_mode) ? JNI_TRUE : JNI_FALSE);
	(*env)->SetBooleanField(env, obj, (*env)->GetFieldID(env, cls, "_isLnk", "Z"), S_ISLNK(st.st_mode) ? JNI_TRUE : JNI_FALSE);
	(*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, cls, "_link", "Ljava/lang/String;"), link);
}
