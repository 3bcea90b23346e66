// Stands in for the provider's backup server, which is not part of this project.
package uk.co.solvifen.backup.server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import uk.co.solvifen.backup.client.OfflineTransferManager;

/**
 * Makes the provider's key pair for backups to a local drive: a Diffie-Hellman pair written as
 * serialized keys to offline_backup_public (for the clients that back up to a drive) and
 * offline_backup_private (for the client that uploads those drives) in the folder given.
 * Usage: OfflineKeys folder
 */
public class OfflineKeys
{
	public static void main(String[] args) throws Exception
	{
		if (args.length != 1)
		{
			System.err.println("usage: OfflineKeys folder");
			System.exit(2);
		}
		File dir = new File(args[0]);
		dir.mkdirs();
		KeyPairGenerator gen = KeyPairGenerator.getInstance("DiffieHellman");
		gen.initialize(2048);
		KeyPair pair = gen.generateKeyPair();
		write(pair.getPublic(), new File(dir, OfflineTransferManager.OFFLINE_BACKUP_PUBLIC));
		write(pair.getPrivate(), new File(dir, OfflineTransferManager.OFFLINE_BACKUP_PRIVATE));
		System.out.println("Wrote offline_backup_public and offline_backup_private to " + dir);
	}

	private static void write(Object key, File f) throws Exception
	{
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f));
		try
		{
			out.writeObject(key);
		}
		finally
		{
			out.close();
		}
	}
}
