/*
 * Remote entry point that returns the Lobby for a given user name.
 */
package uk.co.solvifen.backup.clientinterface;

import java.rmi.Remote;
import java.rmi.RemoteException;

import uk.co.solvifen.backup.BackupException;

public interface Receptionist extends Remote {

    Lobby getUserLobby(String user) throws RemoteException, BackupException;

}
