/*
 * Static helpers for a background service whose default name is SERVICE_NAME; each no-argument
 * method passes that name to a native method of the same name, whose implementation lives outside
 * Java. getCurrentUser instead builds a domain-qualified name from environment variables.
 */
package uk.co.solvifen.backup.client;

import java.io.IOException;

public class ServiceUtils {

    public static String SERVICE_NAME = "AutomatedBackupDaemon";
    
    public static String LOCAL_SYSTEM = "LocalSystem";

	/**
	 * Returns true only when the reported service user is exactly "LocalSystem"; any Throwable,
	 * including a missing native library, is printed and yields false.
	 */
	public static boolean usesLocalSystem() {
		boolean localSystem = false;
		try {
			localSystem = getServiceUser().equals(LOCAL_SYSTEM);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return localSystem;
	}

	public static String getServiceUser() throws IOException {
		return getServiceUser(SERVICE_NAME);
	}
	public static native String getServiceUser(String serviceName) throws IOException;
    
    public static void setServiceUser(String username, String password) throws IOException {
		setServiceUser(SERVICE_NAME, username, password);
	}
	public static native void setServiceUser(String serviceName, String username, String password) throws IOException;

	public static String getCurrentUser() {
		return (System.getenv("USERDOMAIN") + "\\" + System.getenv("USERNAME"));
	}
    
    public static void startService() throws IOException {
		startService(SERVICE_NAME);
	}
	public static native void startService(String serviceName) throws IOException;

    public static void stopService() throws IOException {
		stopService(SERVICE_NAME);
	}
	public static native void stopService(String serviceName) throws IOException;
    
}
