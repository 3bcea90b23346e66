/*
 * Declares static native wrappers for chown, lchown, chmod and symlink. The class loads no library
 * itself, so one providing them must be loaded first, or each call throws UnsatisfiedLinkError.
 */
package uk.co.solvifen.backup;

import java.io.IOException;

public class UnixUtils {
	/* Wrappers for unix utility commands */
	public static native void chown(String path, int uid, int gid) throws IOException;
	public static native void lchown(String path, int uid, int gid) throws IOException;
	public static native void chmod(String path, int permissions) throws IOException;
	public static native void symlink(String target, String linkPath) throws IOException;
}
