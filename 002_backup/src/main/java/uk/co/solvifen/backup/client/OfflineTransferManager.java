package uk.co.solvifen.backup.client;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import uk.co.solvifen.backup.Catalogue;
import uk.co.solvifen.backup.ClientBackupStats;
import uk.co.solvifen.backup.FileServerException;
import uk.co.solvifen.backup.InvalidArgumentException;
import uk.co.solvifen.backup.LobbyException;
import uk.co.solvifen.backup.StoredFile;

/**
 * This version of TransferManager saves the backup to local disc instead of to
 * a server.  It stores the files in a directory named from the user and the
 * backup definition beneath the given base directory.
 * It sets up encryption and writes the public key needed to complete the
 * key agreement when the backup is uploaded to the server.
 */
public class OfflineTransferManager implements TransferManager
{
  /** Client environment, giving access to log */
  private ClientEnvironment _clientEnv;

  /** The user for this backup (needed to write the catalogue) */
  private String _user;

  /** The password for this backup */
  private String _pass;

  /** Receptionist name as backup server */
  private String _receptionistName;

  /** The directory to store the backup in */
  private File _dir;

  /** The file where the catalogue will be stored */
  private File _catFile;

  /** The file where the public key will be stored */
  private File _keyFile;

  /** The backup definition */
  private String _backupDef;

  /** The file number (used in getName) */
  private long _fileNumber;

  /** Chunk size used by the splitter */
  private long _chunkSize;

  /** The catalogue stored */
  private Catalogue _cat;

  /** The message to be included in the offline backup cat */
  private String _message;

  /** The client log to be included in the offline backup cat */
  private String _log;

  /** Indicates whether we should send the e-mail on successful completion */
  private boolean _sendSuccess;

  /** Indicates whether we can consider this backup successful */
  private boolean _success;

  /* The name for the file currently being written */
  private String _outputName;

  /** An output stream for dumping objects */
  private ObjectOutputStream _out;

  /** An old catalogue, if there are files in it that we can reuse, then we
   *  return this, otherwise we return an empty one.  In the offline world
   *  this will always be an empty one */
  private Catalogue _oldCat;

  /** A catalogue containing the files that were previously stored
   * and can be reused.  Always empty in offline mode */
  private Catalogue _storedPartialCat;

  /** A cipher */
  private Cipher _cipher;

  /** Secret key for cipher */
  private SecretKeySpec _sKeySpec;

  /** The public key */
  private PublicKey _publicKey;

  /** The max number of digits in a file */
  private static final int FILE_NAME_LENGTH = 20;

  /** The number of digits in a directory */
  private static final int DIR_NAME_LENGTH = 4;

  /** File names end with a character, to aid parsing */
  private static final String FILE_NAME_SUFFIX = "l";

  /** The prefix on the directory to be created */
  public static final String BACKUP_DIR_PREFIX = "offline_backup_";

  /** The catalogue filename inside the new directory */
  public static final String CATALOGUE_FILENAME = "catalogue";

  /** The public key filename inside the new directory */
  public static final String KEY_FILENAME = "public_key";

  /** The filename that holds the private key given to the clients */
  public static final String OFFLINE_BACKUP_PRIVATE = "offline_backup_private";

  /** The filename that holds the public key for the client to use */
  public static final String OFFLINE_BACKUP_PUBLIC = "offline_backup_public";

  /** Default file chunk size - 2^30 */
  private static final long DEFAULT_CHUNK_SIZE = 1024 * 1024 * 1024;

  /** File block length for block-based backup */
  public static final long OFFLINE_FILE_BLOCK_LENGTH = 1024 * 1024;

  /** Create a new OfflineTransferManager
   * @param base The base directory for files to be dumped.  A new directory
   * called "offline_backup_" + user + "_" + backupDef will be created beneath this.
   */
  public OfflineTransferManager(
    ClientEnvironment clientEnv,
    String backupDef,
    String user,
    String pass,
    String receptionistName,
    File base)
    throws
      InvalidArgumentException
  {
    _clientEnv = clientEnv;
    _user = user;
    _pass = pass;
    _receptionistName = receptionistName;

    // Set up the variables that start with the new directory name.
    // The full name is made up of the prefix, the username and then
    // the backup definition.
    _dir = new File(base,
                    BACKUP_DIR_PREFIX
                    + _user
                    + "_"
                    + backupDef);

    _catFile = new File(_dir, CATALOGUE_FILENAME);
    _keyFile = new File(_dir, KEY_FILENAME);
    _backupDef = backupDef;

    _fileNumber = 0;
    _chunkSize = DEFAULT_CHUNK_SIZE;
    _oldCat = new Catalogue(new Date(), "", _backupDef);
    _storedPartialCat = new Catalogue(new Date(), "", _backupDef);
  }

