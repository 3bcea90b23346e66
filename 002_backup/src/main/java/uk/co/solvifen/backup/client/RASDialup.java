package uk.co.solvifen.backup.client;

/** Encapsulates the Windows DLL functions and returns errors as exceptions */
public class RASDialup
{
	/**
	 * Loads the DLL
	 * @param dllName Full path to DLL
	 */
	public RASDialup(String dllName)
	{
		// System.load needs an absolute path. Every native method below throws
		// UnsatisfiedLinkError until a library defining it is loaded. Loading the same library
		// again in the same class loader has no further effect.
		System.load(dllName);
	}

	/**
	 * Gets a list of RAS connection (phonebook) entries
	 * @exception RASDialupException Unable to get connection entries
	 */
	public native String[] getPhoneBookEntries() throws RASDialupException;

	/**
	 * Gets the stored dialup credentials for the requested connection
	 * @param entryName Connection entry name
	 * @return String[0] is user name, String[1] is password
	 * @exception RASDialupException Unable to get user name and/or password
	 */
	public native String[] getUserPass(String entryName) throws RASDialupException;

	/**
	 * Sets the dialup credentials for the requested connection
	 * @param entryName Connection entry name
	 * @param userName Username
	 * @param password Password
	 * @exception RASDialupException Unable to set user name and/or password
	 */
	public native void setParams(String entryName, String userName, String password) throws RASDialupException;

	/**
	 * Connects to ISP with already supplied credentials
	 * @exception RASDialupException Unable to connect
	 */	
	public native int connect() throws RASDialupException;

	/**
	 * Disconnects from ISP
	 * @exception RASDialupException Unable to disconnect
	 */	
	public native int disconnect() throws RASDialupException;

	/**
	 * Checks if this process is connected to the ISP
	 * @return True if connected, false if not
	 * @exception RASDialupException Unable to check connection status
	 */
	public native boolean isConnected() throws RASDialupException;
}
