/*
 * Thrown for server-reported invalid arguments, and parent of RestoreManagerConnectException.
 */
package uk.co.solvifen.backup.client;

public class RestoreManagerException2 extends RestoreManagerException {

		public RestoreManagerException2() {
			super();
		}
		
		public RestoreManagerException2(String message) {
			super(message);
		}
		
}