  /** Check to see if the directory already exists and prepare encryption */
  public void checkServers()
    throws
      BackupManagerException
  {
    try
    {
      _clientEnv.getLog().logInfo("Backup: Local directory is " + _dir);

      FileInputStream in =
          new FileInputStream
            (new File(OFFLINE_BACKUP_PUBLIC));
      PublicKey serverPublicKey;
      try
      {
        serverPublicKey = (PublicKey)new ObjectInputStream(in).readObject();
      }
      finally
      {
        in.close();
      }

      DHParameterSpec dhSpec = ((DHPublicKey)serverPublicKey).getParams();

      KeyPairGenerator keyGen = KeyPairGenerator.getInstance("DiffieHellman");
      keyGen.initialize(dhSpec);
      KeyPair keypair = keyGen.generateKeyPair();

      // Our own key pair, using the same parameters as the server's key
      _publicKey = keypair.getPublic();
      PrivateKey userPrivateKey = keypair.getPrivate();

      KeyAgreement userKeyAgree = KeyAgreement.getInstance("DiffieHellman");
      userKeyAgree.init(userPrivateKey);
      userKeyAgree.doPhase(serverPublicKey, true);

      byte[] userSharedSecret = userKeyAgree.generateSecret();
      _sKeySpec =
      new SecretKeySpec(userSharedSecret, 0, 16, "Blowfish");
      // Obtain a cipher object for encryption
      _cipher = Cipher.getInstance("Blowfish");
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw (new BackupManagerException(e.toString()));
    }

    if (_dir.exists())
    {
      throw (new BackupManagerException(
               "Directory for local backup already exists"));
    }
    if (!_dir.mkdirs())
    {
      throw (new BackupManagerException(
               "Unable to create directory for local backup"));
    }
  }

  /** Complete the backup by writing a catalogue file with information
   * indicating what files are inside, what user it is, what the
   * backup definition is, and some other stuff
   * that we might want to send later on */
  public void logoutDisconnect()
    throws
      BackupManagerException
  {
    if (_out != null)
    {
      throw (new BackupManagerException(
               "Tried to logout when writing file"));
    }

    try
    {
      if (checkForExistingCat(_cat.getName()))
      {
        throw (new BackupManagerException(
                 "Catalogue already exists"));
      }

      // Setup the cipher.
      _cipher.init(Cipher.ENCRYPT_MODE, _sKeySpec);

      FileOutputStream fileOut = new FileOutputStream(_catFile);
      ObjectOutputStream out;
      try
      {
        out = new ObjectOutputStream(
                                 new CipherOutputStream(
                                   new BufferedOutputStream(
                                     fileOut,
                                     32768),
                                   _cipher));

        out.writeObject(
          new OfflineBackupInformation(
            _user,
            _backupDef,
            _pass,
            _receptionistName,
            _cat,
            _message,
            _log,
            _sendSuccess,
            _success,
            _clientEnv.getProtocolVersion()));

        out.flush();
        out.close();
      }
      finally
      {
        fileOut.close();
      }

      // Write the public key out in clear.
      fileOut = new FileOutputStream(_keyFile);
      try
      {
        out = new ObjectOutputStream(fileOut);
        out.writeObject(_publicKey);
        out.flush();
        out.close();
      }
      finally
      {
        fileOut.close();
      }
    }
    catch (IOException e)
    {
      throw (
        new BackupManagerException(
          "Unable to write catalogue: "
          + e.getMessage()));
    }
    catch (InvalidKeyException e)
    {
      throw (
        new BackupManagerException(
          e.toString()));
    }
  }

  /** checkServers is all that's needed */
  public void checkConnection()
    throws
      BackupManagerException
  {
    return;
  }

  /** Record message for cat */
  public void sendBackupCompleteMail(
    String message,
    boolean sendSuccess,
    boolean success)
  {
    _message = message;
    _sendSuccess = sendSuccess;
    _success = success;
  }

  /** Record client log for cat */
  public void uploadClientLog(String clientLog, ClientBackupStats clientStats)
  {
    _log = clientLog;
  }

