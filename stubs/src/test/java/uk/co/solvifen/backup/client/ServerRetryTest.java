package uk.co.solvifen.backup.client;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.rmi.Naming;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.co.solvifen.backup.clientinterface.FileServerWrapper;
import uk.co.solvifen.backup.clientinterface.Lobby;
import uk.co.solvifen.backup.clientinterface.Receptionist;

/**
 * A backup whose server calls fail once, through the client's own BackupManager against the
 * stand-in server set up as OnlineBackupTest does. The client reaches it through a Receptionist
 * bound here that passes each call on, but fails the first getFileBlockLength.
 */
public class ServerRetryTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final OnlineBackupTest online = new OnlineBackupTest();
	private volatile boolean failed;

	@Before
	public void setUp() throws Exception
	{
		online.tmp = tmp;
		online.setUp();
	}

	@After
	public void tearDown() throws Exception
	{
		online.tearDown();
	}

	/** An exported object of the type passing calls on to real; the lobby and file server it gives are wrapped too. */
	private Remote wrap(Object real, Class<?> type) throws Exception
	{
		Object proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, args) -> {
			if (m.getName().equals("getFileBlockLength") && !failed)
			{
				failed = true;
				throw new RemoteException("failed once");
			}
			try
			{
				Object r = m.invoke(real, args);
				return r instanceof Lobby ? wrap(r, Lobby.class) : r instanceof FileServerWrapper ? wrap(r, FileServerWrapper.class) : r;
			}
			catch (InvocationTargetException e)
			{
				throw e.getCause();
			}
		});
		return UnicastRemoteObject.exportObject((Remote) proxy, 0);
	}

	@Test
	public void fileServerIsFetchedAgainAfterItsBlockLengthFails() throws Exception
	{
		String name = online.env.getReceptionistName();
		Naming.rebind(name + "Once", wrap(Naming.lookup(name), Receptionist.class));
		online.setting("ReceptionistRMIName", "ReceptionistOnce");
		online.backupManager().backup();
		assertTrue(failed);
		online.assertLatestRestoresSource();
	}
}
