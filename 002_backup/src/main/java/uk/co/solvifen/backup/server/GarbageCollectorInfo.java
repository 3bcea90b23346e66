package uk.co.solvifen.backup.server;

import java.io.Serializable;

import uk.co.solvifen.backup.InvalidArgumentException;

/**
 * This information is volatile. It is just a snapshot of what was
 * deleted during a GC run. It does not represent the current state of
 * the system.
 */
public class GarbageCollectorInfo implements Serializable {
    /**
     * Instances are serialized. Changing this value stops previously written instances from being
     * read.
     */
    private static final long serialVersionUID = 11L;

    private int _cataloguesDeleted; // number of catalogues deleted
    private int _cataloguesKept; // number of catalogues kept
    private int _partialCataloguesKept; // number of incomplete catalogues kept
    private int _filesDeleted; // number of backed up hashed file deleted
    private int _filesKept; // number of backed up hashed files kept
    private int _tempFilesKept; // number of temp files kept
    private long _cataloguesTotalSize; // total size of catalogues kept
    private long _filesTotalSize; // total size of file contents deleted
    private long _tempFilesTotalSize; //total size of temp files kept
    private long _uncompressedFileSize; //total uncompressed size of hashed files the catalogues are backing up
    private int _receiptsGenerated; //number of receipts generated
    private String _user; //user whose backup server this info is about
    private String _backupDef; //backupDef whose backup server this info is about
    private String _secretaryName; //name/address of the secretary sessionKeeper was in contact with
    private long _gcStartDate; //date garbage collection started
    private long _gcEndDate; //date garbage collection stopped
    private boolean _deleted; // was the user destroyed?
    private int _deleteFailures; //number of times the user wasn't destroyed because it wasn't empty

    /**
     * Only user and backupDef are checked. secretaryName may be null, and counts, sizes and dates
     * are stored as given with no range checks, so negative values are kept.
     */
    public GarbageCollectorInfo(int cataloguesDeleted,
                                int cataloguesKept,
                                int partialCataloguesKept,
                                int filesDeleted,
                                int filesKept,
                                int tempFilesKept,
                                long cataloguesTotalSize,
                                long filesTotalSize,
                                long tempFilesTotalSize,
                                long uncompressedFileSize,
                                int receiptsGenerated,
                                String user,
                                String backupDef,
                                String secretaryName,
                                long gcStartDate,
                                long gcEndDate,
                                boolean deleted,
                                int deleteFailures)
        throws InvalidArgumentException {
        // Checked before any field is set, so a rejected call leaves no partly built object.
        if(user == null) {
            throw new InvalidArgumentException("null user");
        }
        if(backupDef == null) {
            throw new InvalidArgumentException("null backupDef");
        }

        this._cataloguesDeleted = cataloguesDeleted;
        this._cataloguesKept = cataloguesKept;
        this._partialCataloguesKept = partialCataloguesKept;
        this._filesDeleted = filesDeleted;
        this._filesKept = filesKept;
        this._tempFilesKept = tempFilesKept;
        this._cataloguesTotalSize = cataloguesTotalSize;
        this._filesTotalSize = filesTotalSize;
        this._tempFilesTotalSize = tempFilesTotalSize;
        this._uncompressedFileSize = uncompressedFileSize;
        this._receiptsGenerated = receiptsGenerated;
        this._user = user;
        this._backupDef = backupDef;
        this._secretaryName = secretaryName;
        this._gcStartDate = gcStartDate;
        this._gcEndDate = gcEndDate;
        this._deleted = deleted;
        this._deleteFailures = deleteFailures;
    }

    public int getCataloguesDeleted() {
        return _cataloguesDeleted;
    }

    public int getCataloguesKept() {
        return _cataloguesKept;
    }

    public int getPartialCataloguesKept() {
        return _partialCataloguesKept;
    }

    public int getFilesDeleted() {
        return _filesDeleted;
    }

    public int getFilesKept() {
        return _filesKept;
    }

    public int getTempFilesKept() {
        return _tempFilesKept;
    }

    public long getCataloguesTotalSize() {
        return _cataloguesTotalSize;
    }

    public long getFilesTotalSize() {
        return _filesTotalSize;
    }

    public long getTempFilesTotalSize() {
        return _tempFilesTotalSize;
    }

    public long getUncompressedFileSize() {
        return _uncompressedFileSize;
    }

    public int getReceiptsGenerated() {
        return _receiptsGenerated;
    }

    public String getUser() {
        return _user;
    }

    public String getBackupDef() {
        return _backupDef;
    }

    public String getSecretaryName() {
        return _secretaryName;
    }

    public long getGcStartDate() {
        return _gcStartDate;
    }

    public long getGcEndDate() {
        return _gcEndDate;
    }

    /**
     * True means the user was destroyed during this run. _deleteFailures counts the times
     * destruction was skipped because the user was not empty.
     */
    public boolean getDeleted() {
        return _deleted;
    }

    public int getDeleteFailures() {
        return _deleteFailures;
    }
}