  /** No branding, just use default */
  public String getBrandedClientUpdate()
  {
    return null;
  }

  /** Hash check not supported */
  public byte[] getHashFromServer(String hashDataString)
    throws
      BackupManagerException
  {
    // No hash check.
    return null;
  }

  /**
   * User is always allowed to exchange data in offline mode.
   *
   * @return true - user is always allowed exchange as they don't need the server to be around.
   */
  public boolean userAllowedExchange()
    throws
      RemoteException,
      InvalidArgumentException,
      LobbyException
  {
    return true;
  }

  /** Feature not used in offline mode */
  public boolean getClientAutoUploadPartialCats()
    throws
      RemoteException
  {
    return false;
  }

  /** Delta blocking not supported in offline mode. */
  public boolean getDeltaBlockEnabled()
  {
    return false;
  }

  /** We don't need repeats in offline mode */
  public int getMaxBackup2Attempts()
  {
    return 1;
  }

  /** Get the number of bytes in a block of the file for block-based backup.
   */
  public long getFileBlockLength()
  {
    return OFFLINE_FILE_BLOCK_LENGTH;
  }

  /** Does a pretend server getName, but really it just returns a new
   * name in a sequence starting from 0
   * @return The new name for a file
   */
  public String getName()
    throws
      RemoteException,
      FileServerException,
      InvalidArgumentException
  {
    StringBuffer name = new StringBuffer("" + _fileNumber++);
    while (name.length() < FILE_NAME_LENGTH)
    {
      name.insert(0, '0');
    }
    name.append(FILE_NAME_SUFFIX);
    return name.toString();
  }

  /** Does a pretend server openWrite, but really it just opens the file for
   * writing.  Encodes the stored file.
   * @param storedFile The stored file package to be written.
   * @exception RemoteException If there's a communication problem
   * @exception FileServerException If there's a problem
   * @exception InvalidArgumentException If the storedFile fails the Validatable test
   */
  public void openWrite(StoredFile storedFile)
    throws
      RemoteException,
      FileServerException,
      InvalidArgumentException
  {
    if (_out != null)
    {
      throw (new FileServerException("Already writing"));
    }

    _outputName = storedFile.getStoredName();
    if (_outputName == null || _outputName.equals(""))
    {
      throw (new FileServerException("bad name"));
    }

    File output = createPath(_dir, _outputName);
    File outputDir = output.getParentFile();
    if (!outputDir.isDirectory())
    {
      if (!outputDir.mkdirs())
      {
        throw (new FileServerException("Unable to create parent directory"));
      }
    }

    if (output.exists())
    {
      throw (new FileServerException("File already exists"));
    }

    OutputStream splitter = null;
    try
    {
      // Set the cipher to ENCRYPT_MODE,
      // so we can create ObjectOutput stream.
      _cipher.init(Cipher.ENCRYPT_MODE, _sKeySpec);

      splitter = new SplitterOutputStream(output, _chunkSize);
      _out = new ObjectOutputStream(
                                new CipherOutputStream(
                                  new BufferedOutputStream(
                                    splitter, 32768), _cipher));
      _out.writeObject(storedFile);
    }
    catch (IOException e)
    {
      _out = null;
      if (splitter != null)
      {
        try
        {
          splitter.close();
        }
        catch (IOException ce)
        {
        }
      }
      throw (new FileServerException(output + " " + e.getMessage()));
    }
    catch (InvalidKeyException e)
    {
      throw (new FileServerException(e.toString()));
    }
  }

  /**
   * Given a directory and a file name, return a file for that name, with the
   * name split (after removing the suffix) into nested subdirectories of
   * DIR_NAME_LENGTH characters each, working back from the end of the name;
   * the last DIR_NAME_LENGTH characters form the file name.
   */
  public static File createPath(File base, String name)
  {
    if (name.endsWith(FILE_NAME_SUFFIX))
    {
      name = name.substring(0, name.length() - FILE_NAME_SUFFIX.length());
    }

    if (name.length() > DIR_NAME_LENGTH)
    {
      return new File(
               createPath(base, name.substring(0, name.length() - DIR_NAME_LENGTH)),
               name.substring(name.length() - DIR_NAME_LENGTH));
    }
    else
    {
      return new File(base, name);
    }
  }

  /** Returns the stream opened by openWrite.  Useful for closing the output
   * when a compressor/coder is being used. The name is not checked.
   */
  public OutputStream getOutputStream(String name)
    throws
      InvalidArgumentException
  {
    return _out;
  }

