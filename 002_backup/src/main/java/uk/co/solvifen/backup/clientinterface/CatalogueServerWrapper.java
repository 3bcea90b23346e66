/*
 * Remote interface for reading and writing backup catalogues, each call taking a session ID.
 * getCatalogueIndex lists what is stored, getCatalogue fetches one by name, and getLatestCatalogue
 * fetches the newest. putCatalogue stores a catalogue, and deletePartialCatalogue removes a
 * partial one. Failures surface as RemoteException, CatalogueServerException or
 * InvalidArgumentException.
 */
package uk.co.solvifen.backup.clientinterface;

import java.rmi.Remote;
import java.rmi.RemoteException;

import uk.co.solvifen.backup.Catalogue;
import uk.co.solvifen.backup.CatalogueIndex;
import uk.co.solvifen.backup.CatalogueServerException;
import uk.co.solvifen.backup.InvalidArgumentException;

public interface CatalogueServerWrapper extends Remote {

    /**
     * Returns the latest catalogue.
     */
    Catalogue getLatestCatalogue(String sessionID) throws
            RemoteException, CatalogueServerException, InvalidArgumentException;

    byte[] testGetLatestReceipt(String sessionID) throws
            RemoteException, CatalogueServerException, InvalidArgumentException;

    Catalogue getCatalogue(String sessionID, String catalogueName) throws
            RemoteException, CatalogueServerException, InvalidArgumentException;

    void putCatalogue(String sessionID, Catalogue cat) throws
            RemoteException, CatalogueServerException, InvalidArgumentException;

    CatalogueIndex getCatalogueIndex(String sessionID) throws
            RemoteException, CatalogueServerException, InvalidArgumentException;

    String getName(String sessionID) throws RemoteException, CatalogueServerException, InvalidArgumentException;

    /**
     * Deletes a partial catalogue if one is found.
     */
    void deletePartialCatalogue(String sessionID) throws
            RemoteException, CatalogueServerException, InvalidArgumentException;

    /**
     * Declares only RemoteException, so the liveness check cannot fail with a server or argument
     * error.
     */
    boolean isAlive(String sessionID) throws RemoteException;
}
