/*
 * Client-side Java RMI stub for the receptionist object: each of its five remote operations
 * forwards its arguments through the inherited RemoteRef to the server and returns the reply. The
 * static initializer resolves a reflective Method for every operation once, when the class loads,
 * so each call reuses the same objects. Each forwarding method rethrows runtime, remote and
 * declared checked exceptions unchanged, and wraps any other checked exception in
 * UnexpectedException, so callers only see what the interface declares.
 */
package uk.co.solvifen.backup.server;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

import uk.co.solvifen.backup.AuthenticationException;
import uk.co.solvifen.backup.BackupException;
import uk.co.solvifen.backup.DuplicateUserException;
import uk.co.solvifen.backup.InvalidArgumentException;
import uk.co.solvifen.backup.ReceptionistException;
import uk.co.solvifen.backup.clientinterface.Lobby;
import uk.co.solvifen.backup.clientinterface.Receptionist;
import uk.co.solvifen.backup.serverinterface.ReceptionistServer;

public final class ReceptionistImpl_Stub extends RemoteStub implements Receptionist, ReceptionistServer, Remote {
	
	/**
	 * Fixed stream version: stubs are serialized when passed between JVMs, and a mismatched value
	 * makes deserialization fail.
	 */
	private static final long serialVersionUID = 2;

	/**
	 * Stores the remote reference in the inherited ref field, which every forwarding method calls
	 * through.
	 */
	public ReceptionistImpl_Stub(RemoteRef ref) {
		super(ref);
	}
	
	/**
	 * Reflective handles filled by the static initializer and passed to ref.invoke to name the
	 * operation being called.
	 */
	private static Method $method_getUserLobby_1 = null;
	private static Method $method_registerLobby_2 = null;
	private static Method $method_addUser_3 = null;
	private static Method $method_unRegisterLobby_4 = null;
	private static Method $method_checkLobby_5 = null;
	
	// Interface and parameter classes, loaded lazily when resolving the remote methods.
	static Class lobbyReceptionist;
	static Class stringClass;
	static Class receptionistInterface;
	static Class receptionistServerInterface;
	
