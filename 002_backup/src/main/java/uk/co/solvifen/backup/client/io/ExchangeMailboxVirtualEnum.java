/*
 * Declares native lookups that return arrays of user names and folder names, backed by the
 * ExchangeBrickLevel library, which is loaded when the class initialises.
 */
package uk.co.solvifen.backup.client.io;

import java.io.IOException;

public class ExchangeMailboxVirtualEnum {
	
	/**
	 * Java code here only ever sets this field to zero.
	 */
	private int _nativeObjectPtr;
    
    static {
        System.loadLibrary("ExchangeBrickLevel");  
   }

    public native String[] getUsers(String path) throws IOException;
       
    public native String[] getFolders(String user, String folder) throws IOException;
    
	public ExchangeMailboxVirtualEnum() {
		_nativeObjectPtr = 0;
	}
	
}
