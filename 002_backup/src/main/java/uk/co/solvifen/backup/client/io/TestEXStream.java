/*
 * Manual test that lists the "EXCHANGE55" instances and opens the first through
 * ExchangeVirtualFileInputStream. It reads the stream byte by byte and prints the byte count. main
 * runs the test twice in one JVM, so the second run opens a new stream after the first has been
 * closed.
 */
package uk.co.solvifen.backup.client.io;

import java.io.File;

public class TestEXStream {

	public static void runTest() {
		
		ExchangeVirtualFileInputStream vfi;
		
		try {
			ExchangeVirtualEnum venum = new ExchangeVirtualEnum();
	
			// An empty result makes virtualInstances[0] throw, and that exception is caught and
			// printed below.
			String virtualInstances [] = venum.getInstances("EXCHANGE55");
			
			// The path puts X in the server-type slot and EXCHANGE55 in the server-name slot.
			VirtualBackupFile vfile = new VirtualBackupFile("X" + File.separator + "EXCHANGE55" + File.separator + virtualInstances[0]);
	
			vfi = new ExchangeVirtualFileInputStream(vfile);
			
			int val = 0;
			int size = 0;
			byte [] buf = new byte[1024];
			int idx = 0;
			
			try {
				while ((val = vfi.read()) > -1)  {
					size += 1;
				}
			} finally {
				vfi.close();
			}
	
			System.out.println("size=" + size);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String [] arg) {
		runTest();
		runTest();
	}

}
