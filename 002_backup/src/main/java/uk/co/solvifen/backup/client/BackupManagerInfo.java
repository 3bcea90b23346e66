/*
 * Read-only holder for one set of backup figures: the user, definition and receptionist names, a
 * Catalogue, byte and file counters, a directory count, and two Vectors of failed items and
 * reasons. Every value is fixed by the single constructor and read back through getters; there are
 * no setters. The Vectors and the Catalogue are stored and returned as the same references, so a
 * caller that changes them changes what later readers of this object see.
 */
package uk.co.solvifen.backup.client;

import java.util.Vector;

import uk.co.solvifen.backup.Catalogue;

public class BackupManagerInfo
{
    private String _user;
    private String _backupDef;
    private String _receptionistName;
    private Catalogue _newCat;
    private long _bytesHashed;
    private long _bytesUploaded;
    private int _filesHashed;
    private int _filesUploaded;
    private int _directoriesBackedUp;
    private Vector _filesFailed;
    private Vector _filesFailedReasons;
    
    public BackupManagerInfo(String user, String backupDef, String receptionistName, 
                             Catalogue newCat,
                             long bytesHashed, long bytesUploaded, 
                             int filesHashed, int filesUploaded, int directoriesBackedUp,
                             Vector filesFailed, Vector filesFailedReasons)
    {
        _user = user;
        _backupDef = backupDef;
        _receptionistName = receptionistName;
        _newCat = newCat;
        _bytesHashed = bytesHashed;
        _bytesUploaded = bytesUploaded;
        _filesHashed = filesHashed;
        _filesUploaded = filesUploaded;
        _directoriesBackedUp = directoriesBackedUp;
        _filesFailed = filesFailed;
        _filesFailedReasons = filesFailedReasons;
    }
    
    public String getUser() { return _user; }
    public String getBackupDef() { return _backupDef; }
    public String getReceptionistName() { return _receptionistName; }
    public Catalogue getNewCat() { return _newCat; }
    public long getBytesHashed() { return _bytesHashed; }
    public long getBytesUploaded() { return _bytesUploaded; }
    public int getFilesHashed() { return _filesHashed; }
    public int getFilesUploaded() { return _filesUploaded; }
    public int getDirectoriesBackedUp() { return _directoriesBackedUp; }
    /**
     * Null-safe count: a null failure Vector gives 0, while getFilesFailed still returns that
     * null.
     */
    public int getFilesFailedCount()
    {
        return (_filesFailed == null) ? 0 : _filesFailed.size();
    }
    public Vector getFilesFailed() { return _filesFailed; }
    public Vector getFilesFailedReasons() { return _filesFailedReasons; }
}
