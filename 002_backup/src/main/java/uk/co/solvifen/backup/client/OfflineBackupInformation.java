package uk.co.solvifen.backup.client;

import java.io.Serializable;

import uk.co.solvifen.backup.Catalogue;

/** The information that goes into the catalogue file in a batch of offline
 * backup files. Contains the username, backup definition, the password,
 * the receptionist name, the catalogue, the message/success (so the e-mail
 * can be sent later), the client log and the protocol version. There are two
 * catalogue fields for two protocol versions.
 */
public class OfflineBackupInformation
  implements
    Serializable
{
  /** For easier serialisation compatibility in future */
  private static final long serialVersionUID = 1;

  /** User name for backup */
  private String _user;

  /** Backup definition for backup */
  private String _backupDef;

  /** Password for backup */
  private String _pass;

  /** Receptionist name as backup server */
  private String _receptionistName;

  /** Catalogue for backup */
  private Catalogue _catalogue;

  /** New protocol catalogue for backup. */
  private Catalogue _newProtocolCatalogue;

  /** Message to send on completion of backup */
  private String _message;

  /** Client log to be sent on completion of backup */
  private String _log;

  /** Indicates whether the message should be sent in case of success */
  private boolean _sendSuccess;

  /** Indicates the success of the backup */
  private boolean _success;

  /** The protocol version */
  private int _protocolVersion;

	/** Constructor */
  public OfflineBackupInformation(
    String user,
    String backupDef,
    String pass,
    String receptionistName,
    Catalogue catalogue,
    String message,
    String log,
    boolean sendSuccess,
    boolean success,
    int protocolVersion
  )
  {
    _user = user;
    _backupDef = backupDef;
    _pass = pass;
    _receptionistName = receptionistName;
    _newProtocolCatalogue = catalogue;
    _message = message;
    _log = log;
    _sendSuccess = sendSuccess;
    _success = success;
    _protocolVersion = protocolVersion;
  }

  /**
   * Returns the user name supplied during the creation of the object.
   *
   * @return the user name for this backup.
   */
  public String getUser()
  {
    return (_user);
  }

  /**
   * Return the backup definition supplied during the creation of the object.
   *
   * @return the backup definition for this backup.
   */
  public String getBackupDef()
  {
    return (_backupDef);
  }

  /** Returns the password for this offline backup.
   * @return the password for this offline backup.
   */
  public String getPass()
  {
    return (_pass);
  }

  /**
   * @return the receptionist name
   */
  public String getReceptionistName()
  {
    return _receptionistName;
  }

  /** Return the catalogue object that we are storing with this offline
   * backup.
   *
   * @return the catalogue supplied at creation.
   */
  public Catalogue getCatalogue()
  {
    // If we have a new protocol CAT then we return that and we ignore
    // any old CAT we may have stored.
    if (_newProtocolCatalogue != null)
    {
      return _newProtocolCatalogue;
    }
    else
    {
      return _catalogue;
    }
  }

  /** Return the message associated with the offline backup.
   *
   * @return the message associated with the offline backup.
   */
  public String getMessage()
  {
    return (_message);
  }

  /** Return the client log associated with the offline backup.
   *
   * @return the client log associated with the offline backup.
   */
  public String getLog()
  {
    return (_log);
  }

  /** Indicate whether the email should be sent in case of success.
   *
   * @return whether the email should be sent in case of successful backup.
   */
  public boolean getSendSuccess()
  {
    return (_sendSuccess);
  }

  /** Whether this backup has been successful.
   *
   * @return whether this backup has been successful.
   */
  public boolean getSuccess()
  {
    return (_success);
  }

  /**
   * @return The protocol version 
   */
  public int getProtocolVersion()
  {
    return (_protocolVersion);
  }
}
