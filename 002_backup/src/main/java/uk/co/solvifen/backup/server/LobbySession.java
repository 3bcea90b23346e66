/*
 * Holds what the lobby keeps about one backup or restore session. This covers the user and backup
 * definition, key and token, and up to three file/catalogue directory pairs. It also covers the
 * remote secretary, file and catalogue servers, and an integer code for who opened the session.
 * Everything except the last-active time, the rsync job and the directory pairs is fixed at
 * construction. disableDir1 to disableDir3 each null out a file directory together with its
 * matching catalogue directory, so a disabled slot shows as null from both of its getters. The
 * start time comes from the clock in the constructor.
 */
package uk.co.solvifen.backup.server;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

import uk.co.solvifen.backup.InvalidArgumentException;
import uk.co.solvifen.backup.NameValidator;
import uk.co.solvifen.backup.clientinterface.CatalogueServerWrapper;
import uk.co.solvifen.backup.clientinterface.FileServerWrapper;
import uk.co.solvifen.backup.serverinterface.Secretary;

/**
 * LobbySession
 * A class that represents the information about sessions that the lobby maintains in order to keep track of backup and
 * restore tasks
 */
public class LobbySession implements Serializable {
    private static final long serialVersionUID = 8L;

    // Fields from the parameters passed to the constructor
    private String _user;
    private String _backupDef;
    private byte[] _key;
    private String _token;
    private File _fileDir1;
    private File _fileDir2;
    private File _fileDir3;
    private File _catalogueDir1;
    private File _catalogueDir2;
    private File _catalogueDir3;
    private Secretary _secretary;
    private FileServerWrapper _fileServer;
    private CatalogueServerWrapper _catalogueServer;
    private int _who;

    /**
     * Stays null until setLastActive is first called, so getLastActive can return null for a new
     * session even though setLastActive itself rejects null.
     */
    private Date _lastActive = null;
    /**
     * Not set by the constructor; it is null until setRsyncJob is called, and setRsyncJob also
     * accepts null.
     */
    private RsyncJob _rsyncJob;
    private String _secretaryName;
    private long _startDate; //Date when session created
    private boolean _isDualServer; //Does this session have two servers? (or just one)

    /**
     * Codes for _who, which getWhoString maps to labels; for example USER_WEBRESTORE (3) gives
     * WEBRESTORE. They are plain ints, so the constructor accepts any value.
     */
    public static final int SYSTEM = 0;
    public static final int USER_BACKUP = 1;
    public static final int USER_RESTORE = 2;
    public static final int USER_WEBRESTORE = 3;
    public static final int SYSTEM_GC = 4;
    public static final int SYSTEM_RSYNC = 5;

    public LobbySession(String user,
                        String backupDef,
                        byte[] key,
                        String token,
                        File fileDir1,
                        File fileDir2,
                        File fileDir3,
                        File catalogueDir1,
                        File catalogueDir2,
                        File catalogueDir3,
                        Secretary secretary,
                        FileServerWrapper fileServer,
                        CatalogueServerWrapper catalogueServer,
                        int who,
                        String secretaryName,
                        boolean isDualServer)
            throws InvalidArgumentException {
        // Only the user name is checked; every other argument, including null directories or
        // servers, is stored as given.
        if(!NameValidator.checkUserName(user)) {
            throw new InvalidArgumentException("Bad username");
        }

        this._user = user;
        this._backupDef = backupDef;
        this._key = key;
        this._token = token;
        this._fileDir1 = fileDir1;
        this._fileDir2 = fileDir2;
        this._fileDir3 = fileDir3;
        this._catalogueDir1 = catalogueDir1;
        this._catalogueDir2 = catalogueDir2;
        this._catalogueDir3 = catalogueDir3;
        this._secretary = secretary;
        this._fileServer = fileServer;
        this._catalogueServer = catalogueServer;
        this._who = who;
        this._secretaryName = secretaryName;
        // The start date is the construction time in milliseconds since the epoch, not a value
        // supplied by the caller.
        this._startDate = System.currentTimeMillis();
        this._isDualServer = isDualServer;
    }

    public String getUser() {
        return _user;
    }

    public String getBackupDef() {
        return _backupDef;
    }

    public byte[] getKey() {
        return _key;
    }

    public String getToken() {
        return _token;
    }

    public File getFileDir1() {
        return _fileDir1;
    }

    public File getFileDir2() {
        return _fileDir2;
    }

    public File getFileDir3() {
        return _fileDir3;
    }

    public File getCatDir1() {
        return _catalogueDir1;
    }

    public File getCatDir2() {
        return _catalogueDir2;
    }

    public File getCatDir3() {
        return _catalogueDir3;
    }

    public Secretary getSecretary() {
        return _secretary;
    }

    public FileServerWrapper getFileServer() {
        return _fileServer;
    }
    
    public CatalogueServerWrapper getCatalogueServer() {
        return _catalogueServer;
    }

    public int getWho() {
        return _who;
    }

    public String getWhoString() {
        String str = null;
        switch(_who) {
            case SYSTEM:
                str = "SYSTEM";
                break;
            case USER_BACKUP:
                str = "BACKUP";
                break;
            case USER_RESTORE:
                str = "RESTORE";
                break;
            case USER_WEBRESTORE:
                str = "WEBRESTORE";
                break;
            case SYSTEM_GC:
                str = "GC";
                break;
            case SYSTEM_RSYNC:
                str = "RSYNC";
                break;
            // Any code outside 0 to 5 yields UNKNOWN instead of failing, so a session built with
            // an unlisted who value still gets a label.
            default:
                str = "UNKNOWN";
                break;
        }
        return str;
    }

    /*
    Return the date/time at which the session was last active
     */
    public Date getLastActive() {
        return _lastActive;
    }

    /*
    Set the date at which the session was last active
     */
    public void setLastActive(Date d) throws InvalidArgumentException {
        if(d == null) {
            throw new InvalidArgumentException("null lastActive");
        }
        _lastActive = d;
    }

    public RsyncJob getRsyncJob() {
        return _rsyncJob;
    }

    public void setRsyncJob(RsyncJob job) {
        _rsyncJob = job;
    }

    public String getSecretaryName() {
        return _secretaryName;
    }

    public long getStartDate() {
        return _startDate;
    }
    
    /*
     * Disables _fileDir1 and the accompanying _catalogueDir1
     */
    public void disableDir1() {
    	// Both fields of slot 1 are cleared together so the file and catalogue directories agree
    	// on whether the slot is in use; no method here enables a slot again.
    	_fileDir1 = null;
    	_catalogueDir1 = null;
    }
    
    /*
     * Disables _fileDir2 and the accompanying _catalogueDir2
     */
    public void disableDir2() {
    	_fileDir2 = null;
    	_catalogueDir2 = null;
    }
    
    /*
     * Disables _fileDir3 and the accompanying _catalogueDir3
     */
    public void disableDir3() {
    	_fileDir3 = null;
    	_catalogueDir3 = null;
    }

    /**
     * Fixed at construction from the isDualServer argument; nothing here checks it against which
     * directories or servers are set.
     */
    public boolean isDualServer() {
        return _isDualServer;
    }
}
