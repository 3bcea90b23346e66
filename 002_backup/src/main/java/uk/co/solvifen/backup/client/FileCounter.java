package uk.co.solvifen.backup.client;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import uk.co.solvifen.backup.InvalidArgumentException;
import uk.co.solvifen.backup.Stat;
import uk.co.solvifen.backup.client.io.VirtualBackupFile;

/**
 * Class to count the total number of files in a
 * BackupDefinition tree.
 */

public class FileCounter {
  private ClientEnvironment
        _clientEnv;
  private BackupDefinition
        _backupDef;
  private File
        _root;
  private long
          _fileCount,
          _directoryCount,
          _linkCount,
          _size;
  private Vector
          _missingFiles;
  private boolean
          _followLinks;
  private FileCountListener
          _fcl;

/**
 * Constructs a new FileCounter to count the total
 * number of files in the given BackupDefinition's
 * tree.
 *
 * @param  clientEnv  The client environment associated with this counter.
 * @param  def        The BackupDefinition to count.
 */

  public FileCounter (ClientEnvironment clientEnv, BackupDefinition def) {
    _clientEnv = clientEnv;
    _backupDef = def;
    _followLinks = def.getFollowLinks();
  }

  /**
   * This counts a plain directory with no tree, so exclusions never apply.
   */
  public FileCounter (ClientEnvironment clientEnv, File root, boolean followLinks) {
    _clientEnv = clientEnv;
    _root = root;
    _followLinks = followLinks;
  }

/**
 * Returns the total number of files from the scanned BackupDefinition.
 *
 * @see #count()
 */

  public long getFileCount() {
    return (_fileCount);
  }

/**
 * Returns the total number of directories from the scanned BackupDefinition.
 *
 * @see #count()
 */

  public long getDirectoryCount() {
    return (_directoryCount);
  }

/**
 * Returns the total number of links from the scanned BackupDefinition.
 *
 * @see #count()
 */

  public long getLinkCount() {
    return (_linkCount);
  }

/**
 * Returns the total size of the scanned BackupDefinition.
 *
 * @see #count()
 */

  public long getSize() {
    return (_size);
  }

  /**
   * Valid only after count or findMissing. In root mode, entries may be null.
   */
  public FileTreeNode[] getMissingFiles() {
    return ((FileTreeNode[]) _missingFiles.toArray (new FileTreeNode [0]));
  }

  public void setFileCountListener (FileCountListener fcl) {
    _fcl = fcl;
  }

/**
 * Counts the number of files in the backup definition's tree.
 */

  public long count() {
    // All totals restart on each call, so one counter can be reused.
    _fileCount = 0;
    _directoryCount = 0;
    _linkCount = 0;
    _size = 0;
    _missingFiles = new Vector();

    if (_root != null) {
      countFile (_root, null);
    }
    else {
      countTree (_backupDef.getTree());
    }

    if (_fcl != null)
      _fcl.finishedFileCount (this);

    return _fileCount;
  }

  private void countTree (FileTreeNode node) {
    // A selected node counts its whole subtree on disk. An unselected one only passes down to its
    // children.
    if (node.isSelected()) {
      File file;
      file = node.getFile();

      // A selected node with no file, such as the tree root, adds nothing.
      if (file != null)
        countFile (file, node);
    }
    else {
      FileTreeNode[] children;

      children = node.getChildren();
      for (int i = 0; i < children.length; i++) {
        countTree (children[i]);
      }
    }
  }

  // Only called if selected
  private void countFile (File file, FileTreeNode node) {
    // check for exclusions every time
    if (node != null) {
      if (node.isExcluded())
        return;
    }

    Stat stat = null;

    // If Stat fails, the java.io checks below are used, and links are then treated like their
    // targets.
    if (_clientEnv.getUseUnixUtils()) {
      try {
        stat = new Stat (file.getPath(), _followLinks);
      } catch (IOException e) {
        // Assume stat function not available
      }
    }

    // Links are counted but never descended into.
    if (stat != null && stat.getIsLnk()) {
      _linkCount++;
    }
    else if (file.isDirectory()) {
      File[] files;

      _directoryCount++;

      if (_backupDef != null && _backupDef.isFileFilterEnabled())
        files = file.listFiles (_backupDef.getMetaFileFilter());
      else
        files = file.listFiles();
 
      // An unreadable directory lists as null. It still counts as a directory but contributes
      // nothing below it.
      if (files != null) {
        for (int i = 0; i < files.length; i++) {
          FileTreeNode     newNode;

          newNode = null;
 
          try {
            // Entries without a tree node get null, so exclusions stop applying below them.
            if (node != null)
              newNode = node.getChild (files[i].getName());
          } catch (InvalidArgumentException e) {}

          countFile (files[i], newNode);
        }
      }
    }
    else if (file instanceof VirtualBackupFile) {
      //virtual files are always theoretically files
      _fileCount++;
    }
    else if (file.isFile()) {
      _fileCount++;
      _size += file.length();
    }
    else if (!file.exists()) {
      // In root mode the node is null, so a null entry is recorded.
      _missingFiles.add (node);
    }

    // Fired after every visited entry that wasn't excluded, directories included.
    if (_fcl != null) {
      _fcl.updateFileCount (this);
    }
  }

  public void findMissing() {
    _missingFiles = new Vector();

    findMissingFiles (_backupDef.getTree());

    if (_fcl != null)
      _fcl.finishedFileCount (this);
  }

  private void findMissingFiles (FileTreeNode node) {
    if (node.isSelected()) {
      File file;
      file = node.getFile();

      if (file != null) {
        if (!file.exists()) {
        
          // Virtual files are never on disk, so a failed exists check doesn't mark them missing.
          if (!(file instanceof VirtualBackupFile)) {

            if (_fcl != null) {
              _fcl.missingFile (node);
            }

            _missingFiles.add (node);
        
          }
          else {
            if (_fcl != null) {
              _fcl.missingFile (null);
            }
          }
        
        }
        else {
          if (_fcl != null) {
            _fcl.missingFile (null);
          }
        }
      }
    }
    else {
      FileTreeNode[] children;

      children = node.getChildren();

      for (int i = 0; i < children.length; i++) {
        findMissingFiles (children[i]);
      }
    }
    
  }
}