	static {
		try {
			// Each lookup reuses a cached Class or loads it on first need; addUser is looked up on
			// ReceptionistServer with parameter types (Lobby, String, String), and a missing
			// signature ends initialization through the catch below.
			$method_addUser_3 = (receptionistServerInterface != null ? receptionistServerInterface : (receptionistServerInterface = loadClass("uk.co.solvifen.backup.serverinterface.ReceptionistServer"))).getMethod("addUser", new Class[] {(lobbyReceptionist != null ? lobbyReceptionist : (lobbyReceptionist = loadClass("uk.co.solvifen.backup.clientinterface.Lobby"))), (stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")))});
			$method_checkLobby_5 = (receptionistServerInterface != null ? receptionistServerInterface : (receptionistServerInterface = loadClass("uk.co.solvifen.backup.serverinterface.ReceptionistServer"))).getMethod("checkLobby", new Class[] {(stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")))});
			// Only getUserLobby is resolved on the client-facing Receptionist interface; the other
			// four come from ReceptionistServer.
			$method_getUserLobby_1 = (receptionistInterface != null ? receptionistInterface : (receptionistInterface = loadClass("uk.co.solvifen.backup.clientinterface.Receptionist"))).getMethod("getUserLobby", new Class[] {(stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")))});
			$method_registerLobby_2 = (receptionistServerInterface != null ? receptionistServerInterface : (receptionistServerInterface = loadClass("uk.co.solvifen.backup.serverinterface.ReceptionistServer"))).getMethod("registerLobby", new Class[] {(lobbyReceptionist != null ? lobbyReceptionist : (lobbyReceptionist = loadClass("uk.co.solvifen.backup.clientinterface.Lobby"))), (stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")))});
			$method_unRegisterLobby_4 = (receptionistServerInterface != null ? receptionistServerInterface : (receptionistServerInterface = loadClass("uk.co.solvifen.backup.serverinterface.ReceptionistServer"))).getMethod("unRegisterLobby", new Class[] {(lobbyReceptionist != null ? lobbyReceptionist : (lobbyReceptionist = loadClass("uk.co.solvifen.backup.clientinterface.Lobby"))), (stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")))});
		} catch (NoSuchMethodException e) {
			// Turning the checked lookup failure into an Error makes class initialization fail, so
			// the stub cannot be loaded at all when an interface lacks one of the expected
			// signatures.
			throw new NoSuchMethodError("stub class initialization failed");
		}
	}
	
	public void addUser(Lobby lobby, String name, String password) throws RemoteException, AuthenticationException, DuplicateUserException, InvalidArgumentException, ReceptionistException {
		try {
			// The long argument is the method hash that identifies the operation to the server;
			// the call waits until the server replies or throws.
			ref.invoke(this, $method_addUser_3, new Object[] {lobby, name, password}, 7331460416498186864l);
			return;
		} catch (RuntimeException e) {
			// Runtime exceptions come first so the final Exception clause cannot catch and wrap
			// them.
			throw e;
		} catch (RemoteException e) {
			throw e;
		} catch (AuthenticationException e) {
			throw e;
		} catch (DuplicateUserException e) {
			throw e;
		} catch (InvalidArgumentException e) {
			throw e;
		} catch (ReceptionistException e) {
			throw e;
		} catch (Exception e) {
			// Any other checked exception falls outside the declared list, so it is wrapped; for
			// example a SecretaryException thrown by the server reaches the caller as
			// UnexpectedException with it as the cause.
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}

	public boolean checkLobby(String user) throws RemoteException, AuthenticationException, ReceptionistException {
		try {
			Object $result = ref.invoke(this, $method_checkLobby_5, new Object[] {user}, -3013030610392420636l);
			// The server's boolean arrives boxed as a Boolean and is unboxed here.
			return ((Boolean) $result).booleanValue();
		} catch (RuntimeException e) {
			throw e;
		} catch (RemoteException e) {
			throw e;
		} catch (AuthenticationException e) {
			throw e;
		} catch (ReceptionistException e) {
			throw e;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	/**
	 * Resolves a class through Class.forName, turning ClassNotFoundException into
	 * NoClassDefFoundError so the unchecked error can escape the static initializer.
	 */
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}


	public Lobby getUserLobby(String user) throws RemoteException, BackupException {
		try {
			Object $result = ref.invoke(this, $method_getUserLobby_1, new Object[] {user}, -1652763191190833478l);
			// A result of another type raises ClassCastException, which the RuntimeException
			// clause rethrows unchanged.
			return (Lobby) $result;
		} catch (RuntimeException e) {
			throw e;
		} catch (RemoteException e) {
			throw e;
		} catch (BackupException e) {
			// BackupException is declared as a whole here, so any of its subtypes from the server
			// passes through unwrapped, unlike the narrower lists of the other operations.
			throw e;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}

	public void registerLobby(Lobby lobby, String user) throws RemoteException, AuthenticationException, InvalidArgumentException, ReceptionistException {
		try {
			ref.invoke(this, $method_registerLobby_2, new Object[] {lobby, user}, 7511229203652480867l);
			return;
		} catch (RuntimeException e) {
			throw e;
		} catch (RemoteException e) {
			throw e;
		} catch (AuthenticationException e) {
			throw e;
		} catch (InvalidArgumentException e) {
			throw e;
		} catch (ReceptionistException e) {
			throw e;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}

	/**
	 * Same signature and exception list as registerLobby; only the Method and hash passed to
	 * invoke differ.
	 */
	public void unRegisterLobby(Lobby lobby, String user) throws RemoteException, AuthenticationException, InvalidArgumentException, ReceptionistException {
		try {
			ref.invoke(this, $method_unRegisterLobby_4, new Object[] {lobby, user}, -218030759254334868l);
			return;
		} catch (RuntimeException e) {
			throw e;
		} catch (RemoteException e) {
			throw e;
		} catch (AuthenticationException e) {
			throw e;
		} catch (InvalidArgumentException e) {
			throw e;
		} catch (ReceptionistException e) {
			throw e;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}

}
