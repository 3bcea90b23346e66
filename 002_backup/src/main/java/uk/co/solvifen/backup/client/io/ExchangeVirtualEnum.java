/*
 * Declares a native lookup of instance names for a path, backed by ExchangeStream. TestEXStream
 * passes "EXCHANGE55" and uses the first name returned.
 */
package uk.co.solvifen.backup.client.io;

import java.io.IOException;

public class ExchangeVirtualEnum {
	
	private int _nativeObjectPtr;
    
    static {
        System.loadLibrary("ExchangeStream");  
   }

    public native String[] getInstances(String path) throws IOException;
    
	public ExchangeVirtualEnum() {
		_nativeObjectPtr = 0;
	}
	
}
