/*
 * FileNotFoundException subtype that the virtual stream constructors throw when opening fails,
 * usually carrying the cause's message.
 */
package uk.co.solvifen.backup.client.io;

import java.io.FileNotFoundException;

public class VirtualFileNotFoundException extends FileNotFoundException {

	public VirtualFileNotFoundException() {
	}

	public VirtualFileNotFoundException(String msg) {
		super(msg);
	}


}
