/*
 * Remote handle for collecting the result of a job started asynchronously.
 */
package uk.co.solvifen.backup.clientinterface;

import java.rmi.Remote;

import uk.co.solvifen.backup.AsyncJobResult;

public interface AsyncJob extends Remote {
    AsyncJobResult getResult(String sessionID) throws Exception;
}