  /** Does a pretend server closeWrite, but really it just closes the file.
   * @param name The name of the file that has been written
   * @exception RemoteException If there's a communication problem
   * @exception FileServerException If the file is not open or can't be closed
   * @exception InvalidArgumentException If the name is invalid
   */
  public void closeWrite(String name)
    throws
      RemoteException,
      FileServerException,
      InvalidArgumentException
  {
    if (_out == null)
    {
      throw (new FileServerException("not open"));
    }

    try
    {
      _out.close();
    }
    catch (IOException e)
    {
      _out = null;
      throw (new FileServerException(name + " " + e.getMessage()));
    }

    _out = null;
    _outputName = null;
  }

  /** Return an old catalogue with files in it that can be reused.
   * Always returns an empty one in offline mode.
   */
  public Catalogue getOldCat()
  {
    // Always return an empty catalogue.
    return _oldCat;
  }

  /** Return the stored partial catalogue, always empty in offline mode */
  public Catalogue getStoredPartialCat()
  {
    // Always return an empty catalogue.
    return _storedPartialCat;
  }

  /**
   * Stores the catalogue to be written out at logout.
   *
   * @param cat The catalogue to put
   * @return The name of the catalogue
   * @exception BackupManagerException If there's a problem
   */
  public String putCat(Catalogue cat)
    throws
      BackupManagerException
  {
    _cat = cat;
    try
    {
      _cat.setName("local");
    }
    catch (InvalidArgumentException e)
    {
      throw (new BackupManagerException(e.toString()));
    }
    return (cat.getName());
  }

  /**
   * Check whether the catalogue file has already been written.
   * @param backupID The catalogue ID
   * @return True if it exists
   */
  public boolean checkForExistingCat(String backupID)
  {
      return (_catFile.exists());
  }

	/**
	 * Drop the stored catalogue if it is a partial one.
	 */
  public void deletePartialCat()
    throws
      BackupManagerException
  {
    if (_cat != null && _cat.isPartial())
    {
      _cat = null;
    }
  }

  /** Delta not supported because of the need for interaction with server */
  public String getDeltaTemp1()
  {
    return (null);
  }

  /** Delta not supported because of the need for interaction with server */
  public String getDeltaTemp2()
  {
    return (null);
  }

  /** Delta not supported because of need for interaction with server */
  public byte[] startDelta(String sum, StoredFile storedFile)
    throws
      RemoteException,
      FileServerException,
      InvalidArgumentException
  {
    throw (new FileServerException(
             "delta blocking not supported for offline backup"));
  }

  /** Delta not supported because of need for interaction with server */
  public void sendDelta(String t1, byte[] oneDelta)
    throws
      RemoteException,
      FileServerException,
      InvalidArgumentException
  {
    throw (new FileServerException(
             "delta blocking not supported for offline backup"));
  }

  /** Delta not supported because of need for interaction with server */
  public byte[] endDelta(String t1, byte[] oneFullBlock)
    throws
      RemoteException,
      FileServerException,
      InvalidArgumentException
  {
    throw (new FileServerException(
             "delta blocking not supported for offline backup"));
  }

  /** Delta not supported because of need for interaction with server */
  public void partialEnd(String t1)
    throws
      RemoteException,
      FileServerException,
      InvalidArgumentException
  {
    throw (new FileServerException(
             "delta blocking not supported for offline backup"));
  }

  /** Delta not supported because of need for interaction with server */
  public void cleanUpDelta()
    throws
      RemoteException,
      FileServerException,
      InvalidArgumentException
  {
    throw (new FileServerException(
             "delta blocking not supported for offline backup"));
  }

  /** Delta not supported because of need for interaction with server */
  public void concatDeltaTemps(String t1, String t2, StoredFile storedFile)
    throws
      RemoteException,
      FileServerException,
      InvalidArgumentException
  {
    throw (new FileServerException(
             "delta blocking not supported for offline backup"));
  }

  /** Set the maximum chunk size (where files will be split once they
   * reach this size) */
  public void setChunkSize(long chunkSize)
  {
    _chunkSize = chunkSize;
  }

  /** Does the file for the backup offline public key exist on this machine.
   * @return true if the offline backup public key is present.
   */
  public static boolean offlinePublicKeyPresent()
  {
    return new File(OFFLINE_BACKUP_PUBLIC).exists();
  }
}
