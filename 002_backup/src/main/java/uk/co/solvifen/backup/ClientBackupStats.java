package uk.co.solvifen.backup;

import java.io.Serializable;

/**
 * ClientBackupStats contains all stats for a backup catalogue created by a backup client.
 */
public class ClientBackupStats implements Serializable {

    /**
     * Instances are serialized; changing this value makes previously written instances unreadable.
     */
    private static final long serialVersionUID = 1L;

    private long _catDate;
    private long _endDate;
    private boolean _partial;
    private int _directories;
    private int _filesHashed;
    private int _filesUploaded;
    private int _filesFailed;
    private int _oldFiles;
    /**
     * Byte totals are long so values above the int limit of 2,147,483,647 fit; the counts are int.
     */
    private long _bytesHashed;
    private long _bytesUploaded;
    private int _fileBlocksMatched;
    private int _fileBlocksDelta;
    private int _fileBlocksUploaded;
    private long _maxFileBlockLength;

    private boolean _scheduled;
    /**
     * The three parts of a dotted client version, e.g. 2, 1 and 0 for 2.1.0.
     */
    private int _versionX;
    private int _versionY;
    private int _versionZ;
    private String _clientBrand;
    private String _osName;
    private String _osArch;
    private String _osVersion;
    private String _javaVersion;


    /**
     * Fields are set only here and there are no setters, so an instance does not change after
     * creation. The arguments are positional and many share a type, so passing two in swapped
     * order still compiles and silently stores each value in the other's field.
     */
    public ClientBackupStats(long catDate, long endDate, boolean partial, int directories, int filesHashed, int filesUploaded, int filesFailed, int oldFiles, long bytesHashed, long bytesUploaded, int fileBlocksMatched, int fileBlocksDelta, int fileBlocksUploaded, long maxFileBlockLength, boolean scheduled, int versionX, int versionY, int versionZ, String clientBrand, String osName, String osArch, String osVersion, String javaVersion) {
        _catDate = catDate;
        _endDate = endDate;
        _partial = partial;
        _directories = directories;
        _filesHashed = filesHashed;
        _filesUploaded = filesUploaded;
        _filesFailed = filesFailed;
        _oldFiles = oldFiles;
        _bytesHashed = bytesHashed;
        _bytesUploaded = bytesUploaded;
        _fileBlocksMatched = fileBlocksMatched;
        _fileBlocksDelta = fileBlocksDelta;
        _fileBlocksUploaded = fileBlocksUploaded;
        _maxFileBlockLength = maxFileBlockLength;
        _scheduled = scheduled;
        _versionX = versionX;
        _versionY = versionY;
        _versionZ = versionZ;
        _clientBrand = clientBrand;
        _osName = osName;
        _osArch = osArch;
        _osVersion = osVersion;
        _javaVersion = javaVersion;
    }

    /**
     * @return Returns the catDate.
     */
    public long getCatDate() {
        return _catDate;
    }

    /**
     * @return Returns the endDate.
     */
    public long getEndDate() {
        return _endDate;
    }

    /**
     * @return Returns whether the backup was partial.
     */
    public boolean getPartial() {
        return _partial;
    }

    /**
     * @return Returns the directories.
     */
    public int getDirectories() {
        return _directories;
    }

    /**
     * @return Returns the filesHashed.
     */
    public int getFilesHashed() {
        return _filesHashed;
    }

    /**
     * @return Returns the filesUploaded.
     */
    public int getFilesUploaded() {
        return _filesUploaded;
    }

    /**
     * @return Returns the filesFailed.
     */
    public int getFilesFailed() {
        return _filesFailed;
    }

    /**
     * @return Returns the number of old files.
     */
    public int getOldFiles() {
        return _oldFiles;
    }

    /**
     * @return Returns the bytesHashed.
     */
    public long getBytesHashed() {
        return _bytesHashed;
    }

    /**
     * @return Returns the bytesUploaded.
     */
    public long getBytesUploaded() {
        return _bytesUploaded;
    }

    /**
     * @return Returns the number of File Blocks matched.
     */
    public int getFileBlocksMatched() {
        return _fileBlocksMatched;
    }

    /**
     * @return Returns the number of delta File Blocks uploaded.
     */
    public int getFileBlocksDelta() {
        return _fileBlocksDelta;
    }

    /**
     * @return Returns the number of File Blocks uploaded.
     */
    public int getFileBlocksUploaded() {
        return _fileBlocksUploaded;
    }

    /**
     * @return Returns the maximum File Block length.
     */
    public long getMaxFileBlockLength() {
        return _maxFileBlockLength;
    }

    /**
     * @return Returns whether scheduled
     */
    public boolean getScheduled() {
        return _scheduled;
    }

    /**
     * @return Returns the versionX.
     */
    public int getVersionX() {
        return _versionX;
    }

    /**
     * @return Returns the versionY.
     */
    public int getVersionY() {
        return _versionY;
    }

    /**
     * @return Returns the versionZ.
     */
    public int getVersionZ() {
        return _versionZ;
    }

    /**
     * @return Returns the clientBrand.
     */
    public String getClientBrand() {
        return _clientBrand;
    }

    /**
     * @return Returns the osName.
     */
    public String getOsName() {
        return _osName;
    }

    /**
     * @return Returns the osArch.
     */
    public String getOsArch() {
        return _osArch;
    }

    /**
     * @return Returns the osVersion.
     */
    public String getOsVersion() {
        return _osVersion;
    }

    /**
     * @return Returns the javaVersion.
     */
    public String getJavaVersion() {
        return _javaVersion;
    }
}
